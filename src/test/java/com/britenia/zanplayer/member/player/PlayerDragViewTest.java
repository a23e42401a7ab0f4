package com.britenia.zanplayer.member.player;

import static com.britenia.zanplayer.member.player.PanelRun.idle;
import static com.britenia.zanplayer.member.player.PanelRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.widget.lrcview.LrcView;
import com.britenia.zanplayer.widget.lrcview.ZanLrcView;
import com.zms.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The player panel of MainActivity against the stand-in's songs 2 and 3. */
@RunWith(RobolectricTestRunner.class)
public class PlayerDragViewTest {

    private MainActivity main;
    private PlayerManager2 player;

    @Before
    public void setUp() throws Exception {
        main = PanelRun.start("2", "溪水边", "3", "安静");
        player = PlayerManager2.getInstance(main);
        PanelRun.play(main, "溪水边");
    }

    @Test
    public void playsThenPausesFromTheCollapsedBar() {
        idle(2500);
        HostApplication.waitFor(() -> player.getCurrentPosition() >= 2000);

        main.findViewById(R.id.button_pause_collapsed).performClick();

        HostApplication.waitFor(() -> !player.isPlaying());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_play_collapsed).getVisibility());
        idle(1000);
        assertEquals("00:02", text(main, R.id.textview_position_collapsed));
        assertEquals("00:20", text(main, R.id.textview_duration_collapsed));
    }

    @Test
    public void lyricsFollowASeekAndATappedRowSeeksToItsTime() throws Exception {
        openTab(R.id.tab_rl_lyric);
        ZanLrcView lyric = main.findViewById(R.id.zanlrcview_lyric);
        HostApplication.waitFor(() -> lyric.getLyric().startsWith("溪水慢慢流淌\n青草绿在两旁"));
        LrcView rows = (LrcView) lyric.getChildAt(0);
        Field currentRow = LrcView.class.getDeclaredField("currentRow");
        currentRow.setAccessible(true);

        View seekBar = main.findViewById(R.id.playerProgressSeekbar);
        tap(seekBar, seekBar.getWidth() * 0.35f, seekBar.getHeight() / 2f);
        idle(1400);
        // A frame: the lyric view scrolls the new current row to its middle as it is drawn.
        lyric.draw(new Canvas(Bitmap.createBitmap(rows.getWidth(), rows.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(1, currentRow.get(rows));

        // The row in the middle starts at [00:05.50].
        tap(rows, rows.getWidth() / 2f, rows.getHeight() / 2f);
        HostApplication.waitFor(() -> true);
        assertEquals(5500, player.getCurrentPosition());
    }

    @Test
    public void detailTabShowsTheSingerAndTheBoxesHoldingTheSong() {
        openTab(R.id.tab_rl_detail);
        ListView boxes = main.findViewById(R.id.refresh_listview);
        HostApplication.waitFor(() -> "晨光乐团".equals(text(main, R.id.tv_box_singer)) && boxes.getChildCount() == 1);
        assertEquals("清晨灵修", text(boxes.getChildAt(0), R.id.tv_title));
    }

    @Test
    public void aSongWhoseDetailHasNoBoxListShowsNoBoxes() {
        openTab(R.id.tab_rl_detail);
        ListView boxes = main.findViewById(R.id.refresh_listview);
        HostApplication.waitFor(() -> boxes.getChildCount() == 1);

        player.addTask("99", "不在曲库", null, null);
        player.playById("99");

        HostApplication.waitFor(() -> boxes.getChildCount() == 0);
    }

    @Test
    public void theNextSongShowsItsPlainLyricAndItsBuyButtonOpensItsLink() {
        main.findViewById(R.id.button_next).performClick();
        PanelRun.waitForSong(main, "安静");
        openTab(R.id.tab_rl_lyric);
        HostApplication.waitFor(() -> text(main, R.id.tv_lrc).startsWith("让心安静下来\r\n放下所有重担"));
        assertEquals(View.GONE, main.findViewById(R.id.zanlrcview_lyric).getVisibility());

        main.findViewById(R.id.button_cd).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("/site/buy/song-3.html"));
    }

    @Test
    public void playlistDialogDeletesASong() {
        main.findViewById(R.id.button_playlist_collapsed).performClick();
        PlaylistDialog dialog = (PlaylistDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listview);
        HostApplication.waitFor(() -> list.getChildCount() == 2);
        assertEquals("安静", text(list.getChildAt(1), R.id.textview_title));

        list.getChildAt(1).findViewById(R.id.button_delete).performClick();

        HostApplication.waitFor(() -> list.getChildCount() == 1);
        assertEquals("溪水边", text(list.getChildAt(0), R.id.textview_title));
        assertEquals(1, player.getPlaylist().size());
        assertEquals(null, player.getTaskById("3"));
    }

    @Test
    public void thePanelOfARecreatedActivityNoLongerFollowsThePlayer() {
        TextView oldSong = main.findViewById(R.id.textview_song_collapsed);
        main.recreate();
        idle(100);
        player.next();
        HostApplication.waitFor(() -> player.isPlaying() && "3".equals(player.getCurrentTask().mSongId));
        idle(100);
        assertEquals("溪水边", oldSong.getText().toString());
    }

    /** Opens the panel with a tap on its collapsed bar, then the tab. */
    private void openTab(int tab) {
        main.findViewById(R.id.layout_playerView).performClick();
        idle(600);
        main.findViewById(tab).performClick();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
