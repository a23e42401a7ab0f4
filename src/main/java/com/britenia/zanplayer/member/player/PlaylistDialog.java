/*
 * Shows the global playlist as a full-width dialog pinned to the bottom of MainActivity, where the
 * user can play a song, clear the list, cycle the play mode or open song selection. The
 * constructor registers the dialog as a TaskListener on the shared PlayerManager2, and dismiss
 * unregisters it, so player events reach the adapter from construction until a real dismiss.
 * onCreate sets the layout and window attributes before initViews looks up views, so view lookup
 * cannot happen in the constructor. Play mode is stored in the manager; the dialog reads it to
 * pick an icon and title, and writes it back on each click.
 */
package com.britenia.zanplayer.member.player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.business.player.TaskListener;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.member.player.box.ChooseSongDialog;
import com.britenia.zanplayer.member.player.event.PlayerEvent;
import com.zms.android.R;

/**
 * 播放列表对话框
 */
public class PlaylistDialog extends Dialog implements TaskListener {

    /**
     * Supplies resources for the mode icons and is passed to ChooseSongDialog as both context and
     * host.
     */
    private MainActivity activity;
    private PlayerManager2 playerManager = null;
    private PlaylistAdapter playlistAdapter;
    /**
     * When false, onKeyUp consumes the back key so the dialog stays open; when true, back behaves
     * as for any Dialog.
     */
    private boolean dismissOnBack = true;

    private Button orderButton, addButton;
    private TextView titleView;

    public PlaylistDialog(MainActivity activity) {
        super(activity, R.style.Theme_Light_Dialog);
        this.activity = activity;
        setCanceledOnTouchOutside(true);
        if(activity instanceof android.app.Activity) {
            setOwnerActivity(activity);
        }

        playerManager = PlayerManager2.getInstance(activity.getApplicationContext());
        // Paired with removeListener in dismiss.
        playerManager.addListener(this);
    }

    @SuppressWarnings("deprecation")
    private void initViews() {
    	titleView = (TextView)findViewById(R.id.textview_title);
        orderButton = (Button)findViewById(R.id.button_order);
        orderButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // 点击更改全局列表的播放順序
                // 播放模式：1 列表循环，2 随机播放，3 单曲循环，4 电台列表
                int mode = playerManager.getPlayMode();
                // Cycles 1 → 2 → 3 → 1. For example, a current mode of 2 becomes 3, and the button
                // gets the repeat-one icon and the 单曲循环 title.
                if (mode == 3) {
                    mode = 1;

                } else {
                	mode++;
                }

                if (mode == 1) {
                    orderButton.setBackground(activity.getResources().getDrawable(R.drawable.action_order_repeat_selector));
                    titleView.setText("列表循环");

                } else if (mode == 3) {
                    orderButton.setBackground(activity.getResources().getDrawable(R.drawable.action_order_repeatone_selector));
                    titleView.setText("单曲循环");

                } else if (mode == 2) {
                    orderButton.setBackground(activity.getResources().getDrawable(R.drawable.action_order_random_selector));
                    titleView.setText("随机播放");

                } else if (mode == 4) {
                    orderButton.setBackground(activity.getResources().getDrawable(R.drawable.action_order_radiolist_selector));
                }

                // Writes the new mode to the shared manager, so the choice applies to global
                // playback, not only to this dialog.
                playerManager.setPlayMode(mode);
            }
        });

        // Applies the same mapping once at creation so the button matches the stored mode; mode 4
        // changes only the icon and leaves the title as the layout sets it.
        int mode = playerManager.getPlayMode();
        if (mode == 1) {
            orderButton.setBackground(activity.getResources().getDrawable(R.drawable.action_order_repeat_selector));
            titleView.setText("列表循环");

        } else if (mode == 3) {
            orderButton.setBackground(activity.getResources().getDrawable(R.drawable.action_order_repeatone_selector));
            titleView.setText("单曲循环");

        } else if (mode == 2) {
            orderButton.setBackground(activity.getResources().getDrawable(R.drawable.action_order_random_selector));
            titleView.setText("随机播放");

        } else if (mode == 4) {
            orderButton.setBackground(activity.getResources().getDrawable(R.drawable.action_order_radiolist_selector));
        }

        // 关闭按钮
        Button btn_Close = (Button) findViewById(R.id.btn_close);
        btn_Close.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                PlaylistDialog.this.dismiss();
            }
        });

        // Built here, after the views exist; onTaskEvent later uses it to move the current-song
        // marker.
        playlistAdapter = new PlaylistAdapter(activity);

        // 处理歌单列表点击
        playlistAdapter.setOnTaskClickListener(new PlaylistAdapter.OnTaskClickListener() {
            @Override
            public void onTaskClick(PlayerTask node) {
                // Null rows are ignored; otherwise the song is played by its id, and the dialog
                // stays open.
                if (node == null) {
                    return;
                }

                // 播放选中的歌曲
                if (playerManager != null) {
                    playerManager.playById(node.mSongId);
                }
            }
        });

        // 初始化listview
        ListView listview = (ListView) findViewById(R.id.listview);
        listview.setAdapter(playlistAdapter);
        // Filled once from the manager's current playlist; later changes appear only when setTasks
        // is called again, as the clear button does.
        playlistAdapter.setTasks(playerManager.getPlaylist());
        TextView textview_empty = (TextView) findViewById(R.id.textview_empty);
        listview.setEmptyView(textview_empty);
        
        // 清空歌单按钮
        Button btn_clear = (Button)findViewById(R.id.btn_clear);
        btn_clear.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (playerManager != null) {
                    playerManager.clearPlaylist();
                    // Re-reads the playlist after clearing, so the list empties and the empty view
                    // takes its place.
                    playlistAdapter.setTasks(playerManager.getPlaylist());
                }
            }
        });

        // 添加歌曲按钮
        addButton = (Button)findViewById(R.id.btn_add);
        addButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Opens song selection and then dismisses this dialog right away; the dismiss
                // listener set on the new dialog has an empty body.
                ChooseSongDialog _dialog = new ChooseSongDialog(activity, activity);
                _dialog.show();
                _dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                    }
                });
                PlaylistDialog.this.dismiss();
            }
        });
    }


    /**
     * Acts only on event id 6, moving the adapter's current-play marker to the task's song id;
     * null tasks and other events change nothing.
     */
    @Override
    public void onTaskEvent(final PlayerTask task, PlayerEvent pe, long param1, long param2) {
        if (task == null) {
            return;
        }

        if(pe.getEventId() == 6) {
            playlistAdapter.setCurrentPlayId(task.mSongId);
        }
    }

    @Override
    public void dismiss() {
        // Returns early when there is no owner activity, the activity is finishing or the dialog
        // is not showing; only a dismiss that passes this check removes the listener.
        if(getOwnerActivity() == null || getOwnerActivity().isFinishing() || !isShowing()) {
            return;
        }
        playerManager.removeListener(this);
        super.dismiss();
    }


    /**
     * Read by onKeyUp on each key release, so it can be changed while the dialog is open.
     */
    public void setDismissOnBack(boolean isDismissWhenBackPressed) {
        dismissOnBack = isDismissWhenBackPressed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pins the window to the bottom at full width with wrapped height, and zeroes the decor
        // padding so it spans edge to edge, with the dialogStyle animations.
        setContentView(R.layout.dialog_playlistdialog);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogStyle);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);


        // Runs last so the content view it searches already exists.
        initViews();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Returning true for back stops Dialog's default key-up handling, which would otherwise
    	// cancel the dialog.
    	if (!dismissOnBack && keyCode == KeyEvent.KEYCODE_BACK)
    		return true;
        return super.onKeyUp(keyCode, event);
    }



}
