/*
 * Checks the reply cache behind ArtistVideoListLoader. A first load stores the reply under the MD5
 * of its full URL, and a second loader's listener then fires twice with the same titles. The test
 * also waits until the refetched reply rewrites the entry with a later createTime.
 */
package app.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.remote.ArtistVideoListLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.config.UrlConfig;

/** The reply cache under the loaders: a reply is kept by its URL and given back before the network answers. */
@RunWith(RobolectricTestRunner.class)
public class CgiCacheDatabaseTest {

    @Test
    public void aFetchedReplyComesBackFromTheCacheByItsUrlAndARefetchRenewsIt() {
        Context context = RuntimeEnvironment.getApplication();
        CgiCacheDatabase cache = CgiCacheDatabase.getInstance(context);
        // The key is a hash of the exact URL string, so its parameter order, offset 0, limit 5 and
        // artistid 3 must match what the loader builds; otherwise isKnown never turns true and the
        // wait fails after thirty seconds.
        String key = CacheEntry.md5("https://" + UrlConfig.API_HOST + "/artist/VideoList?offset=0&limit=5&artistid=3");

        new ArtistVideoListLoader(context).loadVideoList("3", 5);
        HostApplication.waitFor(() -> cache.isKnown(key));
        long[] stored = new long[1];
        // getEntry answers through a callback, so createTime is copied into an array and polled
        // until it is set.
        cache.getEntry(key, entry -> stored[0] = entry.createTime);
        HostApplication.waitFor(() -> stored[0] > 0);

        List<List<String>> answers = new ArrayList<>();
        ArtistVideoListLoader second = new ArtistVideoListLoader(context);
        second.setListener(videos -> {
            List<String> titles = new ArrayList<>();
            for (ColumnItem video : videos) {
                titles.add(video.videoTitle);
            }
            answers.add(titles);
        });
        second.loadVideoList("3", 5);
        HostApplication.waitFor(() -> answers.size() == 2);
        assertEquals("Morning Light Live", answers.get(0).get(0));
        assertEquals(answers.get(0), answers.get(1));

        long[] renewed = new long[1];
        // The entry is re-read on every poll, because the refetch may be stored after both answers
        // have reached the listener.
        HostApplication.waitFor(() -> {
            cache.getEntry(key, entry -> renewed[0] = entry.createTime);
            return renewed[0] > stored[0];
        });
        assertTrue(renewed[0] > stored[0]);
    }
}
