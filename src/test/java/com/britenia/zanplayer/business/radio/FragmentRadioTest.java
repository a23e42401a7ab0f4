package com.britenia.zanplayer.business.radio;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.column.BannerView;
import com.britenia.zanplayer.business.column.BrowseScreens;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.main.MainActivity;
import com.daimajia.slider.library.SliderLayout;
import com.zms.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The radio page as the Recommend tab's banner of type 2205 opens it: the stand-in's categories
 * with their channels, and a tapped channel whose songs replace the playlist and play from the first.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentRadioTest {

    @Test
    public void aTappedChannelReplacesThePlaylistWithItsSongsAndPlaysTheFirst() {
        // On wifi, so the player asks nothing before it plays. The radio is the fifth slide.
        MainActivity main = BrowseScreens.start();
        SliderLayout slider = BrowseScreens.all(BrowseScreens.all(main.getWindow().getDecorView(), BannerView.class).get(0),
                SliderLayout.class).get(0);
        HostApplication.waitFor(() -> slider.getCurrentSlider() != null);
        slider.setCurrentPosition(4, false);
        slider.getCurrentSlider().getView().performClick();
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
