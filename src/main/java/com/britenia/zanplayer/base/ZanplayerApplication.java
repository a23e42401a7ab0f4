/*
 * Application entry point that sets up the app-wide SDKs and holds shared state that other
 * components reach through static getters. onCreate records the instance, applies any saved host
 * configuration and registers a remote config listener. It then starts the Umeng SDK and push,
 * sets the share platform keys and creates the WeChat API. The push click handler and the WeChat
 * login, payment and support-page helpers all depend on this instance and on the wxApi created
 * there. Host values, read from local storage or from remote config, rewrite the static UrlConfig
 * URLs so that later requests use the new hosts.
 */
package com.britenia.zanplayer.base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.cconfig.RemoteConfigSettings;
import com.umeng.cconfig.UMRemoteConfig;
import com.umeng.cconfig.listener.OnConfigStatusChangedListener;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.umeng.socialize.PlatformConfig;
import com.britenia.zanplayer.api.model.pay.PayResponse;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.business.sustain.ThanksActivity;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.model.EntityKeyBuilder;
import com.britenia.zanplayer.utils.ToastUtils;
import com.britenia.zanplayer.utils.log.LogUtils;

import app.config.SongApi;
import app.config.UrlConfig;
import app.display.AppBootstrap;
import app.display.JsonUtils;
import app.display.PlayLogger;
import app.network.ssl.RetrofitFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class ZanplayerApplication extends Application {

    /**
     * Assigned in onCreate and null before that.
     */
    public static LocalBroadcastManager sCacheManager;
    /**
     * Passed to registerApp in onCreate; the appid in a PayReq comes from the server response
     * instead.
     */
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final int RESULT_SUCCESS = 0;
    public static final String KEY_FIRST_LAUNCH = "is_first_launch";
    public static final String KEY_INSTALL_UPDATE_TIME = "install_update_time";

    /**
     * Filled only through setAppContext; onCreate does not set it, so getAppContext returns null
     * until some caller does.
     */
    private static Context sAppContext;
    private static ZanplayerApplication sInstance;
    /**
     * Custom payload of the last clicked push notification, written by the click handler just
     * before MainActivity is started.
     */
    private static String sPushCustom;

    public static ZanplayerApplication getInstance() {
        return sInstance;
    }

    private PushAgent pushAgent;
    private IWXAPI wxApi;

    public static String getPushCustom() {
        return sPushCustom;
    }

    public static void setPushCustom(String custom) {
        sPushCustom = custom;
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static void setAppContext(Context context) {
        sAppContext = context;
    }

    /**
     * Returns the same instance as getInstance, the one set in onCreate.
     */
    public static ZanplayerApplication getApp() {
        return sInstance;
    }

    private MainPageCallback mainCallback = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can load
        // on devices without native multidex.
        MultiDex.install(base);
    }

    /**
     * Branches on the server's mErrNo string. "0" forwards the response to LoginHelper and shows a
     * success toast, and "1" reports that the WeChat account is taken by another account. Any
     * other code, or a null response, shows the generic failure toast.
     */
    private void handleWxLoginResponse(LoginHelper.LoginResponse response) throws Exception {
        if (response != null) {
            if ("0".equals(response.mErrNo)) {
                sendLoginMessage(response);
                // 0 is the value of Toast.LENGTH_SHORT.
                Toast.makeText(this.getApplicationContext(), "恭喜你，微信创建账号并登录成功", 0).show();
            } else if ("1".equals(response.mErrNo)) {
                Toast.makeText(this.getApplicationContext(), "当前微信号已被其他账号占用", 0).show();
            } else {
                Toast.makeText(this.getApplicationContext(), "微信登录失败，请重试", 0).show();
            }
        } else {
            Toast.makeText(this.getApplicationContext(), "微信登录失败，请重试", 0).show();
        }
    }

    private void handleWxLoginError(Throwable throwable) throws Exception {
        Toast.makeText(this.getApplicationContext(), "微信登录失败，请重试", 0).show();
    }

    /**
     * Hands the result to LoginHelper's handler rather than acting on it here; the what value and
     * mResponseNo set below are what the receiving side sees.
     */
    private void sendLoginMessage(LoginHelper.LoginResponse res) {
        res.mResponseNo = 300;

        Message message = new Message();
        message.what = 11;
        message.obj = res;

        LoginHelper.getInstance(sInstance).getHandler().sendMessage(message);
    }

    /**
     * Converts the server's payment fields into a PayReq and hands it to WeChat. A false return
     * from sendReq means the request was not dispatched and shows a long toast. wxApi must already
     * exist, so this only works after onCreate.
     */
    public void sendPayRequest(PayResponse res) {
        PayReq req = res.toPayReq();
        if (!wxApi.sendReq(req)) {
            ToastUtils.show(this, "调起微信支付失败", Toast.LENGTH_LONG);
        }
    }

    private void applyHostConfig(String json) {
        Map hostInfoMap = JsonUtils.jsonToMap(json);
        if (hostInfoMap != null) {
            // The casts here expect every host value to be a String.
            if (hostInfoMap.containsKey("web") && !TextUtils.isEmpty((CharSequence) hostInfoMap.get("web"))) {
                UrlConfig.WWW_HOST = (String) hostInfoMap.get("web");
                UrlConfig.ABOUT_URL = "https://" + UrlConfig.WWW_HOST + "/site/about.html";
                UrlConfig.CONTACT_URL = "https://" + UrlConfig.WWW_HOST + "/site/contact.html";
                UrlConfig.PRIVACY_URL = "https://" + UrlConfig.WWW_HOST + "/site/privacy.html";
                UrlConfig.SERVICE_URL = "https://" + UrlConfig.WWW_HOST + "/site/service.html";
                UrlConfig.COPYRIGHT_URL = "https://" + UrlConfig.WWW_HOST + "/site/copyright.html";
                UrlConfig.RELEASE_URL = "https://" + UrlConfig.WWW_HOST + "/site/release.html";
                UrlConfig.PRAY_URL = "https://" + UrlConfig.WWW_HOST + "/site/pray.html";
                UrlConfig.REGISTER_URL = "https://" + UrlConfig.WWW_HOST + "/user/register";
                UrlConfig.FORGOT_URL = "https://" + UrlConfig.WWW_HOST + "/user/forgot";
                UrlConfig.HELP_URL = "https://" + UrlConfig.WWW_HOST + "/help/306_1.html";
            }
            if (hostInfoMap.containsKey("api") && !TextUtils.isEmpty((CharSequence) hostInfoMap.get("api"))) {
                UrlConfig.API_HOST = (String) hostInfoMap.get("api");
                UrlConfig.API_BASE = "https://" + UrlConfig.API_HOST;
                UrlConfig.ABOUT_API_URL = "https://" + UrlConfig.API_HOST + "/about/android";
            }
            if (hostInfoMap.containsKey("user") && !TextUtils.isEmpty((CharSequence) hostInfoMap.get("user"))) {
                UrlConfig.USER_HOST = (String) hostInfoMap.get("user");
                UrlConfig.BOX_API_URL = "https://" + UrlConfig.USER_HOST + "/api/box";
                UrlConfig.AVATAR_API_URL = "https://" + UrlConfig.USER_HOST + "/api/avatar";
            }
            if (hostInfoMap.containsKey("static") && !TextUtils.isEmpty((CharSequence) hostInfoMap.get("static"))) {
                UrlConfig.STATIC_HOST = (String) hostInfoMap.get("static");
                UrlConfig.SHARE_LOGO_URL = "https://" + UrlConfig.STATIC_HOST + "/logos/app-share.png";
            }
            // The update key sets WEB_HOST, which feeds only VERSION_URL here.
            if (hostInfoMap.containsKey("update") && !TextUtils.isEmpty((CharSequence) hostInfoMap.get("update"))) {
                UrlConfig.WEB_HOST = (String) hostInfoMap.get("update");
                UrlConfig.VERSION_URL = "https://" + UrlConfig.WEB_HOST + "/version_android.json";
            }
        }
    }

    /**
     * Turns off automatic remote config updates and applies the last saved host JSON, so the URLs
     * are set before any fetch. It then registers a listener that activates each fetched config
     * and applies and saves its host value.
     */
    private void initUmengConfig() {
        UMConfigure.setLogEnabled(true);

        UMRemoteConfig.getInstance().setConfigSettings(new RemoteConfigSettings.Builder()
                .setAutoUpdateModeEnabled(false).build());

        // 先应用本地保存的 host 配置
        if (PlayLogger.contains(sInstance, "host") && PlayLogger.get(sInstance, "host", "") != "") {
            applyHostConfig((String) PlayLogger.get(sInstance, "host", ""));
        }

        UMRemoteConfig.getInstance().setOnNewConfigfecthed(new OnConfigStatusChangedListener() {
            @Override
            public void onFetchComplete() {
                System.out.println("onFetchComplete");
                // With auto update off, fetched values become active only through this explicit
                // call.
                UMRemoteConfig.getInstance().activeFetchConfig();
            }

            @Override
            public void onActiveComplete() {
                System.out.println("onActiveComplete");
                String hostConfig = UMRemoteConfig.getInstance().getConfigValue("host");
                // Only a non-empty host value is applied and saved, so the stored copy read at the
                // next start is the last non-empty one.
                if (!TextUtils.isEmpty(hostConfig)) {
                    applyHostConfig(hostConfig);
                    PlayLogger.put(sInstance, "host", hostConfig);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        initUmengConfig();

        AppBootstrap.init(this);

        sCacheManager = LocalBroadcastManager.getInstance(this);

        // 抛出的异常处理
        try {
            if (Build.VERSION.SDK_INT < 11) {
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Initialises the Umeng common SDK with channel "Umeng", phone device type and a null push
        // secret.
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "Umeng",
                UMConfigure.DEVICE_TYPE_PHONE, null);

        PlatformConfig.setWeixin("YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");
        PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET",
                "http://sns.whalecloud.com");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");

        // 友盟推送
        pushAgent = PushAgent.getInstance(this);
        // On a custom-action click with a non-empty payload, it stores the payload and starts
        // MainActivity; a null or empty payload does nothing.
        UmengNotificationClickHandler mUmNotificationClickHandler = new UmengNotificationClickHandler() {
            @Override
            public void dealWithCustomAction(Context context, UMessage uMessage) {
                String custom = uMessage.custom;
                if (custom != null && custom.length() > 0) {
                    sPushCustom = uMessage.custom;
                    Intent intent = new Intent(ZanplayerApplication.this, MainActivity.class);
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        };
        pushAgent.setNotificationClickHandler(mUmNotificationClickHandler);

        UMRemoteConfig.getInstance().getConfigValue("host");

        // 微信Api
        wxApi = WXAPIFactory.createWXAPI(this, null);
        wxApi.registerApp(WX_APP_ID);
    }

    /**
     * Builds the support page URL from the order id given by EntityKeyBuilder, the thanks text as
     * b and the auth text as a. Both texts are URL-encoded in UTF-8, so a null value makes
     * URLEncoder throw NullPointerException. The current time goes in as v, which makes each URL
     * distinct, and the page opens in ThanksActivity in a new task.
     */
    public void openSustainPage(String entity, Integer entityId, String thanks, String auth) {
        String orderId = EntityKeyBuilder.buildKey(entity, entityId);
        try {
            thanks = URLEncoder.encode(thanks, "UTF-8");
            auth = URLEncoder.encode(auth, "UTF-8");
            String url = "https://" + UrlConfig.WWW_HOST
                    + "/sustain-h5/sustain.html?o=" + orderId
                    + "&b=" + thanks
                    + "&a=" + auth
                    + "&v=" + System.currentTimeMillis();

            Intent intent = ThanksActivity.createIntent(this, url);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 总是可用
        }

    }

    /**
     * Stops with a toast when WeChat is not installed. Otherwise it sends an auth request for the
     * user-info scope with a fixed state string that comes back in the response.
     */
    public void requestWxLogin() {
        if (!wxApi.isWXAppInstalled()) {
            ToastUtils.showMessage("您还未安装微信客户端！");
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "zan-android";

        wxApi.sendReq(req);
    }

    /**
     * Sends the WeChat user's fields to the register endpoint on an IO thread and handles the
     * result on the main thread, so the toasts in the handlers run on the UI thread. A null user
     * is ignored without any request.
     */
    public void registerWxUser(LoginHelper.WxUser wxUser) {
        LogUtils.debug("getAccessTokenReg");

        if (wxUser == null) {
            return;
        }

        RetrofitFactory.create(SongApi.class)
                .wechatRegister(wxUser.openid, wxUser.unionid, wxUser.nickname, wxUser.sex, wxUser.headimgurl, wxUser.getAddress())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(output -> handleWxLoginResponse(output),
                        Throwable -> handleWxLoginError(Throwable));
    }
}
