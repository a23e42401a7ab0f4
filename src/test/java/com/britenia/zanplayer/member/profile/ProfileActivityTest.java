/*
 * Tests the signed-in user's profile screen and the screens it opens for the password, phone and
 * email. Before each test the test account signs in and ProfileActivity opens; after it, the
 * account signs out. The password, phone and email tests set a new value and then set the old one
 * back, so later tests find the account as it was. Screens are driven by typing and clicking, with
 * click waiting for the exact toast each check answers with. Password changes are proven by
 * signing in again with signsIn.
 */
package com.britenia.zanplayer.member.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.login.Accounts;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.zms.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The profile and its change screens, signed in as the stand-in's user; each change is undone. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * The controller is kept, not only the activity, so tests can pause and resume the profile to
     * make it reload.
     */
    private ActivityController<ProfileActivity> profile;

    @Before
    public void openProfile() {
        Accounts.signInTester();
        profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        // Setup waits until the masked phone shows, which marks the profile as loaded from the
        // server.
        HostApplication.waitFor(() -> "138****8000".equals(text(profile.get(), R.id.tv_phone)));
    }

    @After
    public void signOut() {
        Accounts.signOut();
    }

    @Test
    public void showsTheUserAndSavesTheNickname() {
        ProfileActivity p = profile.get();
        assertEquals("tester", text(p, R.id.tv_username));
        assertEquals("tester@example.com", text(p, R.id.tv_email));
        assertEquals("未绑定", text(p, R.id.tv_wechat));
        // An empty nickname is refused first; the typed one then saves.
        click(p, R.id.btn_nickname, p.getString(R.string.nickname_not_be_empty));
        type(p, R.id.et_nickname, "晨读者");
        click(p, R.id.btn_nickname, p.getString(R.string.change_success));
        click(p, R.id.rl_wechat, "您还未安装微信客户端！");
    }

    @Test
    public void passwordChangesByOldPasswordAndBackBySms() {
        ChangePasswordActivity change = open(R.id.rl_password, ChangePasswordActivity.class);
        // Each check is hit in turn: empty old password, then a mismatched confirmation, then a
        // valid change, each with its own toast.
        click(change, R.id.btn_confirm, change.getString(R.string.old_password_not_be_empty));
        type(change, R.id.et_old_password, "test1234");
        type(change, R.id.et_password, "newpass99");
        type(change, R.id.et_password2, "newpass98");
        click(change, R.id.btn_confirm, change.getString(R.string.password_not_equal));
        type(change, R.id.et_password2, "newpass99");
        click(change, R.id.btn_confirm, change.getString(R.string.change_success));
        assertTrue(change.isFinishing());
        // The change counts only if a fresh sign-in with the new password succeeds.
        assertTrue(signsIn("newpass99"));

        // The SMS path then resets the password to test1234, restoring the account for the other
        // tests.
        change.findViewById(R.id.btn_bysms).performClick();
        ChangePasswordPhoneActivity bySms = Robolectric.buildActivity(ChangePasswordPhoneActivity.class,
                shadowOf(change).getNextStartedActivity()).setup().get();
        HostApplication.waitFor(() -> text(bySms, R.id.tv_phone).endsWith("138****8000"));
        click(bySms, R.id.btn_send_verify_code, "验证码已发送");
        // The code is read from the server's record of codes sent to this number.
        type(bySms, R.id.et_code, HostApplication.server().getSmsCode("13800138000"));
        type(bySms, R.id.et_password, "test1234");
        // An empty confirmation is refused before the matching one saves.
        click(bySms, R.id.btn_confirm, bySms.getString(R.string.password2_not_be_empty));
        type(bySms, R.id.et_password2, "test1234");
        click(bySms, R.id.btn_confirm, bySms.getString(R.string.change_success));
        // A successful SMS change goes back to the profile screen.
        assertEquals(ProfileActivity.class.getName(), shadowOf(bySms).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signsIn("test1234"));
    }

    @Test
    public void phoneChangesWithTheCodeSentToTheNewNumberAndShowsOnReturn() {
        // Changes to a new number and then back to 13800138000, so the account ends with its first
        // phone.
        for (String phone : new String[] {"13900139000", "13800138000"}) {
            ChangePhoneActivity change = open(R.id.rl_phone, ChangePhoneActivity.class);
            click(change, R.id.btn_confirm, change.getString(R.string.phone_not_empty));
            type(change, R.id.et_phone, phone);
            click(change, R.id.btn_send_verify_code, "验证码已发送");
            type(change, R.id.et_verifycode, HostApplication.server().getSmsCode(phone));
            click(change, R.id.btn_confirm, change.getString(R.string.change_success));
            // Pausing and resuming the profile makes it load the new number, which is checked in
            // masked form.
            profile.pause().resume();
            // The mask keeps the first three digits, then four stars, then everything from index 7
            // on; 13900139000 gives 139****9000.
            String masked = phone.substring(0, 3) + "****" + phone.substring(7);
            HostApplication.waitFor(() -> masked.equals(text(profile.get(), R.id.tv_phone)));
        }
    }

    @Test
    public void emailChangeNeedsThePasswordAndAnAddress() {
        // Sets a new address and then restores the first one, as the phone test does.
        for (String email : new String[] {"reader@example.com", "tester@example.com"}) {
            ChangeEmailActivity change = open(R.id.rl_email, ChangeEmailActivity.class);
            click(change, R.id.btn_confirm, change.getString(R.string.email_not_empty));
            type(change, R.id.et_email, "not-an-address");
            type(change, R.id.et_password, "wrong-pass");
            // With a bad address and a wrong password, the password error comes first. Once the
            // password is right, the address format is checked next.
            click(change, R.id.btn_confirm, change.getString(R.string.password_error));
            type(change, R.id.et_password, "test1234");
            click(change, R.id.btn_confirm, change.getString(R.string.email_format_error));
            type(change, R.id.et_email, email);
            click(change, R.id.btn_confirm, change.getString(R.string.change_success));
            profile.pause().resume();
            HostApplication.waitFor(() -> email.equals(text(profile.get(), R.id.tv_email)));
        }
    }

    /** Clicks the profile's row and builds the screen it starts. */
    private <T extends Activity> T open(int row, Class<T> screen) {
        profile.get().findViewById(row).performClick();
        Intent next = shadowOf(profile.get()).getNextStartedActivity();
        // Fails fast if the row starts a different screen than expected.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static boolean signsIn(String password) {
        // Signs out and uses the returned helper to log in again with the given password.
        LoginHelper helper = Accounts.signOut();
        helper.loginWithPassword(RuntimeEnvironment.getApplication(), "tester", password, "", "");
        // The login ends asynchronously; once it has ended, hasBduss tells whether it succeeded.
        HostApplication.waitFor(() -> !helper.isLoggingIn());
        return helper.hasBduss();
    }

    /** Clicks and waits for the toast the screen answers with. */
    private static void click(Activity screen, int id, String toast) {
        // Resetting first means a toast from an earlier step cannot satisfy the wait.
        ShadowToast.reset();
        screen.findViewById(id).performClick();
        HostApplication.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void type(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
