package lib.common.core.component.http;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import java.io.IOException;

/**
 * Holds one shared HttpClient that several threads may use at once. resetClient drops it, for
 * example after a network change, and the next getClient builds a new one.
 */
public class HttpClientHolder {
    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_CONNECTIONS = 16;

    private CloseableHttpClient client;

    public synchronized HttpClient getClient() {
        if (client == null) {
            PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
            manager.setMaxTotal(MAX_CONNECTIONS);
            manager.setDefaultMaxPerRoute(MAX_CONNECTIONS);
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(TIMEOUT_MS)
                    .setSocketTimeout(TIMEOUT_MS)
                    .build();
            client = HttpClients.custom()
                    .setConnectionManager(manager)
                    .setDefaultRequestConfig(config)
                    .build();
        }
        return client;
    }

    /**
     * Closes the current client's connections; requests still running on it fail.
     */
    public synchronized void resetClient() {
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            client = null;
        }
    }
}
