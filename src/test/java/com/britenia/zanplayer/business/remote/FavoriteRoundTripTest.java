/*
 * Signs in through LoginHelper, then sends favourite requests and checks what the server reports
 * back. The round trip adds song 7 through FavoriteSongManager and polls listedIds until the
 * server's favourite list holds it, then removes it and polls until it is gone. The other two
 * tests give each updater a listener that appends its code to one shared list, and wait for a
 * count: six requests per pass. Pointing API_HOST at a port with no server makes every request
 * fail. listed and loading are shared between listedIds and the loader's callbacks.
 */
package com.britenia.zanplayer.business.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.player.PlayerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.config.UrlConfig;
import app.favorites.FavoriteSongManager;

/** Signed in through the app, a song the player favourites is on the server's list, until it is cancelled. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteRoundTripTest {
    /**
     * Requests and loaders all run against the Robolectric application.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The songs from the last load that finished, replaced as a whole on each success.
     */
    private final List<PlayerTask> listed = new ArrayList<>();
    /**
     * True while a load is running, so repeated polling starts at most one load at a time.
     */
    private boolean loading;

    @Test
    public void aFavouriteSongIsListedByTheServerUntilCancelled() {
        signIn();
        PlayerTask song = new PlayerTask();
        song.mSongId = "7";

        FavoriteSongManager.getInstance(context).addFavorite(song, false);
        HostApplication.waitFor(() -> listedIds().contains("7"));
        // The index found among the ids picks the same song from listed, because the ids are built
        // from listed in order.
        PlayerTask shown = listed.get(listedIds().indexOf("7"));
        assertEquals("回家", shown.mSongName);
        assertEquals("林清", shown.mSingerName);
        assertEquals("清晨的歌", shown.mAlbumName);
        // The album picture comes from the server's reply, not from the PlayerTask, which had only
        // an id.
        assertTrue(shown.mAlbumUrl.endsWith("/pic/album/2.png"));

        FavoriteSongManager.getInstance(context).removeFavorite(song, false);
        HostApplication.waitFor(() -> !listedIds().contains("7"));
    }

    /** Each favourite request tells its listener the server's code, adding and then cancelling. */
    @Test
    public void favouriteRequestsReportTheServersCode() {
        signIn();
        List<Long> codes = new ArrayList<>();

        // The first pass adds each favourite and the second cancels them.
        for (boolean cancel : new boolean[] {false, true}) {
            sendEachFavourite(codes, cancel);
            // codes is not cleared between passes, so the wait target is 6 after adding and 12
            // after cancelling.
            int sent = cancel ? 12 : 6;
            HostApplication.waitFor(() -> codes.size() == sent);
        }
        // Code 0 from every one of the twelve requests.
        assertEquals(Collections.nCopies(12, 0L), codes);
    }

    /** A favourite request that gets no reply tells its listener -1, not the success code 0. */
    @Test
    public void favouriteRequestsWithNoReplyReportAFailure() throws Exception {
        signIn();
        List<Long> codes = new ArrayList<>();
        SongListUpdater songList = new SongListUpdater();
        songList.setListener(codes::add);

        String host = UrlConfig.API_HOST;
        // Port 0 gives a free port; once the socket closes, nothing listens on it.
        try (ServerSocket closed = new ServerSocket(0)) {
            UrlConfig.API_HOST = "localhost:" + closed.getLocalPort();
        }
        try {
            sendEachFavourite(codes, false);
            // A seventh request, through SongListUpdater, goes to the same closed port.
            songList.modifySongList(context, "2", false);
            HostApplication.waitFor(() -> codes.size() == 7);
        } finally {
            UrlConfig.API_HOST = host;
        }
        // Each of the seven requests reports -1.
        assertEquals(Collections.nCopies(7, -1L), codes);
    }

    /** Signs in through the app: the favourite requests are sent only with a bduss. */
    private void signIn() {
        LoginHelper login = LoginHelper.getInstance(context);
        // An existing bduss is reused, so the sign-in request is sent only when none is held.
        if (!login.hasBduss()) {
            login.loginWithPassword(context, "tester", "test1234", "", "");
        }
        HostApplication.waitFor(login::hasBduss);
    }

    /** Sends an add, or a cancel, through each favourite updater, each telling codes its result. */
    private void sendEachFavourite(List<Long> codes, boolean cancel) {
        // Six updaters, each given codes::add, so one pass adds six codes in whatever order the
        // replies arrive.
        AlbumFavoriteUpdater album = new AlbumFavoriteUpdater();
        album.setListener(codes::add);
        album.toggleAlbumFavorite(context, "3", cancel);
        BoxFavoriteUpdater box = new BoxFavoriteUpdater();
        box.setListener(codes::add);
        box.toggleBoxFavorite(context, "2", cancel);
        BoxSongUpdater boxSongs = new BoxSongUpdater();
        boxSongs.setListener(codes::add);
        boxSongs.toggleBoxSong(context, "3", cancel);
        ArtistFavorite artist = new ArtistFavorite();
        artist.setListener(codes::add);
        artist.setArtistFavorite(context, "3", cancel);
        SongFavorite song = new SongFavorite();
        song.setListener(codes::add);
        song.setSongFavorite(context, "5", cancel);
        ShowSongFavorite liked = new ShowSongFavorite();
        liked.setListener(codes::add);
        liked.setShowSongFavorite(context, "5", cancel);
    }

    /** The ids of the last list FavoriteSongsLoader got; starts the next load when none is running. */
    private List<String> listedIds() {
        // The ids come from the previous load; a load started now shows up only in a later call,
        // which is why callers poll.
        List<String> ids = new ArrayList<>();
        for (PlayerTask task : listed) {
            ids.add(task.mSongId);
        }
        if (!loading) {
            loading = true;
            FavoriteSongsLoader loader = new FavoriteSongsLoader();
            loader.setListener(new FavoriteSongsLoader.FavoriteSongsListener() {
                @Override
                public void onLoaded(ArrayList<PlayerTask> songs) {
                    // A successful load replaces the whole list, so a cancelled song drops out.
                    listed.clear();
                    listed.addAll(songs);
                    loading = false;
                }

                @Override
                public void onFailed() {
                    // A failed load only clears the flag, and the next poll tries again.
                    loading = false;
                }
            });
            loader.loadFavoriteSongs(context);
        }
        return ids;
    }
}
