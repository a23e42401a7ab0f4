/*
 * Keeps app settings and login fields in the default SharedPreferences of a Context, normally
 * reached through the one instance that getInstance creates on first use. Every setter writes
 * through the single Editor made in the constructor and commits at once, and the getters read each
 * key back with its own default. List settings (music folder filters and search history) are
 * stored as one string: joinList builds it, splitToList parses it, and intersectLists and
 * containsFlags compare such lists. Change listeners can go straight to the preferences, or
 * through addChangeListener and removeChangeListener, which also track them in a weak-reference
 * list.
 */
package com.britenia.zanplayer.business.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class AppSettings
{
	// 定义应用设置项Key
	public static final String zanMp3VersionKey = "zan_mp3_version";
	// 自动下载图片
	public static final String autoDownloadImageKey = "auto_download_image";
	// 自动下载歌词
	public static final String autoDownloadLyricKey = "auto_download_lyric";
	// 下载目录
	public static final String downloadDirectoryKey = "download_directory";
	// 音乐文件夹过滤项
	public static final String musicDirectoryFilterKey = "music_directory_filter";
	// 音乐文件最小大小过滤项
	public static final String musicSizeFilterKey = "music_size_filter";
	// 第一次启动
	public static final String firstLaunchKey = "first_launch";
	// 最新版本
	public static final String latestVersionKey = "latest_version";
	// 播放完关闭程序
	public static final String musicAutocloseFilterKey = "music_autoclose_filter";
	// 用户登录level，0：没有登录；1：用户登录；
	public static final String userLoginStatusKey = "user_login_status";
	// 自动缓存播放列表
	public static final String autoDownloadPlayKey = "auto_download_play";
	// 新添加音乐列表日期
	public static final String recentlyAddedDaysKey = "recently_added_days";
	// 搜索历史
	public static final String searchHistoryKey = "search_history";
	// 搜索历史分隔符
	public static final String searchHistorySeparator = ";\n";
	// 列表元素分隔符
	public static final String listSeparator = ";";
	// 音乐缓存文件总大小
	public static final String totalCacheSizeKey = "total_cache_size";

	// 用户登录记录
	public static final String userLoginBdussKey = "user_login_bduss";
	public static final String userNameKey = "user_name";
	public static final String userPwdKey = "user_pwd";
	public static final String userNicknameKey = "user_nickname";
	public static final String userUinKey = "user_uin";
	public static final String userLoginPtokenKey = "user_login_ptoken";
	public static final String userLoginStokenKey = "user_login_stoken";
	
	public final static boolean enabledFlag = true;
	
	/**
	 * Values stored under userLoginStatusKey; getUserLoginStatus falls back to loginLevelNone when
	 * nothing is stored.
	 */
	public final static int loginLevelNone = 0;
	public final static int loginLevelUser = 1;
	
	/**
	 * Returned by getRecentlyAddedDays until setRecentlyAddedDays stores a value.
	 */
	public final static int recentlyAddedDaysDefault = 14;
	public final static long musicSizeFilterDefault = 500;
	
	// 静态实例
	private static AppSettings instance = null;

	// 属性
	private SharedPreferences preferences;
	/**
	 * All setters share this one Editor, so each setter commits right after its puts. Otherwise
	 * puts from different setters would pile up in the same pending batch.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Weak references keep this list from holding listeners alive. It is only used to detect
	 * duplicates in addChangeListener and to find entries in removeChangeListener.
	 */
	private ArrayList<WeakReference<SharedPreferences.OnSharedPreferenceChangeListener>> listeners;

	/**
	 * Binds to the default preferences of the given context and makes the shared Editor.
	 */
	public AppSettings(Context context)
	{
		listeners = new ArrayList<WeakReference<OnSharedPreferenceChangeListener>>();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();
	}

	/**
	 * Appends each non-empty item followed by the separator, the last one included. For example,
	 * ["a", "", "b"] with ";" gives "a;b;". A null or empty list gives "".
	 */
	public static String joinList(ArrayList<String> originList, String separator)
	{
		String joinedString = "";

		if (originList == null || originList.size() == 0)
		{
			return joinedString;
		}

		StringBuilder builder = new StringBuilder();

		Iterator<String> listIterator = originList.iterator();
		while (listIterator.hasNext())
		{
			String item = (String) listIterator.next();
			if (!TextUtils.isEmpty(item))
			{
				builder.append(item).append(separator);
			}
		}

		joinedString = builder.toString();
		return joinedString;
	}

	/**
	 * Returns null rather than an empty list for empty input, so callers must check for null.
	 * String.split takes a regex, but ";" and ";\n" have no special characters, so they match
	 * literally.
	 */
	public static ArrayList<String> splitToList(String originString, String separator)
	{
		ArrayList<String> splitedList = null;

		if (TextUtils.isEmpty(originString) || TextUtils.isEmpty(separator))
		{
			return splitedList;
		}
		String[] splitedArray = originString.split(separator);

		// A string made only of separators, such as ";;", splits to a zero-length array, so the
		// method returns null here.
		if (splitedArray.length == 0)
		{
			return splitedList;
		}

		splitedList = new ArrayList<String>();
		for (int i = 0; i < splitedArray.length; i++)
		{
			String item = splitedArray[i];
			if (!TextUtils.isEmpty(item))
			{
				// Empty pieces are dropped, so "a;;b;" reads back as ["a", "b"].
				splitedList.add(item);
			}
		}

		return splitedList;
	}

	/**
	 * 取list2中满足且属于list1子集的部分
	 * 
	 * @param list1
	 *            这个集合不会被修改
	 * @param list2
	 *            这个集合不会被修改
	 */
	public static ArrayList<String> intersectLists(ArrayList<String> list1, ArrayList<String> list2)
	{
		ArrayList<String> filtered = null;
		// If either list is null or empty, the result is null, not an empty list.
		if (list1 == null || list1.size() == 0 || list2 == null || list2.size() == 0)
		{
			return filtered;
		}

		filtered = new ArrayList<String>();
		// The result follows list2's order and keeps its duplicates. For example, list1 ["x","y"]
		// and list2 ["y","y","z"] give ["y","y"].
		for (int i = 0; i < list2.size(); i++)
		{
			// 判断list1.contains(item)
			String item = list2.get(i);
			if (!TextUtils.isEmpty(item) && (list1.contains(item) == true))
			{
				filtered.add(item);
			}
		}

		return filtered;
	}

	/**
	 * 判断list1中的每一个元素是否包含在list2中，返回一个flag数组，大小与list1相同
	 * 
	 * @param list1
	 *            这个集合不会被修改
	 * @param list2
	 *            这个集合不会被修改
	 */
	public static boolean[] containsFlags(ArrayList<String> list1,
			ArrayList<String> list2)
	{
		boolean[] flags = null;
		// A null or empty list1 gives null. A null list2 leaves every flag false. For example,
		// list1 ["a","b"] and list2 ["b"] give [false, true].
		if (list1 == null || list1.size() == 0)
		{
			return flags;
		}

		flags = new boolean[list1.size()];
		for (int i = 0; i < list1.size(); i++)
		{
			flags[i] = false;
			String item = list1.get(i);
			if (list2 != null && (list2.contains(item) == true))
			{
				flags[i] = true;
			}
		}

		return flags;
	}

	/**
	 * 取得AppSettings的静态实例
	 */
	public static synchronized AppSettings getInstance(Context context)
	{
		// Because the method is synchronized, concurrent first calls create only one instance.
		// Only the first caller's context is used, and later contexts are ignored.
		if (instance == null)
		{
			instance = new AppSettings(context);
		}
		return instance;
	}
	
	public String getUserUin(){
		return preferences.getString(userUinKey, "");
	}
	
	
	public boolean isFirstLaunch()
	{
		// Stored as an int, so an absent key reads as 1, which means first launch, until
		// markFirstLaunchDone writes 0.
		int flag = preferences.getInt(firstLaunchKey, 1);
		return (flag == 1);
	}

	public synchronized boolean removeChangeListener(
			OnSharedPreferenceChangeListener paramOnSharedPreferenceChangeListener)
	{
		boolean isRemoved = false;
		if (paramOnSharedPreferenceChangeListener == null)
		{
			return isRemoved;
		}
		// WeakReference比较的是引用对象本身，需按被引用的监听器查找
		Iterator<WeakReference<OnSharedPreferenceChangeListener>> refIterator = listeners.iterator();
		// The loop does not stop at the first match, so every entry whose referent is this
		// listener is removed. Cleared references never match a non-null listener, so they stay in
		// the list.
		while (refIterator.hasNext())
		{
			if (refIterator.next().get() == paramOnSharedPreferenceChangeListener)
			{
				refIterator.remove();
				isRemoved = true;
			}
		}
		// Unregisters from the preferences even when the listener was not in the list, for example
		// after registerChangeListener. The return value reflects only the list.
		preferences
				.unregisterOnSharedPreferenceChangeListener(paramOnSharedPreferenceChangeListener);
		return isRemoved;
	}

	public void setZanMp3Version(String appVersion)
	{
		// A null or empty version is ignored and the stored value is kept. setDownloadDirectory
		// and setLatestVersion do the same.
		if (TextUtils.isEmpty(appVersion))
		{
			return;
		}
		editor.putString(zanMp3VersionKey, appVersion);
		editor.commit();
	}

	public void setAutoDownloadImage(boolean isAuto)
	{
		editor.putBoolean(autoDownloadImageKey, isAuto);
		editor.commit();
	}

	public void setAutoDownloadLyric(boolean isAuto)
	{
		editor.putBoolean(autoDownloadLyricKey, isAuto);
		editor.commit();
	}

	public void setDownloadDirectory(String downloadDirPath)
	{
		if (TextUtils.isEmpty(downloadDirPath))
		{
			return;
		}
		editor.putString(downloadDirectoryKey, downloadDirPath);
		editor.commit();
	}

	public void setMusicDirectoryFilter(ArrayList<String> musicDirFilters)
	{
		// A null or empty list is stored as "", which getMusicDirectoryFilter reads back as null.
		String joinedFilters = joinList(musicDirFilters, listSeparator);

		editor.putString(musicDirectoryFilterKey, joinedFilters);
		editor.commit();
	}

	public void setMusicSizeFilter(long musicSizeFilter)
	{
		editor.putLong(musicSizeFilterKey, musicSizeFilter);
		editor.commit();
	}

	public void markFirstLaunchDone()
	{
		editor.putInt(firstLaunchKey, 0);
		editor.commit();
	}

	public void setLatestVersion(String lastestVersion)
	{
		if (TextUtils.isEmpty(lastestVersion))
		{
			return;
		}

		editor.putString(latestVersionKey, lastestVersion);
		editor.commit();
	}
	
	public void setUserLoginStatus(int loginStatus)
	{
		editor.putInt(userLoginStatusKey, loginStatus);
		editor.commit();
	}
	
	public void setAutoDownloadPlay(boolean isAutoDownloadPlay)
	{
		editor.putBoolean(autoDownloadPlayKey, isAutoDownloadPlay);
		editor.commit();
	}
	
	/**
	 * Set保存用户自定义的新添加的最终限定日期值。
	 * @param limitDays 新添加的最终限定日期值
	 */
	public void setRecentlyAddedDays(int limitDays)
	{
		editor.putInt(recentlyAddedDaysKey, limitDays);
		editor.commit();
	}
	
	public void setSearchHistory(ArrayList<String> searchHistoryList)
	{
		// Uses ";\n" as the separator, so an entry may contain a plain ";" and still read back
		// whole.
		String joinedHistory = joinList(searchHistoryList, searchHistorySeparator);
		
		editor.putString(searchHistoryKey, joinedHistory);
		editor.commit();
	}
	
	public void registerChangeListener(
			OnSharedPreferenceChangeListener paramOnSharedPreferenceChangeListener)
	{
		preferences
				.registerOnSharedPreferenceChangeListener(paramOnSharedPreferenceChangeListener);
	}
	
	/**
	 * Writes any key. getString returns "" for keys never set.
	 */
	public void setString(String key, String value)
	{
		editor.putString(key, value);
		editor.commit();
	}
	
	public void setTotalCacheSize(long size)
	{
		editor.putLong(totalCacheSizeKey, size);
		editor.commit();
	}
	
	public void setUserLoginBduss(String bduss)
	{
		editor.putString(userLoginBdussKey, bduss);
		editor.commit();
	}
	
	public void setLoginTokens(String bduss, String ptoken, String stoken)
	{
		editor.putString(userLoginBdussKey, bduss);
		editor.putString(userLoginPtokenKey, ptoken);
		editor.putString(userLoginStokenKey, stoken);
		// The three tokens go out in one commit, so they are written together.
		editor.commit();
	}
	
	public void setUserName(String userName)
	{
		editor.putString(userNameKey, userName);
		editor.commit();
	}
	
	public void setUserUin(String userUin)
	{
		editor.putString(userUinKey, userUin);
		editor.commit();
	}
	
	public synchronized boolean addChangeListener(
			OnSharedPreferenceChangeListener paramOnSharedPreferenceChangeListener)
	{
		boolean isAdded = false;
		if (paramOnSharedPreferenceChangeListener == null)
		{
			return isAdded;
		}
		// WeakReference比较的是引用对象本身，需按被引用的监听器查找
		boolean isListed = false;
		// Matches on the listener itself by identity, not on the WeakReference object.
		for (WeakReference<OnSharedPreferenceChangeListener> ref : listeners)
		{
			if (ref.get() == paramOnSharedPreferenceChangeListener)
			{
				isListed = true;
				break;
			}
		}
		if (!isListed)
		{
			WeakReference<OnSharedPreferenceChangeListener> listenerRef = new WeakReference<OnSharedPreferenceChangeListener>(
					paramOnSharedPreferenceChangeListener);
			isAdded = listeners.add(listenerRef);
		}
		// Registers with the preferences even if the listener was already in the list. The method
		// returns true only when a new entry was added to the list.
		preferences
				.registerOnSharedPreferenceChangeListener(paramOnSharedPreferenceChangeListener);
		return isAdded;
	}
	
	public void clearSearchHistory()
	{
		// Stores "", so getSearchHistory then returns null.
		editor.putString(searchHistoryKey, "");
		editor.commit();
	}
	
	public void unregisterChangeListener(
			OnSharedPreferenceChangeListener paramOnSharedPreferenceChangeListener)
	{
		preferences
				.unregisterOnSharedPreferenceChangeListener(paramOnSharedPreferenceChangeListener);
	}

	public boolean isAutoDownloadImage()
	{
		// With no stored value, image auto-download counts as on. isAutoDownloadLyric defaults the
		// same way, and isAutoDownloadPlay defaults to off.
		return preferences.getBoolean(autoDownloadImageKey, true);
	}

	public boolean isAutoDownloadLyric()
	{
		return preferences.getBoolean(autoDownloadLyricKey, true);
	}

	public ArrayList<String> getMusicDirectoryFilter()
	{
		String filters = preferences.getString(musicDirectoryFilterKey, "");

		return splitToList(filters, listSeparator);
	}

	/**
	 * 根据用户设置，过滤掉音乐文件夹, 参数数组不会被本方法修改内容
	 */
	public ArrayList<String> filterMusicDirectories(
			ArrayList<String> originDirectories)
	{
		// intersectLists walks the stored filters and keeps those that also appear in
		// originDirectories, in filter order. If no filters are stored, or originDirectories is
		// null or empty, the result is null.
		ArrayList<String> filters = getMusicDirectoryFilter();

		return intersectLists(originDirectories, filters);
	}

	public long getMusicSizeFilter()
	{
		return preferences.getLong(musicSizeFilterKey, musicSizeFilterDefault);
	}
	
	public String getLatestVersion()
	{
		// Returns the fixed default string until setLatestVersion stores a value.
		return preferences.getString(latestVersionKey, "1.2.0");
	}
	
	public int getUserLoginStatus()
	{
		return preferences.getInt(userLoginStatusKey, loginLevelNone);
	}
	
	public boolean isAutoDownloadPlay()
	{
		return preferences.getBoolean(autoDownloadPlayKey, false);
	}
	
	/**
	 * Get获取“新添加的歌曲列表”的最终限定日期值。
	 * 
	 * @return 最终限定日期值。
	 */
	public int getRecentlyAddedDays()
	{
		return preferences.getInt(recentlyAddedDaysKey, recentlyAddedDaysDefault);
	}
	
	public ArrayList<String> getSearchHistory()
	{
		String joinedHistory = preferences.getString(searchHistoryKey, "");
		return splitToList(joinedHistory, searchHistorySeparator);
	}
	
	public String getString(String key)
	{
		return preferences.getString(key, "");
	}
	
	public long getTotalCacheSize()
	{
		// A cache size that was never stored reads as 0.
		return preferences.getLong(totalCacheSizeKey, 0);
	}
	
	public String getUserLoginBduss()
	{
		return preferences.getString(userLoginBdussKey, "");
	}
	
	public String getUserName()
	{
		return preferences.getString(userNameKey, "");
	}
	
	public String getUserNickname()
	{
		return preferences.getString(userNicknameKey, "");
	}
	
	public String getUserLoginPtoken()
	{
		return preferences.getString(userLoginPtokenKey, "");
	}
	
	public String getUserPwd()
	{
		return preferences.getString(userPwdKey, "");
	}
	
	public String getUserLoginStoken()
	{
		return preferences.getString(userLoginStokenKey, "");
	}
}
