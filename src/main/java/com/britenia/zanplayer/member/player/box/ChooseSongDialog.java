/*
 * Shows the player's playlist as ChooseSongAdapter rows in a full-width dialog pinned to the
 * bottom of the screen. The constructor subscribes the dialog to PlayerManager2 task events.
 * onCreate sets the layout and window, then calls initViews, which wires the buttons and fills the
 * adapter from getPlaylist. Before the add button reads the selection, it checks
 * LoginHelper.hasBduss and sends the user to login if that fails. dismiss unsubscribes from the
 * player in the same step that closes the dialog.
 */
package com.britenia.zanplayer.member.player.box;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.player.TaskListener;
import com.britenia.zanplayer.member.player.event.PlayerEvent;
import com.britenia.zanplayer.model.BoxListModel;
import com.britenia.zanplayer.utils.ToastUtils;
import com.britenia.zanplayer.widget.slidinguppanel.SlidingUpPanelLayout;
import com.zms.android.R;

/**
 * Bottom dialog listing the player's current playlist with every song preselected. The add button
 * passes the selected id string to pageCallback.openChooseBox.
 */
public class ChooseSongDialog extends Dialog implements TaskListener {
    private Context context;

    private Button selectAllButton;
    private Button addButton;
    private ChooseSongAdapter adapter;
    private PlayerManager2 playerController = null;
    /**
     * When false, onKeyUp consumes the back key so the dialog stays open.
     */
    private boolean dismissWhenBackPressed;
    /**
     * Starts true to match the rows being ticked in initViews; each press of the select button
     * flips it, and the button label then offers the opposite action.
     */
    private boolean selectAll = true;
    private BoxListModel boxListModel = null;

    protected MainPageCallback pageCallback = null;

    /**
     * Cancels on an outside touch and records an Activity context as owner, which dismiss checks
     * before closing. It registers as a player task listener until dismiss removes it.
     */
    public ChooseSongDialog(Context context, MainPageCallback iFragmentPageCallback) {
        super(context, R.style.Theme_Light_Dialog);
        dismissWhenBackPressed = true;
        this.context = context;
        pageCallback = iFragmentPageCallback;

        setCanceledOnTouchOutside(true);
        if (context instanceof Activity) {
            this.setOwnerActivity((Activity) context);
        }
        playerController = PlayerManager2.getInstance(this.context.getApplicationContext());
        playerController.addListener(this);
    }

    private void initViews() {
        selectAllButton = (Button) findViewById(R.id.btn_select);
        // Flips selectAll and applies it to every row: true ticks all rows and labels the button
        // unselect_all, false clears them and labels it select_all. Per-row clicks do not change
        // this flag.
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAll = !selectAll;
                if (adapter != null) {
                    if (selectAll) {
                        selectAllButton.setText(R.string.unselect_all);
                        adapter.selectAll();
                    } else {
                        selectAllButton.setText(R.string.select_all);
                        adapter.deselectAll();
                    }
                }
            }
        });

        addButton = (Button) findViewById(R.id.btn_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a login token, the dialog shows a toast, collapses the sliding panel,
                // opens login and closes without reading the selection. With a null pageCallback
                // this branch is skipped.
                if (!LoginHelper.getInstance(ChooseSongDialog.this.context).hasBduss()
                        && pageCallback != null) {
                    ToastUtils.show(ChooseSongDialog.this.context, "请先登录再创建歌单");
                    pageCallback.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    pageCallback.openLogin();
                    dismiss();
                    return;
                }
                // songs stays null if no adapter exists. TextUtils.isEmpty treats null and ""
                // alike, so a missing adapter and no ticked rows both show the select_song toast.
                String songs = null;
                if (adapter != null) {
                    songs = adapter.getSelectedSongIds();
                }

                if (TextUtils.isEmpty(songs)) {
                    Toast.makeText(context, R.string.select_song, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // The dialog stays open when there is no callback to receive the ids.
                    if (pageCallback != null) {
                        pageCallback.openChooseBox(songs);
                        dismiss();
                    }
                }
            }
        });

        Button buttonClose = (Button) findViewById(R.id.btn_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Order: attach the adapter to the list, fill it from the current playlist, then call
        // selectAll so every row is ticked and redrawn.
        adapter = new ChooseSongAdapter(context);

        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        listView.setAdapter(adapter);

        adapter.setData(playerController.getPlaylist());

        TextView emptyTextview = (TextView) findViewById(R.id.textview_empty);
        // The empty view shows whenever the adapter reports zero rows, as with an empty or null
        // playlist.
        listView.setEmptyView(emptyTextview);

        adapter.selectAll();
    }

    @Override
    public void onTaskEvent(final PlayerTask task, PlayerEvent event,
            long param1, long param2) {
        // Events without a task are ignored. For event id 6, the task's song id goes to the
        // adapter as the playing id, which triggers a redraw.
        if (task == null) {
            return;
        }
        if (event.getEventId() == 6 && adapter != null) {
            adapter.setPlayingId(task.mSongId);
        }
    }

    @Override
    public void dismiss() {
        // Closes only while the dialog is showing and the owner activity exists and is not
        // finishing. Removing the player listener here ties unsubscribing to the actual close.
        if (this.getOwnerActivity() != null && !this.getOwnerActivity().isFinishing()) {
            if (isShowing()) {
                playerController.removeListener(this);
                super.dismiss();
            }
        }
    }

    public void setDismissWhenBackPressed(boolean dismissWhenBackPressed) {
        this.dismissWhenBackPressed = dismissWhenBackPressed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, whose findViewById calls read it.
        setContentView(R.layout.dialog_choosesong_dialog);

        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogStyle); // 添加动画

        // With decor padding removed and width set to MATCH_PARENT, the dialog spans the screen
        // edge to edge; WRAP_CONTENT keeps its height to the list and buttons.
        window.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 设置宽度

        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        initViews();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the back key is consumed, and only when dismissWhenBackPressed is false; every
        // other key-up goes to Dialog's default handling.
        if (!dismissWhenBackPressed && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }
}
