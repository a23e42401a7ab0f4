/*
 * Drives the search page inside MainActivity against the server. setUp puts the device on wifi,
 * builds the activity and opens search with its button. view looks ids up in the current page's
 * view, results unwraps the pull-to-refresh list, and search types a keyword, taps search and
 * waits for the loading bar to hide. Views are not laid out by themselves here, so row, chips and
 * the suggestion test measure and lay out lists at fixed sizes before reading their children.
 * page() finds whatever fragment sits under FRAGMENT_TAG_PAGE, which lets tests follow the page
 * from search to album or singer.
 */
package com.britenia.zanplayer.business.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.JsBridgeActivity;
import com.britenia.zanplayer.business.homepage.FragmentHomeAlbum;
import com.britenia.zanplayer.business.homepage.FragmentHomeSinger;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.main.MainActivity;
import com.zms.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.config.UrlConfig;

/** The search page as MainActivity's search button opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The activity hosting every page.
     */
    private MainActivity main;
    /**
     * The search fragment's root view, replaced each time openSearch runs.
     */
    private View page;

    @Before
    public void openMain() throws Exception {
        // the device on wifi
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openSearch();
    }

    private void openSearch() {
        // The fragment shown before the tap is remembered, so reopening search waits for a new
        // fragment, not the old one.
        Fragment before = page();
        main.findViewById(R.id.ibtn_search).performClick();
        // The wait needs a search fragment that differs from the previous one and already has its
        // view.
        HostApplication.waitFor(() -> page() instanceof FragmentSearch && page() != before && page().getView() != null);
        page = page().getView();
    }

    private <T extends View> T view(int id) {
        return page.findViewById(id);
    }

    private ListView results() {
        // The refresh view wraps the ListView that holds the results.
        return ((com.britenia.zanplayer.view.PullToRefreshSimpleListView) view(R.id.refresh_listview)).getRefreshableView();
    }

    private void search(String keyword) {
        ((EditText) view(R.id.search_key_word)).setText(keyword);
        view(R.id.btnSearch).performClick();
        // The loading bar going back to GONE marks the end of the search.
        HostApplication.waitFor(() -> view(R.id.search_loading_bar).getVisibility() == View.GONE);
    }

    private View row(int position) {
        ListView list = results();
        // A fixed 720 by 2000 layout gives the list a size before a row is built.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        // Header rows come first in the adapter, so the position is shifted past them; a new row
        // view is built each time.
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    @Test
    public void keywordGivesSuggestionsAndTappingOneSearchesIt() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ((EditText) view(R.id.search_key_word)).setText("Morning");
        RecyclerView suggestions = view(R.id.search_recommend_list);
        HostApplication.waitFor(() -> view(R.id.search_recommend_panel).getVisibility() == View.VISIBLE);
        // Three suggestions are listed for the keyword.
        assertEquals(3, suggestions.getAdapter().getItemCount());
        // Laying the RecyclerView out creates its child views, so the first row can be read.
        suggestions.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        suggestions.layout(0, 0, 720, 1000);
        View first = suggestions.getChildAt(0);
        assertEquals("Morning Light", ((TextView) first.findViewById(R.id.song_name)).getText().toString());
        first.performClick();
        // The tap hides the suggestion panel at once, before any results arrive.
        assertEquals(View.GONE, view(R.id.search_recommend_panel).getVisibility());
        // The results then load for the tapped suggestion.
        HostApplication.waitFor(() -> results().getAdapter().getCount() > 0);
        assertEquals("Morning Light", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void quickTypingSuggestsForTheWholeKeyword() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ((EditText) view(R.id.search_key_word)).setText("Grace");
        ((EditText) view(R.id.search_key_word)).setText("Morning");
        HostApplication.waitFor(() -> view(R.id.search_recommend_panel).getVisibility() == View.VISIBLE);
        assertEquals("搜索“Morning”相关歌曲", ((TextView) view(R.id.search_recommend_tip)).getText().toString());
    }

    @Test
    public void searchGivesResultsPerTabAndASongResultPlays() {
        search("晨光");
        // The song tab lists four results.
        assertEquals(4, results().getAdapter().getCount());
        // Tapping a song row plays that song, with its id, name and singer from the search result.
        row(0).performClick();
        PlayerManager2 player = PlayerManager2.getInstance(main);
        HostApplication.waitFor(player::isPlaying);
        assertEquals("1", player.getCurrentTask().mSongId);
        assertEquals("晨光", player.getCurrentTask().mSongName);
        assertEquals("晨光乐团", player.getCurrentTask().mSingerName);

        // Switching tabs reloads the results, so each wait below is for that tab's one result.
        view(R.id.lyric_search_result).performClick();
        HostApplication.waitFor(() -> results().getAdapter().getCount() == 1);
        assertEquals("晨光照进窗台", ((TextView) row(0).findViewById(R.id.lyric)).getText().toString());
        view(R.id.sheet_search_result).performClick();
        HostApplication.waitFor(() -> results().getAdapter().getCount() == 1);
        row(0).performClick();
        // A sheet result starts an activity whose URL extra points at the sheet's page.
        Intent sheet = shadowOf(main).getNextStartedActivity();
        assertEquals("https://" + UrlConfig.WWW_HOST + "/tab/1.html", sheet.getStringExtra(JsBridgeActivity.URL_EXTRA));
        view(R.id.video_search_result).performClick();
        HostApplication.waitFor(() -> results().getAdapter().getCount() == 1);
        // A video row is tapped on its inner itemLayout1, not on the row itself.
        row(0).findViewById(R.id.itemLayout1).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals("https://" + UrlConfig.WWW_HOST + "/video/1.html", video.getStringExtra(JsBridgeActivity.URL_EXTRA));
        assertEquals("晨光 MV", video.getStringExtra(JsBridgeActivity.TITLE_EXTRA));
        assertTrue(video.getStringExtra(JsBridgeActivity.SHARE_IMAGE_URL_EXTRA).contains("video"));
    }

    @Test
    public void aSearchWithoutMatchesSaysSo() {
        search("zzz");
        assertEquals(0, results().getAdapter().getCount());
        // No matches shows the empty panel with a message that repeats the keyword.
        assertTrue(view(R.id.listview_emptypanel).isShown());
        assertEquals("很抱歉，没有找到与‘zzz’相关的结果", ((TextView) view(R.id.textview_emptypanel_text1)).getText().toString());
    }

    @Test
    public void albumAndSingerResultsOpenTheirPages() {
        search("晨光");
        view(R.id.album_search_result).performClick();
        HostApplication.waitFor(() -> results().getAdapter().getCount() == 1);
        // An album row is tapped on its itemLayout2 and opens the album page under the page tag.
        row(0).findViewById(R.id.itemLayout2).performClick();
        HostApplication.waitFor(() -> page() instanceof FragmentHomeAlbum && page().getView() != null);
        // album 4 by its id: its title, then its songs from the server
        assertTrue(shows(page().getView(), "旷野"));
        // The album title shows at once, and its songs appear once the server answers.
        HostApplication.waitFor(() -> shows(page().getView(), "安静"));

        // Search is opened again over the album page before the singer search.
        openSearch();
        search("Grace");
        view(R.id.singer_search_result).performClick();
        HostApplication.waitFor(() -> results().getAdapter().getCount() == 1);
        // The subtitle gives the singer's song and album counts.
        assertEquals("单曲：3　专辑：1", ((TextView) row(0).findViewById(R.id.subtitle)).getText().toString());
        row(0).performClick();
        HostApplication.waitFor(() -> page() instanceof FragmentHomeSinger && page().getView() != null);
        HostApplication.waitFor(() -> shows(page().getView(), "Morning Light"));
    }

    private static boolean shows(View view, String text) {
        // Only shown TextViews match, so hidden text on the page does not count.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return true;
        // The loop runs only for ViewGroups and searches their children depth first.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private Fragment page() {
        return main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_PAGE);
    }

    @Test
    public void searchedKeywordsShowInHistoryLongPressDeletesOneAndClearEmptiesIt() {
        search("晨光");
        search("远山");
        ((EditText) view(R.id.search_key_word)).setText("");
        HostApplication.waitFor(() -> chips().size() >= 2);
        assertEquals(View.VISIBLE, view(R.id.search_history_panel).getVisibility());
        // History lists the newest keyword first.
        assertEquals(Arrays.asList("远山", "晨光"), chips().subList(0, 2));
        // a tap searches the keyword again, which makes it the newest
        ((RecyclerView) view(R.id.search_history_list)).getChildAt(1).performClick();
        assertEquals("晨光", ((EditText) view(R.id.search_key_word)).getText().toString());
        HostApplication.waitFor(() -> results().getAdapter().getCount() == 4);
        HostApplication.waitFor(() -> chips().indexOf("晨光") == 0);

        RecyclerView history = view(R.id.search_history_list);
        int before = history.getAdapter().getItemCount();
        // A long press removes that keyword at once, one fewer item in the adapter.
        history.getChildAt(0).performLongClick();
        assertEquals(before - 1, history.getAdapter().getItemCount());
        // Reopening search reads the history again, showing that the removal was kept.
        openSearch();
        HostApplication.waitFor(() -> chips().indexOf("远山") == 0 && !chips().contains("晨光"));
        // Clear empties the history and hides its panel.
        view(R.id.btn_clear_history).performClick();
        HostApplication.waitFor(() -> chips().isEmpty());
        assertEquals(View.GONE, view(R.id.search_history_panel).getVisibility());
    }

    private List<String> chips() {
        RecyclerView history = view(R.id.search_history_list);
        // A wide 2000 by 100 layout lets the chips lay out as children before they are read.
        history.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        history.layout(0, 0, 2000, 100);
        List<String> keywords = new ArrayList<>();
        for (int i = 0; i < history.getChildCount(); i++) {
            // Each chip's keyword is read in display order.
            keywords.add(((TextView) history.getChildAt(i).findViewById(R.id.history_keyword)).getText().toString());
        }
        return keywords;
    }
}
