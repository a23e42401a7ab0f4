/*
 * Covers the Mine tab's play history for a signed-in user. SignedIn.start() opens MainActivity on
 * wifi with tester signed in. Songs are played through the PlayerManager2 singleton, and the
 * history page is opened from Mine and read through its ListView adapter. Clearing is checked both
 * in the list and in PlayLogger's record kept under the user's encrypted token. A recreate through
 * the saved controller checks that the open page survives.
 */
package com.britenia.zanplayer.member;

import static com.britenia.zanplayer.HostApplication.waitFor;
import static com.britenia.zanplayer.member.SignedIn.mine;
import static com.britenia.zanplayer.member.SignedIn.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.model.SongModel;
import com.zms.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.display.PlayLogger;

/** Play history (Mine tab), signed in: the songs played, newest first, and clearing them. */
@RunWith(RobolectricTestRunner.class)
public class SongHistoryTest {

    @Test
    public void playedSongsShowNewestFirstAndClear() throws Exception {
        MainActivity main = SignedIn.start();
        PlayerManager2 player = PlayerManager2.getInstance(RuntimeEnvironment.getApplication());
        for (String id : new String[] {"4", "6"}) {
            // Songs 4 and 6 are queued with no artist and played in that order, so 6 is the newer
            // entry.
            player.addTaskWithArtist(id, "song " + id, null, null, null, null);
            player.playById(id);
            // Each song must actually be playing as the current task before the next starts, so
            // both plays are logged.
            waitFor(() -> player.isPlaying() && id.equals(player.getCurrentTask().mSongId));
        }

        mine(main, R.id.ll_myhistory).performClick();
        // The clear button's presence shows the history page has been placed in the page
        // container.
        waitFor(() -> page(main, R.id.btn_clear) != null);
        ListView list = page(main, R.id.listview);
        waitFor(() -> list.getAdapter().getCount() >= 2);
        // songId holds a number, so 6 is compared as a number: the song played last is first in
        // the list.
        assertEquals(6, ((SongModel) list.getAdapter().getItem(0)).songId);
        assertEquals(4, ((SongModel) list.getAdapter().getItem(1)).songId);

        page(main, R.id.btn_clear).performClick();
        // Clearing asks for confirmation, and only the dialog's positive button empties the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertEquals(0, list.getAdapter().getCount());
        // The history is also gone from PlayLogger's record for this user's encrypted token, not
        // just from the adapter.
        assertTrue(PlayLogger.getSongHistory(main, LoginHelper.getInstance(main).getEncryptedBduss()).isEmpty());

        // The fragment manager restores the open page after the activity is recreated.
        MainActivity again = SignedIn.controller.recreate().get();
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.framelayout_pagecontainer) instanceof FragmentSongHistory);
    }

    @Test
    public void aTappedHistorySongIsQueuedWithItsArtist() throws Exception {
        MainActivity main = SignedIn.start();
        PlayerManager2 player = PlayerManager2.getInstance(RuntimeEnvironment.getApplication());
        // The song is queued with artist "singer 4" so the history entry carries that name.
        player.addTaskWithArtist("4", "song 4", null, null, null, "singer 4");
        player.playById("4");
        waitFor(player::isPlaying);
        // Clearing the playlist means the tap below has to queue the song again from its history
        // entry.
        player.clearPlaylist();

        mine(main, R.id.ll_myhistory).performClick();
        waitFor(() -> page(main, R.id.listview) != null);
        ListView list = page(main, R.id.listview);
        waitFor(() -> list.getAdapter().getCount() >= 1);
        // getView with a null convertView builds a fresh row, and performClick runs that row's own
        // click handler.
        list.getAdapter().getView(0, null, list).performClick();
        // The re-queued task keeps the artist from history, so getTaskById("4") holds "singer 4".
        assertEquals("singer 4", player.getTaskById("4").mSingerName);
    }
}
