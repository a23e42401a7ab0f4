/*
 * Checks PlayerService's notification and what the service removes when it is destroyed. The first
 * test starts the panel with two songs, plays the first, and reads the song name back from the
 * notification's content view after idling. The next-button broadcast moves the notification to
 * song 2, and the drawer's notification switch followed by pause removes it. The other two tests
 * count the registered HeadsetButtonReceivers and the favourite manager's listeners before
 * creating a service and after destroying it; equal counts mean the service removed what it added.
 */
package com.britenia.zanplayer.business.player;

import static com.britenia.zanplayer.member.player.PanelRun.idle;
import static com.britenia.zanplayer.member.player.PanelRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.widget.FrameLayout;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.member.player.PanelRun;
import com.zms.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.List;

import app.favorites.FavoriteSongManager;

/** The player notification, with the drawer's notification switch on as it starts. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    @Test
    public void notificationShowsTheSongItsNextButtonSkipsAndTheDrawerSwitchRemovesIt() throws Exception {
        MainActivity main = PanelRun.start("1", "晨光", "2", "溪水边");
        PanelRun.play(main, "晨光");
        ShadowNotificationManager notifications = shadowOf(main.getSystemService(NotificationManager.class));
        // Idling lets the notification update before it is read.
        idle(300);
        assertEquals("晨光", shown(main, notifications));

        // The plain action string, limited to this app's package, is what the notification's next
        // button sends.
        main.sendBroadcast(new Intent("ACTION_CLICK_NEXT").setPackage(main.getPackageName()));
        PanelRun.waitForSong(main, "溪水边");
        idle(300);
        assertEquals("溪水边", shown(main, notifications));

        // Switching the notification off in the drawer and then pausing leaves no notification
        // under NOTIFICATION_ID.
        main.findViewById(R.id.btn_notification).performClick();
        main.findViewById(R.id.button_pause_collapsed).performClick();
        idle(300);
        assertNull(notifications.getNotification(PlayerService.NOTIFICATION_ID));
    }

    @Test
    public void aDestroyedServiceNoLongerHearsTheHeadset() {
        long before = headsetReceivers();
        // Creating the service registers its receiver; destroying it must remove that receiver
        // again.
        Robolectric.buildService(PlayerService.class).create().destroy();
        assertEquals(before, headsetReceivers());
    }

    @Test
    public void aDestroyedServiceNoLongerListensToTheFavourites() throws Exception {
        int before = favouriteListeners();
        Robolectric.buildService(PlayerService.class).create().destroy();
        assertEquals(before, favouriteListeners());
    }

    private static int favouriteListeners() throws Exception {
        // listeners is a private field, read by reflection on the application's manager.
        Field listeners = FavoriteSongManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        return ((List<?>) listeners.get(FavoriteSongManager.getInstance(RuntimeEnvironment.getApplication()))).size();
    }

    private static long headsetReceivers() {
        // Receivers are counted by class, so other registered receivers do not change the result.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver() instanceof HeadsetButtonReceiver).count();
    }

    private static String shown(MainActivity main, ShadowNotificationManager notifications) {
        // The notification's RemoteViews are inflated into a new FrameLayout so the song-name
        // TextView can be read.
        return text(notifications.getNotification(PlayerService.NOTIFICATION_ID).contentView
                .apply(main.getApplicationContext(), new FrameLayout(main)), R.id.textview_songname);
    }
}
