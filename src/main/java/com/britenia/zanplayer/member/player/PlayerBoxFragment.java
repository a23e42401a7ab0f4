package com.britenia.zanplayer.member.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.model.BoxModel;
import com.britenia.zanplayer.model.SongModel;
import com.britenia.zanplayer.utils.NetworkStatusReceiver;
import com.britenia.zanplayer.view.ScrollableListView;
import com.britenia.zanplayer.view.TXImageView;
import com.zms.android.R;

import app.ui.adapter.CommonAdapter;
import app.ui.adapter.ViewHolder;
import app.config.UrlConfig;
import app.display.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Player tab for the current song: title, singer, album and the boxes that include the song, shown
 * pageSize at a time. Every tap closes the player and opens a page through activityCallback.
 */
public class PlayerBoxFragment extends BaseFragment
        implements NetworkStatusReceiver.Listener, View.OnClickListener {

    private TextView boxTitleView;
    private TextView boxTimeView;
    private TextView singerView;
    private TextView albumView;
    private TXImageView singerCoverView;
    private TXImageView albumCoverView;
    private Button changeButton;

    private LinearLayout container;
    private ScrollableListView listView = null;
    private CommonAdapter<BoxModel> boxAdapter;
    private NetworkStatusReceiver networkReceiver;

    private PlayerTask playerTask;
    private SongModel songModel;
    /**
     * Holds only the slice of songModel.boxes for currentPage. List item clicks index into this
     * list, so it must match what the adapter shows.
     */
    private List<BoxModel> boxes = new ArrayList<>();
    /**
     * One-based page into songModel.boxes; it is reset to 1 whenever a song detail response
     * arrives.
     */
    private int currentPage = 1;
    private final int pageSize = 5;

    public PlayerBoxFragment() {
    }


    /**
     * 绑定页面控件
     */
    private void bindViews(View contentView) {
        boxTitleView = contentView.findViewById(R.id.tv_box_title);
        boxTimeView = contentView.findViewById(R.id.tv_box_time);
        singerView = contentView.findViewById(R.id.tv_box_singer);
        albumView = contentView.findViewById(R.id.tv_box_album);
        singerCoverView = contentView.findViewById(R.id.tximage_box_singer);
        albumCoverView = contentView.findViewById(R.id.tximage_box_album);
        container = contentView.findViewById(R.id.ll_container);
        listView = contentView.findViewById(R.id.refresh_listview);
        changeButton = contentView.findViewById(R.id.btn_change);

        changeButton.setOnClickListener(this);
        singerCoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The singer cover uses the id from the player task, while the singer name uses
                // the artist id from the loaded song detail. Each acts only when its own id is
                // present.
                if (playerTask != null && !TextUtils.isEmpty(playerTask.mSingerId)) {
                    ColumnItem pageColumn = new ColumnItem();
                    pageColumn.artistId = playerTask.mSingerId;
                    pageColumn.artistName = playerTask.mSingerName;
                    if (activityCallback != null) {
                        activityCallback.goBack();
                        activityCallback.openPage(MainActivity.TYPE_SINGER, pageColumn);
                    }
                }
            }
        });

        singerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // artistId is numeric; 0 or less means there is no singer to open. It is turned
                // into a string for ColumnItem.
                if (playerTask != null && songModel != null && songModel.artistId > 0) {
                    ColumnItem pageColumn = new ColumnItem();
                    pageColumn.artistId = "" + songModel.artistId;
                    pageColumn.artistName = songModel.artistName;
                    if (activityCallback != null) {
                        activityCallback.goBack();
                        activityCallback.openPage(MainActivity.TYPE_SINGER, pageColumn);
                    }
                }
            }
        });

        albumCoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerTask != null && !TextUtils.isEmpty(playerTask.mAlbumId)) {
                    ColumnItem pageColumn = new ColumnItem();
                    pageColumn.albumId = playerTask.mAlbumId;
                    pageColumn.albumTitle = playerTask.mAlbumName;
                    if (activityCallback != null) {
                        activityCallback.goBack();
                        activityCallback.openPage(MainActivity.TYPE_ALBUM, pageColumn);
                    }
                }
            }
        });

        albumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerTask != null && !TextUtils.isEmpty(playerTask.mAlbumId)) {
                    ColumnItem pageColumn = new ColumnItem();
                    pageColumn.albumId = playerTask.mAlbumId;
                    pageColumn.albumTitle = playerTask.mAlbumName;
                    if (activityCallback != null) {
                        activityCallback.goBack();
                        activityCallback.openPage(MainActivity.TYPE_ALBUM, pageColumn);
                    }
                }
            }
        });
    }

    private void initListView() {
        boxAdapter = new CommonAdapter<BoxModel>(getActivity(), R.layout.player_detail_box_item) {
            @Override
            public void convert(ViewHolder holder, BoxModel boxModel) {
                TextView title = (TextView) holder.findView(R.id.tv_title);
                TextView desc = (TextView) holder.findView(R.id.tv_desc);
                TXImageView cover = (TXImageView) holder.findView(R.id.tximage_cover);

                if (boxModel != null) {
                    title.setText(boxModel.boxName);
                    desc.setText("收录" + boxModel.songNum + "首歌曲");
                    cover.loadImage(boxModel.boxCover, R.drawable.icon_album_default_bg);
                }
            }
        };
        listView.setAdapter(boxAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Keeps get() within the current page's slice.
                if (boxes != null && position < boxes.size()) {
                    BoxModel boxModel = boxes.get(position);
                    ColumnItem pageColumn = new ColumnItem();
                    pageColumn.boxId = boxModel.boxId + "";
                    pageColumn.boxName = boxModel.boxName;
                    pageColumn.boxCover = boxModel.boxCover;

                    if (activityCallback != null) {
                        activityCallback.goBack();
                        activityCallback.openPage(MainActivity.TYPE_BOX, pageColumn);
                    }
                }
            }
        });

        // Song detail may have arrived before the views existed, so fill them now.
        if (songModel != null) {
            fillSongInfo(songModel);
        }
    }

    /**
     * Fetches song detail for the current task. The callback does not run on the main thread, so
     * the view update goes through handler.
     */
    private void loadSongDetail() {
        if (playerTask == null) return;

        final PlayerTask task = playerTask;
        String url = "https://" + UrlConfig.API_HOST + "/song/detail?id=" + playerTask.mSongId;
        AsyncHttpClient httpClient = AsyncHttpClient.getDefaultInstance();
        httpClient.executeString(new AsyncHttpGet(url), new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception ex, AsyncHttpResponse response, String result) {
                // A reply for a song that is no longer shown is dropped, so an older request
                // finishing last cannot replace the current song's detail.
                if (task != playerTask) return;
                // Paging is reset before anything else, so a new song starts on its first page
                // even when the response is empty.
                currentPage = 1;
                // On an empty or unparseable response, the previous song's boxes are cleared but
                // nothing is redrawn here.
                if (result == null || result.length() == 0) {
                    if (songModel != null && songModel.boxes != null) {
                        songModel.boxes.clear();
                    }
                    return;
                }

                try {
                    // songModel is replaced on the callback thread and read by fillSongInfo after
                    // MSG_LOAD_SONG.
                    songModel = (SongModel)JsonUtils.fromJson(result, SongModel.class);
                    handler.sendEmptyMessage(MSG_LOAD_SONG);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (songModel != null && songModel.boxes != null) {
                        songModel.boxes.clear();
                    }
                }
            }
        });
    }

    /**
     * Shows one-based page `page`: indexes (page-1)*pageSize through page*pageSize-1. With 12
     * boxes, page 2 shows 5..9 and page 3 shows 10..11. A page that starts past the end leaves the
     * list as it was.
     */
    private void showBoxPage(int page) {
        if (songModel != null && songModel.boxes != null && songModel.boxes.size() > 0) {
            if (songModel.boxes.size() <= (page - 1) * pageSize) return;
            else {
                // Cleared in place; this same list instance is handed to the adapter.
                boxes.clear();
                for (int i = (page - 1) * pageSize; i < songModel.boxes.size(); i++) {
                    if (i >= page * pageSize) {
                        break;
                    } else {
                        boxes.add(songModel.boxes.get(i));
                    }
                }
                if(boxAdapter != null) {
                    boxAdapter.setDatas(boxes);
                }
            }
        } else {
            // The adapter gets null when the song has no boxes.
            if (boxAdapter != null) {
                boxAdapter.setDatas(null);
            }
        }
    }

    /**
     * Views are only set for non-empty values, so text from the player task stays when the detail
     * lacks a field. An empty cover URL loads just the placeholder.
     */
    private void fillSongInfo(SongModel songModel) {
        if (songModel == null) return;
        if(boxTitleView != null && !TextUtils.isEmpty(songModel.songName)){
            boxTitleView.setText(songModel.songName);
        }
        if(boxTimeView != null && !TextUtils.isEmpty(songModel.issueDate)){
            boxTimeView.setText(songModel.issueDate);
        }
        if(singerView!= null && !TextUtils.isEmpty(songModel.artistName)){
            singerView.setText(songModel.artistName);
        }
        if(singerCoverView != null){
            if (!TextUtils.isEmpty(songModel.artistCover)){
                singerCoverView.loadImage(songModel.artistCover, R.drawable.default_avatar);
            } else {
                singerCoverView.loadImage("", R.drawable.default_avatar);
            }
        }

        if(albumView!= null && !TextUtils.isEmpty(songModel.albumName)){
            albumView.setText(songModel.albumName);
        }
        if(this.albumCoverView != null){
            if (!TextUtils.isEmpty(songModel.albumCover)){
                albumCoverView.loadImage(songModel.albumCover, R.drawable.icon_album_default_bg);
            } else {
                albumCoverView.loadImage("", R.drawable.icon_album_default_bg);
            }
        }

        // A detail without a box list clears the previous song's boxes.
        showBoxPage(currentPage);
    }

    //更新信息
    public void showPlayerTask(PlayerTask task) {
        // Stored even when null; a null task then leaves every view unchanged.
        this.playerTask = task;

        if (task == null) return;

        //歌曲名,专辑名
        if(boxTitleView != null && !TextUtils.isEmpty(task.mSongName)){
            boxTitleView.setText(task.mSongName);
        }
        if(albumView != null && !TextUtils.isEmpty(task.mAlbumName)){
            albumView.setText(task.mAlbumName);
        }
        if(albumCoverView != null){
            if(!TextUtils.isEmpty(task.mAlbumUrl)){
                albumCoverView.loadImage(task.mAlbumUrl, R.drawable.icon_album_default_bg);
            } else {
                albumCoverView.loadImage("", R.drawable.icon_album_default_bg);
            }
        }

        //歌手
        loadSongDetail();
    }

    private static final int MSG_LOAD_SONG = 100000;
    /**
     * Without a Looper argument this binds to the thread that creates the fragment, so
     * fillSongInfo runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            if(msg.what == MSG_LOAD_SONG) {
                fillSongInfo(songModel);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_player_box, container, false);

        this.bindViews(contentView);
        initListView();

        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onNetworkChanged(String curNetwork) {

    }

    @Override
    public void onUnknownNetwork() {

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_change){
            currentPage ++;
            // Wraps back to page 1 once the page would start past the box count. With 12 boxes:
            // page 3 shows 10..11; page 4 would start at 15 and wraps to 1.
            if(songModel != null && songModel.boxes != null && pageSize * (currentPage - 1) >= songModel.boxes.size()) {
                currentPage = 1;
            }
            showBoxPage(currentPage);
        }
    }
}
