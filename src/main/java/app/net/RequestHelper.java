package app.net;

import android.content.Context;

import app.base.http.HttpRequester;
import com.britenia.zanplayer.business.login.model.LoginHelper;

/**********************************************************************
 * <p/>
 *
 * @describe HTTP请求工具类，包括直接请求和异步请求
 *              <p/>
 **********************************************************************/
public class RequestHelper {

	public static String getAppToken(Context context) {
		return LoginHelper.getInstance(context).getEncryptedBduss();
	}

	/**
	 * Blocks until done. The token is read from LoginHelper on every call, so a changed token is
	 * used at once.
	 */
	public static String fetchData(String url, String fileName, Context context) {
		return HttpRequester.getInstance(context).request(url, fileName, getAppToken(context));
	}

	/**
	 * Non-blocking variant; the result arrives through callback.
	 */
	public static void fetchAsync(String url, String fileName, Context context, PageLoadCallback callback) {
		HttpRequester.getInstance(context).requestAsync(url, fileName, getAppToken(context), callback);
	}
}
