package lib.common.core.component.http;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Holds one shared HttpClient that several threads may use at once. resetClient drops it, for
 * example after a network change, and the next getClient builds a new one.
 */
public class HttpClientHolder {
    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_CONNECTIONS = 16;

    private DefaultHttpClient client;

    public synchronized HttpClient getClient() {
        if (client == null) {
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
            ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS));
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
        }
        return client;
    }

    /**
     * Closes the current client's connections; requests still running on it fail.
     */
    public synchronized void resetClient() {
        if (client != null) {
            client.getConnectionManager().shutdown();
            client = null;
        }
    }
}
