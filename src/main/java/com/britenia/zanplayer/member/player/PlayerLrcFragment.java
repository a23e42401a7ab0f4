/*
 * Shows the current song's lyrics, either as timed lines in ZanLrcView or as plain text in a
 * scroll view. loadLyricForTask and setPlayerManager fetch a task's lyric URL, and both need the
 * views from onCreateView first. Each fetch takes a new lyricRequestId; the reply is posted to
 * handler, which drops any reply that is not from the latest fetch and passes the rest to
 * showLyric. Tapping a line seeks the player through the model given to setPlayerManager, and
 * seekLrc moves the lyric view to a position in milliseconds.
 */
package com.britenia.zanplayer.member.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.NetworkStatusReceiver;
import com.britenia.zanplayer.widget.lrcview.LrcRow;
import com.britenia.zanplayer.widget.lrcview.ZanLrcView;
import com.zms.android.R;

public class PlayerLrcFragment extends BaseFragment
        implements NetworkStatusReceiver.Listener{

    private TextView plainLrcView;
    private ScrollView lrcScroll;
    private ZanLrcView lrcView;

    private NetworkStatusReceiver networkReceiver;
    private PlayerManager2 playerModel;

    public PlayerLrcFragment() {
    }

    /**
     * The time argument is not used; the seek goes to the time stored on the tapped row.
     */
    private void onLrcSeekTo(int time, LrcRow row){
        if(playerModel != null){
            playerModel.seekTo(row.time);
        }
    }

    /**
     * Counts fetches started; the handler compares a message's arg1 to it, so when two fetches
     * overlap only the later one's reply is shown.
     */
    private int lyricRequestId;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            if(msg.arg1 != lyricRequestId){
                return;
            }
            showLyric((String)msg.obj);
        }
    };

    public enum LrcType {
        LrcTypeTime,
        LrcTypeText,
        LrcTypeSingleLine,
    }

    /**
     * Classifies the trimmed text: a leading "[" means time tags, as in "[00:01.000]Hello".
     * Otherwise, text containing "\r\n" is plain text, and anything else, including text split
     * only by "\n", is a single line. Null or empty input counts as plain text.
     */
    public static LrcType parseLrcType(String lyricStr) {
        if(lyricStr == null || lyricStr.isEmpty()) {
            return LrcType.LrcTypeText;
        }
        String lrcContent = lyricStr.trim();
        if(!lrcContent.startsWith("[")) {  //时间标签: 如[00:01.000]
            if(lrcContent.contains("\r\n")){
                return LrcType.LrcTypeText;
            } else {
                return LrcType.LrcTypeSingleLine;
            }
        }
        return LrcType.LrcTypeTime;
    }

    private void loadLyric(String strLyricUrl){
        if(strLyricUrl != null && !TextUtils.isEmpty(strLyricUrl)){
            AsyncHttpClient httpClient = AsyncHttpClient.getDefaultInstance();
            // The id is taken before the request starts so the callback carries the number of this
            // fetch.
            final int requestId = ++lyricRequestId;
            httpClient.executeString(new AsyncHttpGet(strLyricUrl), new AsyncHttpClient.StringCallback() {
                @Override
                public void onCompleted(Exception ex, AsyncHttpResponse response, String result) {
                    // A failed fetch posts nothing, so the previous lyric stays on screen.
                    if(ex != null){
                        ex.printStackTrace();
                    } else {
                        Message message = new Message();
                        message.obj = result;
                        message.arg1 = requestId;
                        handler.sendMessage(message);
                    }
                }
            });
        }

    }

    private void showLyric(String lrcContent){
        LrcType lrcType = parseLrcType(lrcContent);
        // Plain and single-line lyrics are both shown as text in the scroll view; only time-tagged
        // lyrics go to ZanLrcView.
        if(lrcType == LrcType.LrcTypeText || lrcType == LrcType.LrcTypeSingleLine){
            lrcView.setVisibility(View.GONE);
            lrcScroll.setVisibility(View.VISIBLE);
            plainLrcView.setText(lrcContent);
        } else {
            lrcView.setVisibility(View.VISIBLE);
            lrcScroll.setVisibility(View.GONE);
            // Clearing the text keeps an older plain lyric from staying behind in the hidden
            // scroll view.
            plainLrcView.setText("");
            lrcView.setLyric(lrcContent);
        }
    }

    public void loadLyricForTask(PlayerTask task) {
        // A call before onCreateView is ignored because showLyric needs the views.
        if(this.lrcView == null || task == null)
            return;

        loadLyric(task.mLrcLink);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_player_lrc, container, false);

        lrcView =  contentView.findViewById(R.id.zanlrcview_lyric);
        lrcScroll = contentView.findViewById(R.id.sv_lrc);
        plainLrcView = contentView.findViewById(R.id.tv_lrc);
        lrcView.setLrcViewListener((time, row) -> onLrcSeekTo(time, row));

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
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

    /**
     * The model is kept only once the view exists. A call before then is dropped, and
     * needsPlayerManager reports that.
     */
    public void setPlayerManager(PlayerManager2 model) {
        if(this.lrcView != null){
            this.playerModel = model;
            // The current task's lyric is fetched at once so the page matches what is already
            // playing.
            PlayerTask task = this.playerModel.getCurrentTask();
            if(task != null) {
                loadLyric(task.mLrcLink);
            }
        }
    }

    public boolean needsPlayerManager(){
        return this.playerModel == null;
    }

    public void seekLrc(long positionInMs){
        if(lrcView != null){
            lrcView.seekTo(positionInMs);
        }
    }
}
