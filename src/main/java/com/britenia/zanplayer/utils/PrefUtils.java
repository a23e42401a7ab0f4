package com.britenia.zanplayer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.britenia.zanplayer.business.player.PlayerManager2;

/**
 * Small values in the default shared preferences: generic get/put, and the player's saved
 * playlist, index, play mode and stop-after-song setting.
 */
public class PrefUtils {
	private static final String KEY_PLAYLIST = "player_playlist";
	private static final String KEY_PLAY_INDEX = "player_play_index";
	private static final String KEY_PLAY_MODE = "player_play_mode";
	private static final String KEY_STOP_ON_FINISH = "player_stop_on_finish";

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return getPrefs(context).getBoolean(key, defaultValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static int getInt(Context context, String key, int defaultValue) {
		return getPrefs(context).getInt(key, defaultValue);
	}

	public static void putInt(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	/**
	 * The playlist as the JSON that savePlaylistJson stored, or null when none is saved.
	 */
	public static String getSavedPlaylist(Context context) {
		return getPrefs(context).getString(KEY_PLAYLIST, null);
	}

	public static void savePlaylistJson(Context context, String json) {
		getPrefs(context).edit().putString(KEY_PLAYLIST, json).commit();
	}

	public static int getSavedPlayIndex(Context context) {
		return getInt(context, KEY_PLAY_INDEX, 0);
	}

	public static void savePlayIndex(Context context, int index) {
		putInt(context, KEY_PLAY_INDEX, index);
	}

	/**
	 * Defaults to list loop, the player's own starting mode.
	 */
	public static int getSavedPlayMode(Context context) {
		return getInt(context, KEY_PLAY_MODE, PlayerManager2.MODE_LIST_LOOP);
	}

	public static void savePlayMode(Context context, int mode) {
		putInt(context, KEY_PLAY_MODE, mode);
	}

	/**
	 * Whether the sleep timer lets the current song finish before stopping. Set on the timer
	 * screen and read by the player when the timer runs out.
	 */
	public static boolean getStopOnFinish(Context context) {
		return getBoolean(context, KEY_STOP_ON_FINISH, false);
	}

	public static void setStopOnFinish(Context context, boolean stopOnFinish) {
		putBoolean(context, KEY_STOP_ON_FINISH, stopOnFinish);
	}

	/**
	 * Drops what savePlayState wrote: the playlist, its index and the play mode.
	 */
	public static void clearSavedState(Context context) {
		getPrefs(context).edit().remove(KEY_PLAYLIST).remove(KEY_PLAY_INDEX).remove(KEY_PLAY_MODE).commit();
	}
}
