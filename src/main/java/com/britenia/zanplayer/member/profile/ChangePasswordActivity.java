/*
 * Changes the account password using the old password, and links to ChangePasswordPhoneActivity or
 * ChangePhoneActivity. onCreate requests the profile when hasBduss holds. The listener then shows
 * either the SMS button or the bind-phone link, depending on whether a phone is on file. Confirm
 * runs submitPasswordChange, which checks the three inputs and posts the old and new passwords to
 * /user/password. Its callback sends exactly one Message to handler, and handler either leaves the
 * screen on success or shows a failure toast.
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
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.remote.UserProfileLoader;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.main.BaseActivity;
import com.britenia.zanplayer.model.BaseModel;
import com.britenia.zanplayer.utils.ToastUtils;
import com.zms.android.R;

import app.api.ApiConstants;
import app.config.UrlConfig;
import app.display.JsonUtils;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;
	private Button confirmButton;
	private Button bySmsButton;
	private TextView bindPhoneButton;
	private String boundPhone;
	private LoginHelper loginHelper;
	private UserProfileLoader nodeLoaderHolder = null;
	private ColumnItem userNode;

	/**
	 * Bound to the Looper of the thread that constructs the activity. The toasts and onBackPressed
	 * in handleMessage therefore run there, not in the HTTP callback.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(@NonNull android.os.Message msg) {
			super.handleMessage(msg);
			if (null != msg.obj) {
				String result = (String) msg.obj;
				// Only the success code is told apart. Any other value gets the same generic
				// failure toast, unlike the per-code messages on the email screen.
				if (ApiConstants.SUCCESS_CODE.equals(result)) {
					Toast.makeText(context, R.string.change_success, Toast.LENGTH_LONG).show();
					onBackPressed();
					return;
				}
				Toast.makeText(context, R.string.change_failed, Toast.LENGTH_LONG).show();
			}
		};

	};

	private void bindViews() {
		oldPasswordEdit = (EditText) findViewById(R.id.et_old_password);
		newPasswordEdit = (EditText) findViewById(R.id.et_password);
		confirmPasswordEdit = (EditText) findViewById(R.id.et_password2);
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		bySmsButton = (Button) findViewById(R.id.btn_bysms);
		bindPhoneButton = (TextView) findViewById(R.id.btn_bindphone);

		confirmButton.setOnClickListener(this);
		bySmsButton.setOnClickListener(this);
		bindPhoneButton.setOnClickListener(this);
	}

	private void submitPasswordChange() {
		// The fields are checked untrimmed, in the order old, new, confirm. A value made only of
		// spaces passes and is sent as typed.
		if (TextUtils.isEmpty(oldPasswordEdit.getText().toString())) {
			ToastUtils.show(this, R.string.old_password_not_be_empty, Toast.LENGTH_LONG);
			oldPasswordEdit.requestFocus();
			return;
		}

		if (TextUtils.isEmpty(newPasswordEdit.getText().toString())) {
			ToastUtils.show(this, R.string.password_not_be_empty, Toast.LENGTH_LONG);
			newPasswordEdit.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(confirmPasswordEdit.getText().toString())) {
			ToastUtils.show(this, R.string.password2_not_be_empty, Toast.LENGTH_LONG);
			confirmPasswordEdit.requestFocus();
			return;
		}
		// The comparison is exact and case-sensitive. For example, abc with a confirmation of abc
		// followed by a space fails here and moves focus to the confirm field.
		if (!newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())) {
			ToastUtils.show(this, R.string.password_not_equal, Toast.LENGTH_LONG);
			confirmPasswordEdit.requestFocus();
			return;
		}
		Multimap params = new Multimap();
		// The confirmation is not sent. It only serves the local match check above.
		params.put("oldpassword", oldPasswordEdit.getText().toString());
		params.put("newpassword", newPasswordEdit.getText().toString());
		AsyncHttpPost request = new AsyncHttpPost(
				UrlConfig.buildUrl(this, "/user/password", null));
		request.setBody(new UrlEncodedFormBody(params));
		AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
				// The callback sends one message per request: the parsed code when the reply is
				// usable, or the empty string below when the reply is null, empty or unparsable.
				if (result != null && result.length() != 0) {
					BaseModel backModel = (BaseModel) JsonUtils.fromJson(result, BaseModel.class);
					if (backModel != null) {
						Message msg = new Message();
						msg.obj = backModel.mErrorCode;
						handler.sendMessage(msg);
						// Returning here stops the fallback message below from being sent as a
						// second result.
						return;
					}
				}
				Message failMsg = new Message();
				failMsg.obj = "";
				handler.sendMessage(failMsg);
			}
		});
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			case R.id.btn_confirm:
				submitPasswordChange();
				break;
			case R.id.btn_bysms:
				intent = new Intent(this, ChangePasswordPhoneActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_bindphone:
				intent = new Intent(this, ChangePhoneActivity.class);
				startActivity(intent);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_change_password);
		super.onCreate(savedInstanceState);
		setTitle(R.string.modify_password);
		nodeLoaderHolder = new UserProfileLoader();
		nodeLoaderHolder.setListener(new UserProfileLoader.UserProfileListener() {

			@Override
			public void onProfileLoaded(ColumnItem node) {
				userNode = node;
				// An empty or missing phone shows only the bind-phone link, and a bound phone
				// shows only the SMS button.
				boundPhone = userNode.phone;
				if (TextUtils.isEmpty(boundPhone)) {
					bindPhoneButton.setVisibility(View.VISIBLE);
					bySmsButton.setVisibility(View.GONE);
				} else {
					bySmsButton.setVisibility(View.VISIBLE);
					bindPhoneButton.setVisibility(View.GONE);
				}
			}
		});
		loginHelper = LoginHelper.getInstance(this);
		if (loginHelper.hasBduss()) {
			nodeLoaderHolder.loadProfile(this);
		}
		// The listener changes bySmsButton and bindPhoneButton, which are assigned here, so it
		// must not fire before this call has run.
		bindViews();
	}
}
