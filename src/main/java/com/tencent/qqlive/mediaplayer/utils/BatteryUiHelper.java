/*
 * Passes battery status and charge percentage to a listener from ACTION_BATTERY_CHANGED
 * broadcasts. toRegisterBatteryReceiver builds and registers the receiver, and unRegisterBattery
 * removes it. release also drops the listener, so any broadcast that still arrives is ignored.
 */
package com.tencent.qqlive.mediaplayer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryUiHelper {
	IntentFilter batteryLevelFilter = new IntentFilter(
			Intent.ACTION_BATTERY_CHANGED);
	int status = -1;
	int rawlevel = -1;
	int level = -1;
	BroadcastReceiver batteryLevelReceiver;
	private Context mContext;
	private OnBatteryChangeListener mOnBatteryChangeListener;

	public interface OnBatteryChangeListener {
		void onUpdateLevel(int status, int level);
	}

	public BatteryUiHelper(Context c, OnBatteryChangeListener it) {
		mContext = c;
		mOnBatteryChangeListener = it;
	}

	public void release() {
		unRegisterBattery();
		mOnBatteryChangeListener = null;
	}

	/**
	 * Call this once between unregistrations: the field keeps only the latest receiver, and that
	 * is the one unRegisterBattery removes.
	 */
	public void toRegisterBatteryReceiver() {
		batteryLevelReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				level = -1;
				// Scales the raw level to a percentage: raw 45 with scale 50 gives 90. A missing
				// level or a missing or zero scale leaves -1.
				if (rawlevel >= 0 && scale > 0) {
					level = (rawlevel * 100) / scale;
				}
				if (mOnBatteryChangeListener != null) {
					mOnBatteryChangeListener.onUpdateLevel(status, level);
				}
			}
		};
		mContext.registerReceiver(batteryLevelReceiver, batteryLevelFilter);
	}

	public void unRegisterBattery() {
		// 反注册电池电量广播
		if (batteryLevelReceiver != null) {
			mContext.unregisterReceiver(batteryLevelReceiver);
			batteryLevelReceiver = null;
		}
	}
}
