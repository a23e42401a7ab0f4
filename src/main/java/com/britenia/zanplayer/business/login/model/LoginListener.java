package com.britenia.zanplayer.business.login.model;

/**
 * 自定义listener接口，用于监听登陆状态
 */
public interface LoginListener {
	/**
	 * 登录事件回调
	 */
	public void onEvent(int event, int type, Object eventExtra);

}
