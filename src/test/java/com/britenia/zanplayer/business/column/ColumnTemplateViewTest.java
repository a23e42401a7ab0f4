/*
 * Checks three recommend-page modules against served data. The album module's tiles and the page a
 * tile opens come first. Then the daily box module's change button must bring in a fourth box, and
 * a song module's play-all must fill the player. Each test starts MainActivity on wifi through
 * BrowseScreens and finds a module by the title text it shows.
 */
package com.britenia.zanplayer.business.column;

import static com.britenia.zanplayer.business.column.BrowseScreens.click;
import static com.britenia.zanplayer.business.column.BrowseScreens.module;
import static com.britenia.zanplayer.business.column.BrowseScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.homepage.FragmentHomeAlbum;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.main.MainActivity;
import com.zms.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The recommend page's modules, fed by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ColumnTemplateViewTest {

    @Test
    public void albumModuleShowsTheServersAlbumsAndATileOpensTheAlbumPage() {
        MainActivity main = BrowseScreens.start();
        ColumnTemplateView albums = module(main, "推荐专辑");
        // Waiting for two titles makes sure the tiles have filled in before the click below
        // searches for its text.
        HostApplication.waitFor(() -> text(albums, "旷野") != null && text(albums, "Grace Lane") != null);

        click(albums, "Morning Light");

        FragmentHomeAlbum page = BrowseScreens.page(main, FragmentHomeAlbum.class);
        // The page view is checked for null first, because the fragment may be attached before its
        // view exists.
        HostApplication.waitFor(() -> page.getView() != null && text(page.getView(), "Quiet Waters") != null);
        assertNotNull(text(page.getView(), "Grace Lane"));
    }

    @Test
    public void changeShowsTheDailyBoxLeftOutOfTheThreeTiles() {
        MainActivity main = BrowseScreens.start();
        ColumnTemplateView daily = module(main, "每日歌单");
        HostApplication.waitFor(() -> text(daily, "English Worship") != null);
        assertNull(text(daily, "夜晚诗歌")); // the fourth most played public box

        // Each press shuffles the four boxes over the three tiles.
        for (int i = 0; i < 30 && text(daily, "夜晚诗歌") == null; i++) {
            daily.findViewById(R.id.btn_change).performClick();
        }
        assertNotNull(text(daily, "夜晚诗歌"));
    }

    @Test
    public void songModulesPlayAllFillsThePlayerWithItsSongs() {
        MainActivity main = BrowseScreens.start();
        ColumnTemplateView songs = module(main, "推荐歌曲");
        HostApplication.waitFor(() -> text(songs, "Evening Song") != null); // the chart: song 1 leads

        // Play all should start the chart's first song, so playing waits until song 1 is current
        // and playing, and the playlist must then hold ten songs.
        songs.findViewById(R.id.checkbox_play).performClick();

        PlayerManager2 player = BrowseScreens.playing("1");
        assertEquals("晨光", player.getCurrentTask().mSongName);
        assertEquals(10, player.getPlaylist().size());
    }
}
