/*
 * Lets a logged-in user set a new password using a code sent to the phone already bound to the
 * account. onCreate starts an asynchronous profile load, and its listener stores the bound phone
 * and shows it masked, or closes the screen if the number is not a valid mobile. onClick sends the
 * user either to sendVerifyCode (GET /user/sendcode) or to submitPasswordChange (POST
 * /user/passwordphone). Both callbacks pass the server's error code to the shared handler: what 0
 * marks a send-code reply and what 1 a submit reply. sendVerifyCode relies on phone, which is set
 * only after the profile has loaded.
 */
package com.britenia.zanplayer.member.profile;

import android.content.Intent;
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
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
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
 * 通过绑定手机的验证码修改密码页面
 */
public class ChangePasswordPhoneActivity extends BaseActivity implements View.OnClickListener {

	private EditText codeEdit;
	private EditText passwordEdit;
	private EditText password2Edit;
	private Button confirmButton;
	private Button byPasswordButton;
	private Button sendCodeButton;
	private LoginHelper loginHelper;
	private String phone;
	private String maskedPhone;
	private TextView phoneText;
	private UserProfileLoader userInfoLoader = null;
	private ColumnItem userInfo;
	/**
	 * Created on the thread that builds the activity, so handleMessage runs there and can touch
	 * views safely. msg.obj carries the server error code string and msg.what says which request
	 * it answers. A message whose obj is null is ignored.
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
						// This local Handler hides the field of the same name and drives only the
						// resend countdown.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							// Trace of the countdown: the first run, one second after posting,
							// shows 59. The run at 60 seconds shows 0, and the run at 61 seconds
							// drops count to -1, which re-enables the button. Until that first
							// tick the button is still clickable.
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
						// The screen closes first and then ProfileActivity opens, so going back
						// from the profile does not return here.
						finish();
						Intent intent = new Intent(ChangePasswordPhoneActivity.this, ProfileActivity.class);
						startActivity(intent);
					}
				} else if (ApiConstants.CODE_SEND_FAILED.equals(code)) {
					Toast.makeText(context, R.string.code_error, Toast.LENGTH_LONG).show();
				} else if (ApiConstants.PHONE_EXISTS.equals(code)) {
					Toast.makeText(context, R.string.phone_exist, Toast.LENGTH_LONG).show();
				} else if (ApiConstants.PHONE_FORMAT_ERROR.equals(code)) {
					Toast.makeText(context, R.string.phone_format_error, Toast.LENGTH_LONG).show();
				} else {
					// This branch also handles an empty code. That happens when the submit
					// response is empty, or when a send-code reply cannot be parsed.
					Toast.makeText(context, R.string.change_failed, Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	private void initViews() {
		codeEdit = (EditText) findViewById(R.id.et_code);
		passwordEdit = (EditText) findViewById(R.id.et_password);
		password2Edit = (EditText) findViewById(R.id.et_password2);
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		byPasswordButton = (Button) findViewById(R.id.btn_bypw);
		sendCodeButton = (Button) findViewById(R.id.btn_send_verify_code);
		phoneText = (TextView) findViewById(R.id.tv_phone);
		sendCodeButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		byPasswordButton.setOnClickListener(this);
	}

	private void submitPasswordChange() {

		// The checks run in order: code, password, confirmation, then equality. The first one that
		// fails shows its toast, moves focus to the offending field and stops the request.
		if(TextUtils.isEmpty(this.codeEdit.getText().toString())){
			ToastUtils.showToast(this, R.string.verifycode_not_be_empty, Toast.LENGTH_LONG);
			this.codeEdit.requestFocus();
			return;
		}
		if(TextUtils.isEmpty(this.passwordEdit.getText().toString())){
			ToastUtils.showToast(this, R.string.password_not_be_empty, Toast.LENGTH_LONG);
			this.passwordEdit.requestFocus();
			return;
		}
		if(TextUtils.isEmpty(this.password2Edit.getText().toString())){
			ToastUtils.showToast(this, R.string.password2_not_be_empty, Toast.LENGTH_LONG);
			this.password2Edit.requestFocus();
			return;
		}
		if(! this.passwordEdit.getText().toString().equals(this.password2Edit.getText().toString() ) ){
			ToastUtils.showToast(this, R.string.password_not_equal, Toast.LENGTH_LONG);
			this.password2Edit.requestFocus();
			return;
		}

		// Only the code and the new password go in the form body; the phone number is not sent.
		Multimap params = new Multimap();
		params.put("code", this.codeEdit.getText().toString() );
		params.put("newpassword", this.passwordEdit.getText().toString() );
		final AsyncHttpPost request = new AsyncHttpPost(UrlConfig.buildUrl(this, "/user/passwordphone", null));
		request.setBody(new UrlEncodedFormBody(params));
		AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse stream, String str) {
				if (str == null || str.length() == 0) {
					// An empty or missing response body is reported as code "" with what 1, so the
					// user sees the change_failed toast.
					handler.obtainMessage(1, "").sendToTarget();
					return;
				} else {
					BaseModel model = JsonUtils.fromJson(str, BaseModel.class);
					// If the JSON cannot be mapped to BaseModel, no message is sent and the user
					// gets no feedback.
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

	private void sendVerifyCode() {
		// 用户资料尚未加载时手机号为空
		if (phone == null || phone.isEmpty()) {
			Toast.makeText(context, R.string.phone_not_bind, Toast.LENGTH_LONG).show();
			return;
		}
		if (!AppUtils2.isValidMobile(phone)) {
			Toast.makeText(context, R.string.phone_format_error, Toast.LENGTH_LONG).show();
			return;
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("phone", phone);
		// send_type resetpw asks the server for a code meant for a password reset.
		params.put("send_type", "resetpw");
		final String url = UrlConfig.buildUrl(context, "/user/sendcode", params);
		AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(url), new AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse stream, String str) {
				if (str == null || str.length() == 0) {
					return;
				} else {
					String code = "";
					try {
						JSONObject obj = new JSONObject(str);
						// getString throws if mErrorCode is absent. The code then stays "", which
						// the handler shows as change_failed.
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
				submitPasswordChange();
				break;
			case R.id.btn_send_verify_code:
				this.sendVerifyCode();
				break;
			case R.id.btn_bypw:
				finish();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_change_password_phone);
		super.onCreate(savedInstanceState);
		setTitle(R.string.modify_password);

		userInfoLoader = new UserProfileLoader();
		userInfoLoader.setListener(new UserProfileLoader.UserProfileListener() {
			@Override
			public void onProfileLoaded(ColumnItem dataItem) {
				userInfo = dataItem;
				phone = userInfo.phone;
				if (AppUtils2.isValidMobile(phone)) {
					// Keeps characters 0-2 and 7-10, so 13812345678 becomes 138****5678. This runs
					// only after isValidMobile has accepted the number.
					maskedPhone = phone.substring(0, 3) + "****" + phone.substring(7, 11);
					phoneText.setText("接收验证码手机为：" + maskedPhone);
				} else {
					Toast.makeText(context, R.string.phone_not_bind, Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});

		loginHelper = LoginHelper.getInstance(this);
		// Without that check the profile is never loaded, phone stays null, and requesting a code
		// shows phone_not_bind.
		if (loginHelper.hasBduss()) {
			userInfoLoader.loadProfile(this);
		}

		initViews();
	}
}
