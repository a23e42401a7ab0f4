/*
 * Checks that a signed-in user can load their own box. The test logs in with a password only if no
 * bduss is stored, then waits until one exists. It then loads album detail 4 and checks the node
 * and song list that the listener receives.
 */
package app.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.remote.AlbumDetailLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** buildUrl's token and bduss sign a request in: the user's private box opens as FragmentHomeBox loads it. */
@RunWith(RobolectricTestRunner.class)
public class UrlConfigTest {

    @Test
    public void buildUrlSignsTheRequestInSoThePrivateBoxOpens() {
        Context context = RuntimeEnvironment.getApplication();
        LoginHelper login = LoginHelper.getInstance(context);
        // Logging in only when no bduss exists avoids a second login in the same process, and the
        // wait below holds either way until one is present.
        if (!login.hasBduss()) {
            login.loginWithPassword(context, "tester", "test1234", "", "");
        }
        HostApplication.waitFor(login::hasBduss);

        // A one-element array lets the lambda hand the node back, and its turning non-null is what
        // ends the polling.
        ColumnItem[] box = new ColumnItem[1];
        ArrayList<PlayerTask> songs = new ArrayList<>();
        AlbumDetailLoader loader = new AlbumDetailLoader(context);
        loader.setListener((node, tasks) -> {
            box[0] = node;
            songs.clear();
            songs.addAll(tasks);
        });
        loader.loadAlbumDetail("4");
        HostApplication.waitFor(() -> box[0] != null);

        assertEquals("4", box[0].id);
        assertEquals(false, box[0].boxIsPublic);
        assertEquals(2, box[0].songCount);
        assertEquals("3", songs.get(1).mSongId);
    }
}
