/*
 * Schedules thumbnail loads through one daemon loader thread that feeds a ThumbnailDownloader
 * without exceeding its thread count, and serves cached bitmaps directly. Requests move from
 * pendingQueue and pendingByUrl (queued, with duplicates merged) into loadingByUrl (submitted). A
 * second request for a URL that is already loading is parked in waitingByUrl and finished from the
 * first request's result. requestListener, attached to each queued request, frees the loading slot
 * when the load ends and wakes the loader, which waits on pendingQueue for work and on
 * loadingByUrl for a free slot. Network changes and memory-trim events are forwarded to the
 * downloader.
 */
package com.britenia.zanplayer.component.imagecache;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.britenia.zanplayer.component.imagecache.ThumbnailRequest.Request;
import com.britenia.zanplayer.component.net.APN;
import com.britenia.zanplayer.component.net.NetworkChangeNotifier;

import app.system.memory.MemoryCleaner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 缩略图管理类
 */
@Deprecated
public class ThumbnailManager implements NetworkChangeNotifier.Listener, MemoryCleaner.TrimListener {
    public static final String TAG = "ThumbnailManager";
    /**
     * Downloader and bitmap store; its getThreadCount() caps how many URLs may sit in loadingByUrl
     * at once.
     */
    private ThumbnailDownloader cache = new ThumbnailDownloader();

    private static ThumbnailManager instance;

    /**
     * FIFO of requests not yet submitted; it and pendingByUrl are guarded by the pendingQueue
     * monitor, which is also what the loader thread waits on.
     */
    private ArrayList<Request> pendingQueue = new ArrayList<Request>();
    /**
     * The same queued requests keyed by URL, so enqueueing a URL that is already queued merges
     * listeners instead of adding a second entry.
     */
    private Map<String, Request> pendingByUrl = new LinkedHashMap<String, Request>();
    /**
     * URLs handed to the downloader; its monitor guards this map and waitingByUrl, and is notified
     * whenever a slot frees up.
     */
    private Map<String, Request> loadingByUrl = new LinkedHashMap<String, Request>();
    /**
     * At most one parked request per URL whose load is already running; later duplicates merge
     * their listeners into it.
     */
    private Map<String, Request> waitingByUrl = new LinkedHashMap<String, Request>();

    private static final int CACHE_TIMEOUT_MS = 60000;
    /**
     * Time after which the next successful load also trims the downloader's memory, throttling
     * trims to one per CACHE_TIMEOUT_MS.
     */
    private long nextTrimTime;

    private boolean running = true;

    /**
     * Runs once through getInstance: the loader is a daemon so it does not keep the process alive,
     * and the first trim is scheduled one minute out.
     */
    private ThumbnailManager() {
        Thread loaderThread = new LoaderThread();
        loaderThread.setDaemon(true);
        loaderThread.start();
        NetworkChangeNotifier.getInstance().addListener(this);
        MemoryCleaner.getInstance().addListener(this);
        nextTrimTime = System.currentTimeMillis() + CACHE_TIMEOUT_MS;
    }

    private ThumbnailListener requestListener = new ThumbnailListener() {

        @Override
        public void onSuccess(Request request) {
            synchronized (loadingByUrl) {
            	// Acts only if the URL is still loading; cancelRequest removes cancelled URLs
            	// first, so their late results are ignored here.
            	if (loadingByUrl.remove(request.getUrl()) != null) {
					Request waitingRequest = waitingByUrl.remove(request.getUrl());
					if (waitingRequest != null) {
						// The parked duplicate reuses this bitmap, and finishing it as DONE
						// notifies the listeners merged into it; its requestListener was stripped
						// when parked, so this does not re-enter here.
						waitingRequest.bitmap = request.bitmap;
						waitingRequest.finish(Request.STATUS_DONE);
					}
					if (loadingByUrl.size() < cache.getThreadCount()) {
						// 有空池，继续取下一个
						loadingByUrl.notify();
					}
					
					long timestamp = System.currentTimeMillis();
                    // nextTrimTime advances by one period, not to now plus a period: if it was T
                    // and a success arrives at T+150000, it becomes T+60000, still past, so the
                    // next two successes trim as well.
                    if (nextTrimTime < timestamp) {
                        nextTrimTime += CACHE_TIMEOUT_MS;
                        trimCache();
                    }
            	}
            }
        }

        @Override
        public void onError(Request request) {
            // STATUS_ABORTED is what Request.finish reports as onError, so parked listeners see an
            // error.
            endLoading(request, Request.STATUS_ABORTED);
        }

        @Override
        public void onProgress(Request request) {
        }

		@Override
		public void onCancel(Request request) {
            // STATUS_FAILED is what Request.finish reports as onCancel, so parked listeners see a
            // cancel.
            endLoading(request, Request.STATUS_FAILED);
		}
    };

    /**
     * Frees the loading slot of an unsuccessful request: its parked duplicate finishes with
     * waitingStatus, and the loader thread is woken when a slot is free.
     */
    private void endLoading(Request request, int waitingStatus) {
        synchronized (loadingByUrl) {
            if (loadingByUrl.remove(request.getUrl()) != null) {
                Request waitingRequest = waitingByUrl.remove(request.getUrl());
                if (waitingRequest != null) {
                    waitingRequest.finish(waitingStatus);
                }
                if (loadingByUrl.size() < cache.getThreadCount()) {
                    loadingByUrl.notify();
                }
            }
        }
    }

    /**
     * Loops while running: waits for queued work, waits for a free downloader slot, then drains
     * the queue into free slots.
     */
    private class LoaderThread extends Thread {
		@Override
		public void run() {
            while (running) {
                // 有数据没有？
                synchronized (pendingQueue) {
                    // Empty queue: sleep until enqueue notifies, then re-check from the top; an
                    // interrupt is only logged before the loop re-checks.
                    if (pendingQueue.size() == 0) {
                        try {
                            pendingQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                }

                // 加载池有空位没
                while (true) {
                    synchronized (loadingByUrl) {
                        // Every downloader slot is busy: wait for a success, error, cancel or
                        // cancelRequest to notify, then re-check.
                        if (loadingByUrl.size() >= cache.getThreadCount()) {
                            try {
                                loadingByUrl.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            continue;
                        }
                    }

                    boolean requeue = false;
                    Request request = null;

                    while (null != (request = dequeue())) {
                        synchronized (loadingByUrl) {
                            if (loadingByUrl.size() < cache.getThreadCount()) {
                                // A URL that is already in loadingByUrl is parked instead, so the
                                // same URL is not submitted twice while it is loading.
                                if (loadingByUrl.get(request.getUrl()) == null) {
                                    // Status is set before submitting and the URL is recorded
                                    // under the same lock, so the success and error paths can find
                                    // it in loadingByUrl.
                                    request.setStatus(Request.STATUS_RUNNING);
                                    cache.submitRequest(request);
                                    loadingByUrl.put(request.getUrl(), request);
                                } else {
                                    parkRequest(request);
                                }
                            } else {
                                // A slot was filled during the drain, so the request already taken
                                // off the queue must be put back rather than lost.
                                requeue = true;
                                break;
                            }
                        }
                    }

                    if (requeue) {
                        // enqueue appends it at the tail, or merges it into a newer queued request
                        // for the same URL, so queue order may change.
                        enqueue(request);
                    }
                    // Reaching this point ends the slot loop after one drain and returns to the
                    // outer running check.
                    break;
                }
            }
		}
    }

    /**
     * Does nothing but is non-null, so preload requests carry two listeners and pass the
     * single-listener check in dequeue; keeping it in a field keeps its weak reference live.
     */
    private final ThumbnailListener preloadListener = new ThumbnailListener() {
        @Override
        public void onSuccess(Request request) {
        }

        @Override
        public void onError(Request request) {
        }

        @Override
        public void onProgress(Request request) {
        }

        @Override
        public void onCancel(Request request) {
        }
    };

    /**
     * requestListener is added first; a null caller listener is skipped by addListener, leaving
     * one listener, and dequeue later discards such a request.
     */
    private void enqueueLoad(String url, int type, ThumbnailListener listener) {
        Request request = new Request(url, type);
        request.addListener(requestListener);
        request.addListener(listener);
        enqueue(request);
    }

    /**
     * Callers hold the loadingByUrl monitor. requestListener is removed so finishing the parked
     * copy does not touch loadingByUrl again; a further duplicate merges into the parked one.
     */
    private void parkRequest(Request request) {
        if (null == request)
            return;

        request.removeListener(requestListener);
        Request other = waitingByUrl.get(request.getUrl());
        if (other != null) {
            other.mergeListeners(request);
        } else {
            waitingByUrl.put(request.getUrl(), request);
        }
    }

    /**
     * Adds the request or merges it into a queued request for the same URL; only a new entry
     * notifies the loader.
     */
    private void enqueue(Request request) {
        if (null == request)
            return;

        synchronized (pendingQueue) {
            Request existRequest = pendingByUrl.get(request.getUrl());
            if (existRequest != null) {
                // 有重复请求,合并回调
                existRequest.mergeListeners(request);
            } else {
                pendingQueue.add(request);
                pendingByUrl.put(request.getUrl(), request);
                pendingQueue.notify();
            }
        }
    }

    private void trimCache() {
        cache.trimMemory();
    }

    /**
     * Lazily creates the one shared manager, and with it the loader thread, under the class lock.
     */
    public static synchronized ThumbnailManager getInstance() {
        if (instance == null) {
            instance = new ThumbnailManager();
        }

        return instance;
    }

    /**
     * Pops from the head. A request whose listener list is down to one entry, such as one enqueued
     * with a null listener so only requestListener is present, is dropped with no notification,
     * and the next one is tried. Returns null when the queue runs out.
     */
    private Request dequeue() {
        synchronized (pendingQueue) {
            while (pendingQueue.size() != 0) {
            	Request nextRequest = pendingQueue.get(0);
                pendingQueue.remove(0);
                pendingByUrl.remove(nextRequest.getUrl());
                if (1 == nextRequest.listenerCount()) 
                    continue;
                return nextRequest;
            }
            
		}
        return null;
    }

    /**
     * Cache lookup only; a miss returns null and queues nothing.
     */
    public Bitmap getBitmap(String url, int type) {
        if (TextUtils.isEmpty(url))
            return null;

        return cache.getBitmap(url, type);
    }

    /**
     * Queues a load without first checking the cache, unlike getOrRequest.
     */
    public void requestThumbnail(String url, int type, ThumbnailListener callback) {
        if (TextUtils.isEmpty(url))
            return;

        enqueueLoad(url, type, callback);
    }

    public void putBitmap(Bitmap img, String url, int type) {
        if (null == img || null == url)
            return;
        cache.putBitmap(img, url, type);
    }

    public void clearCache() {
        cache.clearCache();
    }

    /**
     * Trims at once, independent of the nextTrimTime schedule.
     */
    @Override
    public void onTrim() {
        cache.trimMemory();
    }

    @Override
    public void onConnected(APN type) {
        cache.onNetworkChanged(type);
    }

    @Override
    public void onDisconnected(APN lastType) {
    }

    @Override
    public void onChanged(APN lastType, APN currentType) {
        cache.onNetworkChanged(currentType);
    }

	/**
	 * Cached URLs are skipped by getOrRequest, and the rest are queued with the no-op
	 * preloadListener.
	 */
	public void preload(List<String> urlList, int type) {
		if (urlList == null)
			return;
		Iterator<String> iter = urlList.iterator();
		while (iter.hasNext()) {
			getOrRequest(iter.next(), type, preloadListener);
		}
	}
	
	/**
	 * Cancels by URL. A queued request is removed without notifying its listeners. A running one
	 * is flagged, its HttpGet is aborted if set, its slot is freed and the loader woken, and any
	 * parked duplicate is dropped without notification.
	 */
	public void cancelRequest(String url, int type, ThumbnailListener listener) {
		if (url == null || listener == null)
			return;
		synchronized (pendingQueue) {
			Request request = pendingByUrl.get(url);
			if (request != null) {
				// havent been started
				request.cancelled = true;
				pendingQueue.remove(request);
				pendingByUrl.remove(url);
			}
		}

		synchronized (loadingByUrl) {
			Request request = loadingByUrl.get(url);
			if (request != null) {
				// request has been started
				// need to cancel start
				request.cancelled = true;
				if (request.httpGet != null)
					request.httpGet.abort();
				loadingByUrl.remove(url);
				loadingByUrl.notify();

				waitingByUrl.remove(url);
			}
		}
	}

	/**
	 * An empty or null list counts as not cached.
	 */
	public boolean isAllCached(List<String> urlList, int type) {
		if (urlList == null || urlList.size() == 0)
			return false;

		Iterator<String> iter = urlList.iterator();
		while (iter.hasNext()) {
			if (!cache.isCached(iter.next(), type))
				return false;
		}

		return true;
	}

	/**
	 * Drops queued requests without notifying their listeners; loading and parked requests are
	 * left alone.
	 */
	public void clearPending() {
		synchronized (pendingQueue) {
			pendingQueue.clear();
			pendingByUrl.clear();
		}
	}

	/**
	 * Reports progress over the whole list: already cached URLs count as done, and missing URLs
	 * are fetched one at a time, each success requesting the next.
	 */
	public void loadBatch(final List<String> urlList, final int type,
			final ProgressListener progressListener) {
		if (urlList == null || urlList.size() == 0) {
			// notify callback error
			if (progressListener != null)
				progressListener.onProgress(ProgressListener.RESULT_EMPTY, 0);
			return;
		}

		final ArrayList<String> missedList = new ArrayList<String>();
		Iterator<String> iter = urlList.iterator();
		while (iter.hasNext()) {
			String url = iter.next();
			if (!cache.isCached(url, type)) {
				missedList.add(url);
			}
		}

		if (missedList.size() == 0) {
			// all cached
			if (progressListener != null)
				progressListener.onProgress(ProgressListener.RESULT_OK, 100);
			return;
		}

		// One-element array so the anonymous listener can decrement it; it counts missed URLs
		// left, which are taken from the end of missedList backwards.
		final int[] remaining = { missedList.size() };

		final ThumbnailListener listener = new ThumbnailListener() {

			@Override
			public void onSuccess(Request request) {
				if (remaining[0] > 0)
					remaining[0]--;

				int progress = 100;
				Bitmap bitmap = null;
				
				// Example: 4 URLs, 2 missed; the first success leaves remaining at 1, so progress
				// is (4-1)*100/4 = 75 and missedList[0] is requested next.
				if(remaining[0] > 0) {
					progress = computePercent();
					
					// A cached result here triggers no callback for that URL, so the success is
					// counted by re-entering onSuccess below.
					bitmap = getOrRequest(missedList.get(remaining[0] - 1), type, this);
				}

				if (progressListener != null)
					progressListener.onProgress(
							ProgressListener.RESULT_OK, progress);
				
				if (bitmap != null)
					onSuccess(request);	// manually notify, in case of batch
			}

			@Override
			public void onError(Request request) {
				// Neither decrements remaining nor requests the next URL, so the batch fetches
				// nothing further after an error.
				if (progressListener != null)
					progressListener.onProgress(
							ProgressListener.RESULT_ERROR, computePercent());
			}

			@Override
			public void onProgress(Request request) {
			}

			@Override
			public void onCancel(Request request) {
				if (progressListener != null)
					progressListener.onProgress(
							ProgressListener.RESULT_CANCELLED, computePercent());
			}
			
			private int computePercent() {
				// With 4 URLs and 1 remaining this gives (4-1)*100.0/4 = 75.
				return (int) ((urlList.size() - remaining[0]) * 100.0 / urlList
						.size());
			}
		};

		int progress;
		// Walks missed URLs while they turn out to be cached, which can happen between the check
		// above and this call; the first real miss hands the rest to the listener.
		do {
			Bitmap bitmap = getOrRequest(
					missedList.get(remaining[0] - 1), type,
					listener);
			if (bitmap == null)
				break; // not cached yet, the listener continues the batch

			if (remaining[0] > 0)
				remaining[0]--;

			if (remaining[0] > 0)
				progress = (int) ((urlList.size() - remaining[0]) * 100.0 / urlList
						.size());
			else
				progress = 100;

			if (progressListener != null)
				progressListener.onProgress(ProgressListener.RESULT_OK,
						progress);

		} while (progress < 100);
	}

	/*
	 * Returns the cached bitmap; if not cached, queues a load and returns null
	 */
	public Bitmap getOrRequest(String url, int type, ThumbnailListener listener) {
		if (TextUtils.isEmpty(url))
			return null;

		Bitmap result = cache.getBitmap(url, type);

		if (result == null) {
			enqueueLoad(url, type, listener);
		}
		return result;
	}
}
