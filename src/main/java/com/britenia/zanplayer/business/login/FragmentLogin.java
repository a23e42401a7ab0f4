package com.britenia.zanplayer.business.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.britenia.zanplayer.api.model.WxUserHolder;
import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.login.model.LoginErrorCodes;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.login.model.LoginListener;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.business.search.H5WebActivity;
import com.britenia.zanplayer.utils.AppUtils2;
import com.britenia.zanplayer.utils.ToastUtils;
import com.britenia.zanplayer.view.dialog.CommonScrollDialog;
import com.zms.android.R;

import app.api.ApiConstants;
import app.config.UrlConfig;
import app.display.NetworkUtils;
import com.britenia.zanplayer.utils.AppUtils;
import app.favorites.FavoriteAlbumStore;
import app.favorites.FavoriteSingerManager;
import app.favorites.FavoriteSongManager;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/*
** 登录页
 */
public class FragmentLogin extends Fragment {

    /**
     * Only STATE_LOGGING_IN lets login results through. loginState starts as STATE_NONE and
     * becomes STATE_IDLE once the view is built. A successful result returns it to idle, not to
     * STATE_LOGGED_IN.
     */
    public static final int STATE_LOGGED_IN = 5;
    private static final int STATE_IDLE = 3;
    private static final int STATE_LOGGING_IN = 4;
    private static final int STATE_NONE = 0;

    private int loginState = STATE_NONE;

    private EditText phoneEdit;
    private EditText passwordEdit;
    private EditText usernameEdit;
    private EditText verifyCodeEdit;
    private EditText vcodeEdit;

    private LoginHelper loginHelper = null;

    /**
     * Forwards every helper callback as (type, code, payload) to onLoginResult, which filters by
     * state and type.
     */
    LoginListener loginCallback = (int type, int i, Object s) -> {
        onLoginResult(type, i, s);
    };

    private MainPageCallback mainPageListener = null;

    private ProgressDialog progressDialog;

    private Button sendCodeButton;

    private static final int LOGIN_MODE_USERNAME = 1;
    private static final int LOGIN_MODE_SMS = 2;

    private int loginMode = LOGIN_MODE_USERNAME;

    private String channelCode = "";

    /**
     * A no-argument Handler is bound to the looper of the thread that creates the fragment. This
     * is what lets the HTTP callback update views through it.
     */
    private final Handler messageHandler = new Handler() {
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Replies arrive here from the HTTP callback. A message whose obj is null, or one that
            // arrives after the fragment has left, is ignored. An unparsable body arrives as an
            // empty string and falls through to the generic failure toast.
            if (msg.obj != null && isAdded()) {
                String strSendResult = (String) msg.obj;
                if (ApiConstants.SUCCESS_CODE.equals(strSendResult)) {
                    Toast toast = Toast.makeText(getContext(), "验证码已发送", Toast.LENGTH_LONG);
                    toast.show();
                    FragmentLogin.this.verifyCodeEdit.requestFocus();
                    // 发送成功，按钮倒计时
                    // The first tick runs one second after the success reply. Until then the
                    // button keeps its earlier text and can still be clicked.
                    handler.postDelayed(new Runnable() {
                        // The count is decremented before it is shown, so the button reads 59 down
                        // to 0, one step per second. The tick after 0 restores the button, about
                        // 61 seconds after the success reply.
                        int count = 60;

                        public void run() {
                            if (--count >= 0) {
                                sendCodeButton.setText(count+"S 后重发");
                                sendCodeButton.setTextColor(getResources().getColor(R.color.black_light));
                                sendCodeButton.setClickable(false);
                                handler.postDelayed(this, 1000);
                            } else {
                                // 倒计时结束
                                sendCodeButton.setText("重发验证码");
                                sendCodeButton.setTextColor(getResources().getColor(R.color.main_green_color));
                                sendCodeButton.setClickable(true);
                                handler.removeCallbacks(this);
                            }
                        }
                    }, 1000);
                } else if (ApiConstants.CODE_SEND_FAILED.equals(strSendResult)) {
                    Toast toast = Toast.makeText(getContext(), R.string.code_send_failed, Toast.LENGTH_LONG);
                    toast.show();
                } else if (ApiConstants.PHONE_NOT_EXIST.equals(strSendResult)) {
                    Toast toast = Toast.makeText(getContext(), R.string.phone_not_exist, Toast.LENGTH_LONG);
                    toast.show();
                } else if (ApiConstants.PHONE_FORMAT_ERROR.equals(strSendResult)) {
                    Toast toast = Toast.makeText(getContext(), R.string.phone_format_error, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    Toast toast = Toast.makeText(getContext(), R.string.change_failed, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    };

    /** Runs the resend countdown; onDestroy drops its pending ticks. */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // 登录成功，拉取收藏
    private void onLoginResult(int type, int i, Object s) {
        // Results are acted on only while a login started here is in flight, so a callback that
        // arrives after the user gave up or logged in elsewhere is dropped. Only type 11 is
        // handled, and code 300 is treated as success. Any other code resets the state to idle and
        // shows a message chosen by the current login mode.
        if (loginState == STATE_LOGGING_IN) {
            if (type == 11) {
                dismissProgressDialog();
                if (i != 300) {
                    loginState = STATE_IDLE;
                    if (loginMode == LOGIN_MODE_USERNAME) {
                        showToast(LoginErrorCodes.getLoginErrorString(i));
                    } else if (loginMode == LOGIN_MODE_SMS) {
                        showToast(LoginErrorCodes.getPhoneLoginErrorString(i));
                    }
                }
                else {
                    hideKeyboard();
                    showToast("恭喜你，登录成功");
                    // The session value is stored before the favorites loads start and before
                    // leaving the page.
                    AppSettings.getInstance(getActivity()).setUserLoginBduss(loginHelper.getBdussOrPlaceholder());
                    loginState = STATE_IDLE;

                    // Songs, albums and singers are refreshed separately after a successful login.
                    FavoriteSongManager.getInstance(getActivity()).loadRemoteFavorites();
                    FavoriteAlbumStore.getInstance(getActivity()).syncRemote();
                    FavoriteSingerManager.getInstance(getActivity()).loadFavorites();

                    // go back to main page
                    if (mainPageListener != null) {
                        mainPageListener.goBack();
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host does not implement MainPageCallback, the listener stays null. The mode
        // switches, register and WeChat buttons then do nothing, and Back does not navigate.
        if (context instanceof MainPageCallback) {
            mainPageListener = (MainPageCallback) context;
        }
    }

    /**
     * Only a field that has focus is used to hide the keyboard. If none of the five holds focus,
     * the keyboard is left as it is.
     */
    private void hideKeyboard() {
        if (verifyCodeEdit.hasFocus()) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(verifyCodeEdit.getWindowToken(), 0);
        }
        if (phoneEdit.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(phoneEdit.getWindowToken(), 0);
        }
        if (passwordEdit.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
        }
        if (usernameEdit.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(usernameEdit.getWindowToken(), 0);
        }
        if (vcodeEdit.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(vcodeEdit.getWindowToken(), 0);
        }
    }

    /**
     * 获取状态栏高度
     */
    public int getStatusBarHeight() {
        // Pixels are read from the framework's internal dimen through reflection. If the lookup
        // throws or yields 0, the method falls back to 38 px.
        int statusBarHeight = 38;
        try {
            Class<?> localClass = Class.forName("com.android.internal.R$dimen");
            Object localObject = localClass.newInstance();
            int resourceId = Integer.parseInt(localClass.getField("status_bar_height").get(localObject).toString());
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        } catch (Exception localException) {
            localException.printStackTrace();
            statusBarHeight = 38;
        }
        return statusBarHeight==0?38:statusBarHeight;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The helper is a shared instance that outlives this fragment; onDestroy takes the
        // listener off again.
        loginHelper = LoginHelper.getInstance(getActivity());
        loginHelper.addListener(loginCallback);
        loginState = STATE_IDLE;

        View fragment_layout = inflater.inflate(R.layout.myting_login_layout, container, false);
        // The top padding keeps the layout clear of the status bar. It is applied only when the
        // layout has ll_base.
        if (fragment_layout.findViewById(R.id.ll_base) != null) {
            fragment_layout.findViewById(R.id.ll_base).setPadding(0,
                    AppUtils.getStatusBarHeight(getActivity()), 0, 0);
        }
        loginState = STATE_IDLE;
        usernameEdit = (EditText) fragment_layout.findViewById(R.id.myting_login_usrname);
        passwordEdit = (EditText) fragment_layout.findViewById(R.id.myting_login_pwd);
        vcodeEdit = (EditText) fragment_layout.findViewById(R.id.myting_login_vcode);
        vcodeEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter in the code field always starts a username login.
                if (keyCode == KeyEvent.KEYCODE_ENTER){
                    loginWithUsername();
                    return true;
                }
                return false;
            }
        });
        passwordEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter logs in from the password field only while the verification code field is
                // hidden. Otherwise the key is passed on, so the user can go on to the code.
                if (keyCode == KeyEvent.KEYCODE_ENTER ){
                    // only when the verify code field is hidden
                    if (vcodeEdit != null && vcodeEdit.getVisibility()!=View.VISIBLE) {
                        loginWithUsername();
                        return true;
                    }
                }
                return false;
            }
        });
        phoneEdit = (EditText) fragment_layout.findViewById(R.id.et_phone);
        verifyCodeEdit = (EditText) fragment_layout.findViewById(R.id.et_verifycode);
        sendCodeButton = (Button) fragment_layout.findViewById(R.id.btn_send_verify_code);
        fragment_layout.findViewById(R.id.myting_login_tv_user_protocol).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        H5WebActivity.start(getActivity(), UrlConfig.SERVICE_URL,
                                "服务协议", UrlConfig.SHARE_LOGO_URL);
                    }
                });
        fragment_layout.findViewById(R.id.myting_login_tv_user_protocol1).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        H5WebActivity.start(getActivity(), UrlConfig.SERVICE_URL,
                                "服务协议", UrlConfig.SHARE_LOGO_URL);
                    }
                });
        fragment_layout.findViewById(R.id.myting_login_tv_privacy_policy).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        H5WebActivity.start(getActivity(), UrlConfig.PRIVACY_URL, "隐私政策",
                                UrlConfig.SHARE_LOGO_URL);
                    }
                });
        fragment_layout.findViewById(R.id.myting_login_tv_privacy_policy1).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        H5WebActivity.start(getActivity(), UrlConfig.PRIVACY_URL, "隐私政策",
                                UrlConfig.SHARE_LOGO_URL);
                    }
                });
        // login with account & password
        Button loginButton = (Button) fragment_layout.findViewById(R.id.myting_login_btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                loginWithUsername();
            }
        });
        // login with mobile phone number and verification code
        Button loginButton1 = (Button) fragment_layout.findViewById(R.id.myting_login_btn_login1);
        loginButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                loginWithPhone();
            }
        });

        LinearLayout smsLayout = (LinearLayout) fragment_layout.findViewById(R.id.ll_sms);
        smsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Switching login modes is ignored while a login is in progress or when no host
                // callback is attached.
                if (loginHelper == null || loginHelper.isLoggingIn() || mainPageListener == null){
                    return;
                }
                ((LinearLayout)fragment_layout.findViewById(R.id.ll_loginbyphone)).setVisibility(View.VISIBLE);
                ((LinearLayout)fragment_layout.findViewById(R.id.ll_loginbyusername)).setVisibility(View.GONE);
            }
        });
        LinearLayout accountLayout = (LinearLayout) fragment_layout.findViewById(R.id.ll_account);
        accountLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (loginHelper == null || loginHelper.isLoggingIn() || mainPageListener == null){
                    return;
                }
                ((LinearLayout)fragment_layout.findViewById(R.id.ll_loginbyphone)).setVisibility(View.GONE);
                ((LinearLayout)fragment_layout.findViewById(R.id.ll_loginbyusername)).setVisibility(View.VISIBLE);
            }
        });
        fragment_layout.findViewById(R.id.btn_send_verify_code).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               sendVerifyCode();
            }
        });
        fragment_layout.findViewById(R.id.ll_wechat).setOnClickListener(view -> onWechatLoginClick(view));
        fragment_layout.findViewById(R.id.ll_wechat1).setOnClickListener(view -> onWechatLoginAltClick(view));
        LinearLayout registerLayout = (LinearLayout) fragment_layout.findViewById(R.id.ll_register);
        registerLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opening registration follows the same rule as the mode switches and is blocked
                // during a login.
                if (loginHelper == null || loginHelper.isLoggingIn() || mainPageListener == null){
                    return;
                }
                mainPageListener.openRegister();
            }
        });
        LinearLayout registerLayout1 = (LinearLayout) fragment_layout.findViewById(R.id.ll_register1);
        registerLayout1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (loginHelper == null || loginHelper.isLoggingIn() || mainPageListener == null){
                    return;
                }
                mainPageListener.openRegister();
            }
        });
        fragment_layout.findViewById(R.id.myting_login_tv_forgot).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                H5WebActivity.start(getActivity(), UrlConfig.FORGOT_URL,
                        "忘记密码", UrlConfig.SHARE_LOGO_URL);
            }
        });
        ((ImageButton) fragment_layout.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideKeyboard();
                if (mainPageListener != null) {
                    mainPageListener.goBack();
                }
            }
        });
        ((TextView) fragment_layout.findViewById(R.id.textview_title)).setText("会员登录");

        // The guard prevents a second registration when the view is rebuilt for the same fragment
        // instance, because EventBus throws if a subscriber registers twice.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        return fragment_layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        loginHelper.removeListener(loginCallback);
        handler.removeCallbacksAndMessages(null);
    }

    //处理eventbus事件
    @Subscribe
    public void onWxUserHolder(WxUserHolder wxUserHolder) {
        // The bind dialog is shown only when isVisible() returns true. Otherwise the event is dropped and
        // not kept for later.
        if (isVisible()) {
            showWechatBindDialog(wxUserHolder);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void onWechatLoginClick(View view) {
        if (loginHelper == null || loginHelper.isLoggingIn() || mainPageListener == null){
            return;
        }
        // This sets the logging-in state so the later result callback is processed. No progress
        // dialog is shown on this path, so nothing blocks other input meanwhile.
        loginState = STATE_LOGGING_IN;
        ZanplayerApplication.getInstance().requestWxLogin();
    }

    private void onWechatLoginAltClick(View view) {
        if (loginHelper == null || loginHelper.isLoggingIn() || mainPageListener == null){
            return;
        }
        loginState = STATE_LOGGING_IN;
        ZanplayerApplication.getInstance().requestWxLogin();
    }

    private void sendVerifyCode() {
        String phone = phoneEdit.getText().toString().trim();
        // Input is trimmed first, so a phone field holding only spaces counts as empty.
        if (phone.isEmpty()) {
            Toast toast = Toast.makeText(getContext(), R.string.phone_not_empty, Toast.LENGTH_LONG);
            toast.show();
            phoneEdit.requestFocus();
            return;
        }
        // 检查手机合法性
        if (!AppUtils2.isValidMobile(phone)) {
            Toast toast = Toast.makeText(getContext(), R.string.mobile_error, Toast.LENGTH_LONG);
            toast.show();
            phoneEdit.requestFocus();
            return;
        }
        // send code via api
        HashMap<String, Object> parma = new HashMap<>();
        parma.put("phone", phone);
        parma.put("send_type", "login");
        String url = UrlConfig.buildUrl(getContext(), "/user/sendcode", parma);
        AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(url), new AsyncHttpClient.StringCallback() {
            public void onCompleted(Exception exception, AsyncHttpResponse source, String result) {
                // A null or empty body posts no message, so a failed request gives the user no
                // feedback and leaves the send button as it was.
                if (result != null && result.length() != 0) {
                    try {
                        JSONObject response_data = new JSONObject(result);
                        String response_error_code = response_data.getString("mErrorCode");
                        Message msg = new Message();
                        msg.obj = response_error_code;
                        FragmentLogin.this.messageHandler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        String response_error_code = "";
                        Message msg = new Message();
                        msg.obj = response_error_code;
                        FragmentLogin.this.messageHandler.sendMessage(msg);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void showProgressDialog(String title, String text) {
        // One dialog instance is reused across attempts. Only the title and message change.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        progressDialog.setTitle(title);
        progressDialog.setMessage(text);
        // Back is consumed, so the dialog cannot be cancelled that way. It closes only through
        // dismissProgressDialog when a type 11 result arrives.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    private void showToast(String text) {
        ToastUtils.show(getActivity(), text);
    }

    private void loginWithUsername() {
        loginMode = LOGIN_MODE_USERNAME;
        LoginHelper loginHelper = LoginHelper.getInstance(getActivity());

        // A missing connection only shows a warning, and the login attempt below still goes ahead.
        if (!NetworkUtils.isConnected(getActivity())) {
            ToastUtils.show(getActivity(),
                    "网络未能成功连接,在线功能无法使用");
        }

        // A missing field reads as an empty string, which the checks below reject.
        String account = usernameEdit != null ? usernameEdit.getText()
                .toString() : "";
        String password = passwordEdit != null ? passwordEdit.getText()
                .toString() : "";
        String vertifycode = vcodeEdit != null ? vcodeEdit.getText()
                .toString() : "";
        if (TextUtils.isEmpty(account)) {
            ToastUtils.show(getActivity(), "账户名称不能为空");
        } else if (TextUtils.isEmpty(password)) {
            ToastUtils.show(getActivity(), "登录密码不能为空");
        } else if (loginHelper.matchesCredentials(account, password)) {
            loginState = STATE_LOGGED_IN;
        } else {
            loginState = STATE_LOGGING_IN;
            showProgressDialog("", "正在登录，请稍等");
            loginHelper.loginWithPassword(getActivity(), account, password,
                    vertifycode==null?"":vertifycode, channelCode);
        }
    }

    private void loginWithPhone() {
        loginMode = LOGIN_MODE_SMS;
        LoginHelper loginHelper = LoginHelper.getInstance(getActivity());

        if (!NetworkUtils.isConnected(getActivity())) {
            ToastUtils.show(getActivity(),
                    "网络未能成功连接,在线功能无法使用");
        }

        String account = phoneEdit != null ? phoneEdit.getText()
                .toString() : "";
        String password = verifyCodeEdit != null ? verifyCodeEdit.getText()
                .toString() : "";
        // The SMS login sends no image code, so an empty string is passed.
        String vertifycode = "";
        if (TextUtils.isEmpty(account)) {
            ToastUtils.show(getActivity(), "手机号码不能为空");
        } else if (TextUtils.isEmpty(password)) {
            ToastUtils.show(getActivity(), "验证码不能为空");
        } else if (account!=null&&account.length()!=11) {
            ToastUtils.show(getActivity(), "手机号码格式不对");
        } else if (password!=null&&password.length()<4) {
            ToastUtils.show(getActivity(), "验证码格式不对");
        } else if (loginHelper.matchesCredentials(account, password)) {
            loginState = STATE_LOGGED_IN;
        } else {
            loginState = STATE_LOGGING_IN;
            showProgressDialog("", "正在登录，请稍等");
            loginHelper.loginWithSms(getActivity(), account, password,
                    vertifycode==null?"":vertifycode, channelCode);
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void showWechatBindDialog(WxUserHolder wxUserHolder) {
        CommonScrollDialog commonDialog = new CommonScrollDialog(getContext(), "",
                "当前微信号为首次在乐韵网登录，点击 直接注册 系统将为您创建一个新的账号（如您曾经注册过乐韵网账号，建议先使用老账号登录后再绑定当前微信）", "直接注册", "登录");
        commonDialog.setCallBack(new CommonScrollDialog.DialogButtonListener() {
            @Override
            public boolean onButtonClick(Dialog dlg, int i) {
                // Button 0 registers a new account from the WeChat user data. Button 1 only closes
                // the dialog, leaving the user on this page to log in another way.
                switch (i) {
                    case 0: {
                        ZanplayerApplication.getInstance().registerWxUser(wxUserHolder.wxUser);
                        dlg.dismiss();
                        break;
                    }
                    case 1: {
                        dlg.dismiss();
                        break;
                    }
                }
                return true;
            }
        });
        commonDialog.show();
    }

}
