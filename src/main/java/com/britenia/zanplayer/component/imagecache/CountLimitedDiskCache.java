/*
 * Tracks the cached files in one directory by last-use time, and deletes the older half once their
 * count reaches a limit. initialize resets the state and loads the saved key order and timestamps
 * from .dirinfo. It then runs trimToLimit, which adds untracked files, re-sorts when needed, trims
 * and writes .dirinfo back. Once initialization is done, markUsed moves a key to the front. The
 * timestamps map is also the lock that guards keyOrder, currentSize and initialized.
 */
package com.britenia.zanplayer.component.imagecache;

import app.display.FileDeleter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class CountLimitedDiskCache {
	public final static String LOG_TAG = "ThumbnailCountLimitedDiskCacheLRU";
  
	/**
	 * LRU entry class
	 */
	private class FileEntry implements Comparable<FileEntry> {
		public String uri;
		public Long lastModified;

		public FileEntry(String uri, Long lastModifiedStamp) {
			this.uri = uri;
			this.lastModified = lastModifiedStamp;
		}

		@Override
		public int compareTo(FileEntry arg0) {
			// The comparison is negated so that Collections.sort puts the newest first: stamps 100
			// and 200 sort as 200, 100.
			return -lastModified.compareTo(arg0.lastModified);
		}
	}

	protected File cacheDir;
	/**
	 * The entry count at which trimToLimit removes half of the tracked files.
	 */
	private final int sizeLimit;
	/**
	 * The sum of getItemSize over the tracked files; while getItemSize returns 1, this is a file
	 * count.
	 */
	private final AtomicLong currentSize;
	private Map<String, Long> timestamps = Collections.synchronizedMap(new HashMap<String, Long>());
	/**
	 * Keys ordered newest first: index 0 is the most recently used, and trimming deletes from the
	 * end.
	 */
	private ArrayList<String> keyOrder = new ArrayList<String>();
	/**
	 * False until trimToLimit finishes; while it is false, markUsed and saveDirInfo do nothing.
	 */
	private boolean initialized = false;

	public CountLimitedDiskCache(File cacheDir, int sizeLimit) {
		this.cacheDir = cacheDir;
		this.sizeLimit = sizeLimit;
		currentSize = new AtomicLong();
		initialize();
	}

	/**
	 * Read directory info from $cacheDir/.dirinfo and store it. Skips non-existing items from directory info if any.
	 * This info is needed to trim the cache later.
	 * 
	 * @return true if the directory info was read completely
	 */
	private boolean loadDirInfo() {
		String dirInfoName = cacheDir + "/.dirinfo";
		long totalLength = 0;
		int numFiles = 0;
		boolean ok = true;
		DataInputStream is = null;

		synchronized (timestamps) {
			try {
				is = new DataInputStream(new BufferedInputStream(new FileInputStream(dirInfoName)));
				// The format is an int entry count, then two fields per entry, each an int id, an
				// int length and a payload. A key payload is length bytes; a timestamp payload is
				// one long, whatever its length says.
				int numEntries = is.readInt();
				long lastModifiedStamp = 0;
				String lastModifiedUri = null;

				while (numEntries != 0 && ok) {
					// numFiles counts the fields left in the current entry; an unknown id or a
					// non-positive length stops the whole load.
					numFiles = 2;
					while (numFiles != 0 && ok) {
						int fieldId = is.readInt();
						int fieldLen = is.readInt();
						if (fieldLen <= 0) {
							ok = false;
							break;
						}
						if (fieldId == TYPE_KEY) {
							byte[] array = new byte[fieldLen];
							if (fieldLen == is.read(array)) {
								lastModifiedUri = new String(array);
							} else {
								ok = false;
								break;
							}
						} else if (fieldId == TYPE_TIMESTAMP) {
							lastModifiedStamp = is.readLong();
						} else {
							ok = false;
							break;
						}
						numFiles--;
					}

					// Entries whose file length reads as 0 are skipped, so deleted files drop out
					// of the index.
					if (ok && 0 != FileDeleter.getFileLength(lastModifiedUri)) {
						timestamps.put(lastModifiedUri, lastModifiedStamp);
						keyOrder.add(lastModifiedUri);
						totalLength += getItemSize(lastModifiedUri);
					}

					numEntries--;
				}

			} catch (Exception e) {
				ok = false;
				e.printStackTrace();
			} finally {
				if (is != null)
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			// When the read fails, the entries already added stay, but currentSize keeps its
			// previous value.
			if (ok) {
				currentSize.set(totalLength);
			}
		}

		return ok;
	}

	/**
	 * Field ids shared by loadDirInfo and saveDirInfo.
	 */
	public final static int TYPE_KEY = 0;
	public final static int TYPE_TIMESTAMP = 1; // Timestamp should be 64 bits

	/**
	 * Holds the lock for the whole pass. keyOrder is re-sorted only when syncWithFiles found new
	 * files; otherwise the order loaded from .dirinfo is kept.
	 */
	private void trimToLimit() {
		synchronized (timestamps) {
			// Sync timestamp
			if (syncWithFiles()) {
				// Rebuild the key order from the timestamps
				ArrayList<FileEntry> list = new ArrayList<FileEntry>();
				for (String key : timestamps.keySet()) {
					long stamp = timestamps.get(key);
					FileEntry fd = new FileEntry(key, stamp);
					list.add(fd);
				}

				// Sort by timestamp, newest first
				keyOrder.clear();
				Collections.sort(list);
				for (FileEntry fd : list) {
					keyOrder.add(fd.uri);
				}
				list.clear();
			}

			// Trim 1/2 files
			if (sizeLimit <= keyOrder.size()) {
				int targetCount = keyOrder.size() / 2;
				for (int i = keyOrder.size() - 1; i > 0; i--) {
					if (targetCount <= 0)
						break;
					FileDeleter.delete(keyOrder.get(i));
					timestamps.remove(keyOrder.get(i));
					currentSize.set(currentSize.get() - getItemSize(keyOrder.get(i)));
					keyOrder.remove(i);
					targetCount--;
				}
			}
			initialized = true;
		}

		// Runs after initialized is set, so the save is not skipped; saveDirInfo takes the lock
		// itself.
		saveDirInfo();
	}

	private void resetState() {
		synchronized (timestamps) {
			timestamps.clear();
			keyOrder.clear();
			currentSize.set(0);
			initialized = false;
		}
	}

	/**
	 * To sync timestamp with files
	 * 
	 */
	private boolean syncWithFiles() {
		// Adds each file that is missing from timestamps, using its file-system modified time, and
		// recounts currentSize from the directory while skipping .nomedia and .dirinfo. Returns
		// true only when a file was added.
		File[] files = cacheDir.listFiles();
		boolean filesChanged = false;
		if (files != null) {
			long totalSize = 0;

			for (File f : files) {
				if (f.getPath().endsWith(".nomedia") || f.getPath().endsWith(".dirinfo")) // NOTE skip nomedia
					continue;
				totalSize += getItemSize(f.getPath());
				if (timestamps.get(f.getPath()) == null) {
					timestamps.put(f.getPath(), f.lastModified());
					filesChanged = true;
				}
			}
			currentSize.set(totalSize);
		}
		return filesChanged;
	}

	public void clearCache() {
		// resetState clears initialized, so markUsed and saveDirInfo are no-ops until initialize
		// runs again; .dirinfo is deleted along with the other files.
		resetState();
		synchronized (timestamps) {
			File[] files = cacheDir.listFiles();
			if (files != null) {
				for (File f : files) {
					f.delete();
				}
			}
		}
	}

	/**
	 * Updates given files timestamp
	 * 
	 * @param uri
	 *            to add
	 */
	public void markUsed(String uri) {
		// Calls made before initialization completes are dropped, not queued.
		if (!initialized)
			return;
		long currentTime = System.currentTimeMillis();
		synchronized (timestamps) {
			// Change key order
			if (timestamps.get(uri) != null) {
				timestamps.remove(uri);
				keyOrder.remove(uri);
			}
			// Inserting at index 0 keeps keyOrder newest first without re-sorting.
			keyOrder.add(0, uri);

			// Generate timestamp
			timestamps.put(uri, currentTime);
		}
	}

	/**
	 * Write sorted keys and timestamps into dirinfo file
	 */
	public void saveDirInfo() {
		String dirInfoName = cacheDir + "/.dirinfo";
		String tempName = dirInfoName + "_bak";
		// Nothing is written before initialization or when no keys are tracked, so any existing
		// .dirinfo stays as it is.
		if (!initialized)
			return;
		synchronized (timestamps) {
			if (timestamps.size() == 0)
				return;
			DataOutputStream os = null;
			try {
				os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempName)));
				os.writeInt(timestamps.size());
				for (int i = 0; i < keyOrder.size(); i++) {
					if (timestamps.get(keyOrder.get(i)) != null) {
						String s = keyOrder.get(i);
						os.writeInt(TYPE_KEY);
						os.writeInt(s.length());
						os.write(s.getBytes());
						long stamp = timestamps.get(s);
						os.writeInt(TYPE_TIMESTAMP);
						// The timestamp field length is written as 64 (bits); loadDirInfo only
						// checks that it is positive, then reads one long.
						os.writeInt(64);
						os.writeLong(stamp);
					}
				}
				// Replace the old dirinfo only after a complete write
				FileDeleter.delete(dirInfoName);
				new File(tempName).renameTo(new File(dirInfoName));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Called from the constructor; a later call discards the in-memory state and reloads it from
	 * disk.
	 */
	public void initialize() {
		resetState();
		loadDirInfo();
		trimToLimit();
	}

	/**
	 * The weight of one entry. Returning 1 makes currentSize a file count; subclasses may override
	 * it.
	 */
	protected int getItemSize(String key) {
		return 1;
	}
}
