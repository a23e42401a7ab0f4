/*
 * Turns the raw error-number strings returned by the account service's activate, login, logout and
 * register calls into local int codes, and turns those codes into Chinese messages for the user.
 * Each get…ErrorNo method starts from a failure default, replaces it on an exact string match, and
 * then lets any negative number from parseErrorNo replace that. The matching get…ErrorString
 * method switches on the code, and the activate, logout and register versions then let
 * getCommonErrorString override the text for codes -6 to -1. The class also builds endpoint URLs
 * from UrlConfig.API_HOST and holds non-final static strings that any caller can reassign.
 */
package com.britenia.zanplayer.business.login.model;

import android.text.TextUtils;
import app.config.UrlConfig;

public class LoginErrorCodes {

	public static final boolean DEBUG_ENABLED = false;

	public static final int TIMEOUT_MS = 30 * 1000;

	public static final int LOGIN_SUCCESS = 300;

	public static final int LOGOUT_SUCCESS = 400;
	public static final int LOGOUT_FAILED = 401;
	public static final int NOT_LOGGED_IN = 402;

	public static final int REGISTER_SUCCESS = 200;
	public static final int REGISTER_FAILED = 101;

	/**
	 * Equal to REGISTER_SUCCESS, but each operation has its own code space. ACTIVATE_SUCCESS,
	 * ACTIVATE_FAILED and NICKNAME_TOO_LONG (201 + 1 = 202) are cases in one switch, so they must
	 * stay distinct.
	 */
	public static final int ACTIVATE_SUCCESS = 200;
	public static final int ACTIVATE_FAILED = 201;

    public static final int LOGIN_UNKNOWN_ERROR = 301;
	public static final int CAPTCHA_REQUIRED = 302;
	public static final int CAPTCHA_MISMATCH = 303;
	public static final int ACCOUNT_PASSWORD_WRONG = 304;
	public static final int ACCOUNT_NOT_FOUND = 305;
	public static final int LOGIN_PASSWORD_ERROR = 306;
	public static final int LOGIN_FORBIDDEN = 307;

	public static final int BDSTOKEN_INVALID = 403;
	public static final int PTOKEN_INVALID = 404;

	public static final int REGISTER_OK = 100;
	public static final int USERNAME_EMPTY = 103;
	public static final int USERNAME_TOO_LONG = 104;
	public static final int USERNAME_CHARSET_ERROR = 105;
	public static final int REGISTER_FORMAT_ERROR = 106;
	public static final int USERNAME_TAKEN = 107;
	public static final int USERNAME_UNUSABLE = 108;
	public static final int REGISTER_UNKNOWN_ERROR = 109;
	public static final int PASSWORD_EMPTY = 110;
	public static final int PASSWORD_LENGTH_ERROR = 111;
	public static final int PASSWORD_CHARSET_ERROR = 112;
	public static final int PASSWORD_TOO_SIMPLE = 113;
	public static final int CAPTCHA_EMPTY = 114;
	public static final int CAPTCHA_FORMAT_ERROR = 115;
	public static final int CAPTCHA_WRONG = 116;
	public static final int AUTO_LOGIN_ERROR = 117;

	public static final int ACTIVATE_CODE_SUCCESS = 22000;
	public static final int NICKNAME_TOO_LONG = ACTIVATE_FAILED + 1;

	/**
	 * Negative codes pass through unchanged from parseErrorNo. They never collide with the
	 * positive operation codes, so getCommonErrorString can match them apart from every
	 * per-operation switch.
	 */
	public static final int PARAM_ERROR = -1;
	public static final int SIGNATURE_ERROR = -2;
	public static final int TEMPLATE_APPID_NOT_FOUND = -3;
	public static final int CALLER_IP_UNAUTHORIZED = -4;
	public static final int CERT_EXPIRED = -5;
	public static final int CERT_ID_NOT_FOUND = -6;
    
	public static final String TEST_HOST = "10.0.0.172";

	/**
	 * These concatenations run once, when the class is initialised, so the host value read at that
	 * moment is fixed into every URL.
	 */
	public static final String ACTIVATE_URL = "https://" + UrlConfig.API_HOST
			+ "/user/activate?f=json";
	
	public static final String LOGIN_URL = "https://" + UrlConfig.API_HOST
			+ "/user/login?f=json";
	public static final String LOGIN_PHONE_URL = "https://" + UrlConfig.API_HOST
			+ "/user/loginphone?f=json";
	public static final String LOGOUT_URL = "https://" + UrlConfig.API_HOST
			+ "/user/logout?f=json";
	
	public static final String REGISTER_URL = "https://" + UrlConfig.API_HOST
			+ "/user/reg?f=json";

	/**
	 * Not final: a value assigned anywhere is seen by every later reader in the process.
	 */
	public static String CLIENT_TYPE = "1";
	public static String USER_NAME = "";
	public static String USER_TOKEN = "";
	public static String USER_ID = "";
	
	public static String RESPONSE_FORMAT_JSON = "json";
	public static String RESPONSE_FORMAT_XML = "xml";
	public static String SOURCE_CODE = "3";
	
	public static String APP_SIGN_KEY = "YOUR_APP_SIGN_KEY";
	public static String SIGN_SALT = "YOUR_SIGN_SALT";

	public static String APP_SUFFIX = "ting";

	public static final int KIND_ZERO = 0;
	public static final int KIND_ONE = 1;
	public static final int KIND_TWO = 2;
	public static final int KIND_THREE = 3;

	public static final int KIND_FOUR = 4;
	public static final int KIND_FIVE = 5;
	public static final int KIND_SIX = 6;
	public static final int KIND_SEVEN = 7;
	public static final int KIND_EIGHT = 8;

	public static final int KIND_NINE = 9;
	public static final int KIND_TEN = 10;
	public static final int KIND_ELEVEN = 11;
	public static final int KIND_TWELVE = 12;
	public static final int KIND_THIRTEEN = 13;

	public static final int STEP_ZERO = 0;
	public static final int STEP_ONE = 1;
	public static final int STEP_TWO = 2;
	public static final int STEP_THREE = 3;
	public static final int STEP_FOUR = 4;
	public static final int STEP_FIVE = 5;
	public static final int STEP_SIX = 6;
	public static final int STEP_SEVEN = 7;
	public static final int STEP_EIGHT = 8;

	public static final int SWITCH_OFF = 0;
	public static final int SWITCH_ON = 1;

	public static final int CODE_ONE = 1;
	public static final int FLAG_ONE = 1;
	public static final int CODE_TWO = 2;
	public static final int CODE_THREE = 3;

	public static final int VALUE_ONE = 1;
	public static final int VALUE_THREE = 3;

	public static final int MARK_ONE = 1;

	// Logging is disabled.
	private static void logDebug(String[] message) {
	}

	/**
	 * Returns ACTIVATE_FAILED for null, empty or unmatched input. For example, "22006" gives 202
	 * and "22003" gives 201. A negative number overrides any match: "-2" gives SIGNATURE_ERROR.
	 */
	public static int getActivateErrorNo(String errNo) {
		int errorNo = ACTIVATE_FAILED;
		if (TextUtils.isEmpty(errNo)) {
			return errorNo;
		}

		// These are plain ifs rather than else-if, but the compared strings are distinct, so at
		// most one of them matches.
		if (errNo.equals("22006")) {
			errorNo = NICKNAME_TOO_LONG;
		}

		if (errNo.equals("22001")) {
			errorNo = ACTIVATE_FAILED;
		}

		if (errNo.equals("22000")) {
			errorNo = ACTIVATE_SUCCESS;
		}

		// The negative check comes last so that a parsed negative code always wins. Non-numeric
		// text parses to 0 and leaves the earlier result untouched.
		int cNo = parseErrorNo(errNo);
		if (cNo < 0) {
			errorNo = cNo;
		}

		return errorNo;
	}

	public static String getActivateErrorString(int errorNo) {
		String errorWord = "";

		switch (errorNo) {
		case ACTIVATE_FAILED:
			errorWord = "激活失败";
			break;

		case NICKNAME_TOO_LONG:
			errorWord = "昵称过长，不能超过12个字或者24个字节";
			break;

		case ACTIVATE_SUCCESS:
			errorWord = "激活成功";
			break;

		default:
			errorWord = "激活失败";
		}

		// getCommonErrorString returns "" for every non-negative code, so the switch result is
		// kept except for codes -6 to -1, where, for example, -5 becomes the certificate-expired
		// text.
		String commonErrorWord = getCommonErrorString(errorNo);
		if (!TextUtils.isEmpty(commonErrorWord)) {
			errorWord = commonErrorWord;
		}

		return errorWord;
	}

	/**
	 * Maps the service's login numbers ("257", "16", "6", "4", "2", "1", "0") onto codes 302, 307,
	 * 303, 306, 305, 304 and 300. Anything else, including null, gives LOGIN_UNKNOWN_ERROR (301).
	 */
	public static int getLoginErrorNo(String errNo) {
		int errorNo = LOGIN_UNKNOWN_ERROR;
		if (TextUtils.isEmpty(errNo)) {
			return errorNo;
		}

		if (errNo.equals("257")) {
			errorNo = CAPTCHA_REQUIRED;
		}

		if (errNo.equals("16")) {
			errorNo = LOGIN_FORBIDDEN;
		}

		if (errNo.equals("6")) {
			errorNo = CAPTCHA_MISMATCH;
		}

		if (errNo.equals("4")) {
			errorNo = LOGIN_PASSWORD_ERROR;
		}

		if (errNo.equals("2")) {
			errorNo = ACCOUNT_NOT_FOUND;
		}

		if (errNo.equals("1")) {
			errorNo = ACCOUNT_PASSWORD_WRONG;
		}

		if (errNo.equals("0")) {
			errorNo = LOGIN_SUCCESS;
		}

		int cNo = parseErrorNo(errNo);
		if (cNo < 0) {
			errorNo = cNo;
		}

		return errorNo;
	}

	/**
	 * Starts from the network-error text, which the default case keeps. That text therefore covers
	 * LOGIN_UNKNOWN_ERROR and, because no getCommonErrorString lookup is made here, every negative
	 * code from getLoginErrorNo as well.
	 */
	public static String getLoginErrorString(int errorNo) {
		String errorWord = "网络连接错误，登录失败，请切换网络重试";

		switch (errorNo) {
		case LOGIN_SUCCESS:
			errorWord = "登录已成功";
			break;

		case CAPTCHA_REQUIRED:
			errorWord = "请输入验证码";
			break;

		case CAPTCHA_MISMATCH:
			errorWord = "验证码不匹配，请重新输入验证码";
			break;

		case ACCOUNT_PASSWORD_WRONG:
			errorWord = "账号密码错误，请重试";
			break;

		case ACCOUNT_NOT_FOUND:
			errorWord = "账号不存在";
			break;

		case LOGIN_PASSWORD_ERROR:
			errorWord = "登录密码错误";
			break;

		case LOGIN_FORBIDDEN:
			errorWord = "对不起，您现在无法登录";
			break;

		default:
			break;
		}

		return errorWord;
	}

	/**
	 * Takes the same codes as getLoginErrorString but words them for code-based phone login.
	 * ACCOUNT_PASSWORD_WRONG and LOGIN_PASSWORD_ERROR report a wrong verification code, and
	 * ACCOUNT_NOT_FOUND reports an unregistered phone number.
	 */
	public static String getPhoneLoginErrorString(int errorNo) {
		String errorWord = "网络连接错误，登录失败，请切换网络重试";

		switch (errorNo) {
		case LOGIN_SUCCESS:
			errorWord = "登录已成功";
			break;

		case CAPTCHA_REQUIRED:
			errorWord = "请输入验证码";
			break;

		case CAPTCHA_MISMATCH:
			errorWord = "验证码不匹配，请重新输入验证码";
			break;

		case ACCOUNT_PASSWORD_WRONG:
			errorWord = "验证码错误，请重试";
			break;

		case ACCOUNT_NOT_FOUND:
			errorWord = "手机号码尚未注册";
			break;

		case LOGIN_PASSWORD_ERROR:
			errorWord = "验证码错误";
			break;

		case LOGIN_FORBIDDEN:
			errorWord = "对不起，您现在无法登录";
			break;

		default:
			break;
		}

		return errorWord;
	}

	/**
	 * "0" to "3" map to 400, 402, 403 and 404. Null, empty or other values give LOGOUT_FAILED
	 * (401), unless the value parses to a negative number.
	 */
	public static int getLogoutErrorNo(String errNo) {
		int errorNo = LOGOUT_FAILED;
		if (TextUtils.isEmpty(errNo)) {
			return errorNo;
		}

		if (errNo.equals("3")) {
			errorNo = PTOKEN_INVALID;
		}

		if (errNo.equals("2")) {
			errorNo = BDSTOKEN_INVALID;
		}

		if (errNo.equals("1")) {
			errorNo = NOT_LOGGED_IN;
		}

		if (errNo.equals("0")) {
			errorNo = LOGOUT_SUCCESS;
		}

		int cNo = parseErrorNo(errNo);
		if (cNo < 0) {
			errorNo = cNo;
		}

		// The message string is concatenated on every call even though logDebug discards it.
		logDebug(new String[] { "+++getLogoutErrorNo,errorNo:" + errNo + ",result:"
				+ errorNo });

		return errorNo;
	}

	public static String getLogoutErrorString(int errorNo) {
		String errorWord = "登出失败";

		switch (errorNo) {
		case BDSTOKEN_INVALID:
			errorWord = "bdstoken校验失败";
			break;

		case NOT_LOGGED_IN:
			errorWord = "用户未登录";
			break;

		case PTOKEN_INVALID:
			errorWord = "ptoken无效";
			break;

		case LOGOUT_SUCCESS:
			errorWord = "登出成功";
			break;

		default:
			errorWord = "登出失败";
		}

		String commonErrorWord = getCommonErrorString(errorNo);
		if (!TextUtils.isEmpty(commonErrorWord)) {
			errorWord = commonErrorWord;
		}

		logDebug(new String[] { "+++getLogoutErrorString,errorNo:" + errorNo
				+ ",result:" + errorWord });

		return errorWord;
	}

	/**
	 * "0" maps to REGISTER_OK (100), not REGISTER_SUCCESS. The same service number can mean
	 * something else per operation: here "16" is REGISTER_UNKNOWN_ERROR, while in getLoginErrorNo
	 * it is LOGIN_FORBIDDEN. Unmatched input such as "22" gives REGISTER_FAILED (101).
	 */
	public static int getRegisterErrorNo(String errNo) {
		int errorNo = REGISTER_FAILED;
		if (TextUtils.isEmpty(errNo)) {
			return errorNo;
		}

		if (errNo.equals("46")) {
			errorNo = AUTO_LOGIN_ERROR;
		}

		if (errNo.equals("42")) {
			errorNo = CAPTCHA_WRONG;
		}

		if (errNo.equals("41")) {
			errorNo = CAPTCHA_FORMAT_ERROR;
		}

		if (errNo.equals("40")) {
			errorNo = CAPTCHA_EMPTY;
		}

		if (errNo.equals("24")) {
			errorNo = PASSWORD_TOO_SIMPLE;
		}

		if (errNo.equals("23")) {
			errorNo = PASSWORD_CHARSET_ERROR;
		}

		if (errNo.equals("21")) {
			errorNo = PASSWORD_LENGTH_ERROR;
		}

		if (errNo.equals("20")) {
			errorNo = PASSWORD_EMPTY;
		}

		if (errNo.equals("16")) {
			errorNo = REGISTER_UNKNOWN_ERROR;
		}

		if (errNo.equals("15")) {
			errorNo = USERNAME_UNUSABLE;
		}

		if (errNo.equals("14")) {
			errorNo = USERNAME_TAKEN;
		}

		if (errNo.equals("13")) {
			errorNo = REGISTER_FORMAT_ERROR;
		}

		if (errNo.equals("12")) {
			errorNo = USERNAME_CHARSET_ERROR;
		}

		if (errNo.equals("11")) {
			errorNo = USERNAME_TOO_LONG;
		}

		if (errNo.equals("10")) {
			errorNo = USERNAME_EMPTY;
		}

		if (errNo.equals("0")) {
			errorNo = REGISTER_OK;
		}

		int cNo = parseErrorNo(errNo);
		if (cNo < 0) {
			errorNo = cNo;
		}

		logDebug(new String[] { "+++getRegisterErrorNo,errorNo:" + errNo + ",result:"
				+ errorNo });

		return errorNo;
	}

	/**
	 * REGISTER_FAILED has no case of its own, so 101 reaches the default "注册失败" text.
	 */
	public static String getRegisterErrorString(int errorNo) {
		String errorWord = "";

		switch (errorNo) {
		case AUTO_LOGIN_ERROR:
			errorWord = "自动登录错误";
			break;

		case CAPTCHA_FORMAT_ERROR:
			errorWord = "验证码格式错误";
			break;

		case CAPTCHA_WRONG:
			errorWord = "验证码错误";
			break;

		case CAPTCHA_EMPTY:
			errorWord = "请输入验证码";
			break;

		case PASSWORD_TOO_SIMPLE:
			errorWord = "您的密码结构太过简单，请更换更复杂的密码，否则无法注册成功";
			break;

		case PASSWORD_CHARSET_ERROR:
			errorWord = "密码仅可由数字，字母和下划线组成";
			break;

		case PASSWORD_LENGTH_ERROR:
			errorWord = "密码最少6个字符，最长不得超过14个字符";
			break;

		case PASSWORD_EMPTY:
			errorWord = "请填写密码";
			break;

		case REGISTER_UNKNOWN_ERROR:
			errorWord = "注册时发生未知错误";
			break;

		case USERNAME_UNUSABLE:
			errorWord = "此用户名不可使用";
			break;

		case USERNAME_TAKEN:
			errorWord = "此用户名已被注册，请另换一个";
			break;

		case REGISTER_FORMAT_ERROR:
			errorWord = "注册数据格式错误";
			break;

		case USERNAME_CHARSET_ERROR:
			errorWord = "用户名仅可使用汉字、数字、字母和下划线";
			break;

		case USERNAME_TOO_LONG:
			errorWord = "用户名最长不得超过7个汉字，或14个字节(数字，字母和下划线)";
			break;

		case USERNAME_EMPTY:
			errorWord = "请填写用户名";
			break;

		case REGISTER_OK:
			errorWord = "注册成功";
			break;

		default:
			errorWord = "注册失败";
		}

		String commonErrorWord = getCommonErrorString(errorNo);
		if (!TextUtils.isEmpty(commonErrorWord)) {
			errorWord = commonErrorWord;
		}

		logDebug(new String[] { "+++getRegisterErrorString,errorNo:" + errorNo
				+ ",result:" + errorWord });

		return errorWord;
	}

	/**
	 * Returns "" for any code outside -6 to -1, including -7 and lower. Callers treat that empty
	 * result as "no override" and keep their own text.
	 */
	public static String getCommonErrorString(int errorNo) {
		String errorWord = "";

		switch (errorNo) {
		case CERT_ID_NOT_FOUND:
			errorWord = "指定的cert_id不存在";
			break;

		case CERT_EXPIRED:
			errorWord = "证书已失效";
			break;

		case CALLER_IP_UNAUTHORIZED:
			errorWord = "访问方IP未授权";
			break;

		case TEMPLATE_APPID_NOT_FOUND:
			errorWord = "未找到的tpl+appid组合";
			break;

		case SIGNATURE_ERROR:
			errorWord = "签名错误";
			break;

		case PARAM_ERROR:
			errorWord = "接口参数错误";
			break;

		default:
			errorWord = "";
		}

		return errorWord;
	}

	/**
	 * Integer.parseInt throws on null, on non-digit text, on surrounding spaces (" -1") and on
	 * values beyond the int range ("99999999999"). Each of these falls to the catch and returns 0,
	 * which callers never treat as negative.
	 */
	public static int parseErrorNo(String errNo) {
		int returnedErrorNo = 0;

		try {
			returnedErrorNo = Integer.parseInt(errNo);

		} catch (Exception e) {
			// Not a number: treated as 0.
		}

		return returnedErrorNo;
	}
}
