/*
 * Two tests press the tip button, once on an album page and once in the player panel, and check
 * the sustain URL that ThanksActivity is sent. Each test reads the started intent from a
 * Robolectric shadow. The album test then builds ThanksActivity from that intent and reads the URL
 * its WebView last loaded, along with the page title. The panel test uses PanelRun to get a song
 * playing and only reads the URL extra from the intent.
 */
package com.britenia.zanplayer.business.sustain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.JsBridgeActivity;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.member.player.PanelRun;
import com.zms.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.UrlConfig;

/**
 * The tip: the album page's and the player panel's tip buttons open the sustain page, with the
 * album's or the song's order key, in ThanksActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ThanksActivityTest {

    @Test
    public void theTipButtonOpensTheSustainPageWithTheOrderKey() {
        // setup() takes the activity through create, start and resume, so openPage can add a
        // fragment and the fragment manager can attach it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ColumnItem album = new ColumnItem();
        album.albumId = "1";
        main.openPage(1, album);
        // openPage attaches the page later, so this polls until a fragment exists under the page
        // tag; getView on the next line would otherwise meet null.
        HostApplication.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_PAGE) != null);
        View page = main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_PAGE).getView();
        TextView singer = page.findViewById(R.id.textview_singername);
        // The singer name appears only once the album data has arrived, and the sustain button's
        // visibility is checked only after that.
        HostApplication.waitFor(() -> "晨光乐团".contentEquals(singer.getText()));
        assertEquals(View.VISIBLE, page.findViewById(R.id.button_sustain).getVisibility());
        page.findViewById(R.id.button_sustain).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // would return the next started intent or null.
        Intent tip = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ThanksActivity.class.getName(), tip.getComponent().getClassName());

        // Building ThanksActivity from the captured intent runs it as the click would. The WebView
        // shadow records the URL without fetching it.
        ThanksActivity thanks = Robolectric.buildActivity(ThanksActivity.class, tip).setup().get();
        String url = shadowOf((WebView) thanks.findViewById(R.id.bridgewebview)).getLastLoadedUrl();
        // The URL is the assertion message, so a failure shows it. Only the prefix up to "al_1_"
        // is fixed, and whatever follows in the order key is left unchecked.
        assertTrue(url, url.startsWith("https://" + UrlConfig.WWW_HOST + "/sustain-h5/sustain.html?o=al_1_"));
        assertEquals("赞赏支持", ((TextView) thanks.findViewById(R.id.js_bridge_title)).getText().toString());
    }

    @Test
    public void thePanelsTipOpensTheSustainPageWithTheSongsOrderKey() throws Exception {
        // PanelRun sets up and plays song "3". The test then waits for the panel's tip button to
        // become visible before clicking it.
        MainActivity main = PanelRun.start("3", "安静");
        PanelRun.play(main, "安静");
        View tip = main.findViewById(R.id.button_sustain);
        HostApplication.waitFor(() -> tip.getVisibility() == View.VISIBLE);
        tip.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ThanksActivity.class.getName(), intent.getComponent().getClassName());
        // The key PlayerDragView builds: "so" with the song's singer id (晨光乐团, 1).
        String url = intent.getStringExtra(JsBridgeActivity.URL_EXTRA);
        assertTrue(url, url.contains("/sustain-h5/sustain.html?o=so_1_"));
    }
}
