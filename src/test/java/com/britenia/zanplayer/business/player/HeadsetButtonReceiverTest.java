/*
 * Sends media-button and headset-plug broadcasts into the running app and checks how the player
 * reacts, using the panel helpers. setUp starts the panel with three songs and plays the first, so
 * every test begins playing song 1. The press helper sends each press as a key-down then a key-up
 * ACTION_MEDIA_BUTTON broadcast. Each test then waits on the song name or the playing flag,
 * because the player reacts after the broadcast returns.
 */
package com.britenia.zanplayer.business.player;

import static com.britenia.zanplayer.HostApplication.waitFor;

import android.content.Intent;
import android.view.KeyEvent;

import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.member.player.PanelRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Headset and media keys while the panel plays song 1 of 1, 2 and 3. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetButtonReceiverTest {

    private MainActivity main;
    private PlayerManager2 player;

    @Before
    public void setUp() throws Exception {
        main = PanelRun.start("1", "晨光", "2", "溪水边", "3", "安静");
        player = PlayerManager2.getInstance(main);
        PanelRun.play(main, "晨光");
    }

    @Test
    public void mediaNextKeySkipsToTheNextSong() {
        press(KeyEvent.KEYCODE_MEDIA_NEXT, 1);
        PanelRun.waitForSong(main, "溪水边");
    }

    @Test
    public void headsetClicksWithinASecondToggleSkipAndGoBack() {
        press(KeyEvent.KEYCODE_HEADSETHOOK, 1);
        // A single hook click leaves the player not playing; only that is checked, not which song
        // is current.
        waitFor(() -> !player.isPlaying());
        // Two clicks sent back to back move on to song 2, and three clicks then bring back song 1.
        press(KeyEvent.KEYCODE_HEADSETHOOK, 2);
        PanelRun.waitForSong(main, "溪水边");
        press(KeyEvent.KEYCODE_HEADSETHOOK, 3);
        PanelRun.waitForSong(main, "晨光");
    }

    @Test
    public void unpluggingTheHeadsetPauses() {
        // A plug broadcast whose state extra is 0 reports the headset as removed.
        main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        waitFor(() -> !player.isPlaying());
    }

    private void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            // One press is a down event followed by an up event, both with the same key code.
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                // setPackage limits the broadcast to receivers in this app's own package.
                main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(main.getPackageName())
                        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
            }
        }
    }
}
