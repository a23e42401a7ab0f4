/*
 * Runs one account request (register, activate, login through either of two URLs, or logout) on
 * its own thread and posts the parsed result to an Android Handler. The constructor fixes the
 * action and builds an Apache HttpClient, which goes through a proxy when the active network looks
 * like WAP. run then picks the build*Params method for the action, signs the form fields, and
 * POSTs them through the matching request* method. That method maps the server's error number to a
 * response code through LoginErrorCodes, and run sends the response object in a Message. cancel
 * only stops delivery, and the client is shut down when run ends.
 */
package com.britenia.zanplayer.business.login.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.britenia.zanplayer.business.login.model.LoginHelper.ActiveResponse;
import com.britenia.zanplayer.business.login.model.LoginHelper.LoginResponse;
import com.britenia.zanplayer.business.login.model.LoginHelper.LogoutResponse;
import com.britenia.zanplayer.business.login.model.LoginHelper.RegisterResponse;
import com.britenia.zanplayer.utils.StringUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * 执行登录的线程
 */
public class LoginTask extends Thread {
	private static final String TAG = "DataGetter"; 
	private LoginRequest model;
	private Handler handler;
	/**
	 * Written by cancel from another thread and read in run and sendResult, hence volatile; it
	 * stops delivery but does not abort a request already in flight.
	 */
	private volatile boolean cancelled = false;
	private static final boolean DEBUG_ENABLED = true;
	private Context context;
	/**
	 * One of the ACTION_* constants; run compares it with each in turn, so any other value makes
	 * no request and only shuts the client down.
	 */
	private int actionType;
	public static final int ACTION_LOGIN = 2;
	/**
	 * Shares buildLoginParams and the result message with ACTION_LOGIN and differs only in the URL
	 * posted to.
	 */
	public static final int ACTION_LOGIN_ALT = 4;
	public static final int ACTION_LOGOUT = 3;
	public static final int ACTION_ACTIVE = 1;
	public static final int ACTION_REGISTER = 0;
	/** 网络信道-普通网络 */
	public static final String NETWORK_TYPE_NET = "net";
	/** 网络信道-wap */
	public static final String NETWORK_TYPE_WAP = "wap";

	/**
	 * Built in the constructor and shut down and nulled at the end of run, so each task owns
	 * exactly one client.
	 */
	private DefaultHttpClient httpClient = null;

	public LoginTask(Context context, Handler handler, LoginRequest model,
			int actionType) {
		this.context = context;
		this.handler = handler;
		this.model = model;
		this.actionType = actionType;
		cancelled = false;
		// The field initializer has just left httpClient null, so a client is always built here;
		// the WAP check therefore reflects the network at construction time, not when run starts.
		if (httpClient == null) {
			httpClient = createHttpClient(context);
		}
	}

	/**
	 * Sends nickname and bduss with a token that is StringUtils.md5 of bduss followed by
	 * LoginErrorCodes.SIGN_SALT; unlike login and register, no sig field is produced.
	 */
	private ArrayList<NameValuePair> buildActiveParams(LoginRequest activeParam) {
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("unick", activeParam.nickName));
		nvps.add(new BasicNameValuePair("bduss", activeParam.bduss));
		String bdsToken = StringUtils.md5(activeParam.bduss
				+ LoginErrorCodes.SIGN_SALT);
		nvps.add(new BasicNameValuePair("token", bdsToken));
		nvps.add(new BasicNameValuePair("from", "android"));
		return nvps;
	}

	/**
	 * Besides returning the form fields, writes the computed signature back into loginParam.sig,
	 * so the request object is changed as a side effect.
	 */
	private ArrayList<NameValuePair> buildLoginParams(LoginRequest loginParam) {
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();

		String appid = loginParam.appId;
		nvps.add(new BasicNameValuePair("appid", appid));
		String certId = loginParam.certId;
		nvps.add(new BasicNameValuePair("cert_id", certId));
		String clientId = loginParam.deviceId;
		nvps.add(new BasicNameValuePair("clientid", clientId));
		String clientIp = loginParam.clientIp;
		nvps.add(new BasicNameValuePair("clientip", clientIp));
		String cryptType = loginParam.cryptType;
		nvps.add(new BasicNameValuePair("crypttype", cryptType));
		String isPhone = loginParam.isPhone;
		nvps.add(new BasicNameValuePair("isphone", isPhone));
		String loginType = loginParam.loginType;
		nvps.add(new BasicNameValuePair("login_type", loginType));
		String password = loginParam.password;
		nvps.add(new BasicNameValuePair("password", password));
		String tpl = loginParam.appSuffix;
		nvps.add(new BasicNameValuePair("tpl", tpl));
		String username = loginParam.account;
		nvps.add(new BasicNameValuePair("username", username));
		String vcodestr = loginParam.vcodeStr;
		nvps.add(new BasicNameValuePair("vcodestr", vcodestr));
		nvps.add(new BasicNameValuePair("verifycode", loginParam.verifyCode));

		// The signed string lists the fields in the same alphabetical name order with sign_key
		// last; e.g. appid "a" and cert_id "c" give "appid=a&cert_id=c&clientid=..." ending in
		// "&sign_key=" plus the key. A null field is concatenated as the text "null", and a field
		// added above but not here is sent unsigned.
		String tmp = "appid=" + appid // 参数名称的字典顺序
				+ "&cert_id=" + certId + "&clientid=" + clientId + "&clientip="
				+ clientIp + "&crypttype=" + cryptType + "&isphone=" + isPhone
				+ "&login_type=" + loginType + "&password=" + password
				+ "&tpl=" + tpl + "&username=" + username + "&vcodestr="
				+ vcodestr + "&verifycode=" + loginParam.verifyCode + "&sign_key="
				+ loginParam.signKey;

		// sig is computed before from and version are added, so those two fields are sent but not
		// signed, while sign_key is signed but never sent.
		loginParam.sig = StringUtils.md5Gbk(tmp);
		nvps.add(new BasicNameValuePair("sig", loginParam.sig));
		nvps.add(new BasicNameValuePair("from", "android"));
		nvps.add(new BasicNameValuePair("version", "18"));
		return nvps;
	}

	/**
	 * Derives bdstoken as md5 of bduss plus LoginErrorCodes.APP_SIGN_KEY, then signs appid,
	 * bdstoken, bduss, ptoken, stoken and tpl in that order with sign_key last. It uses
	 * StringUtils.md5, where login and register use md5Gbk, and unlike them it also sends sign_key
	 * as a form field.
	 */
	private ArrayList<NameValuePair> buildLogoutParams(LoginRequest logoutParam) {
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		String bdsToken = StringUtils.md5(logoutParam.bduss
				+ LoginErrorCodes.APP_SIGN_KEY);

		String appid = logoutParam.appId;
		nvps.add(new BasicNameValuePair("appid", appid));
		nvps.add(new BasicNameValuePair("bdstoken", bdsToken));
		String bduss = logoutParam.bduss;
		nvps.add(new BasicNameValuePair("bduss", bduss));
		String ptoken = logoutParam.ptoken;
		nvps.add(new BasicNameValuePair("ptoken", ptoken));
		String stoken = logoutParam.stoken;
		nvps.add(new BasicNameValuePair("stoken", stoken));
		String tpl = logoutParam.appSuffix;
		nvps.add(new BasicNameValuePair("tpl", tpl));
		nvps.add(new BasicNameValuePair("sign_key", logoutParam.signKey));

		String tmp = "appid=" + appid + "&bdstoken=" + bdsToken + "&bduss="
				+ bduss + "&ptoken=" + ptoken + "&stoken=" + stoken + "&tpl="
				+ tpl + "&sign_key=" + logoutParam.signKey;

		logoutParam.sig = StringUtils.md5(tmp);
		nvps.add(new BasicNameValuePair("sig", logoutParam.sig));
		return nvps;
	}

	/**
	 * Same signing scheme as login, with sex in place of isphone and login_type; no from or
	 * version fields are added, and registParam.sig is overwritten.
	 */
	private ArrayList<NameValuePair> buildRegisterParams(
			LoginRequest registParam) {
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		String appid = registParam.appId;
		nvps.add(new BasicNameValuePair("appid", appid));
		String certId = registParam.certId;
		nvps.add(new BasicNameValuePair("cert_id", certId));
		String clientId = registParam.deviceId;
		nvps.add(new BasicNameValuePair("clientid", clientId));
		String clientIp = registParam.clientIp;
		nvps.add(new BasicNameValuePair("clientip", clientIp));
		String cryptType = registParam.cryptType;
		nvps.add(new BasicNameValuePair("crypttype", cryptType));
		String password = registParam.password;
		nvps.add(new BasicNameValuePair("password", password));
		String sex = registParam.sex;
		nvps.add(new BasicNameValuePair("sex", sex));
		String tpl = registParam.appSuffix;
		nvps.add(new BasicNameValuePair("tpl", tpl));
		String username = registParam.account;
		nvps.add(new BasicNameValuePair("username", username));
		String vcodestr = registParam.vcodeStr;
		nvps.add(new BasicNameValuePair("vcodestr", vcodestr));
		nvps.add(new BasicNameValuePair("verifycode", registParam.verifyCode));

		String tmp = "appid=" + appid // 参数名称的字典顺序
				+ "&cert_id=" + certId + "&clientid=" + clientId
				+ "&clientip=" + clientIp + "&crypttype=" + cryptType
				+ "&password=" + password
				+ "&sex=" + sex + "&tpl=" + tpl + "&username=" + username
				+ "&vcodestr=" + vcodestr + "&verifycode="
				+ registParam.verifyCode + "&sign_key=" + registParam.signKey;

		registParam.sig = StringUtils.md5Gbk(tmp);
		nvps.add(new BasicNameValuePair("sig", registParam.sig));
		return nvps;
	}

	private static final boolean hasVerifyCode(ArrayList<NameValuePair> nvps) {
		for (int i = 0; i < nvps.size(); i++) {
			if (nvps.get(i).getName().equals("verifycode")
					&& !TextUtils.isEmpty(nvps.get(i).getValue()))
				return true;
		}
		return false;
	}

	private void clearHandler() {
		this.handler = null;
	}

	private static final DefaultHttpClient createHttpClient(Context context) {
		HttpParams params = createHttpParams();
		boolean isWap = isWapNetwork(context);
		// On a WAP network the default-proxy route parameter sends every request through a fixed
		// proxy host on port 80; otherwise connections are direct.
		if (isWap) {
			params.setParameter("http.route.default-proxy", new HttpHost(
					"10.0.0.172", 80));
		}
		return new DefaultHttpClient(params);
	}

	/**
	 * HTTP/1.1 with a UTF-8 content charset, no Expect: 100-continue handshake, 30-second connect
	 * and read timeouts and an 8 KB socket buffer; a stalled server turns into an IOException
	 * after 30 s, which the request methods map to their failure code.
	 */
	private static HttpParams createHttpParams() {
		final BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		return params;
	}

	/**
	 * Form-encodes nvps in the given charset; an unsupported charset becomes an
	 * IllegalArgumentException, which the request methods catch as a generic Exception and report
	 * as failure.
	 */
	private static HttpPost buildPost(String url, String encoding,
			List<NameValuePair> nvps) {
		HttpPost post = new HttpPost(url);
		try {
			final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps,
					encoding);
			post.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(
					"Unable to encode http parameters.");
		}
		return post;
	}

	private static final String getParamValue(ArrayList<NameValuePair> nvps,
			String name) {
		if (!TextUtils.isEmpty(name)) {
			String params = "";
			for (int i = 0; i < nvps.size(); i++) {
				if (nvps.get(i).getName().equals(name)
						&& nvps.get(i).getValue() != null
						&& !nvps.get(i).getValue().equals("")) {
					params = nvps.get(i).getValue();
				}
			}
			return params;
		} else {
			return "";
		}
	}

	/**
	 * "connectivity" is the ConnectivityManager service name. With no active network, or no extra
	 * info on it, the result is false and the client connects directly.
	 */
	private static boolean isWapNetwork(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService("connectivity");
		NetworkInfo info = conn.getActiveNetworkInfo();
		if (info != null && info.getExtraInfo() != null) {
			return info.getExtraInfo().endsWith("wap");
		} else {
			return false;
		}
	}

	/**
	 * A fresh Gson maps the JSON body onto the response type; exceptions propagate to
	 * requestActive, which turns them into code 201.
	 */
	private LoginHelper.ActiveResponse parseActiveResponse(String response)
			throws JsonSyntaxException, IOException {
		Gson gson = new Gson();
		LoginHelper.ActiveResponse activeResponse = gson.fromJson(response,
				LoginHelper.ActiveResponse.class);
		return activeResponse;
	}

	/**
	 * Declares no exceptions, but a JsonSyntaxException is unchecked and still reaches
	 * requestLogin and requestLoginAlt, whose catch of Exception maps it to 301.
	 */
	private LoginHelper.LoginResponse parseLoginResponse(String response) {
		Gson gson = new Gson();
		LoginHelper.LoginResponse loginResponse = gson.fromJson(response,
				LoginHelper.LoginResponse.class);
		return loginResponse;
	}

	private LoginHelper.LogoutResponse parseLogoutResponse(String response)
			throws JsonSyntaxException, IOException {
		Gson gson = new Gson();
		LoginHelper.LogoutResponse logoutResponse = gson.fromJson(response,
				LoginHelper.LogoutResponse.class);
		return logoutResponse;
	}

	private LoginHelper.RegisterResponse parseRegisterResponse(String response)
			throws JsonSyntaxException, IOException {
		Gson gson = new Gson();
		LoginHelper.RegisterResponse registerResponse = gson.fromJson(response,
				LoginHelper.RegisterResponse.class);
		return registerResponse;

	}

	/**
	 * Returns without sending if cancel was called at any point before this, so a cancelled task's
	 * handler never sees a result. handler must be non-null here; run clears it only on the path
	 * that never calls sendResult.
	 */
	private void sendResult(int what, Object result) {
		if (cancelled)
			return;
		Message msg = handler.obtainMessage(what);
		msg.obj = result;
		handler.sendMessage(msg);
	}

	private static void logAll(String buffer[]) {
		if (DEBUG_ENABLED) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < buffer.length; i++)
				sb.append(buffer[i]);

			Log.d("DataGetter", sb.toString());
		}
	}

	/**
	 * Starts from a response with code 201, so a non-200 status, an empty body, a parse error or
	 * any exception all return a non-null object carrying 201. On success the parsed object
	 * replaces it and its server mErrNo is mapped through LoginErrorCodes.getActivateErrorNo; if
	 * Gson yields null, null is returned.
	 */
	private LoginHelper.ActiveResponse requestActive(
			ArrayList<NameValuePair> params) {
		ActiveResponse activeResponse = new ActiveResponse();
		activeResponse.mResponseNo = 201;
		try {
			HttpPost postMethod = buildPost(LoginErrorCodes.ACTIVATE_URL,
					"UTF-8", params);
			HttpResponse httpResponse = httpClient.execute(postMethod);
			if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				String response = EntityUtils.toString(httpResponse
						.getEntity());
				// Runs before the empty check and only writes anything when
				// LoginErrorCodes.DEBUG_ENABLED is set.
				cacheResponse(context, response);
				if (!TextUtils.isEmpty(response)) {
					activeResponse = parseActiveResponse(response);
					if (activeResponse != null)
						activeResponse.mResponseNo = LoginErrorCodes.getActivateErrorNo(activeResponse.mErrNo);
				} else {
					activeResponse.mResponseNo = 201;
				}
			} else {
				// Draining the entity lets the client release the connection even though the body
				// is not used.
				httpResponse.getEntity().consumeContent();
				activeResponse.mResponseNo = 201;
			}
		} catch (JsonSyntaxException e) {
			activeResponse.mResponseNo = 201;
		} catch (IOException e) {
			activeResponse.mResponseNo = 201;
		} catch (Exception e) {
			activeResponse.mResponseNo = 201;
		}
		return activeResponse;
	}

	/**
	 * Same shape as requestActive, posting to LOGIN_URL, with 301 as the failure code and
	 * getLoginErrorNo for the mapping.
	 */
	private LoginHelper.LoginResponse requestLogin(
			ArrayList<NameValuePair> params) {
		boolean isFirstRequest = TextUtils.isEmpty(model.verifyCode);
		LoginResponse loginResponse = new LoginResponse();
		loginResponse.mResponseNo = 301;
		try {
			HttpPost postMethod = buildPost(LoginErrorCodes.LOGIN_URL,
					"UTF-8", params);
			HttpResponse httpResponse = httpClient.execute(postMethod);
			if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				String response = EntityUtils.toString(httpResponse
						.getEntity());

				cacheResponse(context, response);
				if (!TextUtils.isEmpty(response)) {
					loginResponse = parseLoginResponse(response);
					if (loginResponse != null)
						loginResponse.mResponseNo = LoginErrorCodes.getLoginErrorNo(loginResponse.mErrNo);
				} else {
					loginResponse.mResponseNo = 301;
				}
			} else {
				httpResponse.getEntity().consumeContent();
				loginResponse.mResponseNo = 301;
			}
		} catch (IOException e) {
			loginResponse.mResponseNo = 301;
		} catch (Exception e) {
			loginResponse.mResponseNo = 301;
		}
		return loginResponse;
	}

	/**
	 * Identical to requestLogin except that it posts to LOGIN_PHONE_URL.
	 */
	private LoginHelper.LoginResponse requestLoginAlt(
			ArrayList<NameValuePair> params) {
		LoginResponse loginResponse = new LoginResponse();
		loginResponse.mResponseNo = 301;
		try {
			HttpPost postMethod = buildPost(LoginErrorCodes.LOGIN_PHONE_URL,
					"UTF-8", params);
			HttpResponse httpResponse = httpClient.execute(postMethod);
			if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				String response = EntityUtils.toString(httpResponse
						.getEntity());
				cacheResponse(context, response);
				if (!TextUtils.isEmpty(response)) {
					loginResponse = parseLoginResponse(response);
					if (loginResponse != null)
						loginResponse.mResponseNo = LoginErrorCodes.getLoginErrorNo(loginResponse.mErrNo);
				} else {
					loginResponse.mResponseNo = 301;
				}
			} else {
				httpResponse.getEntity().consumeContent();
				loginResponse.mResponseNo = 301;
			}
		} catch (IOException e) {
			loginResponse.mResponseNo = 301;
		} catch (Exception e) {
			loginResponse.mResponseNo = 301;
		}
		return loginResponse;
	}

	/**
	 * Posts to LOGOUT_URL; failures give 401 and the server's mErrNo goes through
	 * getLogoutErrorNo.
	 */
	private LoginHelper.LogoutResponse requestLogout(
			ArrayList<NameValuePair> params) {
		LogoutResponse logoutResponse = new LogoutResponse();
		logoutResponse.mResponseNo = 401;
		try {
			HttpPost postMethod = buildPost(LoginErrorCodes.LOGOUT_URL,
					"UTF-8", params);
			HttpResponse httpResponse = httpClient.execute(postMethod);
			if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				String response = EntityUtils.toString(httpResponse
						.getEntity());
				cacheResponse(context, response);
				if (!TextUtils.isEmpty(response)) {
					logoutResponse = parseLogoutResponse(response);
					if (logoutResponse != null)
						logoutResponse.mResponseNo = LoginErrorCodes.getLogoutErrorNo(logoutResponse.mErrNo);
				} else {
					logoutResponse.mResponseNo = 401;
				}
			} else {
				httpResponse.getEntity().consumeContent();
				logoutResponse.mResponseNo = 401;
			}
		} catch (JsonSyntaxException e) {
			logoutResponse.mResponseNo = 401;
		} catch (IOException e) {
			logoutResponse.mResponseNo = 401;
		} catch (Exception e) {
			logoutResponse.mResponseNo = 401;
		}
		return logoutResponse;
	}

	/**
	 * Encodes with the charset written as "utf-8". Every failure path replaces the initial 100
	 * with 101, so a returned 100 can only come from getRegisterErrorNo.
	 */
	private LoginHelper.RegisterResponse requestRegister(
			ArrayList<NameValuePair> params) {
		boolean position = TextUtils.isEmpty(model.verifyCode);
		RegisterResponse registerResponse = new RegisterResponse();
		registerResponse.mResponseNo = 100;
		try {
			HttpPost postMethod = buildPost(LoginErrorCodes.REGISTER_URL,
					"utf-8", params);
			HttpResponse httpResponse = httpClient.execute(postMethod);
			if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				String response = EntityUtils.toString(httpResponse
						.getEntity());
				cacheResponse(context, response);
				if (!TextUtils.isEmpty(response)) {
					registerResponse = parseRegisterResponse(response);
					if (registerResponse != null)
						registerResponse.mResponseNo = LoginErrorCodes.getRegisterErrorNo(registerResponse.mErrNo);
				} else {
					registerResponse.mResponseNo = 101;
				}
			} else {
				httpResponse.getEntity().consumeContent();
				registerResponse.mResponseNo = 101;
			}
		} catch (JsonSyntaxException e) {
			registerResponse.mResponseNo = 101;
		} catch (IOException e) {
			registerResponse.mResponseNo = 101;
		} catch (Exception e) {
			registerResponse.mResponseNo = 101;
		}
		return registerResponse;
	}

	private static List<NameValuePair> filterNonNull(NameValuePair nameValuePairs[]) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < nameValuePairs.length; i++) {
			NameValuePair nvp = nameValuePairs[i];
			if (nvp.getValue() != null)
				params.add(nvp);
		}
		return params;
	}

	/**
	 * Appends the raw body and a newline to cache.xml in the app's private files, using the
	 * platform default charset. Write and close failures are swallowed, so this logging never
	 * changes the request outcome.
	 */
	private static void cacheResponse(Context context, String contents) {
		if (!LoginErrorCodes.DEBUG_ENABLED)
			return;
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = context.openFileOutput("cache.xml",
					Context.MODE_APPEND);
			fileOutputStream.write(contents.getBytes());
			fileOutputStream.write("\n".getBytes());
		} catch (IOException e) {
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * Can be called from any thread. Before run starts, it makes run skip the request; after that,
	 * the request still completes but sendResult drops the result.
	 */
	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		// A task cancelled before it starts drops its handler reference and makes no request; the
		// client is still shut down below.
		if (cancelled)
			clearHandler();
		else {
			if (httpClient == null)
				httpClient = createHttpClient(context);

			// Every login outcome is delivered with what 11 and the response as obj, so receivers
			// must read mResponseNo and also handle a null obj.
			if (actionType == ACTION_LOGIN) {
				ArrayList<NameValuePair> params = buildLoginParams(model);
				LoginResponse loginResponse = requestLogin(params);
				if (loginResponse != null) {
					if (loginResponse.mResponseNo == 300)
						sendResult(11, loginResponse);
					else
						sendResult(11, loginResponse);
				} else {
					sendResult(11, loginResponse);
				}
			}
			if (actionType == ACTION_LOGIN_ALT) {
				ArrayList<NameValuePair> params = buildLoginParams(model);
				LoginResponse loginResponse = requestLoginAlt(params);
				if (loginResponse != null) {
					if (loginResponse.mResponseNo == 300)
						sendResult(11, loginResponse);
					else
						sendResult(11, loginResponse);
				} else {
					sendResult(11, loginResponse);
				}
			}
			// Logout results are delivered with what 13.
			if (actionType == ACTION_LOGOUT) {
				ArrayList<NameValuePair> params = buildLogoutParams(model);
				LogoutResponse logoutResponse = requestLogout(params);
				if (logoutResponse != null) {
					if (logoutResponse.mResponseNo == 300)
						sendResult(13, logoutResponse);
					else
						sendResult(13, logoutResponse);
				} else {
					sendResult(13, logoutResponse);
				}
			}
			// Activation results are delivered with what 9.
			if (actionType == ACTION_ACTIVE) {
				ArrayList<NameValuePair> params = buildActiveParams(model);
				ActiveResponse activeResponse = requestActive(params);
				if (activeResponse != null) {
					if (activeResponse.mResponseNo == 200) {
						sendResult(9, activeResponse);
					} else {
						sendResult(9, activeResponse);
					}
				} else {
					sendResult(9, activeResponse);
				}
			}
			// Register results are delivered with what 7.
			if (actionType == ACTION_REGISTER) {
				ArrayList<NameValuePair> params = buildRegisterParams(model);
				RegisterResponse registerResponse = requestRegister(params);
				if (registerResponse != null) {
					if (registerResponse.mResponseNo == 100) {
						// A success code without a bduss is treated as failure: a reply mapped to
						// 100 with an empty mBduss reaches the handler as 101.
						if (TextUtils.isEmpty(registerResponse.mBduss)) {
							registerResponse.mResponseNo = 101;
							sendResult(7, registerResponse);
						} else {
							sendResult(7, registerResponse);
						}
					} else {
						sendResult(7, registerResponse);
					}
				} else {
					sendResult(7, registerResponse);
				}
			}
		}
		// Runs on every path, including the cancelled one, and releases the client's connections;
		// a Thread cannot be started twice, so the task is not reused.
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}
	}

}
