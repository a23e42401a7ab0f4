/*
 * Shows a web page passed in through intent extras inside a JavaScript-bridge WebView, under a
 * title bar with back and menu buttons. start or createIntent put the URL, title and share-image
 * URL into extras, and onCreate reads them back into fields before setting up the WebView. Those
 * fields are later read by the menu popup, which shares the page through the Umeng share board or
 * opens it outside the app. A page can call the registered "onLoginSuccess" handler to end the
 * activity with a login result for the caller.
 */
package com.britenia.zanplayer.business;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.britenia.zanplayer.business.search.VideoMenuAdapter;
import com.britenia.zanplayer.main.BaseActivity;
import com.zms.android.R;

import com.britenia.zanplayer.utils.AppUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class JsBridgeActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = JsBridgeActivity.class.getSimpleName();

    /**
     * Filled once in onCreate from the extras, with "" standing in for a missing or empty extra;
     * the menu popup reads them again when an item is tapped.
     */
    private String url, title, shareImageUrl;
    /**
     * These keys tie the two static launchers to onCreate, so a renamed key must change in both
     * places.
     */
    public static final String URL_EXTRA = "JsBridgeActivity.url";
    public static final String TITLE_EXTRA = "JsBridgeActivity.title";
    public static final String SHARE_IMAGE_URL_EXTRA = "JsBridgeActivity.shareImageUrl";


    private VideoMenuAdapter adapter;
    private ListView listView;

    private BridgeWebView webView;
    private TextView titleView;
    private ImageButton backButton;
    private Button menuButton;


    /**
     * Built anew on every showMenuPopup call, so it always refers to the most recently shown
     * popup, which the item listener then dismisses.
     */
    private PopupWindow popupWindow;

    /**
     * Inflates the menu list, shows it as a drop-down under the menu button, and only then
     * attaches the item listener. The listener acts on the url, title and shareImageUrl fields as
     * they are when an item is tapped.
     */
    private void showMenuPopup() {

        View contentView = LayoutInflater.from(this).inflate(R.layout.localvideo_popupwindow, null);
        adapter = new VideoMenuAdapter(this);

        listView = (ListView) contentView.findViewById(R.id.listview_localvideo_popupwindow);
        listView.setAdapter(adapter);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // 设置一个透明的背景，不然无法实现点击弹框外，弹框消失
        popupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.popup_bg));
        // 设置点击窗口外边窗口消失
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        // Anchors the popup just below menuButton, moved 20 pixels to the left of the button's
        // left edge.
        popupWindow.showAsDropDown(menuButton, -20, 0);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // Position 0 opens the share board and position 1 hands the URL to an external
                // viewer; any other position does nothing but still dismisses the popup.
                switch (position) {

                    case 0:
                        if (url != null) {
                            final UMWeb web = new UMWeb(url);
                            web.setTitle("分享：" + title);//标题
                            // With no share image, the web card carries no thumbnail at all. The
                            // icon fallback is used only when building the image from the URL
                            // throws.
                            if (null != shareImageUrl && !shareImageUrl.isEmpty()) {
                                try {
                                    web.setThumb(new UMImage(JsBridgeActivity.this, shareImageUrl));  //缩略图
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    web.setThumb(new UMImage(JsBridgeActivity.this, BitmapFactory.decodeResource(JsBridgeActivity.this.getResources(), R.drawable.icon)));  //缩略图
                                }
                            }

                            web.setDescription("快来看看吧");//描述

                            ShareBoardConfig config = new ShareBoardConfig();
                            config.setCancelButtonVisibility(false);
                            config.setIndicatorVisibility(false);
                            config.setMenuItemBackgroundShape(ShareBoardConfig.BG_SHAPE_CIRCULAR);
                            config.setTitleText("分享到");
                            // Offers six platforms. The outcome of each share reaches
                            // shareListener, and some platforms return through onActivityResult.
                            new ShareAction(JsBridgeActivity.this).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN_FAVORITE)
                                    .withText("分享：" + title)
                                    .withMedia(web)
                                    .setCallback(shareListener).open(config);
                        }

                        break;
                    case 1:
                        try {
                            // Any exception from parsing or starting the viewer is swallowed, so a
                            // failed launch leaves no visible trace.
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                        break;
                }


                popupWindow.dismiss();
            }
        });
    }

    /**
     * Returns default_v when the extra is absent or empty. For example, a TITLE_EXTRA of "" gives
     * default_v, which here is also "".
     */
    private String getExtraOrDefault(Intent intent, String extra, String default_v) {

        String result = intent.getStringExtra(extra);
        if (result == null || result.length() == 0)
            result = default_v;
        return result;
    }

    /**
     * Puts in the extras only when url is non-empty. Without them onCreate reads an empty url and
     * calls finish, so the page closes right away.
     */
    public static Intent createIntent(Context context, String url, String title, String shareImageUrl) {
        Intent intent = new Intent(context, JsBridgeActivity.class);
        if (url != null && url.length() > 0) {
            intent.putExtra(URL_EXTRA, url);
            intent.putExtra(TITLE_EXTRA, title);
            intent.putExtra(SHARE_IMAGE_URL_EXTRA, shareImageUrl);
        }
        return intent;
    }

    private void onMenuClick(View view) {
        showMenuPopup();
    }

    /**
     * Answers the JavaScript caller with "done" first, then finishes with result code 200 and the
     * raw handler data under "loginResponse".
     */
    private void finishWithLogin(String data, CallBackFunction callback) {
        callback.onCallBack("done");
        Intent intent = new Intent();
        intent.putExtra("loginResponse", data);
        setResult(200, intent);
        finish();
    }


    /**
     * Same extras rule as createIntent, but it also starts the activity itself.
     */
    public static void start(Context context, String url, String title, String shareImageUrl) {
        Intent intent = new Intent(context, JsBridgeActivity.class);
        if (url != null && url.length() > 0) {
            intent.putExtra(URL_EXTRA, url);
            intent.putExtra(TITLE_EXTRA, title);
            intent.putExtra(SHARE_IMAGE_URL_EXTRA, shareImageUrl);
        }
        context.startActivity(intent);

        // overridePendingTransition exists only on Activity, so other contexts, such as an
        // application context, get the default animation.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to the Umeng SDK so that shares completed in another app can reach
        // shareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super, so it replaces the animation of the finish that super started.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onClick(View view) {
        // Only the back button registers this activity as its click listener; the menu button uses
        // its own lambda.
        if (view.getId() == R.id.js_bridge_btn_back) {
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // An empty or missing URL extra becomes "", which then leads to the finish call below.
        url = getExtraOrDefault(intent, URL_EXTRA, "");
        if (TextUtils.isEmpty(url)) {
            // finish does not return from onCreate, so the views below are still set up.
            finish();
        }

        setContentView(R.layout.activity_js_bridge);

        //set status view padding
        if (findViewById(R.id.js_bridge_wrapper) != null)
            findViewById(R.id.js_bridge_wrapper).setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);


        backButton = (ImageButton) findViewById(R.id.js_bridge_btn_back);
        backButton.setOnClickListener(this);

        webView = (BridgeWebView) findViewById(R.id.bridgewebview);
        WebSettings webSettings = webView.getSettings();

        //zoom
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Appends "; zanplayer=1" to the WebView's default user-agent string, and the WebView
        // sends the result with its requests.
        String ua = webSettings.getUserAgentString();
        ua = ua + "; zanplayer=1";
        webSettings.setUserAgentString(ua);

        // VERSION.SDK is the API level as a string. On API 21, for example, 21 >= 11 (HONEYCOMB),
        // so the reflective setter is used; older levels replace the hidden zoom controller
        // instead.
        if (Integer.parseInt(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            disableZoomControls(webView.getSettings(), new Object[]{false});
        } else {
            setZoomControlGone(webView);
        }

        // Read after loadUrl is set up but before the title view and menu need them.
        title = getExtraOrDefault(intent, TITLE_EXTRA, "");
        shareImageUrl = getExtraOrDefault(intent, SHARE_IMAGE_URL_EXTRA, "");

        webView.loadUrl(url);


        titleView = (TextView) findViewById(R.id.js_bridge_title);
        titleView.setText(title);


        menuButton = (Button) findViewById(R.id.js_bridge_btn_menu);
        menuButton.setOnClickListener(view -> onMenuClick(view));


        // The page's JavaScript calls "onLoginSuccess" through the bridge, and the data it sends
        // is passed on as the result extra.
        webView.registerHandler("onLoginSuccess", (data, callback) -> {
            finishWithLogin(data, callback);
        });


    }


    @Override
    protected void onDestroy() {

        // unload the page before the activity goes away
        webView.loadUrl("about:blank");
        super.onDestroy();
    }

    /**
     * hide zoom controls below android 11
     * 隐藏webview缩放按钮
     */
    public void setZoomControlGone(View view) {
        // Reflectively swaps WebView's private mZoomButtonsController field for a new controller
        // whose zoom buttons are hidden. If the field is missing or access is denied, the
        // exception is printed and the WebView keeps its default controls.
        Class classType;
        Field field;
        try {
            classType = WebView.class;
            field = classType.getDeclaredField("mZoomButtonsController");
            field.setAccessible(true);
            ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
            mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
            try {
                field.set(view, mZoomButtonsController);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }


    }

    // looks up setDisplayZoomControls by reflection and calls it with false
    public void disableZoomControls(WebSettings webSettingObj,
                                    Object[] values) {
        Class c = webSettingObj.getClass();
        try {
            Class[] partypes = new Class[values.length];
            for (int i = 0; i < values.length; i++) {
                partypes[i] = values[i].getClass  ();
            }
            // Scans the public methods of the runtime settings class and invokes the first one
            // named setDisplayZoomControls with false. It returns after that first match whether
            // or not the call succeeded.
            Method[] ms = c.getMethods();
            for (int i = 0; i < ms.length; i++) {
                if (ms[i].getName().equals("setDisplayZoomControls")) {
                    try {
                        ms[i].invoke(webSettingObj, false);
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Turns each share outcome into a toast that names the platform; onStart shows nothing.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);

            Toast.makeText(JsBridgeActivity.this, platform + " 分享成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(JsBridgeActivity.this, platform + " 分享失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(JsBridgeActivity.this, platform + " 分享已取消", Toast.LENGTH_SHORT).show();
        }
    };
}
