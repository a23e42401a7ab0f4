/*
 * Wraps one public, mutable field; the constructor stores the given user as is, null included.
 */
package com.britenia.zanplayer.api.model;

import com.britenia.zanplayer.business.login.model.LoginHelper;

/**
 * @Description: 用于在M和V之间传递微信登录返回信息
 */
public class WxUserHolder {
    public LoginHelper.WxUser wxUser;

    public WxUserHolder(LoginHelper.WxUser wxUser) {
        this.wxUser = wxUser;
    }
}
