/*
 * Shows a remote help page inside an AdvancedWebView under a title bar with back and feedback
 * buttons. The back button first walks the web view's history and only asks the host activity to
 * go back when there is none left, while the feedback button opens FeedbackActivity. As the web
 * view's listener, the fragment catches mailto: links in onPageStarted and turns them into an
 * email send intent. The fragment's pause, resume and destroy calls are passed on to the web view.
 */
package com.britenia.zanplayer.business.help;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.main.FeedbackActivity;
import com.zms.android.R;

import app.config.UrlConfig;
import com.britenia.zanplayer.utils.AppUtils;

import im.delight.android.webview.AdvancedWebView;

/**
 * 帮助与反馈页面
 */
public class HelpFragment extends BaseFragment implements View.OnClickListener, AdvancedWebView.Listener {
	private AdvancedWebView webView;
	private ImageButton backButton;
	private Button feedbackButton;
	private TextView titleView;

	public static final String HELP_URL = UrlConfig.HELP_URL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_help, container, false);
		// Pads the root layout by the status bar height so the title bar sits below it; the null
		// check lets layouts without ll_base skip this.
		if (view.findViewById(R.id.ll_base) != null) {
			view.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
		}

		backButton = (ImageButton) view.findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);

		feedbackButton = (Button) view.findViewById(R.id.btn_feedback);
		feedbackButton.setOnClickListener(this);

		titleView = (TextView) view.findViewById(R.id.textview_title);
		titleView.setText("帮助与反馈");
		titleView.setOnClickListener(this);

		webView = (AdvancedWebView) view.findViewById(R.id.advancedwebview);
		String userAgent = webView.getSettings().getUserAgentString();
		// Keeps the default user agent and appends "; zanplayer=1", so every request from this
		// view carries that marker.
		webView.getSettings().setUserAgentString(userAgent + "; zanplayer=1");
		webView.getSettings().setDefaultTextEncodingName("UTF-8");  // 中文乱码，需要对UTF-8进行编码
		// Registers this fragment as the web view's listener, which is what routes onPageStarted
		// and the other callbacks below here.
		webView.setListener(getActivity(), this);
		webView.loadUrl(HELP_URL);
		return view;
	}

	@Override
	public void onDestroy() {
		// The web view is torn down and paused before the fragment's own super call, and resumed
		// only after super.onResume.
		webView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		webView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
	}


	@Override
	public void onClick(View v) {
		// Back goes through web history first, so after following links it returns page by page
		// before the fragment itself is left.
		if(v.getId() == R.id.btn_back){
			// 处理网页返回
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else {
				if (activityCallback != null) {
					activityCallback.goBack();
				}
			}
		} else if (v.getId() == R.id.btn_feedback) {
			// “反馈按钮”
			if (getActivity() != null) {
				startActivity(new Intent(getActivity(), FeedbackActivity.class));
			}
		}
	}

	@Override
	public void onPageStarted(String url, Bitmap facIcon) {
		// 处理mailto:<e-mail地址>
		if (url.startsWith("mailto:")) {
			// MailTo.parse splits the link into recipient, subject, cc and body; cc is wrapped in
			// an array only when present, and the message/rfc822 type limits the chooser to email
			// apps.
			MailTo mt = MailTo.parse(url);
			Intent i = new Intent(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
			i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
			i.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? null : new String[]{mt.getCc()});
			i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
			i.setType("message/rfc822");
			getActivity().startActivity(i);
		}
	}

	/**
	 * Left empty: downloads, page finish, external page requests and errors trigger no action
	 * here.
	 */
	@Override
	public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

	}

	@Override
	public void onPageFinished(String url) {

	}

	@Override
	public void onExternalPageRequest(String url) {

	}

	@Override
	public void onPageError(int errorCode, String description, String failingUrl) {

	}
}
