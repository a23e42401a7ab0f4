/*
 * A soft reference to a Bitmap that also carries its cache key, so a reference polled from the
 * reference queue can find its map entry.
 */
package com.britenia.zanplayer.component.imagecache;

import android.graphics.Bitmap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

public class BitmapReference extends SoftReference<Bitmap> {
	public String key = null;

	public BitmapReference(String key, Bitmap bmp, ReferenceQueue<Bitmap> q) {
		super(bmp, q);
		this.key = key;
	}
}
