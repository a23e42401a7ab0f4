package com.britenia.zanplayer.business.login;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.login.model.LoginListener;

import org.robolectric.RuntimeEnvironment;

/** Signs the stand-in's user in and out through LoginHelper, as the login page and the drawer do. */
public final class Accounts {

    public static LoginHelper signInTester() {
        LoginHelper helper = signOut();
        helper.loginWithPassword(RuntimeEnvironment.getApplication(), "tester", "test1234", "", "");
        HostApplication.waitFor(helper::hasBduss);
        return helper;
    }

    /** The drawer's sign-out: /user/logout, then the local state; waits for the answer (event 13). */
    public static LoginHelper signOut() {
        LoginHelper helper = LoginHelper.getInstance(RuntimeEnvironment.getApplication());
        if (helper.hasBduss()) {
            boolean[] done = {false};
            LoginListener listener = (event, code, extra) -> done[0] |= event == 13;
            helper.addListener(listener);
            helper.refreshToken(RuntimeEnvironment.getApplication());
            helper.logout();
            HostApplication.waitFor(() -> done[0]);
            helper.removeListener(listener);
        }
        return helper;
    }
}
