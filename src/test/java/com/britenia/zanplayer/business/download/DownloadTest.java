/*
 * Runs downloads end to end against audio that the MusicServer serves. Songs are downloaded from
 * the player panel and from an album page's download-all, and a paused record is resumed. The
 * downloads page's edit, delete and play are also exercised. Before each test, the static
 * singletons of DownloadModel and CacheDbHelper are cleared and DownloadService is bound, so the
 * app's bind reaches a real binder. The written files are compared byte for byte with a direct
 * fetch of the same audio.
 */
package com.britenia.zanplayer.business.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.column.BrowseScreens;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.download.model.DownloadTask;
import com.britenia.zanplayer.business.download.storage.StoragePaths;
import com.britenia.zanplayer.business.homepage.FragmentHomeAlbum;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.component.download.DownloadService;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.member.player.PanelRun;
import com.zms.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import app.favorites.CacheDbHelper;
import app.favorites.DownloadInfoTable;

/** Downloads against the stand-in's audio: from the player panel and an album page, resumed, and the downloads page. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the model's singleton makes this test's DownloadModel load from stored records
        // instead of reusing one built by an earlier test.
        newProcess();
        // CacheDbHelper's instance is cleared too, so the database behind the model is opened anew
        // for this test's application.
        Field helper = CacheDbHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        // The host grants storage as the user would, and binds DownloadService as the system does.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        // The binder comes from a created DownloadService's onBind with this same intent, and it
        // is handed out when the app binds with a matching intent.
        Intent bind = new Intent(app, DownloadService.class).putExtra(DownloadService.EXTRA_BINDER_TYPE, 0);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, DownloadService.class),
                Robolectric.buildService(DownloadService.class).create().get().onBind(bind));
    }

    @Test
    public void theSongOnThePanelDownloadsToAFileHoldingTheServedAudio() throws Exception {
        // The toast is read right after the click, so the song is added to the list on the click
        // itself, before any download finishes.
        MainActivity main = PanelRun.start("2", "溪水边");
        PanelRun.play(main, "溪水边");
        main.findViewById(R.id.button_download).performClick();
        assertEquals("已添加到下载列表", ShadowToast.getTextOfLatestToast());

        DownloadModel model = DownloadModel.getInstance(app);
        HostApplication.waitFor(() -> model.getTasksByState(DownloadTask.STATE_FINISHED).size() == 1);
        DownloadTask task = model.getTasksByState(DownloadTask.STATE_FINISHED).get(0);
        // The finished file lies in a folder named after the album and is named songId_title.mp3;
        // the .tmp of the same name must be gone once the download finishes.
        assertEquals(StoragePaths.getDownloadDir() + "晨光/2_溪水边.mp3", task.filePath);
        assertArrayEquals(served(2), Files.readAllBytes(new File(task.filePath).toPath()));
        assertFalse(new File(StoragePaths.getDownloadDir() + "晨光/2_溪水边.tmp").exists());
    }

    @Test
    public void aDownloadStoppedHalfWayIsPausedThenResumesFromItsOffset() throws Exception {
        // The served bytes are fetched first, so the half written to the .tmp file and the lengths
        // in the record match what the server returns for song 3.
        byte[] audio = served(3);
        // What a download stopped half-way leaves behind: its record and the bytes fetched so far.
        DownloadTask stopped = new DownloadTask();
        stopped.songId = "3";
        stopped.taskKey = DownloadTask.computeKey("3");
        stopped.url = link(3);
        stopped.filePath = StoragePaths.getDownloadDir() + "旷野/3_安静.tmp";
        // downloadedBytes equals the partial file's length, which is where the resume continues;
        // integer division rounds down, so 1001 bytes would give 500.
        stopped.downloadedBytes = audio.length / 2;
        stopped.totalBytes = audio.length;
        stopped.state = DownloadTask.STATE_PAUSED;
        new File(stopped.filePath).getParentFile().mkdirs();
        Files.write(new File(stopped.filePath).toPath(), Arrays.copyOf(audio, audio.length / 2));
        DownloadInfoTable table = new DownloadInfoTable(app);
        table.open();
        table.insertRecords(new DownloadTask[] {stopped});
        boolean[] stored = new boolean[1];
        // queryAll answers through a callback, and waiting for a count of one makes sure the
        // record is stored before any model reads it.
        table.queryAll((records, count) -> stored[0] = count == 1);
        HostApplication.waitFor(() -> stored[0]);

        // On mobile data, which the drawer does not allow, the download waits in the list.
        network(ConnectivityManager.TYPE_MOBILE);
        // A new MainActivity is built after the switch to mobile data, and the row count is
        // awaited because the list fills from the model.
        ListView list = downloadsPage(Robolectric.buildActivity(MainActivity.class).setup().get());
        HostApplication.waitFor(() -> list.getChildCount() == 1);
        TextView state = list.getChildAt(0).findViewById(R.id.item_mode1_second_title);
        assertEquals(app.getString(R.string.download_list_activity_wait_state_text), state.getText().toString());
        // A click on the waiting row pauses it, and its state text changes at once, without a
        // wait.
        list.getChildAt(0).performClick();
        assertEquals(app.getString(R.string.download_list_activity_pause_state_text), state.getText().toString());

        network(ConnectivityManager.TYPE_WIFI);
        // On wifi the same click resumes the task; the finished file must equal the whole served
        // audio, which shows that the second half followed the first.
        list.getChildAt(0).performClick();
        DownloadModel model = DownloadModel.getInstance(app);
        HostApplication.waitFor(() -> model.getTasksByState(DownloadTask.STATE_FINISHED).size() == 1);
        DownloadTask task = model.getTasksByState(DownloadTask.STATE_FINISHED).get(0);
        assertEquals(audio.length, task.totalBytes);
        File file = new File(StoragePaths.getDownloadDir() + "旷野/3_安静.mp3");
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));

        // Its record is written within a second; at the next start, with the file gone, it is dropped, not fetched again.
        Thread.sleep(2000);
        assertTrue(file.delete());
        newProcess();
        DownloadModel next = DownloadModel.getInstance(app);
        // The model reads its records in the background, so isLoaded is awaited before an empty
        // task list means anything.
        HostApplication.waitFor(next::isLoaded);
        assertTrue(next.getTasks().isEmpty());
    }

    @Test
    public void theDownloadsPageListsTheAlbumsDownloadsDeletesOneAndPlaysAFinishedOne() throws Exception {
        MainActivity main = BrowseScreens.start();
        DownloadModel model = downloadAlbum(main, "4", "旷野之路");
        HostApplication.waitFor(() -> model.getTasksByState(DownloadTask.STATE_FINISHED).size() == 2);

        ListView rows = downloadsPage(main);
        HostApplication.waitFor(() -> rows.getChildCount() == 2);
        assertEquals("3_安静.mp3", title(rows, 0));
        assertEquals("4_旷野之路.mp3", title(rows, 1));
        String second = StoragePaths.getDownloadDir() + "旷野/4_旷野之路.mp3";
        assertTrue(new File(second).exists());

        // Edit puts the list in selection mode: a row click then selects the row, and delete
        // removes that task together with its file.
        main.findViewById(R.id.btn_edit_downloadlist).performClick();
        rows.getChildAt(1).performClick();
        main.findViewById(R.id.btn_delete_select).performClick();
        HostApplication.waitFor(() -> rows.getChildCount() == 1);
        assertEquals("3_安静.mp3", title(rows, 0));
        assertFalse(new File(second).exists());

        // Pressing edit again leaves selection mode, so the next row click plays the finished song
        // from its local file.
        main.findViewById(R.id.btn_edit_downloadlist).performClick();
        rows.getChildAt(0).performClick();
        PlayerManager2 player = BrowseScreens.playing("3");
        assertEquals(StoragePaths.getDownloadDir() + "旷野/3_安静.mp3", player.getCurrentTask().mFilePath);
    }

    @Test
    public void aListenOnlySongIsRefusedWithTheCodesMessage() throws Exception {
        MainActivity main = PanelRun.start("10", "Evening Song");
        PanelRun.play(main, "Evening Song");
        main.findViewById(R.id.button_download).performClick();
        assertEquals("抱歉，此歌曲仅提供免费试听", ShadowToast.getTextOfLatestToast());
        assertFalse(DownloadModel.getInstance(app).containsTask("10"));

        // From its album's "download all", one at a time: its neighbours download, it stops with the reason.
        DownloadModel.getInstance(app).setMaxConcurrent(1);
        // The wait for isLoaded comes before the album is queued, after the limit is set to one
        // download at a time.
        HostApplication.waitFor(DownloadModel.getInstance(app)::isLoaded);
        DownloadModel model = downloadAlbum(main, "3", "Evening Song");
        assertEquals(1, model.getTasksByState(DownloadTask.STATE_IDLE).size());
        HostApplication.waitFor(() -> model.getTasksByState(DownloadTask.STATE_FINISHED).size() == 2
                && model.getTasksByState(DownloadTask.STATE_FAILED).size() == 1);
        assertEquals("10", model.getTasksByState(DownloadTask.STATE_FAILED).get(0).songId);
        ListView rows = downloadsPage(main);
        HostApplication.waitFor(() -> rows.getChildCount() == 3);
        // The failed row shows the stop text, then a dash and the reason text.
        assertEquals(app.getString(R.string.download_list_activity_stop_state_text) + "-下载失败，版权歌曲仅提供试听",
                ((TextView) rows.getChildAt(2).findViewById(R.id.item_mode1_second_title)).getText().toString());
        // Clicking the failed row shows a toast, and no file for song 10 appears in the album's
        // folder.
        rows.getChildAt(2).performClick();
        assertEquals("本歌曲只提供试听，暂时无法下载", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(StoragePaths.getDownloadDir() + "Morning Light/10_Evening Song.mp3").exists());
    }

    /** Presses "download all" on the album's page once it shows the song named last. */
    private DownloadModel downloadAlbum(MainActivity main, String albumId, String last) {
        // Only albumId is set on the item; the album page loads the rest by that id.
        ColumnItem album = new ColumnItem();
        album.albumId = albumId;
        main.openPage(1, album);
        View page = BrowseScreens.page(main, FragmentHomeAlbum.class).getView();
        HostApplication.waitFor(() -> BrowseScreens.text(page, last) != null);
        // Download all is pressed only after the last song appears, so the whole album is listed
        // when it is queued.
        page.findViewById(R.id.button_download).performClick();
        assertEquals("已添加到下载列表", ShadowToast.getTextOfLatestToast());
        return DownloadModel.getInstance(app);
    }

    /** A new process: the download model starts anew from its stored records. */
    private static void newProcess() throws Exception {
        // Reflection nulls the private static sInstance so that getInstance builds a new model; if
        // the field name differs, this throws NoSuchFieldException.
        Field model = DownloadModel.class.getDeclaredField("sInstance");
        model.setAccessible(true);
        model.set(null, null);
    }

    private static String title(ListView rows, int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.item_mode2_text_title)).getText().toString();
    }

    /** Opens "my downloads" from the Mine tab and gives the page's list. */
    private static ListView downloadsPage(MainActivity main) {
        main.findViewById(R.id.ll_mydownload).performClick();
        return BrowseScreens.page(main, FragmentDownload.class).getListView();
    }

    private void network(int type) {
        // The network counts as connected in both cases; only its type changes which downloads the
        // app allows.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static String link(int songId) {
        // The server listens on the port it chose at start, so links are built from getPort rather
        // than from a fixed number.
        return "https://localhost:" + HostApplication.server().getPort() + "/audio/" + songId + ".wav";
    }

    private static byte[] served(int songId) throws Exception {
        // Reads the whole served body directly from the server, outside the app, as the reference
        // that downloaded files are compared with.
        try (InputStream in = new URL(link(songId)).openStream()) {
            return in.readAllBytes();
        }
    }
}
