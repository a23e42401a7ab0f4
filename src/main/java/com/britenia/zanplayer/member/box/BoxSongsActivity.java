/*
 * Shows the songs of one box in a selectable list and removes the songs the user picks from that
 * box. A BoxModel may come in the launching intent and is shown at once. When a boxId is given,
 * the box is fetched again from /box/userboxinfo. Either way, refreshPlayerTasks turns its
 * songList into PlayerTask rows for ChooseBoxSongAdapter. Removal goes from selection to a confirm
 * dialog to /box/boxm with action cancel. The network callbacks hand their results to the handler,
 * which updates the list or, after a successful removal, posts RefreshState and closes the screen.
 */
package com.britenia.zanplayer.member.box;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.api.model.RefreshState;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.main.BaseActivity;
import com.britenia.zanplayer.member.player.box.ChooseBoxSongAdapter;
import com.britenia.zanplayer.model.BaseModel;
import com.britenia.zanplayer.model.BoxModel;
import com.britenia.zanplayer.model.SongModel;
import com.britenia.zanplayer.utils.CommonDialog;
import com.britenia.zanplayer.utils.ToastUtils;
import com.zms.android.R;

import app.config.UrlConfig;
import app.api.ApiConstants;
import app.display.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class BoxSongsActivity extends BaseActivity{

    private Button selectButton;
    private Button deleteButton;
    /**
     * Starts false, so the first tap on the select button selects every row and relabels the
     * button; each later tap flips it again.
     */
    private boolean allSelected = false;

    protected MainPageCallback mainPageHelper = null;

    /**
     * Assigned in onCreate before initViews, because initViews builds the adapter with it and the
     * listeners use it for toasts.
     */
    private Context context;

    private ChooseBoxSongAdapter adapter;
    private TextView emptyView;
    /**
     * String extra from the intent; ChangeBoxActivity sends an int as text, e.g. 15 becomes "15".
     * When it is null, no network load is made.
     */
    private String boxId = null;
    private BoxModel boxModel = null;

    /**
     * Rows handed to the adapter: null when the box has no songs, otherwise one PlayerTask per
     * song in songList order. The same list object is cleared and refilled on later calls.
     */
    private ArrayList<PlayerTask> playerTasks = null;

    /**
     * What codes for the messages the network callbacks send to handler.
     */
    private final int MSG_LOAD_BOX = 10002;
    private final int MSG_DELETE_SONGS = 10003;

    /**
     * Rebuilds playerTasks from boxModel.songList and pushes the result to the adapter. When
     * boxModel is null the previous rows are pushed again unchanged. An empty or null songList
     * pushes null.
     */
    private void refreshPlayerTasks(){
        if(boxModel != null){
            if(boxModel.songList == null || boxModel.songList.size()==0){
                playerTasks = null;
            }else{
                if(playerTasks == null){
                    playerTasks = new ArrayList<PlayerTask>();
                }else{
                    playerTasks.clear();
                }

                PlayerTask playerTask = null;
                SongModel songModel;


                for(int i = 0; i< boxModel.songList.size(); i++){
                    songModel = boxModel.songList.get(i);
                    playerTask = new PlayerTask();
                    // Concatenation with an empty string gives the id as text, e.g. songId 42
                    // becomes "42".
                    playerTask.mSongId = ""+songModel.songId;
                    playerTask.mSongName = songModel.songName;
                    playerTask.mAlbumName = songModel.albumName;
                    playerTask.mSingerName = songModel.artistName;
                    playerTask.mAlbumUrl = songModel.albumCover;
                    playerTasks.add(playerTask);
                }
            }
        }

        // Adapter is still null if this runs before initViews; in onCreate the first call is made
        // inside initViews after the adapter exists.
        if(adapter != null){
            adapter.setData(playerTasks);

        }

    }

    private void initViews() {

        selectButton = (Button) findViewById(R.id.btn_select);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allSelected = !allSelected;
                // The label and selection only change when the adapter exists, although
                // allSelected has already flipped.
                if(adapter!= null){
                    if(allSelected) {
                        selectButton.setText(R.string.unselect_all);
                        adapter.selectAll();
                    }else{
                        selectButton.setText(R.string.select_all);
                        adapter.deselectAll();
                    }
                }
            }
        });

        deleteButton  = (Button) findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String songIds = null;
                if(adapter != null) {
                    songIds  = adapter.getSelectedSongIds();
                }

                // A null or empty id string means nothing is selected, so only a toast is shown
                // and no dialog opens.
                if(TextUtils.isEmpty(songIds)){
                    Toast.makeText(context, R.string.select_song, Toast.LENGTH_SHORT).show();
                }else {
                    showDeleteDialog(boxId, songIds);
                }
            }
        });


        adapter = new ChooseBoxSongAdapter(context);
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        // First fill uses the BoxModel from the intent, so rows appear before the server reply
        // arrives.
        refreshPlayerTasks();

        emptyView = (TextView) findViewById(R.id.textview_empty);
        listView.setEmptyView(emptyView);

    }

    /**
     * Does nothing when LoginHelper reports no bduss. The boxid query key is added only for a
     * non-empty id.
     */
    private void loadBoxInfo(String boxId){
        if (!LoginHelper.getInstance(context).hasBduss()) {
            return;
        }
        HashMap<String,Object> params = new HashMap<>();
        if(!TextUtils.isEmpty(boxId)){
            params.put("boxid",boxId);
        }
        AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(
                        UrlConfig.buildUrl(context, "/box/userboxinfo", params)),
                new AsyncHttpClient.StringCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                        // An empty reply leaves the current boxModel and list as they are.
                        if (result == null || result.length() == 0) {
                            return;
                        }
                        try {
                            // A parse exception is caught before the assignment, so the old
                            // boxModel stays and no message is sent. A null result replaces
                            // boxModel with null, and the handler then skips the refresh.
                            boxModel = (BoxModel) JsonUtils.fromJson(result, BoxModel.class);
                            handler.sendEmptyMessage(MSG_LOAD_BOX);
                        } catch (Exception e2){
                            e2.printStackTrace();
                        }
                    }

                });
    }

    /**
     * Sends boxId, songIds and action=cancel to /box/boxm. The keys are spelled as written here,
     * with boxId in a different case than in loadBoxInfo.
     */
    private void cancelSongs(String boxId, String songIds) {
        if (!LoginHelper.getInstance(context).hasBduss()) {
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        if(!TextUtils.isEmpty(boxId)){
            params.put("boxId",boxId);
        }
        if(!TextUtils.isEmpty(songIds)){
            params.put("songIds",songIds);
        }
        params.put("action","cancel");

        AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(
                UrlConfig.buildUrl(context, "/box/boxm",params)),

                new AsyncHttpClient.StringCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
                        if (result == null || result.length() == 0) {
                            return;
                        }
                        // When the reply parses to null, no message is sent and the user gets no
                        // feedback.
                        BaseModel model = (BaseModel) JsonUtils.fromJson(result,
                                BaseModel.class);
                        if (model != null) {
                            Message msg = new Message();
                            msg.what = MSG_DELETE_SONGS;
                            msg.obj = model.mErrorCode;

                            handler.sendMessage(msg);
                        }
                    }

                });
    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs there and may
     * touch views. The HTTP callbacks only send messages to it.
     */
    private final android.os.Handler handler = new android.os.Handler() {
        @Override
        public void handleMessage(final @NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_BOX:
                    if(boxModel != null) {
                        // A model without a songList keeps the rows already shown.
                        if(boxModel.songList != null){
                            refreshPlayerTasks();
                        }
                    }

                    break;
                case MSG_DELETE_SONGS:
                    if (msg.obj != null) {
                        Object errorCode = msg.obj;

                        // Only an error code equal to SUCCESS_CODE counts as removed. Any other
                        // code, including a different type, shows the failure toast and keeps the
                        // screen open.
                        if (ApiConstants.SUCCESS_CODE.equals(errorCode)) {
                            ToastUtils.showToast(context,R.string.delete_success,Toast.LENGTH_LONG);
                            // Subscribers to RefreshState reload their box data; onBackPressed
                            // then closes this screen.
                            EventBus.getDefault().post(new RefreshState(true));
                            onBackPressed();
                        } else {
                            ToastUtils.showToast(context,R.string.delete_failed,Toast.LENGTH_LONG);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Button index 0 starts cancelSongs with the ids captured when delete was tapped. Every other
     * index does nothing here, and true is returned for all indexes.
     */
    private void showDeleteDialog(final String boxId, final String songIds){
        CommonDialog dialog = new CommonDialog(BoxSongsActivity.this, "删除歌单歌曲", "确定要从歌单中移除选中的歌曲吗？", "确定", "取消");
        dialog.setCallback(new CommonDialog.ButtonCallback() {
            @Override
            public boolean onButtonClick(Dialog dialog, int index) {
                switch (index){
                    case 0:
                        cancelSongs(boxId,songIds);
                        break;
                }
                return true;
            }
        });
        dialog.show();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so BaseActivity's onCreate runs with the views
        // already inflated.
        setContentView(R.layout.activity_box_songs);
        super.onCreate(savedInstanceState);

        boxId = getIntent().getStringExtra("boxId");
        if(getIntent().hasExtra("boxModel")){
            boxModel = (BoxModel) getIntent().getSerializableExtra("boxModel");
        }

        // Must precede initViews, which reads context for the adapter.
        context = this;

        setTitle(R.string.box_songs);
        initViews();
        if(boxId != null){
            loadBoxInfo(boxId);
        }
    }

}
