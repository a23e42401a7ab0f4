/*
 * Reads and writes the default preferences through type-matched get and put, and keeps a play
 * history per user as a JSON list of songs in a separate private preferences file, keyed by the
 * user's token. logPlay reads the list through getSongHistory, drops earlier plays of the song,
 * puts the song first, trims the list and writes it back. The history methods are static
 * synchronized, so they lock on the class and one read-modify-write in this process cannot
 * interleave with another. An empty token makes each history method do nothing or return an empty
 * list.
 */
package app.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.britenia.zanplayer.model.SongModel;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 偏好设置读写，以及按用户保存在本地的播放记录
 */
public class PlayLogger {

    /**
     * Name of the preferences file separate from the default one, where each key is a user token
     * and each value is that user's history as JSON.
     */
    private static final String HISTORY_PREFS = "play_history";

    /**
     * The history keeps the newest songs only.
     */
    private static final int MAX_HISTORY = 100;

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean contains(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    /**
     * The type of defaultValue picks the stored type, so the result can be cast to it.
     */
    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = getPreferences(context);
        // Types are tried in the order Boolean, Integer, Long, Float. The typed getters throw
        // ClassCastException when the key holds a value of another type.
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // Any other default reads as a string, so a Double default of 3.5 returns the stored
        // string or "3.5".
        return sp.getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // Mirrors get, so a value saved here reads back when get is given a default of the same
        // type; a null value goes through putString(null), which removes the key.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Puts the song first in the user's history. An earlier entry of the same song is dropped, so
     * each song appears once, at its latest play.
     */
    public static synchronized void logPlay(Context context, SongModel song, String userToken) {
        if (song == null || TextUtils.isEmpty(userToken)) {
            return;
        }
        ArrayList<SongModel> history = getSongHistory(context, userToken);
        String songId = String.valueOf(song.songId);
        // Runs backwards so that removing an entry does not skip the one after it; ids are
        // compared as text, so even null ids match each other as "null".
        for (int i = history.size() - 1; i >= 0; i--) {
            if (songId.equals(String.valueOf(history.get(i).songId))) {
                history.remove(i);
            }
        }
        // With 100 songs stored and a new song, the list grows to 101 and the loop below drops the
        // oldest.
        history.add(0, song);
        while (history.size() > MAX_HISTORY) {
            history.remove(history.size() - 1);
        }
        context.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE).edit()
                .putString(userToken, JsonUtils.toJson(history, new TypeToken<ArrayList<SongModel>>() {
                }.getType()))
                .apply();
    }

    /**
     * The user's history, newest first; empty when nothing was played.
     */
    public static synchronized ArrayList<SongModel> getSongHistory(Context context, String userToken) {
        ArrayList<SongModel> history = null;
        if (!TextUtils.isEmpty(userToken)) {
            String json = context.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE).getString(userToken, null);
            if (json != null) {
                // Text that is not valid JSON for the list makes fromJson return null, which
                // becomes an empty list below.
                history = JsonUtils.fromJson(json, new TypeToken<ArrayList<SongModel>>() {
                }.getType());
            }
        }
        return history == null ? new ArrayList<SongModel>() : history;
    }

    public static synchronized void clearSongHistory(Context context, String userToken) {
        if (TextUtils.isEmpty(userToken)) {
            return;
        }
        context.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE).edit().remove(userToken).apply();
    }
}
