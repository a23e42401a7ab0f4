/*
 * Base class for loaders that read a JSON GET response first from a local cache keyed by the URL's
 * md5, then optionally from the network. Network bodies that parse successfully are written back
 * to the cache. A subclass calls loadUrl; the cache lookup and the network download each run the
 * subclass's parseResponse on the body, then post onDataReady to the handler, first with bIsCache
 * true and then false. useCache and fetchAfterCache must be set before loadUrl, and url and
 * cacheKey keep the last request's values for fetchFromNetwork.
 */
package com.britenia.zanplayer.business.remote;

import android.content.Context;
import android.os.Handler;

import app.display.NetworkUtils;
import app.favorites.CgiCacheDatabase;
import app.favorites.CacheEntry;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;

/**
 * 数据Loader的基类：先读取缓存，再按需从网络拉取JSON数据，网络数据会写回缓存
 * 
 * */
public abstract class HttpDataLoader {
	private CgiCacheDatabase cacheStore;

	/**
	 * 通过Handler在创建Loader的线程上回调结果
	 */
	protected Handler handler = new Handler();

	/**
	 * When false, loadUrl skips the cache lookup and fetchFromNetwork does not write back to the
	 * cache.
	 */
	private boolean useCache = true;

	/**
	 * When false, the network is fetched only if the cache result was not 0.
	 */
	private boolean fetchAfterCache = true;

	// 状态：0为成功，-1为失败
	private int networkStatus = 0;

	/**
	 * Written by the cache lookup callback and read by cacheCallback on the handler.
	 */
	private int cacheStatus = 0;

	protected String cacheKey;

	protected String url;

	private Context context;

	public Context getContext() {
		return context;
	}

	public HttpDataLoader(Context context) {
		super();
		cacheStore = CgiCacheDatabase.getInstance(context);
		this.context = context;
	}

	/* 业务层实现接口 */

	/**
	 * 数据就绪后的回调接口，由子类实现 当缓存数据就绪时，bIsCache为true；当网络数据就绪时，bIsCache为false
	 * 
	 * @param bIsCache
	 *            缓存标志
	 * @param errorCode
	 *            操作的状态，0为成功，-1为失败
	 */
	protected abstract void onDataReady(boolean bIsCache, int errorCode);

	/**
	 * 解析拉取的JSON数据，子类负责将请求到的HTTP body数据，按照与服务器约定的JSON格式解析
	 */
	protected abstract boolean parseResponse(byte[] buffer);

	public void loadUrl(String strUrl) {
		this.url = strUrl;
		// The md5 of the full URL is the cache key, so any change in the query string maps to a
		// different entry.
		cacheKey = CacheEntry.md5(strUrl);

		if (useCache) {
			cacheStore.getEntry(cacheKey, new CgiCacheDatabase.ResultCallback() {
				@Override
				public void onResult(CacheEntry entry) {
					try {
						// Assume failure first, so a missing entry and a failing or throwing parse
						// report -1.
						cacheStatus = -1;
						if (entry != null && entry.json != null && parseResponse(entry.json.getBytes())) {
							cacheStatus = 0;
						}
					} catch (Exception e) {
						e.printStackTrace();
						cacheStatus = -1;
					}
					handler.post(cacheCallback);
				}

			});
		} else {
			fetchFromNetwork();
		}
	}

	/**
	 * 缓存获取的数据，是否同时也尝试网络拉取。 before call loadUrl()
	 */
	public void setFetchAfterCache(boolean bUse) {
		fetchAfterCache = bUse;
	}

	/**
	 * 启动缓存机制。 before call loadUrl()
	 */
	public void setUseCache(boolean bUseCache) {
		useCache = bUseCache;
	}

	/**
	 * cache callback
	 */
	private Runnable cacheCallback = new Runnable() {
		@Override
		public void run() {
			onDataReady(true, cacheStatus);

			// Fetches when fetchAfterCache is true, or when it is false and the cache failed. For
			// example, false with cacheStatus 0 stops here, while false with -1 still fetches.
			if (fetchAfterCache
					|| !fetchAfterCache
					&& cacheStatus != 0) {
				fetchFromNetwork();
			}
		}
	};

	public void fetchFromNetwork() {
		// Each call posts networkCallback exactly once on every path. With no network,
		// networkStatus is -1 and onDataReady(false, -1) is still delivered.
		if (NetworkUtils.isNetworkAvailable(context)) {
			AsyncHttpClient.getDefaultInstance().executeByteBufferList(new AsyncHttpGet(url),
					new AsyncHttpClient.DownloadCallback() {
						@Override
						public void onCompleted(Exception e, AsyncHttpResponse response, ByteBufferList bb) {
							if (bb == null) {
								networkStatus = -1;
								handler.post(networkCallback);
								return;
							}

							byte[] body = bb.getAllByteArray();
							if (body == null || body.length == 0) {
								networkStatus = -1;
								handler.post(networkCallback);
								return;
							}

							String responseBody;
							try {
								responseBody = new String(body, "UTF-8");
								// The body is parsed before it is cached, so a body the subclass
								// rejects is never stored.
								if (!parseResponse(responseBody.getBytes())) {
									networkStatus = -1;
									handler.post(networkCallback);
									return;
								}
								if (useCache) {
									CacheEntry entry = new CacheEntry();
									entry.json = responseBody;
									entry.md5 = cacheKey;
									entry.url = url;
									entry.createTime = System
											.currentTimeMillis();
									// A key that is already known gets its row updated rather than
									// inserted again.
									if (cacheStore.isKnown(entry.md5))
										cacheStore.updateEntries(
												new CacheEntry[] { entry },
												new int[] { 6 });
									else
										cacheStore
												.insertEntries(new CacheEntry[] { entry });
								}
								networkStatus = 0;
							} catch (Exception e1) {
								networkStatus = -1;
								e1.printStackTrace();
							}
							handler.post(networkCallback);
							return;
						}

					});
		} else {
			networkStatus = -1;
			handler.post(networkCallback);
		}
	}

	/**
	 * network callback
	 */
	private Runnable networkCallback = new Runnable() {
		@Override
		public void run() {
			onDataReady(false, networkStatus);
		}
	};
}
