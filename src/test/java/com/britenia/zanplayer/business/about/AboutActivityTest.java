/*
 * Drives the about screen under Robolectric. One test reaches it from MainActivity's drawer and
 * checks the shown version and the privacy page's intent. It then checks the toast from an update
 * check that finds nothing newer. Another test lowers the installed versionName so that the served
 * 1.0.1 is offered in a CommonDialog whose button starts a view intent. The last test calls
 * openAbout and reads the URL its web view loaded.
 */
package com.britenia.zanplayer.business.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.JsBridgeActivity;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.utils.CommonDialog;
import com.zms.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.config.UrlConfig;

/**
 * About from the drawer: the installed version, the site's pages and the manual update check
 * against the stand-in's version_android.json (1.0.1); and the about page MainActivity.openAbout
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutShowsTheVersionOpensTheSitePagesAndSaysItIsUpToDate() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_about).performClick();
        // The intent that MainActivity started is passed to buildActivity, so AboutActivity is
        // created with the same extras the click gave it.
        Activity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("1.0.1", ((TextView) about.findViewById(R.id.tv_appversion)).getText().toString());

        about.findViewById(R.id.tv_privacy).performClick();
        Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(UrlConfig.PRIVACY_URL, page.getStringExtra(JsBridgeActivity.URL_EXTRA));
        assertEquals("隐私政策", page.getStringExtra(JsBridgeActivity.TITLE_EXTRA));

        about.findViewById(R.id.btn_update).performClick();
        HostApplication.waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // The absence of any dialog shows that an equal version does not raise the offer dialog
        // that the next test waits for.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewerServedVersionIsOfferedAndItsButtonOpensTheDownload() {
        // The package's versionName is set to 1.0 before AboutActivity is built, which makes the
        // served 1.0.1 newer, so the check offers it instead of showing the toast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.0";
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.btn_update).performClick();
        HostApplication.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
        CommonDialog offer = (CommonDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 1.0.1", ((TextView) offer.findViewById(R.id.title)).getText().toString());

        offer.findViewById(R.id.positive_button).performClick();
        Intent download = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // Only the path is compared, because the link's host and port depend on the port the
        // server picked when started with port 0.
        assertEquals("/site/release.html", download.getData().getPath());
    }

    @Test
    public void openAboutShowsTheAboutPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openAbout();
        // The web view may not exist right after openAbout returns, so the test polls for it
        // before reading the URL it last loaded.
        HostApplication.waitFor(() -> main.findViewById(R.id.advancedwebview) != null);
        assertEquals(UrlConfig.ABOUT_API_URL,
                shadowOf((WebView) main.findViewById(R.id.advancedwebview)).getLastLoadedUrl());
    }
}
