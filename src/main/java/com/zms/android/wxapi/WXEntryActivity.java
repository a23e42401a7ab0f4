package com.zms.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.britenia.zanplayer.api.model.ReloadState;
import com.britenia.zanplayer.api.model.WxUserHolder;
import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.config.SongApi;
import app.network.ssl.RetrofitFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * The screen WeChat opens with its answer to ZanplayerApplication.requestWxLogin (SendAuth.Resp).
 * Signed out, the code signs in; a WeChat account that no user has yet goes to the login pages as
 * WxUserHolder, which offer to register it. Signed in, the code binds WeChat to the account.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI wxApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wxApi = WXAPIFactory.createWXAPI(this, ZanplayerApplication.WX_APP_ID, false);
		if (!wxApi.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (!wxApi.handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// A refused or cancelled sign-in only closes this screen.
		if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			String code = ((SendAuth.Resp) resp).code;
			LoginHelper loginHelper = LoginHelper.getInstance(this);
			if (loginHelper.hasBduss()) {
				RetrofitFactory.create(SongApi.class)
						.wechatBind(code, loginHelper.getBdussOrPlaceholder(), loginHelper.getEncryptedBduss())
						.subscribeOn(io.reactivex.schedulers.Schedulers.io())
						.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
						.subscribe(response -> onBindResponse(response),
								throwable -> showToast("微信绑定失败，请重试"));
			} else {
				RetrofitFactory.create(SongApi.class)
						.wechatLogin(code)
						.subscribeOn(io.reactivex.schedulers.Schedulers.io())
						.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
						.subscribe(response -> onLoginResponse(response),
								throwable -> showToast("微信登录失败，请重试"));
			}
		}
		finish();
	}

	/**
	 * "0" signs in through LoginHelper's handler as a successful login (message 11, response 300);
	 * otherwise a WeChat user in the answer has no account yet and is handed to the login pages.
	 */
	private void onLoginResponse(LoginHelper.LoginResponse response) {
		if ("0".equals(response.mErrNo)) {
			response.mResponseNo = 300;
			Message message = new Message();
			message.what = 11;
			message.obj = response;
			LoginHelper.getInstance(getApplicationContext()).getHandler().sendMessage(message);
		} else if (response.mWxUser != null) {
			EventBus.getDefault().post(new WxUserHolder(response.mWxUser));
		} else {
			showToast("微信登录失败，请重试");
		}
	}

	private void onBindResponse(LoginHelper.LoginResponse response) {
		if ("0".equals(response.mErrNo)) {
			showToast("微信绑定成功");
			EventBus.getDefault().post(new ReloadState(true));
		} else if ("1".equals(response.mErrNo)) {
			showToast("当前微信号已被其他账号占用");
		} else {
			showToast("微信绑定失败，请重试");
		}
	}

	private void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}
}
