/*
 * Drives the favourite flows for songs, albums, singers and boxes in Robolectric, signed in
 * through SignedIn.start. Each flow adds the item where the app shows its favourite button, then
 * polls the server's list through serverIds until the id appears. It then opens the favourites
 * page from the Mine tab, removes the row in edit mode, and polls until the id is gone. The
 * helpers all read the main field, so each test assigns it before calling any of them. A further
 * test compares the stores' listener counts, read by reflection, before and after visiting the
 * favourite pages through their header tabs.
 */
package com.britenia.zanplayer.business.favoritepage;

import static com.britenia.zanplayer.HostApplication.waitFor;
import static com.britenia.zanplayer.member.SignedIn.mine;
import static com.britenia.zanplayer.member.SignedIn.page;
import static com.britenia.zanplayer.member.SignedIn.serverIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.member.SignedIn;
import com.britenia.zanplayer.model.BoxModel;
import com.britenia.zanplayer.view.PullToRefreshSimpleListView;
import com.zms.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import app.favorites.FavoriteAlbumStore;
import app.favorites.FavoriteSingerManager;
import app.favorites.FavoriteSongManager;

/**
 * The favourite pages against the stand-in, signed in: each kind is added where the app offers it,
 * listed on its page (reached from the Mine tab and the header tabs), removed there, and then shown
 * as not favourite where it was added.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritePagesTest {

    /**
     * Assigned at the start of each test; showing, the page lookups, removeOnPage and the store
     * reads in listeners all go through it.
     */
    private MainActivity main;

    @Test
    public void songFavouritedInThePlayerPanel() throws Exception {
        main = SignedIn.start();
        PlayerManager2 player = PlayerManager2.getInstance(RuntimeEnvironment.getApplication());
        // Queues song 7 and plays it; waiting for isPlaying and the current task's id makes sure
        // the panel's button acts on song 7 and not on an earlier task.
        player.addTaskWithArtist("7", "回家", "2", null, null, "林清");
        player.playById("7");
        waitFor(() -> player.isPlaying() && "7".equals(player.getCurrentTask().mSongId));
        // button_unfav is the button shown while the song is not a favourite; clicking it adds
        // song 7, which the next line confirms in the server's song list keyed by mSongId.
        main.findViewById(R.id.button_unfav).performClick();
        waitFor(() -> serverIds("/fav/songs", "mSongId").contains("7"));

        mine(main, R.id.ll_myfavorite).performClick();
        // Songs are removed without a confirm dialog, hence false.
        removeOnPage("7", false);
        waitFor(() -> !serverIds("/fav/songs", "mSongId").contains("7"));
        // After the removal, reopening the favourites page must show the panel's button_unfav
        // again, meaning the playing song reads as not favourite.
        main.onBackPressed();
        mine(main, R.id.ll_myfavorite).performClick();
        waitFor(() -> main.findViewById(R.id.button_unfav).getVisibility() == View.VISIBLE);
    }

    @Test
    public void albumFavouritedOnItsPage() throws Exception {
        ColumnItem album = new ColumnItem();
        album.albumId = "2";
        album.albumTitle = "清晨的歌";
        // Type 1 opens the album page and album_search_result is the albums header tab; albums
        // need no confirm.
        addOnPageThenRemove(1, album, R.id.album_search_result, "/fav/albums", "mAlbumId", "2", false);
    }

    @Test
    public void singerFavouritedOnTheirPage() throws Exception {
        ColumnItem singer = new ColumnItem();
        singer.artistId = "3";
        singer.artistName = "Grace Lane";
        // Type 3 opens the singer page, checked against the server's artist list keyed by
        // mArtistId.
        addOnPageThenRemove(3, singer, R.id.singer_search_result, "/fav/artists", "mArtistId", "3", false);
    }

    @Test
    public void boxFavouritedOnItsPageIsRemovedAfterTheConfirm() throws Exception {
        ColumnItem box = new ColumnItem();
        box.boxId = "3";
        box.boxName = "English Worship";
        // Boxes are the one kind passed with confirm true, so removeOnPage also presses the
        // dialog's positive button.
        addOnPageThenRemove(4, box, R.id.box_search_result, "/fav/boxes", "boxId", "3", true);
    }

    @Test
    public void favouritePagesLeftThroughTheirTabsNoLongerListenToTheStores() throws Exception {
        main = SignedIn.start();
        // Snapshot of the three stores' listener counts as one string, such as "2 1 1 ", compared
        // whole at the end.
        String before = listeners();
        mine(main, R.id.ll_myfavorite).performClick();
        // Each header tab click swaps in the next favourites page; showing waits for that page
        // before its tabs are clicked.
        showing(FragmentFavoriteSong.class).findViewById(R.id.album_search_result).performClick();
        showing(FragmentFavoriteAlbums.class).findViewById(R.id.singer_search_result).performClick();
        showing(FragmentFavoriteSinger.class);
        main.onBackPressed();
        // Waits until the singer page has left the fragment manager, so its teardown has run
        // before the counts are read again.
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof FragmentFavoriteSinger));
        assertEquals(before, listeners());
    }

    /** The view of the favourites page of that type, once it is open. */
    private View showing(Class<? extends Fragment> type) {
        // Polls until a fragment of that type is attached, so findFirst().get() below cannot be
        // empty.
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        return main.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get().getView();
    }

    /** How many listeners the song, album and singer stores hold. */
    private String listeners() throws Exception {
        String counts = "";
        // Reads the same three stores, in a fixed order, so two calls give comparable strings.
        for (Object store : new Object[] {FavoriteSongManager.getInstance(main), FavoriteAlbumStore.getInstance(main), FavoriteSingerManager.getInstance(main)}) {
            // The private field named listeners is looked up on each store's own class; a class
            // without it throws NoSuchFieldException and fails the test.
            Field field = store.getClass().getDeclaredField("listeners");
            field.setAccessible(true);
            // Each count is followed by a space, so the counts 1 and 12 give "1 12 " and cannot
            // blur into other counts.
            counts += ((List<?>) field.get(store)).size() + " ";
        }
        return counts;
    }

    /** Opens the item's page as the home lists do, favourites it, finds it on its favourites page (Mine tab, then header tab) and removes it. */
    private void addOnPageThenRemove(int type, ColumnItem item, int tab, String list, String key, String id, boolean confirm) throws Exception {
        main = SignedIn.start();
        // Opens the page by the type code the home lists use; in these tests 1 is an album, 3 a
        // singer and 4 a box.
        main.openPage(type, item);
        // The buttons act on the item the page loads: wait for it (its singer line is filled then).
        waitFor(() -> (visible(R.id.button_unfav) || visible(R.id.button_fav)) && loaded());
        // Clicks only while the item is not yet a favourite; if button_fav is already showing, the
        // server already holds the id and the wait below passes at once.
        if (visible(R.id.button_unfav)) {
            page(main, R.id.button_unfav).performClick();
        }
        waitFor(() -> serverIds(list, key).contains(id));
        // Leaves the item page before the Mine tab is used.
        main.onBackPressed();

        mine(main, R.id.ll_myfavorite).performClick();
        // The header tab exists only once the favourites page has opened, so it is awaited before
        // the click.
        waitFor(() -> page(main, tab) != null);
        page(main, tab).performClick();
        removeOnPage(id, confirm);
        waitFor(() -> !serverIds(list, key).contains(id));

        main.onBackPressed();
        // Reopening the item page must show button_unfav, proving the removal is reflected where
        // the item was added.
        main.openPage(type, item);
        waitFor(() -> visible(R.id.button_unfav));
    }

    private boolean loaded() {
        TextView singer = page(main, R.id.textview_singername);
        // An empty singer line means the page has not yet bound the item it loaded.
        return singer != null && singer.getText().length() > 0;
    }

    private boolean visible(int id) {
        View v = page(main, id);
        // isShown needs the view and all its ancestors visible, so a button on a hidden page does
        // not count.
        return v != null && v.isShown();
    }

    /** On the open favourites page: waits for the item, then edit, tick its row, delete. */
    private void removeOnPage(String id, boolean confirm) throws Exception {
        // Waits for both the list and the row, since the list fills after the page opens.
        waitFor(() -> page(main, R.id.listview) != null && indexOf(id) >= 0);
        ListView list = list();
        page(main, R.id.btn_edit).performClick();
        // In edit mode a click on the row ticks it; the row view comes from the unwrapped adapter
        // at the row's position.
        adapter().getView(indexOf(id), null, list).performClick();
        // chk_delete_select deletes the ticked rows.
        page(main, R.id.chk_delete_select).performClick();
        if (confirm) {
            // For boxes the delete waits on a dialog; the latest shown dialog's positive button
            // confirms it.
            ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        }
        // The row must leave the local list at once, before the server is checked.
        assertFalse(indexOf(id) >= 0);
    }

    private ListView list() {
        View v = page(main, R.id.listview);
        // The listview id may be a pull-to-refresh wrapper or a plain ListView; either way the
        // inner ListView is returned.
        return v instanceof PullToRefreshSimpleListView ? ((PullToRefreshSimpleListView) v).getRefreshableView() : (ListView) v;
    }

    private ListAdapter adapter() {
        ListAdapter a = list().getAdapter();
        // Header and footer views wrap the adapter in a HeaderViewListAdapter whose positions
        // count the headers; unwrapping keeps indexOf and getView on the same positions.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private int indexOf(String id) {
        ListAdapter a = adapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object o = a.getItem(i);
            // Song rows are PlayerTask and box rows BoxModel, whose boxId is turned into a string;
            // every other row is cast to ColumnItem and compared by id.
            String itemId = o instanceof PlayerTask ? ((PlayerTask) o).mSongId
                    : o instanceof BoxModel ? "" + ((BoxModel) o).boxId : ((ColumnItem) o).id;
            if (id.equals(itemId)) {
                return i;
            }
        }
        // Also returned when the list has no adapter yet.
        return -1;
    }
}
