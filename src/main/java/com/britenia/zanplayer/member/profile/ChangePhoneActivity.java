/*
 * Lets a logged-in user bind a new phone number, or replace the current one, after confirming it
 * with a texted code. onCreate loads the profile so the label shows the masked current number, or
 * a bind prompt if there is none. The user types a number and taps send-code (GET /user/sendcode
 * with send_type register), then confirms (GET /user/phone). Both callbacks post the server error
 * code to the shared handler, with what 0 for send-code and what 1 for confirm. The handler shows
 * toasts, runs a 60-second resend countdown, or goes back on success.
 */
package com.britenia.zanplayer.member.profile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.remote.UserProfileLoader;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.main.BaseActivity;
import com.britenia.zanplayer.model.BaseModel;
import com.britenia.zanplayer.utils.AppUtils2;
import com.britenia.zanplayer.utils.ToastUtils;
import com.zms.android.R;

import app.api.ApiConstants;
import app.config.UrlConfig;
import app.display.JsonUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 改绑手机页面
 */
public class ChangePhoneActivity extends BaseActivity implements View.OnClickListener {

	private EditText phoneEdit;
	private EditText codeEdit;
	private Button confirmButton;
	private Button sendCodeButton;
	private TextView phoneText;
	private LoginHelper loginHelper;
	private UserProfileLoader userInfoLoader = null;
	private String maskedPhone;
	/**
	 * Same protocol as the password screen: obj is the error code, what 0 means send-code and what
	 * 1 means confirm. The only differences are the focus move, the back navigation and the
	 * code_send_failed text.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(@NonNull Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null) {
				String code = (String) msg.obj;
				int what = msg.what;
				if (ApiConstants.SUCCESS_CODE.equals(code)) {
					if(what == 0) {
						Toast.makeText(context, "验证码已发送", Toast.LENGTH_LONG).show();
						// Moves the cursor to the code field so the user can type the texted code
						// straight away.
						codeEdit.requestFocus();
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							int count = 60;
							@Override
							public void run() {
								count--;
								if (count >= 0) {
									sendCodeButton.setText(count + "S 后重发");
									sendCodeButton.setTextColor(getResources().getColor(R.color.black_light));
									sendCodeButton.setClickable(false);
									handler.postDelayed(this, 1000);
								} else {
									sendCodeButton.setText("重发验证码");
									sendCodeButton.setTextColor(getResources().getColor(R.color.main_green_color));
									sendCodeButton.setClickable(true);
									handler.removeCallbacks(this);
								}
							}
						}, 1000);
					} else {
						Toast.makeText(context, R.string.change_success, Toast.LENGTH_LONG).show();
						// Leaves the screen through normal back handling instead of opening
						// another activity.
						onBackPressed();
					}
				} else if (ApiConstants.CODE_SEND_FAILED.equals(code)) {
					Toast.makeText(context, R.string.code_send_failed, Toast.LENGTH_LONG).show();
				} else if (ApiConstants.PHONE_EXISTS.equals(code)) {
					Toast.makeText(context, R.string.phone_exist, Toast.LENGTH_LONG).show();
				} else if (ApiConstants.PHONE_FORMAT_ERROR.equals(code)) {
					Toast.makeText(context, R.string.phone_format_error, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, R.string.change_failed, Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	private void submitPhoneChange() {
		// Both inputs are trimmed, so a field holding only spaces counts as empty.
		String phone = this.phoneEdit.getText().toString().trim();
		String phoneVerifyCode = this.codeEdit.getText().toString().trim();
		if (phone.isEmpty()) {
			ToastUtils.showToast(this, R.string.phone_not_empty, Toast.LENGTH_LONG);
			this.phoneEdit.requestFocus();
			return;
		}
		if (phoneVerifyCode.isEmpty()) {
			ToastUtils.showToast(this, R.string.code_not_be_empty, Toast.LENGTH_LONG);
			this.codeEdit.requestFocus();
			return;
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("phone", phone);
		// The verification code is sent in the query string under the key "password".
		params.put("password", phoneVerifyCode);
		final String url = UrlConfig.buildUrl(context, "/user/phone", params);
		AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(url), new AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse stream, String str) {
				// Unlike the password screen, an empty response is dropped here without any
				// message, so the user sees nothing.
				if (str == null || str.length() == 0) {
					return;
				} else {
					BaseModel model = JsonUtils.fromJson(str, BaseModel.class);
					if (model != null) {
						Message message = new Message();
						message.obj = model.mErrorCode;
						message.what = 1;
						handler.sendMessage(message);
					}
				}
			}
		});
	}
	
	private void initViews() {
		phoneEdit = (EditText) findViewById(R.id.et_phone);
		codeEdit = (EditText) findViewById(R.id.et_verifycode);
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		phoneText = (TextView) findViewById(R.id.tv_phone);
		sendCodeButton = (Button) findViewById(R.id.btn_send_verify_code);
		sendCodeButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
	}

	private void sendVerifyCode() {
		// Uses the number typed into the field, not the one from the profile. It is checked for
		// emptiness first and then with isValidMobile, and each failure refocuses the field.
		String phone = this.phoneEdit.getText().toString().trim();
		if(phone.isEmpty()){
			Toast.makeText(context, R.string.phone_not_empty, Toast.LENGTH_LONG).show();
			this.phoneEdit.requestFocus();
			return;
		}
		if (!AppUtils2.isValidMobile(phone)) {
			Toast.makeText(context, R.string.mobile_error, Toast.LENGTH_LONG).show();
			this.phoneEdit.requestFocus();
			return;
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("phone", phone);
		// send_type register asks the server for a code that verifies a new number.
		params.put("send_type", "register");
		final String url = UrlConfig.buildUrl(context, "/user/sendcode", params);
		AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(url), new AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse stream, String str) {
				if (str == null || str.length() == 0) {
					return;
				} else {
					// Stays "" if parsing fails, which the handler shows as change_failed.
					String code = "";
					try {
						JSONObject obj = new JSONObject(str);
						code = obj.getString("mErrorCode");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					Message message = new Message();
					message.obj = code;
					message.what = 0;
					handler.sendMessage(message);
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_confirm:
				this.submitPhoneChange();
				break;
			case R.id.btn_send_verify_code:
				this.sendVerifyCode();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_changephone);
		super.onCreate(savedInstanceState);
		setTitleText("改绑手机");

		userInfoLoader = new UserProfileLoader();
		userInfoLoader.setListener(new UserProfileLoader.UserProfileListener() {
			@Override
			public void onProfileLoaded(ColumnItem dataItem) {
				// A null profile leaves the label as the layout defines it.
				if (dataItem != null) {
					if (TextUtils.isEmpty(dataItem.phone)) {
						phoneText.setText("绑定新手机号码：");
					} else {
						String phone = dataItem.phone;
						// No isValidMobile check happens here. Any non-empty number is masked by
						// keeping characters 0-2 and 7-10, so 13912345678 becomes 139****5678.
						maskedPhone = phone.substring(0, 3) + "****" + phone.substring(7, 11);
						phoneText.setText("当前绑定手机为：" + maskedPhone);
					}
				}
			}
		});

		loginHelper = LoginHelper.getInstance(this);
		// Without a stored login token the profile is not requested, so the label keeps its layout
		// text.
		if (loginHelper.hasBduss()) {
			userInfoLoader.loadProfile(this);
		}

		initViews();
	}
}
