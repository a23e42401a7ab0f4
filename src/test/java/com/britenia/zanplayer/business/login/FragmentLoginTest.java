package com.britenia.zanplayer.business.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.JsBridgeActivity;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.FragmentPageMine;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.view.dialog.CommonScrollDialog;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zms.android.wxapi.WXEntryActivity;
import com.zms.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Objects;

import app.config.UrlConfig;

/** Signing in from the Mine tab's login page, and out from the drawer, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FragmentLoginTest {

    private MainActivity main;
    private Fragment mine;
    private View page;
    private LoginHelper helper;

    @Before
    public void openLoginFromMineTab() {
        helper = Accounts.signOut();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.vp_main)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentPageMine) {
                mine = f;
            }
        }
        assertEquals("登录/注册", text(mine.getView(), R.id.textview_accountname));
        mine.getView().findViewById(R.id.ll_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        page = main.getSupportFragmentManager().findFragmentById(R.id.framelayout_pagecontainer).getView();
    }

    @After
    public void signOut() {
        Accounts.signOut();
    }

    @Test
    public void passwordSignInShowsTheUserAndClosesThePage() {
        signIn("test1234");
        HostApplication.waitFor(() -> "tester".equals(text(mine.getView(), R.id.textview_accountname)));
        assertEquals("恭喜你，登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("tester", text(main.findViewById(R.id.nav_view), R.id.tv_user_name));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_logout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.framelayout_pagecontainer).getVisibility());
    }

    @Test
    public void registerPagesLeftEarlierDoNotCloseTheAppOnSignIn() {
        for (int i = 0; i < 2; i++) {
            page.findViewById(R.id.ll_register).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            page = main.getSupportFragmentManager().findFragmentById(R.id.framelayout_pagecontainer).getView();
        }
        signIn("test1234");
        HostApplication.waitFor(() -> "tester".equals(text(mine.getView(), R.id.textview_accountname)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        assertEquals(View.GONE, main.findViewById(R.id.framelayout_pagecontainer).getVisibility());
        assertEquals("tester", text(main.findViewById(R.id.nav_view), R.id.tv_user_name));
    }

    @Test
    public void registerPageIsAskedForAndItsReturnedUserSignsIn() {
        page.findViewById(R.id.ll_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View register = main.getSupportFragmentManager().findFragmentById(R.id.framelayout_pagecontainer).getView();
        register.findViewById(R.id.ll_sms).performClick();
        ShadowActivity.IntentForResult web = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UrlConfig.REGISTER_URL, web.intent.getStringExtra(JsBridgeActivity.URL_EXTRA));
        assertEquals(5, web.requestCode);

        shadowOf(main).receiveResult(web.intent, 200, new Intent().putExtra("loginResponse",
                "{\"mErrNo\":\"0\",\"mUname\":\"newcomer\",\"mUid\":\"10002\",\"mBduss\":\"b-10002\"}"));
        HostApplication.waitFor(() -> "newcomer".equals(text(mine.getView(), R.id.textview_accountname)));
        assertEquals("newcomer", text(main.findViewById(R.id.nav_view), R.id.tv_user_name));
        assertTrue(helper.hasBduss());
    }

    /** Both login pages in a host that is no MainPageCallback: a sign-in succeeds and the page stays. */
    @Test
    public void signInOnPagesOfAHostWithoutThePageCallback() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        page = hostPage(host, new FragmentLogin());
        signIn("test1234");
        HostApplication.waitFor(() -> "恭喜你，登录成功".equals(ShadowToast.getTextOfLatestToast()));

        Accounts.signOut();
        page = hostPage(host, new FragmentLoginSMS());
        sendCode();
        type(R.id.et_verifycode, HostApplication.server().getSmsCode("13800138000"));
        page.findViewById(R.id.myting_login_btn_login).performClick();
        HostApplication.waitFor(() -> "恭喜你，登录成功".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.hasBduss());
        assertFalse(host.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheCodesMessage() {
        signIn("wrong-pass");
        HostApplication.waitFor(() -> "登录密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(helper.hasBduss());
        assertEquals("登录/注册", text(mine.getView(), R.id.textview_accountname));
    }

    @Test
    public void smsSignInWithTheIssuedCode() {
        page.findViewById(R.id.ll_sms).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_loginbyphone).getVisibility());
        sendCode();
        type(R.id.et_verifycode, HostApplication.server().getSmsCode("13800138000"));
        page.findViewById(R.id.myting_login_btn_login1).performClick();
        HostApplication.waitFor(() -> "tester".equals(text(mine.getView(), R.id.textview_accountname)));
        assertTrue(helper.hasBduss());
    }

    @Test
    public void smsPageSignsInWithTheIssuedCode() {
        openSmsPage();
        sendCode();
        type(R.id.et_verifycode, HostApplication.server().getSmsCode("13800138000"));
        page.findViewById(R.id.myting_login_btn_login).performClick();
        HostApplication.waitFor(() -> "恭喜你，登录成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("tester", text(mine.getView(), R.id.textview_accountname));
    }

    @Test
    public void leavingTheLoginPageStopsTheResendCountdown() {
        page.findViewById(R.id.ll_sms).performClick();
        sendCodeThenLeave();
    }

    @Test
    public void leavingTheSmsPageStopsTheResendCountdown() {
        openSmsPage();
        sendCodeThenLeave();
    }

    @Test
    public void codeReplyAfterLeavingTheLoginPageIsDropped() throws InterruptedException {
        page.findViewById(R.id.ll_sms).performClick();
        leaveBeforeTheCodeReply();
    }

    @Test
    public void codeReplyAfterLeavingTheSmsPageIsDropped() throws InterruptedException {
        main.onBackPressed(); // as the first page it leaves without an exit animation
        openSmsPage();
        leaveBeforeTheCodeReply();
    }

    @Test
    public void signOutFromTheDrawer() {
        signIn("test1234");
        HostApplication.waitFor(helper::hasBduss);
        main.findViewById(R.id.btn_logout).performClick();
        assertFalse(helper.hasBduss());
        HostApplication.waitFor(() -> "登录/注册".equals(text(mine.getView(), R.id.textview_accountname)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_logout).getVisibility());
    }

    @Test
    public void signingInKeepsNoFileOfTheServersReply() {
        signIn("test1234");
        HostApplication.waitFor(helper::hasBduss);
        assertFalse(main.getFileStreamPath("cache.xml").exists());
    }

    @Test
    public void signOutFromTheDrawerOfflineThenSignInAgainOnline() {
        signIn("test1234");
        HostApplication.waitFor(helper::hasBduss);
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.findViewById(R.id.btn_logout).performClick();
        assertFalse(helper.hasBduss());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        assertEquals(10, helper.loginWithPassword(main, "tester", "test1234", "", ""));
        HostApplication.waitFor(helper::hasBduss);
    }

    @Test
    public void weChatWithoutTheClientSaysSo() {
        page.findViewById(R.id.ll_wechat).performClick();
        assertEquals("您还未安装微信客户端！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newWeChatUserRegistersFromTheLoginPageThenSignsInDirectly() {
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.errCode = BaseResp.ErrCode.ERR_OK;
        answer.code = "code" + System.nanoTime();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry.onResp(answer);
        HostApplication.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonScrollDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        HostApplication.waitFor(helper::hasBduss);
        assertEquals("恭喜你，微信创建账号并登录成功", ShadowToast.getTextOfLatestToast());
        String name = helper.getUname();
        HostApplication.waitFor(() -> name.equals(text(mine.getView(), R.id.textview_accountname)));

        Accounts.signOut();
        entry.onResp(answer);
        HostApplication.waitFor(helper::hasBduss);
        assertEquals(name, helper.getUname());
    }

    private void signIn(String password) {
        type(R.id.myting_login_usrname, "tester");
        type(R.id.myting_login_pwd, password);
        page.findViewById(R.id.myting_login_btn_login).performClick();
    }

    /** Asks for a code for the stand-in's phone and waits for the page to say it was sent. */
    private void sendCode() {
        type(R.id.et_phone, "13800138000");
        page.findViewById(R.id.btn_send_verify_code).performClick();
        HostApplication.waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
    }

    private void openSmsPage() {
        main.openLoginSms();
        shadowOf(Looper.getMainLooper()).idle();
        page = main.getSupportFragmentManager().findFragmentById(R.id.framelayout_pagecontainer).getView();
    }

    private void sendCodeThenLeave() {
        sendCode();
        Fragment left = main.getSupportFragmentManager().findFragmentById(R.id.framelayout_pagecontainer);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(left.isAdded());
    }

    private void leaveBeforeTheCodeReply() throws InterruptedException {
        String earlier = HostApplication.server().getSmsCode("13800138000");
        type(R.id.et_phone, "13800138000");
        page.findViewById(R.id.btn_send_verify_code).performClick();
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 3000 && Objects.equals(earlier, HostApplication.server().getSmsCode("13800138000")); i++) {
            Thread.sleep(10); // until the server has issued the code
        }
        for (int i = 0; i < 100 && Looper.getMainLooper().getQueue().isIdle(); i++) {
            Thread.sleep(10); // until its reply is queued
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private static View hostPage(FragmentActivity host, Fragment fragment) {
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    private void type(int id, String value) {
        ((TextView) page.findViewById(id)).setText(value);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
