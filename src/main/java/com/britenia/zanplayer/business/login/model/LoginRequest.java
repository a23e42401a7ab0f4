package com.britenia.zanplayer.business.login.model;

/**
 * The parameters of one account request (login, SMS login, register, token refresh, nickname
 * update) that LoginHelper fills and LoginTask signs and posts; sig is set by LoginTask.
 */
public class LoginRequest {
	public String account;
	public String password;
	public String funcType;
	public String userName;
	public String appSuffix;
	public String clientType;
	public String signKey;
	public String responseFormat;
	public String verifyCode;
	public String vcodeStr;
	public String deviceId;
	public String userId;
	public String optType;
	public String stateType;
	public String bduss;
	public String ptoken;
	public String stoken;
	public String nickName;
	public String sex;
	public String appId;
	public String certId;
	public String clientIp;
	public String cryptType;
	public String isPhone;
	public String loginType;
	public String sig;
}
