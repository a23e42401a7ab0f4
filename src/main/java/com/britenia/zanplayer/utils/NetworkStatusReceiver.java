package com.britenia.zanplayer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.display.NetworkUtils;

/**
 * Connectivity receiver for screens that reload when the network changes. The sticky broadcast
 * delivered on register only records the current network; later broadcasts report a change of
 * network type to onNetworkChanged, and a lost connection to onUnknownNetwork.
 */
public class NetworkStatusReceiver extends BroadcastReceiver {

	public interface Listener {
		void onNetworkChanged(String networkType);

		void onUnknownNetwork();
	}

	private final Listener listener;
	private String lastNetworkType;

	public NetworkStatusReceiver(Listener listener) {
		this.listener = listener;
	}

	public static void register(Context context, NetworkStatusReceiver receiver) {
		context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static void unregister(Context context, NetworkStatusReceiver receiver) {
		context.unregisterReceiver(receiver);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		String networkType = (info != null && info.isConnected()) ? NetworkUtils.getNetworkType(context) : null;
		if (isInitialStickyBroadcast()) {
			lastNetworkType = networkType;
			return;
		}
		if (networkType == null) {
			lastNetworkType = null;
			if (listener != null) {
				listener.onUnknownNetwork();
			}
		} else if (!networkType.equals(lastNetworkType)) {
			lastNetworkType = networkType;
			if (listener != null) {
				listener.onNetworkChanged(networkType);
			}
		}
	}
}
