/*
 * Shared setup for the player panel tests. start reports a connected wifi network, builds
 * MainActivity and queues songs in the player's playlist. play and waitForSong press play and wait
 * until the collapsed bar shows the song playing. text reads a TextView's text, and idle moves the
 * main looper's clock ahead.
 */
package com.britenia.zanplayer.member.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.main.MainActivity;
import com.zms.android.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/**
 * A run of the player panel: the device on wifi,
 * MainActivity started with the stand-in's songs (id, name, ...) in its playlist, as a song list adds them.
 */
public final class PanelRun {

    public static MainActivity start(String... idsAndNames) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The network is set before the activity is built, so the activity starts already online.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Arguments come in id and name pairs, so ("2", name, "3", name) adds two tasks. An odd
        // count throws ArrayIndexOutOfBoundsException on the last id.
        for (int i = 0; i < idsAndNames.length; i += 2) {
            PlayerManager2.getInstance(app).addTask(idsAndNames[i], idsAndNames[i + 1], null, null);
        }
        return main;
    }

    /** Presses play on the collapsed bar and waits for the song's name from the stand-in. */
    public static void play(MainActivity main, String songName) {
        main.findViewById(R.id.button_play_collapsed).performClick();
        waitForSong(main, songName);
    }

    public static void waitForSong(MainActivity main, String songName) {
        // All three must hold at once: the pause button is visible, the player is playing and the
        // collapsed bar shows the expected name.
        HostApplication.waitFor(() -> main.findViewById(R.id.button_pause_collapsed).getVisibility() == View.VISIBLE
                && PlayerManager2.getInstance(main).isPlaying() && songName.equals(text(main, R.id.textview_song_collapsed)));
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(MainActivity main, int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    public static void idle(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due, so delayed UI work
        // happens without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
