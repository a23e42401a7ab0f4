/*
 * Tests the sleep timer against a playing song. openTimer() makes every media source report a
 * 90-second duration and starts the panel with songs "1" and "2". It then plays "1", clicks the
 * timer entry and builds TimerActivity from the intent that click started. The shared player field
 * lets each test check playback afterwards. PanelRun.idle advances the clock in both tests, and
 * waitFor covers work that finishes asynchronously.
 */
package com.britenia.zanplayer.main;

import static com.britenia.zanplayer.HostApplication.waitFor;
import static com.britenia.zanplayer.member.player.PanelRun.idle;
import static com.britenia.zanplayer.member.player.PanelRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.member.player.PanelRun;
import com.zms.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The sleep timer, opened from the drawer while a song (here 90 s long) plays in the panel. */
@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest {

    private PlayerManager2 player;

    private TimerActivity openTimer() throws Exception {
        // MediaInfo takes a duration and a preparation delay: 90,000 ms long and ready at once,
        // for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        MainActivity main = PanelRun.start("1", "晨光", "2", "溪水边");
        player = PlayerManager2.getInstance(main);
        PanelRun.play(main, "晨光");
        main.findViewById(R.id.rl_timer_stop).performClick();
        return Robolectric.buildActivity(TimerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void presetShowsTheTimeLeftAndStopsPlayback() throws Exception {
        TimerActivity timer = openTimer();

        timer.findViewById(R.id.item_10min).performClick();
        idle(1000);
        String tip = text(timer.getWindow().getDecorView(), R.id.timerTip);
        // One second into a ten-minute timer the tip reads 09:59. The pattern accepts any 09:5x so
        // small timing drift still passes.
        assertTrue(tip, tip.matches("09:5\\d 后停止播放"));
        // Running past the ten minutes lets the timer fire, and the stop is then awaited.
        idle(10 * 60 * 1000);

        waitFor(() -> !player.isPlaying());
    }

    @Test
    public void customTimerWithStopAfterSongEndsTheSongAndGoesNoFurther() throws Exception {
        TimerActivity timer = openTimer();
        // With the stop-after-song setting toggled, the timer waits for the song's end instead of
        // stopping at its deadline.
        timer.findViewById(R.id.btn_stop_setting).performClick();
        timer.findViewById(R.id.item_custom).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.custom_time_et)).setText("1");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_done).performClick();

        // Past 61 s the one-minute custom timer has elapsed, but the 90-second song is still
        // playing.
        idle(61 * 1000);
        assertTrue(player.isPlaying());
        // After 30 more seconds (91 s in all) the song has ended, and playback must stop there.
        idle(30 * 1000);

        waitFor(() -> !player.isPlaying());
        // The current task is still song "1", so playback did not move on to song "2".
        assertEquals("1", player.getCurrentTask().mSongId);
    }
}
