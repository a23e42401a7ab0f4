/*
 * Builds absolute folder paths under the external storage root: the app's download folder, a
 * britenia download folder that the download list also scans, and a cache folder.
 */
package com.britenia.zanplayer.business.download.storage;

import android.os.Environment;

/**
 * 
 * 管理应用文件存储路径
 *
 */
public class StoragePaths {

	
	/**
	 * @return 默认下载文件夹路径
	 */
	public static String getDownloadDir() {
		String storage_path=getExternalStoragePath();
		// Adds a separator only when the root lacks one, so /storage/emulated/0 becomes
		// /storage/emulated/0/zanplayer/Download/. Every path returned ends with a slash.
		if (!storage_path.endsWith("/")) {
			storage_path+="/";
		}
		storage_path+="zanplayer/Download/";
		return storage_path;
	}

	/**
	 * @return 兼容zanmeishi中的下载文件夹路径
	 */
	public static String getBriteniaDownloadDir() {
		String storage_path=getExternalStoragePath();
		if (!storage_path.endsWith("/")) {
			storage_path+="/";
		}
		storage_path+="britenia/download/";
		return storage_path;
	}
	
	/**
	 * @return 缓存文件夹路径
	 */
	public static String getCacheDir() {
		String storage_path = getExternalStoragePath();

		if (!storage_path.endsWith("/")) {
			storage_path += "/";
		}
		storage_path += "zanplayer/cache/";
		return storage_path;
	}
	
	/**
	 * @return SD卡地址
	 */
	public static String getExternalStoragePath() {
		// Reads the platform's primary external storage directory. Nothing here checks that it is
		// mounted or writable.
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
