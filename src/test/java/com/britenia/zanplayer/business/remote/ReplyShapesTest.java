/*
 * Loads each kind of server reply through its loader class and checks the ColumnItem fields parsed
 * from it. Each test gives the loader a listener that stores what it receives in a one-slot array
 * or a list, starts the load, waits with HostApplication.waitFor until the listener has run, and
 * then asserts field values. The same Robolectric application is the context for every loader.
 */
package com.britenia.zanplayer.business.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.player.PlayerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.config.UrlConfig;

/**
 * Each reply shape of the music service, loaded as its screen loads it, parsed into the
 * ColumnItem fields that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplyShapesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void albumInfoFillsTheAlbumHeaderAndItsSongs() {
        // A one-element array lets the lambda store the result; a plain local could not be
        // assigned from inside it.
        ColumnItem[] album = new ColumnItem[1];
        List<PlayerTask> songs = new ArrayList<>();
        AlbumInfoLoader loader = new AlbumInfoLoader(context);
        // One callback hands over both the album header and its songs; the list is cleared so a
        // later callback replaces it rather than appending.
        loader.setListener((column, tasks) -> {
            album[0] = column;
            songs.clear();
            songs.addAll(tasks);
        });
        loader.loadAlbumInfo("1");
        HostApplication.waitFor(() -> album[0] != null);

        assertEquals("1", album[0].id);
        assertEquals("晨光", album[0].albumTitle);
        assertEquals("晨光乐团", album[0].artistName);
        assertTrue(album[0].coverUrl.endsWith("/pic/album/1.png"));
        assertTrue(album[0].artistImage.endsWith("/pic/artist/1.png"));
        assertEquals("2021-03-01", album[0].publishTime);
        // songCount is 2, and the second song's name comes from the same reply.
        assertEquals(2, album[0].songCount);
        assertEquals("溪水边", songs.get(1).mSongName);
    }

    @Test
    public void artistInfoFillsTheSingerHeader() {
        ColumnItem[] artist = new ColumnItem[1];
        ArtistInfoLoader loader = new ArtistInfoLoader(context);
        // This listener gets only the singer's header item.
        loader.setListener(column -> artist[0] = column);
        loader.loadArtistInfo("2");
        HostApplication.waitFor(() -> artist[0] != null);

        assertEquals("2", artist[0].id);
        assertEquals("林清", artist[0].artistName);
        assertTrue(artist[0].artistImage.endsWith("/pic/artist/2.png"));
        assertEquals(3, artist[0].songCount);
        assertEquals(1, artist[0].albumTotal);
        // sustain comes from the reply and is false for this singer.
        assertEquals(false, artist[0].sustain);
    }

    @Test
    public void aVideoColumnListsTheMostPlayedVideosFirst() {
        List<ColumnItem> videos = new ArrayList<>();
        FavoriteColumnLoader loader = new FavoriteColumnLoader(context);
        loader.setListener(items -> {
            videos.clear();
            videos.addAll(items);
        });
        // Type 6 with the RecommendVideo address and a limit of 20 per request.
        loader.loadColumns(6, "https://" + UrlConfig.API_HOST + "/plaza/RecommendVideo?limit=20");
        // The server returns three videos, and the first is the most played.
        HostApplication.waitFor(() -> videos.size() == 3);

        ColumnItem first = videos.get(0);
        assertEquals("晨光 MV", first.videoTitle);
        // Hits and duration stay strings, with the duration given as minutes:seconds.
        assertEquals("1500", first.videoHits);
        assertEquals("03:35", first.videoDuration);
        assertEquals("晨光乐团", first.artistName);
        assertTrue(first.imageUrl.endsWith("/pic/video/1.png"));
        assertEquals("Morning Light Live", videos.get(1).videoTitle);
    }

    @Test
    public void radioCategoriesFlattenIntoGroupsAndTheirChannels() {
        ColumnItem[] radio = new ColumnItem[1];
        RadioCategoryLoader loader = new RadioCategoryLoader(context);
        loader.setListener(category -> radio[0] = category);
        loader.requestCategories();
        // The categories reply is flattened into one list of seven items, group headers and
        // channels mixed together.
        HostApplication.waitFor(() -> radio[0] != null && radio[0].items.size() == 7);

        // Item 0 is a group header (type 1), item 2 a channel (type 2, channelType 1), and item 4
        // a singer's channel (channelType 3).
        ColumnItem music = radio[0].items.get(0), channel = radio[0].items.get(2), singer = radio[0].items.get(4);
        assertEquals(1, music.type);
        assertEquals("音乐频道", music.title);
        assertEquals(2, channel.type);
        assertEquals(1, channel.channelType);
        assertEquals("2", channel.channelId);
        assertEquals("英文敬拜", channel.title);
        assertEquals(3, singer.channelType);
        assertEquals("1", singer.channelId);
        assertEquals("晨光乐团", singer.title);
        // A singer channel takes its picture from the artist picture path.
        assertTrue(singer.imageUrl.endsWith("/pic/artist/1.png"));
    }
}
