/*
 * Lets the user change the email on the account. onCreate requests the profile only when
 * LoginHelper reports hasBduss, and the listener writes the current email into a label. Confirm
 * runs submitEmailChange, which validates the inputs and posts them as a form to /user/email. The
 * callback parses the JSON reply into a BaseModel and passes its mErrorCode to handler in a
 * Message. handler maps each known code to a toast and leaves the screen on success.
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

public class ChangeEmailActivity extends BaseActivity implements View.OnClickListener {
	private EditText emailEdit;
	private EditText passwordEdit;
	private Button confirmButton;
	private TextView currentEmailView;
	private LoginHelper loginHelper;
	private UserProfileLoader nodeLoader = null;

	/**
	 * No Looper is passed, so this handler binds to the Looper of the thread that constructs the
	 * activity. handleMessage therefore shows toasts on that thread, not in the HTTP callback.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(@NonNull android.os.Message msg) {
			super.handleMessage(msg);
			// A message whose obj is null is ignored and shows no toast.
			if (null != msg.obj) {
				String result = (String) msg.obj;
				if (ApiConstants.SUCCESS_CODE.equals(result)) {
					Toast.makeText(context, R.string.change_success, Toast.LENGTH_LONG).show();
					onBackPressed();
					return;
				}
				if (ApiConstants.CODE_PASSWORD_ERROR.equals(result)) {
					Toast.makeText(context, R.string.password_error, Toast.LENGTH_LONG).show();
					return;
				}

				if (ApiConstants.CODE_EMAIL_EXIST.equals(result)) {
					Toast.makeText(context, R.string.email_exist, Toast.LENGTH_LONG).show();
					return;
				}

				if (ApiConstants.CODE_EMAIL_FORMAT_ERROR.equals(result)) {
					Toast.makeText(context, R.string.email_format_error, Toast.LENGTH_LONG).show();
					return;
				}
				// Any other code, including one this screen does not recognise, falls through to
				// the generic failure toast.
				Toast.makeText(context, R.string.change_failed, Toast.LENGTH_LONG).show();
			}
		};

	};

	private void submitEmailChange() {
		// Both fields are trimmed, so input made only of spaces counts as empty, and the password
		// is sent without its surrounding spaces.
		String email = emailEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
		// The email is checked first. The first empty field gets the toast and the focus, and the
		// submit stops there.
		if (email.isEmpty()) {
			ToastUtils.show(this, R.string.email_not_empty, Toast.LENGTH_LONG);
			emailEdit.requestFocus();
			return;
		}
		if (password.isEmpty()) {
			ToastUtils.show(this, R.string.password_not_be_empty, Toast.LENGTH_LONG);
			passwordEdit.requestFocus();
			return;
		}
		Multimap params = new Multimap();
		params.put("email", email);
		params.put("password", password);

		AsyncHttpPost request = new AsyncHttpPost(
				UrlConfig.buildUrl(context, "/user/email", null));
		request.setBody(new UrlEncodedFormBody(params));
		AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
				// If the reply is null or empty, or does not parse into a BaseModel, no message is
				// sent and the screen shows nothing. The Exception argument is never read.
				if (result != null && result.length() != 0) {
					BaseModel backModel = (BaseModel) JsonUtils.fromJson(result, BaseModel.class);
					if (backModel != null) {
						Message msg = new Message();
						msg.obj = backModel.mErrorCode;
						handler.sendMessage(msg);
					}
				}
			}
		});
	}

	private void bindViews() {
		emailEdit = (EditText) findViewById(R.id.et_email);
		passwordEdit = (EditText) findViewById(R.id.et_password);
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		currentEmailView = ((TextView) findViewById(R.id.current_email));
		confirmButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_confirm:
				submitEmailChange();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_changeemail);
		super.onCreate(savedInstanceState);
		setTitleText("改绑邮箱");
		nodeLoader = new UserProfileLoader();
		nodeLoader.setListener(new UserProfileLoader.UserProfileListener() {

			@Override
			public void onProfileLoaded(ColumnItem node) {
				// TextUtils.isEmpty treats a null email as empty, so the prompt to bind an address
				// is shown in that case too.
				if (TextUtils.isEmpty(node.email)) {
					currentEmailView.setText("绑定邮箱地址：");

				} else {
					currentEmailView.setText("当前使用邮箱为：" + node.email);
				}

			}
		});
		loginHelper = LoginHelper.getInstance(this);
		// Without hasBduss no profile is requested, so the listener never fills the current-email
		// label.
		if (loginHelper.hasBduss()) {
			nodeLoader.loadProfile(this);
		}
		// The listener above writes currentEmailView, which is assigned here, so it must not fire
		// before this call has run.
		bindViews();
	}
}
