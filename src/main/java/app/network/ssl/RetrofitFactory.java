/*
 * Builds Retrofit services over OkHttp clients that use the TLS socket factory, trust manager and
 * hostname verifier held by the UnsafeSslConfig singleton. create picks a base URL from the
 * service interface. buildRetrofit adds Gson conversion and the RxJava2 call adapter, and
 * buildClient supplies the client. Each create call builds a new client and a new Retrofit
 * instance.
 */
package app.network.ssl;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import app.config.SongApi;
import app.config.PayApi;
import app.config.UrlConfig;

import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * 使用 UnsafeSslConfig 创建 https 客户端与 Retrofit 服务
 */
public class RetrofitFactory
{
	//builder创建 OkHttpClient
	public static OkHttpClient buildClient(Interceptor... networkInterceptors)
	{
		// The cast holds because the trust manager is set from defaultTrustManager, which returns
		// only an X509TrustManager.
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.sslSocketFactory(UnsafeSslConfig.getInstance().getSocketFactory(),
						(X509TrustManager) UnsafeSslConfig.getInstance().getTrustManager())
				.hostnameVerifier(UnsafeSslConfig.getInstance().getHostnameVerifier());
		// Null or empty varargs add nothing, and null entries are skipped.
		if(networkInterceptors != null && networkInterceptors.length != 0){
			for(Interceptor netInterceptor : networkInterceptors){
				if(netInterceptor != null){
					builder.addNetworkInterceptor(netInterceptor);
				}
			}
		}

		return builder.build();
	}

	// 创建 Retrofit
	public static Retrofit buildRetrofit(String url)
	{
		// Calls buildClient with no arguments, so the client has no network interceptors.
		return new Retrofit.Builder()
				.baseUrl(url)
				.client(buildClient())
				.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build();
	}

	/**
	 * Only SongApi and PayApi are mapped. SongApi gets a trailing slash after API_HOST, while
	 * PayApi uses PAY_HOST as it stands. Any other interface throws IllegalArgumentException
	 * before anything is built.
	 */
	public static<T> T create(Class<T> tClass){
		String baseUrl = "";
		if(tClass == SongApi.class){
			baseUrl = "https://"+ UrlConfig.API_HOST+"/";
		}else if(tClass == PayApi.class){
			baseUrl = "https://"+ UrlConfig.PAY_HOST;
		}else{
			throw new IllegalArgumentException("unknown tClass");
		}
		Retrofit retrofit = buildRetrofit(baseUrl);
		return retrofit.create(tClass);
	}
}
