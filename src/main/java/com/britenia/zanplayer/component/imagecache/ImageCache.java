/*
 * Caches decoded bitmaps in two memory tiers and can track their files on disk. Each key becomes a
 * file path, an internal or external ImageCache directory plus the md5 of the key, and that path
 * keys both memory maps and the disk index. putBitmap stores into the hard map, whose evictions
 * move bitmaps into the soft map of BitmapReferences. getBitmap checks the hard map, then the soft
 * map, and marks each hit as used in CountLimitedDiskCache. The disk cache exists only after
 * initDiskCache is called with a positive disk entry limit.
 */
package com.britenia.zanplayer.component.imagecache;

import android.graphics.Bitmap;

import app.display.AppBootstrap;
import app.display.FileDeleter;
import com.britenia.zanplayer.business.download.storage.StoragePaths;
import com.britenia.zanplayer.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageCache {
	private static final float LOAD_FACTOR = 0.75f;

    public static final String CACHE_DIR_NAME = "ImageCache";
	
	protected CountLimitedDiskCache diskCache = null;
	/**
	 * Access-ordered, so iteration runs from least to most recently used.
	 */
	protected LinkedHashMap<String, Bitmap> memoryCache; // 保证读写的同步
	protected LinkedHashMap<String, BitmapReference> softCache; // 保证读写的同步
	protected ReferenceQueue<Bitmap> referenceQueue; // 保证读写的同步

	protected int maxMemoryEntries = 0;
	protected int maxDiskEntries = 0;
	private boolean useInternalDisk = false;
	private String internalDir;
	private String externalDir;
	/**
	 * The sum of getRowBytes × getHeight over the bitmaps in memoryCache, kept current by
	 * putBitmap, eviction, trimMemory and clear.
	 */
	private long memorySize;
	String cacheName;

	private long maxMemoryKb = 4096; // 4096KB
	private float memoryFraction = 0.05f; // Hard cache, with a fraction of 5%

	public ImageCache(String cacheName, String iconTypeDir, int memoryEntries, int diskEntries, boolean useInternalDisk) {
		// Example: if getMaxMemoryMb returns 64, the budget is 64 × 1024 × 0.05 = 3276.8,
		// truncated to 3276 KB.
		maxMemoryKb = (long) (AppBootstrap.getMaxMemoryMb() * 1024 * memoryFraction);
		memoryCache = new LinkedHashMap<String, Bitmap>(memoryEntries, LOAD_FACTOR, true) {
			private static final long serialVersionUID = 7L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				// Runs inside put, before putBitmap adds the new bitmap's bytes, so the compared
				// total leaves out the newest entry; at most one eldest entry leaves per put.
				if (memorySize / 1024 > maxMemoryKb) {
					if (eldest != null && eldest.getValue() != null)
						memorySize -= eldest.getValue().getRowBytes() * eldest.getValue().getHeight();
					return true;
				} else if (size() > maxMemoryEntries) {
					memorySize -= eldest.getValue().getRowBytes() * eldest.getValue().getHeight();
					// Add in soft cache
					BitmapReference reference = new BitmapReference(eldest.getKey(), eldest.getValue(), referenceQueue);
					synchronized (softCache) {
						softCache.put(eldest.getKey(), reference);
					}
					return true;
				} else {
					return false;
				}
			}
		};

		// Keeps at most maxMemoryEntries references and drops the least recently accessed one.
		softCache = new LinkedHashMap<String, BitmapReference>(memoryEntries * 2, LOAD_FACTOR, true) {
			private static final long serialVersionUID = 8L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, BitmapReference> eldest) {
				if (size() > maxMemoryEntries) {
					return true;
				} else {
					return false;
				}
			}
		};
		referenceQueue = new ReferenceQueue<Bitmap>();

		// Set after the maps are built; their removeEldestEntry methods read it on each call, not
		// at construction.
		maxMemoryEntries = memoryEntries;
		maxDiskEntries = diskEntries;
		this.useInternalDisk = useInternalDisk;

		this.cacheName = cacheName;
		if (useInternalDisk) {
			internalDir = FileDeleter.makeDirs(FileDeleter.getInternalCachePath() + CACHE_DIR_NAME + File.separator + iconTypeDir, true);
		} else {
			externalDir = FileDeleter.makeDirs(StoragePaths.getExternalStoragePath() + File.separator + CACHE_DIR_NAME + File.separator + iconTypeDir, true);
		}
	}

	// Drops soft cache entries whose bitmaps have been collected
	private void removeCollectedReferences() {
		synchronized (softCache) {
			Reference<? extends Bitmap> reference;
			// Every reference on this queue is a BitmapReference created with it, so its key finds
			// the soft map entry.
			while ((reference = referenceQueue.poll()) != null) {
				softCache.remove(((BitmapReference) reference).key);
			}
		}
	}

	private String hashKey(String key) {
		return StringUtils.md5(key);
	}

	public void trimMemory(float percent) {
		// Values outside 0 to 1 are ignored.
		if (percent > 1 || percent < 0)
			return;

		synchronized (softCache) {
			softCache.clear();
		}

		synchronized (memoryCache) {
			// Example: percent 0.35 with 10 bitmaps removes 3, least recently used first; any
			// valid percent clears the whole soft cache.
			int removal = (int) (memoryCache.size() * percent);
			Iterator<Bitmap> iterator = memoryCache.values().iterator();
			while (iterator.hasNext() && removal-- > 0) {
				Bitmap removed = iterator.next();
				memorySize -= removed.getRowBytes() * removed.getHeight();
				iterator.remove();
			}
		}
	}

	public void clear() {
		synchronized (memoryCache) {
			synchronized (softCache) {
				memoryCache.clear();
				softCache.clear();
				memorySize = 0;
				memoryFraction -= 0.0002;
			}
		}
	}

	public boolean deleteFromDisk(String uri) {
		// Disk operations are refused when the disk entry limit is not positive.
		if (maxDiskEntries <= 0 || uri == null)
			return false;
		return FileDeleter.delete(uri);
	}

	public void initDiskCache() {
		if (maxDiskEntries > 0) {
			// The disk cache is built once, but every call reinitializes it, rereading .dirinfo
			// and trimming.
			if (diskCache == null) {
				File cacheDir = new File(useInternalDisk ? internalDir : externalDir);

				diskCache = new CountLimitedDiskCache(cacheDir, maxDiskEntries);
			}
			diskCache.initialize();
		}
	}

	public void flushDiskCache() {
		if (diskCache != null) {
			// Persists the key order; does nothing before initDiskCache.
			diskCache.saveDirInfo();
		}
	}

	public String getCacheFilePath(String key) {
		// The result also serves as the key in both memory maps and in the disk index.
		return useInternalDisk ? internalDir + File.separator + hashKey(key.toString()) : externalDir + File.separator + hashKey(key.toString());
	}

	public String getTempFilePath(String key) {
		// The same name as getCacheFilePath, placed under a tmp subdirectory with a .tmp suffix.
		return (useInternalDisk ? internalDir + File.separator + "tmp" + File.separator + hashKey(key.toString()) : externalDir + File.separator + "tmp" + File.separator + hashKey(key.toString())) + ".tmp";
	}

	public String getExternalDir() {
		return externalDir;
	}

	public long getFileLength(String file) {
		return FileDeleter.getFileLength(file);
	}

	public String getInternalDir() {
		return internalDir;
	}

	public Bitmap getBitmap(String key) {
		if (key == null)
			return null;
		String cacheKey = getCacheFilePath(key);
		Bitmap bitmap = null;

		try {
			if (memoryCache != null) {
				// First try the hard reference cache
				synchronized (memoryCache) {
					bitmap = memoryCache.get(cacheKey);
				}
			}

			if (bitmap == null) {
				// Then try the soft reference cache
				synchronized (softCache) {
					if (softCache.containsKey(cacheKey)) {
						bitmap = softCache.get(cacheKey).get();
						if (bitmap == null) {
							// Soft reference has been Garbage Collected
							softCache.remove(cacheKey);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only hits refresh the disk timestamp, and markUsed is ignored until the disk cache
			// is initialized.
			if (bitmap != null && diskCache != null) {
				diskCache.markUsed(cacheKey);
			}
		}

		return bitmap;
	}

	/**
	 * Adds this bitmap to the cache.
	 * 
	 * @param bitmap
	 *            The bitmap to cache.
	 */
	public void putBitmap(String key, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		String cacheKey = getCacheFilePath(key);

		// The use is recorded before the bitmap is stored, even if storing then fails.
		if (diskCache != null) {
			diskCache.markUsed(cacheKey);
		}

		try {
			// Removes entries for collected bitmaps before adding, so softCache does not hold dead
			// references.
			removeCollectedReferences();
			if (memoryCache != null) {
				synchronized (memoryCache) {
					// An existing key keeps its old bitmap; the new one is not stored and
					// memorySize does not change.
					if (!memoryCache.containsKey(cacheKey)) {
						memoryCache.put(cacheKey, bitmap); // first time add into memory
						memorySize += bitmap.getRowBytes() * bitmap.getHeight(); // add memory size
					}
				}
			} else {
				// New bitmaps go straight into the soft map only when memoryCache is null.
				synchronized (softCache) {
					if (!softCache.containsKey(cacheKey)) {
						BitmapReference reference = new BitmapReference(cacheKey, bitmap, referenceQueue);
						softCache.put(cacheKey, reference);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public byte[] readFileBytes(String uri) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] data = null;
		// Returns null when the read fails.
		if (FileDeleter.readToStream(uri, baos)) {
			data = baos.toByteArray();
		}

		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return data;
	}

	public boolean writeFileBytes(String tempPath, byte[] responseByte) {
		if (maxDiskEntries <= 0 || tempPath == null)
			return false;
		return FileDeleter.writeBytes(responseByte, tempPath);
	}
}
