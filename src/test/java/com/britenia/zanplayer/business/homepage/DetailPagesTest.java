/*
 * Opens the album, box and singer detail pages through MainActivity.openPage from a fresh
 * BrowseScreens start and waits for text the loaded page shows. It then plays one song by clicking
 * its row, and the whole list through button_play, checking the playlist size through
 * BrowseScreens.playing. The singer test steps the main looper frame by frame so the pager settles
 * before the tab underline's margin is checked. The album favourite test signs in first and
 * confirms each toggle on the server through the app's FavoriteAlbumLoader.
 */
package com.britenia.zanplayer.business.homepage;

import static com.britenia.zanplayer.business.column.BrowseScreens.click;
import static com.britenia.zanplayer.business.column.BrowseScreens.playing;
import static com.britenia.zanplayer.business.column.BrowseScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.column.BrowseScreens;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.login.Accounts;
import com.britenia.zanplayer.business.remote.FavoriteAlbumLoader;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.utils.AppUtils2;
import com.zms.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The album, box and singer pages as MainActivity opens them, over the stand-in's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class DetailPagesTest {

    /**
     * Set by open; serverFavourites passes it to the loader, so open must run first.
     */
    private MainActivity main;

    /**
     * Starts a new activity on every call, so each test works on a single page.
     */
    private View open(int type, ColumnItem item, Class<? extends Fragment> page) {
        main = BrowseScreens.start();
        main.openPage(type, item);
        return BrowseScreens.page(main, page).getView();
    }

    @Test
    public void albumPageShowsItsAlbumAndPlaysOneSongOrAll() {
        ColumnItem album = new ColumnItem();
        album.albumId = "1";
        album.albumTitle = "晨光";
        View page = open(1, album, FragmentHomeAlbum.class);
        HostApplication.waitFor(() -> text(page, "晨光乐团") != null);
        page.findViewById(R.id.button_cd).performClick();
        // The cd button starts an activity whose data ends with album 1's buy path.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("/site/buy/album-1.html"));

        click(page, "溪水边");
        // Clicking the row is expected to start song 2 on its own.
        playing("2");
        page.findViewById(R.id.button_play).performClick();
        // button_play plays the whole album, so the playlist holds both of its songs, starting
        // from song 1.
        assertEquals(2, playing("1").getPlaylist().size());
    }

    @Test
    public void boxPageShowsItsBoxAndPlaysOneSongOrAll() {
        ColumnItem box = new ColumnItem();
        box.boxId = "1";
        box.boxName = "清晨灵修";
        View page = open(4, box, FragmentHomeBox.class);
        HostApplication.waitFor(() -> text(page, "编辑推荐") != null);

        click(page, "Morning Light");
        playing("8");
        page.findViewById(R.id.button_play).performClick();
        // The box plays as a whole from song 1, with all four of its songs in the playlist.
        assertEquals(4, playing("1").getPlaylist().size());
    }

    @Test
    public void singerPagePlaysFromItsSongsAndItsFourthTabTakesTheUnderline() {
        ColumnItem singer = new ColumnItem();
        singer.artistId = "3";
        singer.artistName = "Grace Lane";
        View page = open(3, singer, FragmentHomeSinger.class);

        click(page, "Quiet Waters");
        playing("9");

        View infoTab = page.findViewById(R.id.tab_singerdetail);
        infoTab.performClick();
        for (int frame = 0; frame < 60; frame++) { // the display's frames run the pager's scroller
            // Each step advances 16 ms, so 60 steps cover about a second; computeScroll is called
            // by hand on each step to advance the pager's scroller.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            page.findViewById(R.id.view_container).computeScroll();
        }
        FrameLayout.LayoutParams underline =
                (FrameLayout.LayoutParams) page.findViewById(R.id.imageview_tabunderline).getLayoutParams();
        // The fourth tab sits at index 3, so the underline starts three tab widths in plus a 10 dp
        // inset; with 100 px tabs and 10 dp at 20 px the margin is 320.
        assertEquals(3 * infoTab.getMeasuredWidth() + AppUtils2.dpToPx(main, 10), underline.leftMargin);
        assertNotNull(text(page, "Singer and songwriter."));
    }

    @Test
    public void aFavouriteToggledOnTheAlbumPageReachesTheServer() {
        // Favourites need an account, so the tester signs in before the page opens.
        Accounts.signInTester();
        ColumnItem album = new ColumnItem();
        album.albumId = "2";
        album.albumTitle = "清晨的歌";
        View page = open(1, album, FragmentHomeAlbum.class);
        HostApplication.waitFor(() -> text(page, "林清") != null);

        // button_unfav adds the album and button_fav removes it; each click is confirmed by
        // polling the server.
        page.findViewById(R.id.button_unfav).performClick();
        HostApplication.waitFor(() -> serverFavourites().contains("2"));
        page.findViewById(R.id.button_fav).performClick();
        HostApplication.waitFor(() -> !serverFavourites().contains("2"));
    }

    /** The signed-in user's favourite albums as the stand-in holds them, through the app's loader. */
    private List<String> serverFavourites() {
        List<String> ids = new ArrayList<>();
        // A one-element array lets the listener, an inner class, mark the load as finished.
        boolean[] done = {false};
        FavoriteAlbumLoader loader = new FavoriteAlbumLoader();
        loader.setListener(new FavoriteAlbumLoader.AlbumListListener() {
            @Override
            public void onAlbumsLoaded(ArrayList<ColumnItem> result) {
                for (ColumnItem item : result) {
                    ids.add(item.albumId);
                }
                done[0] = true;
            }

            @Override
            public void onError() {
                // An error also ends the wait, and the method then returns whatever ids were
                // gathered.
                done[0] = true;
            }
        });
        // Fetches with the activity set by open; the wait below blocks until either callback runs.
        loader.fetchAlbums(main);
        HostApplication.waitFor(() -> done[0]);
        return ids;
    }
}
