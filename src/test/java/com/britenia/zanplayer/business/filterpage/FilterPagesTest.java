/*
 * Exercises the filter pages through the BrowseScreens helpers. One test opens the album filter
 * from a home module's more link, narrows the list with a pick and opens a row's album. Another
 * ends a pull-down refresh on each of the six filter types. The last resets a ListFilterView with
 * the selection map it returns itself.
 */
package com.britenia.zanplayer.business.filterpage;

import static com.britenia.zanplayer.business.column.BrowseScreens.all;
import static com.britenia.zanplayer.business.column.BrowseScreens.click;
import static com.britenia.zanplayer.business.column.BrowseScreens.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.column.BrowseScreens;
import com.britenia.zanplayer.business.homepage.FragmentHomeAlbum;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.view.PullToRefreshSimpleListView;
import com.britenia.zanplayer.view.pulltorefesh.PullToRefreshHeader;
import com.zms.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The filter pages over the stand-in's /x/getfilter and /x/filterlist. */
@RunWith(RobolectricTestRunner.class)
public class FilterPagesTest {

    @Test
    public void moreOpensTheAlbumFilterWhereAPickNarrowsTheListAndARowOpensItsAlbum() {
        MainActivity main = BrowseScreens.start();
        // The more link of the module with that title opens the album filter page.
        BrowseScreens.module(main, "最新专辑").findViewById(R.id.textview_more).performClick();
        View page = BrowseScreens.page(main, FragmentFilterAlbums.class).getView();
        HostApplication.waitFor(() -> text(page, "旷野") != null);

        // The option label is matched with its surrounding spaces, as the page shows it.
        click(page, "   英语   ");

        // Waits both for the old row to go and the new one to come, so the list has been replaced,
        // not appended to.
        HostApplication.waitFor(() -> text(page, "旷野") == null && text(page, "Morning Light") != null);
        click(page, "Morning Light");
        View album = BrowseScreens.page(main, FragmentHomeAlbum.class).getView();
        HostApplication.waitFor(() -> text(album, "Evening Song") != null);
    }

    /** A pull-down on each page ends once the list is reloaded (the spinner goes). */
    @Test
    public void pullDownOnEachPageEndsItsSpinner() {
        MainActivity main = BrowseScreens.start();
        Class<?>[] pages = {FragmentFilterAlbums.class, FragmentFilterSong.class, FragmentFilterSinger.class,
                FragmentFilterBoxes.class, FragmentFilterSheet.class, FragmentFilterVideos.class};
        // Filter types run from 1 to 6 in the order of pages, so pages[type - 1] is the page each
        // type opens.
        for (int type = 1; type <= 6; type++) {
            main.openFilter(type, null);
            Fragment page = BrowseScreens.page(main, pages[type - 1].asSubclass(Fragment.class));
            PullToRefreshSimpleListView list = page.getView().findViewById(R.id.refresh_listview);
            // Waits until the list holds more than one entry, so the refresh starts from a loaded
            // page.
            HostApplication.waitFor(() -> list.getRefreshableView().getCount() > 1);

            // Starts the refresh from the first PullToRefreshHeader found under the list, as a
            // pull-down would.
            list.triggerHeaderRefresh(all(list, PullToRefreshHeader.class).get(0));

            HostApplication.waitFor(() -> !list.isHeaderRefreshing());
        }
    }

    /** A pull-down after the filters failed to load resets the header with its own selection. */
    @Test
    public void resettingWithItsOwnSelectionKeepsIt() {
        MainActivity main = BrowseScreens.start();
        // Type 1 is the same code openFilter uses for the album filters.
        ListFilterView filters = new ListFilterView(main, 1);
        Map<String, String> picked = new HashMap<>();
        picked.put("lang", "307");
        filters.resetWithValues(picked);

        // The map passed in is the one the view itself returns, so the reset reads its own
        // selection; the lang pick must still be 307 afterwards.
        filters.resetWithValues(filters.getgetFilterSelectIds());

        assertEquals("307", filters.getgetFilterSelectIds().get("lang"));
    }
}
