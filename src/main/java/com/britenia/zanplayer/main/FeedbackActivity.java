/*
 * Screen that collects a feedback message and a contact email and sends both, with the user name
 * and app version, as an HTTP GET to the profile feedback endpoint. The send button calls
 * submitFeedback, whose network callback posts a success or failure code to handler, which shows a
 * toast on the main thread and closes the screen on success. onCreate has to run first, since it
 * sets the user name and the edit fields that submitFeedback reads.
 */
package com.britenia.zanplayer.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.model.BaseModel;
import com.britenia.zanplayer.utils.ToastUtils;
import com.zms.android.R;

import app.config.UrlConfig;
import com.britenia.zanplayer.utils.app.AppUtils;
import app.display.JsonUtils;

import java.util.HashMap;

public class FeedbackActivity extends BaseActivity {

	private EditText contentEdit;
	private EditText emailEdit;
	private LoginHelper loginHelper;
	private String userName;
	private Button sendButton;

	/**
	 * Any exception from parsing or starting the view intent, such as no app being able to open
	 * it, is caught and ignored, so the tap then does nothing.
	 */
	private void openUrl(String url) {
		try {
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	private void submitFeedback() {
		String content = contentEdit.getText().toString();
		String email = emailEdit.getText().toString();
		// Email is checked before content, so with both empty only the email prompt shows and the
		// email field takes focus.
		if (TextUtils.isEmpty(email)) {
			ToastUtils.show(FeedbackActivity.this, "请留下联系邮箱",
					1);
			emailEdit.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(content)) {
			ToastUtils.show(FeedbackActivity.this, "请输入反馈内容",
					1);
			contentEdit.requestFocus();
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Each value is percent-encoded with Uri.encode before UrlConfig.buildUrl puts it in the
		// query, and the version name is appended to the content text.
		params.put("name", Uri.encode(userName));
		params.put("email", Uri.encode(email));
		params.put("content", Uri.encode(content + " | 赞！版本号："
				+ AppUtils.getVersionName(FeedbackActivity.this)));
		AsyncHttpClient.getDefaultInstance().executeString(
				new AsyncHttpGet(UrlConfig.buildUrl(this, "/profile/feedback", params)),
				new AsyncHttpClient.StringCallback() {

					@Override
					public void onCompleted(Exception error,
                                  AsyncHttpResponse response, String s) {
						// Runs off the UI path. An error or empty body shows a failure toast; an
						// unparsable body ends quietly. Any
						// parsed body counts as success, and its fields are not read.
						if (error != null || s == null || s.length() == 0) {
							handler.sendEmptyMessage(feedbackFailWhat);
							return;
						}
						BaseModel result = JsonUtils.fromJson(s, BaseModel.class);
						if (result == null) {
							return;
						}
						handler.sendEmptyMessage(feedbackSuccessWhat);
					}

				});
	}

	/**
	 * Carries the HTTP callback's result to the UI: success toasts and finishes, while failure
	 * only toasts, so the entered text stays on screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(@NonNull Message msg) {
			super.handleMessage(msg);
			if (msg.what == feedbackSuccessWhat) {
				ToastUtils.show(FeedbackActivity.this, "反馈提交成功，感谢您的宝贵意见",
						1);
				finish();
			} else if (msg.what == feedbackFailWhat) {
				ToastUtils.show(FeedbackActivity.this, "反馈提交失败，请稍后重试",
						1);
			}
		};
	};

	private final int feedbackSuccessWhat = 10001;

	/**
	 * Message code for a failed submission, handled by this activity's handler.
	 */
	private final int feedbackFailWhat = 10002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_feedback);
		super.onCreate(savedInstanceState);
		setTitleText("我要反馈");
		loginHelper = LoginHelper.getInstance(this);
		// A logged-in user is sent by name; otherwise a fixed placeholder name is sent.
		if (loginHelper.hasBduss()) {
			userName = loginHelper.getUname();
		} else {
			userName = "Android用户";
		}
		sendButton = (Button) findViewById(R.id.btn_send);
		contentEdit = (EditText) findViewById(R.id.et_content);
		emailEdit = (EditText) findViewById(R.id.et_email);
		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				submitFeedback();
			}
		});
		findViewById(R.id.questions).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openUrl("https://" + UrlConfig.WWW_HOST + "/help/306_1.html");
			}
		});
	}
}
