/*
 * Sleep-timer screen: a list of preset durations, a custom-duration dialog and a toggle saved as
 * the stop-on-finish preference. On open it asks PlayerManager2 for the current timer type and
 * marks the matching item, and it shows the remaining time posted on the timer event. A choice
 * first starts the player's sleep timer with its minutes, then stores the type in the player and
 * updates the selection; the custom item does this only once the dialog reports minutes. The
 * stop-on-finish flag is kept in preferences, not in the player.
 */
package com.britenia.zanplayer.main;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;

import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.utils.FileSizeUtils;
import com.britenia.zanplayer.utils.PrefUtils;
import com.britenia.zanplayer.view.TimerItemView;
import com.britenia.zanplayer.widget.CustomTimerDialog;
import com.zms.android.R;

import com.britenia.zanplayer.utils.AppUtils;
import app.event.LiveEventBus;

public class TimerActivity extends BaseActivity implements OnClickListener {

    private TextView timerTipView;
    private TimerItemView noTimerItem;
    private TimerItemView timer10Item;
    private TimerItemView timer20Item;
    private TimerItemView timer30Item;
    private TimerItemView timer60Item;
    private TimerItemView timer90Item;
    private TimerItemView customTimerItem;
    private View stopSettingButton;
    private CustomTimerDialog timerDialog;
    /**
     * Mirrors the stop-on-finish preference; loaded in initViews, then flipped and saved on each
     * tap of the setting button.
     */
    private boolean stopOnFinish = false;

    /**
     * Timer type codes stored in and read back from PlayerManager2; updateSelection maps each to
     * its item, and any other value selects nothing.
     */
    private final int typeNone = 0;
    private final int type10Min = 1;
    private final int type20Min = 2;
    private final int type30Min = 3;
    private final int type60Min = 4;
    private final int type90Min = 5;
    private final int typeCustom = 6;

    PlayerManager2 playerController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        if (findViewById(R.id.ll_base) != null) {
            findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        initViews();
        playerController = PlayerManager2.getInstance(this);
        // Without a player the screen shows the none item, and later choices only change the
        // selection.
        if (playerController != null) {
            updateSelection(playerController.getTimerType());
        } else {
            updateSelection(0);
        }
        // Shows the remaining time that PlayerManager2 posts each second; 0 clears the tip.
        LiveEventBus.get().with("timer", Long.class).observe(this, new Observer<Long>() {

            @Override
            public void onChanged(Long time) {
                timerTipView.setText(time > 0 ? getString(R.string.timer_tip, FileSizeUtils.formatTime(time)) : "");
            }
        });
    }

    @NonNull
    private void initViews() {
        ((TextView) findViewById(R.id.textview_title)).setText(R.string.title_timer_stop);
        findViewById(R.id.btn_back).setOnClickListener(this);
        timerTipView = (TextView) findViewById(R.id.timerTip);
        noTimerItem = (TimerItemView) findViewById(R.id.item_none);
        timer10Item = (TimerItemView) findViewById(R.id.item_10min);
        timer20Item = (TimerItemView) findViewById(R.id.item_20min);
        timer30Item = (TimerItemView) findViewById(R.id.item_30min);
        timer60Item = (TimerItemView) findViewById(R.id.item_60min);
        timer90Item = (TimerItemView) findViewById(R.id.item_90min);
        customTimerItem = (TimerItemView) findViewById(R.id.item_custom);
        stopSettingButton = findViewById(R.id.btn_stop_setting);
        noTimerItem.setOnClickListener(this);
        timer10Item.setOnClickListener(this);
        timer20Item.setOnClickListener(this);
        timer30Item.setOnClickListener(this);
        timer60Item.setOnClickListener(this);
        timer90Item.setOnClickListener(this);
        customTimerItem.setOnClickListener(this);
        stopSettingButton.setOnClickListener(this);
        timerDialog = new CustomTimerDialog(this);
        // The custom item is selected only from this callback, not on the tap that opens the
        // dialog.
        timerDialog.setListener(new CustomTimerDialog.CustomTimeListener() {
            @Override
            public void onTimeSet(int minutes) {
                setTimerMinutes(minutes);
                applyTimerType(typeCustom);
            }
        });
        stopOnFinish = PrefUtils.getStopOnFinish(this);
        stopSettingButton.setSelected(stopOnFinish);
    }

    private void updateSelection(int type) {
        if (type == typeNone) {
            noTimerItem.select();
        } else if (type == type10Min) {
            timer10Item.select();
        } else if (type == type20Min) {
            timer20Item.select();
        } else if (type == type30Min) {
            timer30Item.select();
        } else if (type == type60Min) {
            timer60Item.select();
        } else if (type == type90Min) {
            timer90Item.select();
        } else if (type == typeCustom) {
            customTimerItem.select();
        }
    }

    /**
     * Stores the type in the player when there is one, then updates the selection even without a
     * player.
     */
    private void applyTimerType(int timerType) {
        if (playerController != null) {
            playerController.setTimerType(timerType);
        }
        updateSelection(timerType);
    }

    private void showCustomDialog() {
        timerDialog.show();
    }

    /**
     * Minutes go straight to startSleepTimer.
     */
    private void setTimerMinutes(int minutes) {
        if (playerController != null) {
            playerController.startSleepTimer(minutes);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.item_none:
                // Each preset starts the timer with its minutes and then records its type; the
                // none item passes 0 minutes with type 0.
                setTimerMinutes(0);
                applyTimerType(typeNone);
                break;
            case R.id.item_10min:
                setTimerMinutes(10);
                applyTimerType(type10Min);
                break;
            case R.id.item_20min:
                setTimerMinutes(20);
                applyTimerType(type20Min);
                break;
            case R.id.item_30min:
                setTimerMinutes(30);
                applyTimerType(type30Min);
                break;
            case R.id.item_60min:
                setTimerMinutes(60);
                applyTimerType(type60Min);
                break;
            case R.id.item_90min:
                setTimerMinutes(90);
                applyTimerType(type90Min);
                break;
            case R.id.item_custom:
                showCustomDialog();
                break;
            case R.id.btn_stop_setting:
                // Flips the flag, shows it on the button and saves it at once, so it outlasts the
                // screen.
                stopOnFinish = !stopOnFinish;
                stopSettingButton.setSelected(stopOnFinish);
                PrefUtils.setStopOnFinish(this, stopOnFinish);
                break;
            default:
                break;
        }
    }

}
