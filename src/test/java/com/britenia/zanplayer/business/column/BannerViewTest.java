/*
 * Clicks banner slides on the recommend page and checks where each one leads. The singer and album
 * slides switch MainActivity's page fragment, and each is checked by a title that the page loads.
 * The video slide starts JsBridgeActivity with the video's web URL and its title as extras.
 */
package com.britenia.zanplayer.business.column;

import static com.britenia.zanplayer.business.column.BrowseScreens.all;
import static com.britenia.zanplayer.business.column.BrowseScreens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.JsBridgeActivity;
import com.britenia.zanplayer.business.homepage.FragmentHomeAlbum;
import com.britenia.zanplayer.business.homepage.FragmentHomeSinger;
import com.britenia.zanplayer.main.MainActivity;
import com.daimajia.slider.library.SliderLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.UrlConfig;

/**
 * The recommend page's banner: the stand-in's slides are H5, album 1, singer 2, video 3 and the radio
 * (FragmentRadioTest), in that order.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerViewTest {

    @Test
    public void eachBannerOpensWhatItsTypeSays() {
        MainActivity main = BrowseScreens.start();
        // The first SliderLayout inside the first BannerView is used. Its slides arrive from the
        // server, so the wait for a current slide must come before any position is set.
        SliderLayout slider = all(all(main.getWindow().getDecorView(), BannerView.class).get(0),
                SliderLayout.class).get(0);
        HostApplication.waitFor(() -> slider.getCurrentSlider() != null);

        // Positions count from zero in the order the slides are served, so position 2 is the
        // singer slide and position 1 the album slide; false moves to the slide without a smooth
        // scroll.
        slider.setCurrentPosition(2, false);
        slider.getCurrentSlider().getView().performClick();
        FragmentHomeSinger singer = BrowseScreens.page(main, FragmentHomeSinger.class);
        HostApplication.waitFor(() -> text(singer.getView(), "清晨的歌") != null);

        slider.setCurrentPosition(1, false);
        slider.getCurrentSlider().getView().performClick();
        FragmentHomeAlbum album = BrowseScreens.page(main, FragmentHomeAlbum.class);
        HostApplication.waitFor(() -> text(album.getView(), "溪水边") != null);

        slider.setCurrentPosition(3, false);
        slider.getCurrentSlider().getView().performClick();
        // The video slide leaves the page fragment alone, so its result is read back as the next
        // activity that MainActivity started.
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(JsBridgeActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://" + UrlConfig.WWW_HOST + "/video/3.html", web.getStringExtra(JsBridgeActivity.URL_EXTRA));
        assertEquals("Morning Light Live", web.getStringExtra(JsBridgeActivity.TITLE_EXTRA));
    }
}
