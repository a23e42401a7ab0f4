package com.britenia.zanplayer.business.radio;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.main.MainActivity;
import com.zms.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The radio page as MainActivity's reloadData opens it: the stand-in's categories with their
 * channels, and a tapped channel whose songs replace the playlist and play from the first.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentRadioTest {

    @Test
    public void aTappedChannelReplacesThePlaylistWithItsSongsAndPlaysTheFirst() {
        // On wifi, so the player asks nothing before it plays.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.reloadData();
        HostApplication.waitFor(() -> main.findViewById(R.id.radio_content_list) != null
                && row(main, "英文敬拜") != null && row(main, "林清") != null);
        row(main, "音乐频道").performClick();
        PlayerManager2 player = PlayerManager2.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(0, player.getPlaylist().size());

        // Channel 2 holds the English songs 8, 9 and 10, hottest first.
        row(main, "英文敬拜").performClick();
        playing(player, "8");
        assertEquals("[8, 9, 10]", ids(player));

        // An artist's channel (type 3) asks for the artist's songs: 林清's 5, 6 and 7. (The empty
        // cache answer comes first and empties the playlist until the server's answer.)
        row(main, "林清").performClick();
        playing(player, "5");
        assertEquals("[5, 6, 7]", ids(player));

        // Back closes the page.
        main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_PAGE).getView()
                .findViewById(R.id.btn_back).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.framelayout_pagecontainer).getVisibility());
    }

    private static void playing(PlayerManager2 player, String songId) {
        HostApplication.waitFor(() -> player.isPlaying() && player.getCurrentTask() != null
                && songId.equals(player.getCurrentTask().mSongId));
    }

    private static String ids(PlayerManager2 player) {
        StringBuilder s = new StringBuilder();
        for (PlayerTask t : player.getPlaylist()) {
            s.append(s.length() == 0 ? "" : ", ").append(t.mSongId);
        }
        return "[" + s + "]";
    }

    /** The list row showing text, or null. */
    private static View row(MainActivity main, String text) {
        ListView list = main.findViewById(R.id.radio_content_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
