/*
 * Shows the about page from UrlConfig.ABOUT_API_URL in an AdvancedWebView, under a title bar whose
 * back button asks the host activity to go back. The fragment passes its pause, resume and destroy
 * lifecycle calls on to the WebView. As the WebView's listener, it turns mailto: page loads into
 * an e-mail send intent; every other listener callback is left empty.
 */
package com.britenia.zanplayer.business.about;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.config.UrlConfig;
import com.britenia.zanplayer.utils.AppUtils;

import com.britenia.zanplayer.base.BaseFragment;
import com.zms.android.R;

import im.delight.android.webview.AdvancedWebView;

public class AboutFragment extends BaseFragment implements View.OnClickListener, AdvancedWebView.Listener {

    private static final String ABOUT_URL = UrlConfig.ABOUT_API_URL;

    private AdvancedWebView webView;
    private ImageButton backButton;
    private TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_about, container, false);

        //set status view padding
        if (view.findViewById(R.id.ll_base) != null)
            view.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);

        backButton = (ImageButton) view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        titleView = (TextView) view.findViewById(R.id.textview_title);
        titleView.setText("关于赞！");
        // The title also registers this fragment as its listener, but onClick reacts only to
        // btn_back, so tapping the title does nothing.
        titleView.setOnClickListener(this);

        webView = (AdvancedWebView) view.findViewById(R.id.advancedwebview);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        // Registers the host activity and this fragment with the WebView, so the page callbacks
        // below arrive here.
        webView.setListener(getActivity(), this);
        webView.loadUrl(ABOUT_URL);

        return view;
    }

    @Override
    public void onDestroy() {
        // webView.onDestroy() runs before super.onDestroy(). onPause pauses the WebView before its super call, and onResume
        // resumes it after.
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
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            // activityCallback can be null, for example when the host has not set it, and then the
            // back tap is ignored.
            if (activityCallback != null)
                activityCallback.goBack();
        }
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {

        if (url.startsWith("mailto:")) {
            MailTo mt = MailTo.parse(url);

            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
            i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
            // Without a cc part the extra is set to null rather than to an empty array.
            i.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? null : new String[]{mt.getCc()});
            i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
            // The message/rfc822 type narrows the chooser to apps that handle e-mail messages.
            i.setType("message/rfc822");

            // getActivity is null if the fragment is detached, and the call would then throw.
            getActivity().startActivity(i);
        }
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

    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

    }


}
