package com.britenia.zanplayer.member.box;

import static com.britenia.zanplayer.HostApplication.waitFor;
import static com.britenia.zanplayer.member.SignedIn.mine;
import static com.britenia.zanplayer.member.SignedIn.page;
import static com.britenia.zanplayer.member.SignedIn.server;
import static com.britenia.zanplayer.member.SignedIn.serverItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.member.SignedIn;
import com.britenia.zanplayer.member.player.box.ChooseBoxSongAdapter;
import com.britenia.zanplayer.member.player.box.ChooseSongDialog;
import com.britenia.zanplayer.model.BoxModel;
import com.britenia.zanplayer.view.PullToRefreshBase;
import com.britenia.zanplayer.view.PullToRefreshSimpleListView;
import com.britenia.zanplayer.view.pulltorefesh.PullToRefreshHeader;
import com.zms.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The user's boxes against the stand-in, signed in: made from chosen songs, listed in My boxes,
 * opened, their songs listed and one removed; edited (name, public switch) and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class MyBoxesTest {

    private MainActivity main;

    @Test
    public void songsAddedToANewBoxShowInMyBoxesAndItsSongList() throws Exception {
        int boxId = newBoxWith("Box A " + System.nanoTime(), "8", "9", "10");
        String name = box(boxId).getString("boxName");
        assertEquals(3, box(boxId).getInt("songNum"));

        ListView boxes = myBoxesListing(boxId);
        boxes.getAdapter().getView(rowOf(boxes, boxId), null, boxes).performClick();
        waitFor(() -> shows(main.findViewById(R.id.framelayout_pagecontainer), name));

        main.onBackPressed();
        ChangeBoxActivity edit = editPage(myBoxesListing(boxId), boxId);
        edit.findViewById(R.id.btn_songs).performClick();
        BoxSongsActivity songs = Robolectric.buildActivity(BoxSongsActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        ListView list = songs.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() == 3);
        list.getAdapter().getView(indexOfSong(list, "9"), null, list).performClick();
        songs.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        waitFor(() -> songs.isFinishing());
        JSONArray left = box(boxId).getJSONArray("songList");
        assertEquals("8 10", left.getJSONObject(0).getInt("songId") + " " + left.getJSONObject(1).getInt("songId"));
    }

    @Test
    public void aBoxRenamedKeepsItsSwitchAndIsDeleted() throws Exception {
        int boxId = newBoxWith("Box B " + System.nanoTime(), "4");

        ChangeBoxActivity edit = editPage(myBoxesListing(boxId), boxId);
        edit.findViewById(R.id.btn_public).performClick();
        ((EditText) edit.findViewById(R.id.et_desc)).setText("private now");
        save(edit, boxId, "Renamed " + boxId);
        assertFalse(box(boxId).getBoolean("boxStatus"));

        edit = editPage(myBoxesListing(boxId), boxId);
        EditText intro = edit.findViewById(R.id.et_desc);
        waitFor(() -> "private now".equals(intro.getText().toString()));
        save(edit, boxId, "Renamed again " + boxId);
        assertFalse(box(boxId).getBoolean("boxStatus"));

        edit = editPage(myBoxesListing(boxId), boxId);
        edit.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        waitFor(edit::isFinishing);
        assertEquals("-1", new JSONObject(server("/box/userboxinfo?boxid=" + boxId)).getString("mErrorCode"));
    }

    @Test
    public void aPullDownOnMyBoxesEndsItsSpinnerWithTheBoxesListed() throws Exception {
        int boxId = newBoxWith("Box C " + System.nanoTime(), "5");
        myBoxesListing(boxId);
        PullToRefreshSimpleListView list = (PullToRefreshSimpleListView) page(main, R.id.listview);

        list.triggerHeaderRefresh((PullToRefreshHeader) list.findViewById(R.id.header_layout));

        waitFor(() -> !list.isHeaderRefreshing() && rowOf(boxList(), boxId) >= 0);
    }

    /**
     * A pull shorter than My boxes' header starts no reload, even once a list without a header was made:
     * 50 px of finger travel move the list 25 px, half the header's height.
     */
    @Test
    public void aShortPullOnMyBoxesStartsNoReload() throws Exception {
        int boxId = newBoxWith("Box D " + System.nanoTime(), "6");
        myBoxesListing(boxId);
        PullToRefreshSimpleListView list = (PullToRefreshSimpleListView) page(main, R.id.listview);
        new PullToRefreshSimpleListView(main, PullToRefreshBase.MODE_NONE);

        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 50, 40, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 50, 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 50, 60, 0));

        assertFalse(list.isHeaderRefreshing());
    }

    private void save(ChangeBoxActivity edit, int boxId, String name) throws Exception {
        ((EditText) edit.findViewById(R.id.et_title)).setText(name);
        edit.findViewById(R.id.btn_change).performClick();
        waitFor(edit::isFinishing);
        assertEquals(name, box(boxId).getString("boxName"));
    }

    /** The playlist's choose-songs dialog hands all its songs to the choose-box page, which makes a new box of them. */
    private int newBoxWith(String name, String... songIds) throws Exception {
        main = SignedIn.start();
        PlayerManager2 player = PlayerManager2.getInstance(RuntimeEnvironment.getApplication());
        player.clearPlaylist();
        for (String id : songIds) {
            player.addTaskWithArtist(id, "song " + id, null, null, null, null);
        }
        ChooseSongDialog dialog = new ChooseSongDialog(main, main);
        dialog.show();
        dialog.findViewById(R.id.btn_add).performClick();
        waitFor(() -> page(main, R.id.btn_create) != null);
        page(main, R.id.btn_add).performClick();
        ((EditText) page(main, R.id.et_title)).setText(name);
        page(main, R.id.btn_create).performClick();
        waitFor(() -> page(main, R.id.btn_create) == null);
        for (JSONObject box : serverItems("/box/userbox")) {
            if (name.equals(box.optString("boxName"))) {
                return box.optInt("boxId");
            }
        }
        throw new AssertionError("no box " + name);
    }

    /** My boxes, from the Mine tab's "more", once it lists the box. */
    private ListView myBoxesListing(int boxId) {
        mine(main, R.id.textview_more).performClick();
        waitFor(() -> page(main, R.id.listview) != null && rowOf(boxList(), boxId) >= 0);
        return boxList();
    }

    /** The box row's "more" opens the edit page. */
    private ChangeBoxActivity editPage(ListView boxes, int boxId) {
        boxes.getAdapter().getView(rowOf(boxes, boxId), null, boxes).findViewById(R.id.btn_more).performClick();
        return Robolectric.buildActivity(ChangeBoxActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private ListView boxList() {
        return ((PullToRefreshSimpleListView) page(main, R.id.listview)).getRefreshableView();
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static int rowOf(ListView list, int boxId) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (a.getItem(i) instanceof BoxModel && ((BoxModel) a.getItem(i)).boxId == boxId) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOfSong(ListView list, String songId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (songId.equals(((ChooseBoxSongAdapter.SelectableBoxSong) list.getAdapter().getItem(i)).task.mSongId)) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject box(int boxId) throws Exception {
        return new JSONObject(server("/box/userboxinfo?boxid=" + boxId));
    }
}
