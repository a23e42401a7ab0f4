/*
 * Drives PlayerManager2 end to end under Robolectric. setUp puts the device on wifi, records every
 * MediaPlayer data source with a fixed duration, binds the app's PlayerService binder, rebuilds
 * the singleton and collects event ids through a listener. Tests hand songs over by id and then
 * wait in playing(), which checks the current song and also the exact number of data sources
 * opened so far. That count puts each test's steps in order and tells a reopened song from one
 * still playing. advance moves the main looper's clock in 100 ms slices, and tearDown stops
 * playback after each test.
 */
package com.britenia.zanplayer.business.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.mainpage.FragmentPageMine;
import com.britenia.zanplayer.main.MainActivity;
import com.zms.android.R;
import com.britenia.zanplayer.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback as the screens drive it: PlayerManager2 over the bound PlayerService, song info from the
 * stand-in server's /song/info, and Robolectric's MediaPlayer as the audio device.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerManager2Test {
    /**
     * Every data source the shadow MediaPlayer was asked about, in order; its size is the number
     * of songs opened so far.
     */
    private final List<DataSource> sources = new ArrayList<>();
    /**
     * Event ids from the listener, in the order they arrived; the other listener arguments are
     * dropped.
     */
    private final List<Integer> events = new ArrayList<>();
    /**
     * Duration in milliseconds reported for each source, read when the source is opened, so a test
     * must change it before the next song starts (20000 is 20 s).
     */
    private int duration = 20000;
    /**
     * Replaced by fresh() in setUp, and again mid-test when a saved playlist is restored.
     */
    private PlayerManager2 pm;

    /** A new process: PlayerManager2 is made again. */
    private static PlayerManager2 fresh() throws Exception {
        // Clearing the static instance field by reflection makes getInstance build a new manager,
        // so only what was saved survives.
        Field instance = PlayerManager2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return PlayerManager2.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected network of the given type; tests pass TYPE_MOBILE to get the
        // off-wifi consent dialog.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        network(ConnectivityManager.TYPE_WIFI);
        // Called for each source the player opens: it records the source and answers with the
        // current duration and a zero preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(duration, 0);
        });
        // Robolectric binds no service by itself: the app's own PlayerService hands out its binder.
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        // Binding to PlayerService's component name now returns the binder of the service built
        // just above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                service.onBind(new Intent()));
        pm = fresh();
        // The listener keeps only each event's id.
        pm.addListener((task, event, a, b) -> events.add(event.getEventId()));
    }

    @After
    public void tearDown() {
        pm.stop();
    }

    /** Songs 1..n as a screen hands them over (replacePlaylist). */
    private void list(int n) {
        // Only the song ids "1" to "n" are set; the name and play address are filled in later from
        // the server's song info.
        ArrayList<PlayerTask> tasks = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            PlayerTask t = new PlayerTask();
            t.mSongId = String.valueOf(i);
            tasks.add(t);
        }
        pm.replacePlaylist(tasks);
    }

    /** Waits until song id plays from its own address, opened as the count-th data source. */
    private void playing(String id, int count) {
        // All three conditions must hold at once, and the source count must match exactly, so the
        // song from an earlier step cannot pass the check.
        HostApplication.waitFor(() -> pm.isPlaying() && sources.size() == count
                && id.equals(pm.getCurrentTask().mSongId));
        // The play address comes from the server's song info and must end in /audio/<id>.wav.
        assertTrue(pm.getCurrentTask().mPlayUrl.endsWith("/audio/" + id + ".wav"));
        // The source opened as the count-th must be exactly that address.
        assertEquals(DataSource.toDataSource(pm.getCurrentTask().mPlayUrl), sources.get(count - 1));
    }

    /** Moves the device clock on, letting the player's threads keep up. */
    private static void advance(long ms) throws InterruptedException {
        // For example, advance(20500) runs 205 slices of 100 ms, each followed by a 2 ms real
        // sleep.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short real sleep gives the player's background threads time to act on the clock
            // that has just moved on.
            Thread.sleep(2);
        }
    }

    @Test
    public void addedSongIsFetchedAndPlayed() {
        // The name "one" is passed in, but the server's name replaces it, as the last assertion
        // shows.
        PlayerTask task = pm.addTaskWithCover("1", "one", "", null, "cover");
        assertTrue(pm.playById("1"));
        playing("1", 1);
        assertEquals("晨光", task.mSongName);
    }

    @Test
    public void aSongTheServerLacksDoesNotPlayAndTheNextOneDoes() {
        // Song 99 is one the server has no info for.
        pm.addTaskWithCover("99", "gone", "", null, null);
        list(1);
        pm.playById("99");
        // Waits for the three events the failed attempt sends; the player must then not be
        // playing.
        HostApplication.waitFor(() -> events.size() == 3);
        assertFalse(pm.isPlaying());
        // Song 1 is opened as the first source, because song 99 never opened one.
        pm.next();
        playing("1", 1);
    }

    @Test
    public void playingAListStartsTheFirstSongAndPausesAndResumes() {
        list(3);
        pm.playById("1");
        playing("1", 1);
        assertTrue(pm.isPrepared());
        assertTrue(events.contains(6));
        assertTrue(pm.pause());
        assertFalse(pm.isPlaying());
        // After a pause, isPrepared reports false even though the song stays loaded.
        assertFalse(pm.isPrepared());
        assertTrue(pm.resume());
        assertTrue(pm.isPlaying());

        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback, and the return to the idle call state resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(pm.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(pm.isPlaying());
    }

    @Test
    public void savedPlaylistComesBackAndResumes() throws Exception {
        list(3);
        // The mode is set before saving, so the restore can be checked for it.
        pm.setPlayMode(PlayerManager2.MODE_SINGLE_LOOP);
        pm.playById("2");
        playing("2", 1);
        pm.savePlayState();
        pm.stop();

        pm = fresh();
        // The restored state holds the single-loop mode, all three songs and song 2 as current.
        pm.restorePlaylist();
        assertEquals(PlayerManager2.MODE_SINGLE_LOOP, pm.getPlayMode());
        assertEquals(3, pm.getPlaylist().size());
        assertEquals("溪水边", pm.getCurrentTask().mSongName);
        // resume reports false on the restored manager, yet song 2 plays again as the second
        // source.
        assertFalse(pm.resume());
        playing("2", 2);
    }

    @Test
    public void offWifiAnOnlineSongWaitsForConsentAndADownloadedOnePlays() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        // An activity is set up before the songs play, and the dialogs below are then found
        // through ShadowDialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        String file = RuntimeEnvironment.getApplication().getFilesDir() + "/4_song.mp3";
        // A local file path is given, so this song plays even off wifi.
        pm.addTaskWithCover("4", "song", "", file, null);
        pm.playById("4");
        HostApplication.waitFor(() -> pm.isPlaying() && sources.size() == 1);
        // The source is the file path itself, not a server address.
        assertEquals(DataSource.toDataSource(file), sources.get(0));

        pm.addTaskWithCover("5", "five", "", null, null);
        pm.playById("5");
        // Declining leaves mobile data disallowed and opens no new source.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        assertFalse(FragmentPageMine.isMobileDataAllowed());
        assertEquals(1, sources.size());
        pm.playById("5");
        // Accepting turns mobile data on, and song 5 plays as the second source.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        playing("5", 2);
        assertTrue(FragmentPageMine.isMobileDataAllowed());
    }

    @Test
    public void listLoopWrapsBothWays() {
        list(3);
        pm.playById("1");
        playing("1", 1);
        // In list loop, previous from the first song wraps to the last one.
        pm.previous();
        playing("3", 2);
        // And next from the last song wraps back to the first.
        pm.next();
        playing("1", 3);
        pm.next();
        playing("2", 4);
    }

    @Test
    public void singleLoopReplaysAndShuffleWalksBackThroughHistory() {
        list(3);
        pm.setPlayMode(PlayerManager2.MODE_SHUFFLE);
        assertTrue(pm.previous()); // nothing played yet: no history to walk
        pm.playById("1");
        playing("1", 1);
        pm.playById("2");
        playing("2", 2);
        // In shuffle, previous walks back through the history to song 1, which is opened as a new
        // source.
        pm.previous();
        playing("1", 3);
        pm.next();
        // The next shuffle pick is not fixed, so only the fourth source is awaited.
        HostApplication.waitFor(() -> pm.isPlaying() && sources.size() == 4);
        pm.setPlayMode(PlayerManager2.MODE_SINGLE_LOOP);
        String id = pm.getCurrentTask().mSongId;
        // In single loop, next opens the same song again as the fifth source.
        pm.next();
        playing(id, 5);
    }

    @Test
    public void completionMovesOnToTheNextSong() throws Exception {
        list(2);
        pm.playById("1");
        playing("1", 1);
        // 20500 ms is past the 20000 ms duration, so the first song completes and song 2 starts.
        advance(20500);
        playing("2", 2);
        assertTrue(events.contains(11));
    }

    @Test
    public void sleepTimerStopsPlaybackOrLetsTheSongFinish() throws Exception {
        // A 600 s song cannot end within the 61 s advanced below, so only the timer can stop it.
        duration = 600000;
        list(2);
        pm.playById("1");
        playing("1", 1);
        pm.startSleepTimer(1);
        advance(61000);
        assertFalse(pm.isPlaying());

        // With stop-on-finish set, an expired timer lets the current song play to its end.
        PrefUtils.setStopOnFinish(RuntimeEnvironment.getApplication(), true);
        // A 90 s song: 61 s in, the timer has run out but playback goes on; 30 s more passes the
        // end, and playback stops on song 2 without a third source.
        duration = 90000;
        pm.playById("2");
        playing("2", 2);
        pm.startSleepTimer(1);
        advance(61000);
        assertTrue(pm.isPlaying());
        advance(30000);
        HostApplication.waitFor(() -> !pm.isPlaying());
        assertEquals("2", pm.getCurrentTask().mSongId);
        assertEquals(2, sources.size());
    }
}
