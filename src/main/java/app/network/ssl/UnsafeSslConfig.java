/*
 * Holds one lazily created TLS SSLContext whose only trust manager is the platform's default X509
 * trust manager, together with HttpsURLConnection's default hostname verifier. RetrofitFactory
 * reads the socket factory, trust manager and verifier through getInstance. The instance is
 * created under double-checked locking on a volatile field. A separate static verifier,
 * ALLOW_ALL_HOSTNAMES, returns true for every hostname.
 */
package app.network.ssl;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL相关设置
 */
public class UnsafeSslConfig {

    /**
     * Field initializers, including hostnameVerifier, run before this body. If one of the caught
     * checked exceptions occurs, the trace is printed and the instance is still created, with any
     * field not yet assigned left null. An IllegalStateException from defaultTrustManager is not
     * caught and propagates out of getInstance, leaving instance null.
     */
    private UnsafeSslConfig() {
        try {
            //SSLContext 获取实例，获取失败则 打印堆栈日志
            this.trustManager = defaultTrustManager();
            this.sslContext = SSLContext.getInstance("TLS");
            this.sslContext.init(null, new TrustManager[]{this.trustManager}, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            e.printStackTrace();
        }
    }

    private static X509TrustManager defaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the system's default trusted CA certificates. The
        // first X509TrustManager among the results is returned.
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    /**
     * volatile, so a thread that sees a non-null instance also sees its fields as the constructor
     * set them.
     */
    private static volatile UnsafeSslConfig instance;

    // 双重检测实例锁定
    public static UnsafeSslConfig getInstance() {
        // The unsynchronized check skips locking once the instance exists. The second check inside
        // the lock stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (UnsafeSslConfig.class) {
                if (instance == null) {
                    instance = new UnsafeSslConfig();
                }
            }
        }
        return instance;
    }

    // 允许所有的域名
    public static final HostnameVerifier ALLOW_ALL_HOSTNAMES = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    private SSLContext sslContext;

    private HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    // 使用系统默认的证书验证
    private TrustManager trustManager;

    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    /**
     * Asks the SSLContext for its socket factory on each call; if construction failed before
     * sslContext was set, the field is null and this throws NullPointerException.
     */
    public SSLSocketFactory getSocketFactory() {
        return sslContext.getSocketFactory();
    }

    public TrustManager getTrustManager() {
        return trustManager;
    }
}
