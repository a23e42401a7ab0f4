/*
 * Represents one thumbnail load for a URL and type: status, result bitmap, HTTP handle and a list
 * of weakly referenced ThumbnailListeners. finish sets the status, sends one matching callback to
 * each listener still reachable, then clears the list. Because listeners are held weakly, a caller
 * must keep its own reference to its listener or it may be dropped without notice. equals and
 * hashCode use the URL alone.
 */
package com.britenia.zanplayer.component.imagecache;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.client.methods.HttpGet;

/**
 * 图片资源的请求类
 * 包含了获取图片资源的目录URL,以及状态与引用监听器
 * 
 */
public class ThumbnailRequest 
{
	public static final String TAG = "ThumbnailRequest";

	public static class Request {
		public static final int STATUS_NONE = -1;
		public static final int STATUS_DONE = 0;
		/**
		 * PENDING shares 0 with DONE and RUNNING shares 1 with LOADING, so getStatus cannot tell
		 * these pairs apart.
		 */
		public static final int STATUS_PENDING = 0;
		public static final int STATUS_LOADING = 1;
		public static final int STATUS_RUNNING = 1;
		public static final int STATUS_FAILED = 2;
		public static final int STATUS_ABORTED = 3;

		private String url;
		private int type;
		private int status = STATUS_NONE;

		public Bitmap bitmap = null;
		public Drawable drawable = null;
		public HttpGet httpGet = null;
		public boolean cancelled = false;
		/**
		 * Each reference is registered with referenceQueue, so entries whose listener was
		 * collected can be purged in addListener.
		 */
		protected ArrayList<WeakReference<ThumbnailListener>> listeners;
		protected ReferenceQueue<ThumbnailListener> referenceQueue;
		public long timestamp;
		public int retries;
		public int attempts;

		public Request(String url, int type) {
			this.url = url;
			this.type = type;

			referenceQueue = new ReferenceQueue<ThumbnailListener>();
			listeners = new ArrayList<WeakReference<ThumbnailListener>>();
			timestamp = System.currentTimeMillis();

			retries = 0;
			attempts = 0;

			bitmap = null;
		}

		public void addListener(ThumbnailListener listener) {
			if (null == listener) return;
			
			// remove garbage collected
			Reference<? extends ThumbnailListener> ref;
			// Purges references already cleared by the collector before checking for duplicates.
			while ((ref = referenceQueue.poll()) != null) {
				listeners.remove(ref);
			}

			// skip if already registered
			Iterator<WeakReference<ThumbnailListener>> iter = listeners
					.iterator();
			while (iter.hasNext()) {
				// Compares by identity, so the same listener object is registered at most once.
				if (listener == iter.next().get()) {
					return;
				}
			}

			WeakReference<ThumbnailListener> wref = new WeakReference<ThumbnailListener>(
					listener, referenceQueue);
			listeners.add(wref);
		}

		private void notifyError() {
			Iterator<WeakReference<ThumbnailListener>> iter = listeners.iterator();
			while (iter.hasNext()) {
               ThumbnailListener listener = iter.next().get();
               if (listener != null)
					listener.onError(this);
			}
		}

		private void notifySuccess() {
            Iterator<WeakReference<ThumbnailListener>> iter =
                    listeners.iterator();
            while (iter.hasNext()) {
                ThumbnailListener listener = iter.next().get();
                if (listener != null)
					listener.onSuccess(this);
			}
		}
		
		private void notifyCancel() {
            Iterator<WeakReference<ThumbnailListener>> iter =
                    listeners.iterator();
            while (iter.hasNext()) {
                ThumbnailListener listener = iter.next().get();
                if (listener != null)
					listener.onCancel(this);
			}
		}

		private void clearListeners() {
			listeners.clear();
		}

		/**
		 * The switch uses the argument, not the stored status: codes other than DONE, ABORTED and
		 * FAILED notify nobody, but the listeners are cleared in every case.
		 */
		public void finish(int status) {
			setStatus(status);

			switch (status) {
			case STATUS_DONE:
				notifySuccess();
				break;
			case STATUS_ABORTED:
				notifyError();
				break;
			case STATUS_FAILED:
				notifyCancel();		// notify cancel directly
				break;
			}
			clearListeners();
		}

		@Override
		public boolean equals(Object o) {
			if (null == o)
				return false;

			// Only the URL is compared, so requests for the same URL with different types are
			// equal.
			Request other = (Request) o;
			return this.url.equals(other.url);
		}

		public void setStatus(int status) {
			// Any code outside the six known values, such as 7, is stored as STATUS_FAILED.
			if (!(status == STATUS_NONE || status == STATUS_PENDING
					|| status == STATUS_LOADING || status == STATUS_DONE
					|| status == STATUS_FAILED || status == STATUS_ABORTED)) {
				this.status = STATUS_FAILED;
			} else {
				this.status = status;
			}
		}

		/**
		 * Returns the request's own list.
		 */
		public ArrayList<WeakReference<ThumbnailListener>> getListeners() {
			return listeners;
		}

		@Override
		public int hashCode() {
			return this.url.hashCode();
		}

		/**
		 * Includes references whose listener has been collected but not yet purged.
		 */
		public int listenerCount() {
			return listeners.size();
		}

		public int getStatus() {
			return status;
		}

		public int getType() {
			return type;
		}

		public String getUrl() {
			return url;
		}

		/**
		 * Collected entries yield null, which addListener ignores, and listeners already present
		 * are not added twice; the other request keeps its own list.
		 */
		public boolean mergeListeners(Request request) {
			if (request == null)
				return false;

			Iterator<WeakReference<ThumbnailListener>> iter = request
					.getListeners().iterator();
			while (iter.hasNext()) {
				this.addListener(iter.next().get());
			}
			return true;
		}

		/**
		 * Stops after the first match, which is enough because addListener prevents duplicates.
		 */
		public void removeListener(ThumbnailListener listener) {
            if (listener == null)
				return;

            Iterator<WeakReference<ThumbnailListener>> iter =
                    listeners.iterator();
            while (iter.hasNext()) {
                if (listener == iter.next().get()) {
                    iter.remove();
                    break;
                }
			}
		}
	}
}
