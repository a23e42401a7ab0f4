/*
 * Offers two ways to register. The SMS way opens the register page in JsBridgeActivity; the Wx way
 * asks the application to start a Wx login. A LoginHelper listener leaves the page when a login
 * succeeds, and a WxUserHolder arriving while the page is visible opens a confirmation dialog.
 * Both registrations happen in onCreateView and are undone in onDestroy. mainPageCallback comes
 * from onAttach, and every navigation through it is skipped while it is null.
 */
package com.britenia.zanplayer.business.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.britenia.zanplayer.api.model.WxUserHolder;
import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.JsBridgeActivity;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.login.model.LoginListener;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.view.dialog.CommonScrollDialog;
import com.zms.android.R;

import app.config.UrlConfig;
import com.britenia.zanplayer.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Lets the user register through the SMS web page or through WeChat. WeChat results are received
 * as WxUserHolder in onPromptEvent.
 */
public class FragmentRegister extends Fragment {

    /**
     * The request is started on the host activity, so its result goes to the activity's
     * onActivityResult, not to this fragment.
     */
    public static final int REQUEST_CODE_SMS = 5;
    private static final int STATE_IDLE = 0;
    private static final int STATE_REGISTER_WAIT = 3;
    private static final int STATE_REGISTER_BUSY = 4;
    private int registerState = STATE_IDLE;
    private LoginHelper loginHelper = null;
    private MainPageCallback mainPageCallback = null;

    /**
     * Treats event type 11 with code 300 as a successful login. Unlike the SMS fragment, there is
     * no state check, so a success started anywhere leaves this page.
     */
    private void onLoginResult(int eventType, int errorCode, Object content) {
        if (eventType == 11 && errorCode == 300) {
            //登录成功
            if (mainPageCallback != null) {
                mainPageCallback.goBack();
            }
        }
    }

    /**
     * Kept in a field so the same object goes to addListener and removeListener; a fresh
     * this::onLoginResult would be a different instance.
     */
    private final LoginListener loginListener = this::onLoginResult;

    /**
     * 微信注册
     */
    private void onWechatRegisterClick(View view) {
        // Runs only when no session is stored and a host callback is attached; registerState is
        // marked busy before the request.
        if (null != loginHelper && !loginHelper.hasBduss()) {
            if (mainPageCallback != null) {
                registerState = STATE_REGISTER_BUSY;
                ZanplayerApplication.getInstance().requestWxLogin();
            }
        }
    }

    /**
     * Both buttons back out of the page and dismiss the dialog; only position 0 first registers
     * the Wx user carried by the event.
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
                        dialog.dismiss();
                        break;
                    case 1:
                        getActivity().onBackPressed();
                        dialog.dismiss();
                        break;
                }
                return true;
            }
        });
        commonScrollDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The helper is fetched before the session check, which needs it. The listener is added
        // afterwards, even when goBack has already been called.
        loginHelper = LoginHelper.getInstance(getActivity());
        registerState = STATE_REGISTER_WAIT;
        // A stored session calls goBack at once. The view is still inflated and
        // returned.
        if (null != loginHelper && loginHelper.hasBduss()) {
            if (mainPageCallback != null) {
                mainPageCallback.goBack();
            }
        }
        loginHelper.addListener(loginListener);
        View rootView = inflater.inflate(R.layout.myting_register_layout, container, false);
        if (rootView.findViewById(R.id.ll_base) != null) {
            rootView.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
        }
        registerState = STATE_REGISTER_WAIT;
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.ll_sms);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is started through the host activity, and the slide transition is
                // applied right after the start.
                Intent intent = JsBridgeActivity.createIntent(getActivity(), UrlConfig.REGISTER_URL, "新用户注册", UrlConfig.SHARE_LOGO_URL);
                getActivity().startActivityForResult(intent, REQUEST_CODE_SMS);
                if (getActivity() instanceof Activity) {
                    getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            }
        });

        rootView.findViewById(R.id.ll_wechat).setOnClickListener(FragmentRegister.this::onWechatRegisterClick);

        ImageButton backButton = rootView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainPageCallback != null) {
                    mainPageCallback.goBack();
                }
            }
        });

        TextView textView = (TextView) rootView.findViewById(R.id.textview_title);
        textView.setText("请选择注册方式");
        // Guarded because onCreateView can run again for an instance that stays registered until
        // onDestroy, and EventBus throws when an object is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Pairs with the registrations in onCreateView.
        loginHelper.removeListener(loginListener);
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
     * 获取系统状态栏高度
     */
    public int getStatusBarHeight() {
        // Same reflection lookup as the SMS fragment: it falls back to 38 when any exception
        // occurs or the size comes out as 0. onCreateView uses AppUtils instead.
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

    @Subscribe
    public void onPromptEvent(WxUserHolder event) {
        // The dialog is shown only while isVisible() holds, since the SMS login fragment also subscribes
        // to WxUserHolder.
        if (this.isVisible()) {
            showRegisterDialog(event);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stays null when the host does not implement MainPageCallback.
        if (context instanceof MainPageCallback) {
            mainPageCallback = (MainPageCallback) context;
        }
    }

}
