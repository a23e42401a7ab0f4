/*
 * Opens help from the drawer's rl_feedback row in a Robolectric MainActivity and checks that the
 * web view loaded UrlConfig.HELP_URL. It then checks that the feedback button starts
 * FeedbackActivity, and that the back button first steps back in the web view's history and only
 * afterwards hides the page container.
 */
package com.britenia.zanplayer.business.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.main.FeedbackActivity;
import com.britenia.zanplayer.main.MainActivity;
import com.zms.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.config.UrlConfig;

/**
 * Help from the drawer: the help page in its web view, back through the page's history and then
 * out, and the feedback button.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

    @Test
    public void helpShowsItsPageStepsBackThenClosesAndOpensFeedback() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_feedback).performClick();
        // The help page is added by a fragment transaction, so its web view exists only after this
        // wait.
        HostApplication.waitFor(() -> main.findViewById(R.id.advancedwebview) != null);
        WebView web = main.findViewById(R.id.advancedwebview);
        View page = main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_PAGE).getView();
        assertEquals(UrlConfig.HELP_URL, shadowOf(web).getLastLoadedUrl());

        page.findViewById(R.id.btn_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A link followed in the page: back returns to the help page, then closes it.
        shadowOf(web).pushEntryToHistory(UrlConfig.HELP_URL);
        // With two history entries the web view can go back, so the first back press calls goBack
        // once and the container stays visible.
        shadowOf(web).pushEntryToHistory("https://" + UrlConfig.WWW_HOST + "/help/307_1.html");
        page.findViewById(R.id.btn_back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(View.VISIBLE, main.findViewById(R.id.framelayout_pagecontainer).getVisibility());
        // With no further step back left, the second press closes the page and the container goes
        // GONE.
        page.findViewById(R.id.btn_back).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.framelayout_pagecontainer).getVisibility());
    }
}
