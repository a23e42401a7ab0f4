package com.britenia.zanplayer.business.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

public class FragmentLoginSMS extends Fragment {

    public static final int STATE_LOGGED_IN = 5;
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOGGING_IN_WAIT = 3;
    private static final int STATE_LOGGING_IN = 4;
    private EditText phoneEdit;
    private EditText codeEdit;
    private Button sendCodeButton;
    /**
     * loginState gates loginListener. Only STATE_LOGGING_IN accepts a result, and every handled
     * result drops back to STATE_LOGGING_IN_WAIT.
     */
    private int loginState = STATE_IDLE;
    private LoginHelper loginHelper = null;
    private ProgressDialog progressDialog;
    private MainPageCallback mainPageCallback = null;
    /**
     * Built with no Looper argument, so messages run on the thread that creates this fragment. The
     * HTTP callback posts here so that toasts and view changes happen on that thread. msg.obj
     * holds the server's mErrorCode string, or an empty code when the reply could not be parsed.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null && isAdded()) {
                String jsonString = (String) msg.obj;
                if (ApiConstants.SUCCESS_CODE.equals(jsonString)) {
                    Toast.makeText(getContext(), "验证码已发送", Toast.LENGTH_LONG).show();
                    codeEdit.requestFocus();
                    // Each successful send starts its own countdown on timer. Normally only one
                    // runs, because the button is not clickable while it counts.
                    timer.postDelayed(new Runnable() {
                        int secondsLeft = 60;

                        @Override
                        public void run() {
                            // The counter is decremented before display. The first tick, 1 s after
                            // sending, shows 59S; the tick at 60 s shows 0S, and the one at 61 s
                            // restores the resend text and clickability.
                            secondsLeft--;
                            if (secondsLeft >= 0) {
                                sendCodeButton.setText(secondsLeft + "S 后重发");
                                sendCodeButton.setTextColor(getResources().getColor(R.color.black_light));
                                sendCodeButton.setClickable(false);
                                timer.postDelayed(this, 1000);
                            } else {
                                sendCodeButton.setText("重发验证码");
                                sendCodeButton.setTextColor(getResources().getColor(R.color.main_green_color));
                                sendCodeButton.setClickable(true);
                                // This branch does not repost the runnable, and removing it also
                                // drops any pending copy on this timer.
                                timer.removeCallbacks(this);
                            }
                        }
                    }, 1000);
                } else if (ApiConstants.CODE_SEND_FAILED.equals(jsonString)) {//发送验证码失败
                    Toast.makeText(getContext(), R.string.code_send_failed, Toast.LENGTH_LONG).show();
                } else if (ApiConstants.PHONE_NOT_EXIST.equals(jsonString)) {//手机号没注册
                    Toast.makeText(getContext(), R.string.phone_not_exist, Toast.LENGTH_LONG).show();
                } else if (ApiConstants.PHONE_FORMAT_ERROR.equals(jsonString)) {//手机号格式不对
                    Toast.makeText(getContext(), R.string.phone_format_error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), R.string.change_failed, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /** Runs the resend countdown; onDestroy drops its pending ticks. */
    private final Handler timer = new Handler();

    /**
     * 登录监听
     */
    com.britenia.zanplayer.business.login.model.LoginListener loginListener = new com.britenia.zanplayer.business.login.model.LoginListener() {
        @Override
        public void onEvent(int eventType, int errorCode, Object content) {
            // The cast runs before the state filter, so every event delivered to this listener
            // must carry String or null content.
            String phoneStr = (String) content;
            // Only a login this fragment started is handled. Both branches reset the state, so a
            // repeated event is ignored.
            if (loginState == STATE_LOGGING_IN && eventType == 11) {
                dismissProgressDialog();
                // Only errorCode 300 is treated as success. Any other code is turned into a
                // message by LoginErrorCodes, and the user can try again.
                if (errorCode != 300) {
                    loginState = STATE_LOGGING_IN_WAIT;
                    showToast(LoginErrorCodes.getPhoneLoginErrorString(errorCode));
                } else {
                    hideKeyboard();
                    showToast("恭喜你，登录成功");
                    AppSettings appSettings = AppSettings.getInstance(getActivity());
                    // The credentials are stored before the favorites reloads below are started.
                    appSettings.setUserLoginBduss(loginHelper.getBdussOrPlaceholder());
                    loginState = STATE_LOGGING_IN_WAIT;
                    FavoriteSongManager.getInstance(getActivity()).loadRemoteFavorites();
                    FavoriteAlbumStore.getInstance(getActivity()).syncRemote();
                    FavoriteSingerManager.getInstance(getActivity()).loadFavorites();
                    if (mainPageCallback != null) {
                        mainPageCallback.goBack();
                    }
                }
            }
        }
    };
    private String inviteCode = "";


    /**
     * 微信登录
     */
    private void onWechatLoginClick(View view) {
        // WeChat login starts only when no session is stored and a host callback exists.
        if (null != loginHelper && !loginHelper.hasBduss()) {
            if (mainPageCallback != null) {
                ZanplayerApplication.getInstance().requestWxLogin();
            }
        }
    }

    /**
     * Any failure to start the viewer, such as no app handling the URI, is swallowed and nothing
     * happens.
     */
    private void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    private void sendVerifyCode() {
        // The number is trimmed here, so surrounding spaces never reach the server.
        String phoneNum = phoneEdit.getText().toString().trim();
        if (phoneNum.isEmpty()) {
            Toast.makeText(getContext(), R.string.phone_not_empty, Toast.LENGTH_LONG).show();
            phoneEdit.requestFocus();
            return;
        } else if (!AppUtils2.isValidMobile(phoneNum)) {
            Toast.makeText(getContext(), R.string.mobile_error, Toast.LENGTH_LONG).show();
            phoneEdit.requestFocus();
            return;
        }
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("phone", phoneNum);
        parameters.put("send_type", "login");
        // Asks for a code of send_type login for this phone. The reply is forwarded to
        // messageHandler for the UI work.
        AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(UrlConfig.buildUrl(getContext(), "/user/sendcode", parameters)), new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, String result) {
                // A null or empty reply posts nothing, so the user sees no feedback.
                if (result != null && result.length() != 0) {
                    String errorCode = "";
                    try {
                        JSONObject json = new JSONObject(result);
                        // A reply that is not JSON or lacks mErrorCode leaves the code empty, and
                        // it is still posted.
                        errorCode = json.getString("mErrorCode");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    Message message = new Message();
                    message.obj = errorCode;
                    messageHandler.sendMessage(message);
                }
            }
        });
    }

    private void showProgressDialog(String title, String message) {
        // One dialog is reused across calls. Title, message and key listener are set again each
        // time.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
        }
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                // Consuming the back key keeps the dialog up until dismissProgressDialog runs on a
                // login result.
                return arg1 == KeyEvent.KEYCODE_BACK;
            }
        });
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    private void showToast(final String text) {
        ToastUtils.show(getActivity(), text);
    }

    /**
     * Checks run in order: empty phone, empty code, phone length exactly 11, code at least 4
     * characters. The first failing check shows a toast and stops the login.
     */
    private void login() {
        final LoginHelper loginHelper = LoginHelper.getInstance(getActivity());
        // With no network this only warns, and the login attempt still goes ahead.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.show(getActivity(), "网络未能成功连接,在线功能无法使用");
        }
        //手机号登陆
        String phoneNum = "";
        // The fields are read untrimmed, so spaces count toward the length checks below. Ten
        // digits plus one trailing space pass the 11-character check.
        if (null != phoneEdit)
            phoneNum = phoneEdit.getText().toString();
        String pwd = "";
        if (null != codeEdit)
            pwd = codeEdit.getText().toString();
        if (TextUtils.isEmpty(phoneNum)) {
            ToastUtils.show(getActivity(), "手机号码不能为空");
            return;
        }

        if (TextUtils.isEmpty(pwd)) {
            ToastUtils.show(getActivity(), "验证码不能为空");
            return;
        }

        if (null != phoneNum && phoneNum.length() != 11) {
            ToastUtils.show(getActivity(), "手机号码格式不对");
            return;
        }

        if (null != pwd && pwd.length() < 4) {
            ToastUtils.show(getActivity(), "验证码格式不对");
            return;
        }
        // When the helper already matches these credentials, no request is sent and the state goes
        // straight to STATE_LOGGED_IN.
        if (!loginHelper.matchesCredentials(phoneNum, pwd)) {
            // The state is set before the request so that loginListener accepts the result.
            loginState = STATE_LOGGING_IN;
            showProgressDialog("", "正在登录，请稍等");
            loginHelper.loginWithSms(getActivity(), phoneNum, pwd, "", inviteCode);
        } else {
            loginState = STATE_LOGGED_IN;
        }
    }

    /**
     * Does nothing when no dialog was ever created.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * 获取系统状态栏高度
     */
    public int getStatusBarHeight() {
        // Reads the internal status_bar_height resource id by reflection. Any failure, or a size
        // of 0, yields 38, which is returned as pixels without density scaling.
        int result = 38;
        int resourceId = 0;
        try {
            //通过获得磁盘上的class 文件的引用类 
            Class<?> localClass = Class.forName("com.android.internal.R$dimen");
            //返回一个该类的实例
            Object localObject = localClass.newInstance();
            //返回该对象的一个字段的值
            Object o1 = localClass.getField("status_bar_height").get(localObject);
            //获取下状态栏的高度
            resourceId = Integer.parseInt(o1.toString());
            //获取全局
            result = getResources().getDimensionPixelSize(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result != 0 ? result : 38;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loginHelper = LoginHelper.getInstance(getActivity());
        loginHelper.addListener(loginListener);
        loginState = STATE_LOGGING_IN_WAIT;
        View rootView = inflater.inflate(R.layout.myting_login_phone_layout, container, false);
        // Top padding equal to the status bar height keeps the content below the bar. Layouts
        // without ll_base are left unchanged.
        if (rootView.findViewById(R.id.ll_base) != null) {
            rootView.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
        }
        loginState = STATE_LOGGING_IN_WAIT;
        phoneEdit = (EditText) rootView.findViewById(R.id.et_phone);
        codeEdit = (EditText) rootView.findViewById(R.id.et_verifycode);
        sendCodeButton = (Button) rootView.findViewById(R.id.btn_send_verify_code);

        rootView.findViewById(R.id.myting_login_tv_user_protocol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                H5WebActivity.start(getActivity(), UrlConfig.SERVICE_URL, "服务协议", UrlConfig.SHARE_LOGO_URL);
            }
        });

        rootView.findViewById(R.id.myting_login_tv_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                H5WebActivity.start(getActivity(), UrlConfig.PRIVACY_URL, "隐私政策", UrlConfig.SHARE_LOGO_URL);
            }
        });

        rootView.findViewById(R.id.myting_login_btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        LinearLayout linearLayout2 = (LinearLayout) rootView.findViewById(R.id.ll_account);
        linearLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler and the one on ll_login act only when no session is stored and a
                // host callback exists.
                if (null != loginHelper) {
                    if (!loginHelper.hasBduss()) {
                        if (mainPageCallback != null)
                            mainPageCallback.goBack();
                    }
                }
            }
        });
        rootView.findViewById(R.id.ll_wechat).setOnClickListener(FragmentLoginSMS.this::onWechatLoginClick);
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.ll_login);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != loginHelper) {
                    if (!loginHelper.hasBduss()) {
                        if (mainPageCallback != null)
                            mainPageCallback.openRegister();
                    }
                }
            }
        });
        rootView.findViewById(R.id.btn_send_verify_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerifyCode();
            }
        });
        ImageButton backButton = rootView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (mainPageCallback != null) {
                    mainPageCallback.goBack();
                }
            }
        });
        TextView textView = (TextView) rootView.findViewById(R.id.textview_title);
        textView.setText("短信验证码登录");
        // EventBus throws if the same subscriber registers twice, and onCreateView can run again
        // on one fragment instance when its view is recreated.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        return rootView;
    }

    /**
     * With no threadMode, EventBus delivers on the posting thread. Both login fragments subscribe
     * to WxUserHolder, and each shows the dialog only while isVisible() holds.
     */
    @Subscribe
    public void onPromptEvent(WxUserHolder event) {
        if (this.isVisible()) {
            showRegisterDialog(event);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        loginHelper.removeListener(loginListener);
        timer.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Confirm (position 0) registers the WeChat user and then leaves the screen. Cancel (position
     * 1) only leaves it.
     */
    private void showRegisterDialog(WxUserHolder holder) {
        CommonScrollDialog commonScrollDialog = new CommonScrollDialog(getContext(), "",
                "点击确定注册按钮，将为您注册一个新的示例网账号。如您曾经注册过示例网账号，建议点击取消后，使用已经注册过的账号密码登录后再绑定当前微信",
                "确认注册", "取消");
        commonScrollDialog.setCallBack(new CommonScrollDialog.DialogButtonListener() {
            @Override
            public boolean onButtonClick(Dialog dialog, int position) {
                switch (position) {
                    case 0:
                        ZanplayerApplication.getInstance().registerWxUser(holder.wxUser);
                        getActivity().onBackPressed();
                        break;
                    case 1:
                        getActivity().onBackPressed();
                        break;
                }
                return true;
            }
        });
        commonScrollDialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not a MainPageCallback leaves the callback null, so the guarded click
        // handlers do nothing.
        if (context instanceof MainPageCallback) {
            mainPageCallback = (MainPageCallback) context;
        }
    }

    /**
     * Only the field that holds focus has its keyboard hidden. With neither field focused, nothing
     * happens.
     */
    private void hideKeyboard() {
        if (codeEdit.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(codeEdit.getWindowToken(), 0);
        }
        if (phoneEdit.hasFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(phoneEdit.getWindowToken(), 0);
        }
    }


}
