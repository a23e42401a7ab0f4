/*
 * Callbacks that a Request delivers to its weakly held listeners, each receiving the request
 * itself so its URL and bitmap can be read.
 */
package com.britenia.zanplayer.component.imagecache;

import com.britenia.zanplayer.component.imagecache.ThumbnailRequest.Request;

/**
 * 缩略图监听器接口
 */
public interface ThumbnailListener {
    public void onSuccess(Request request);
    public void onError(Request request);
    public void onCancel(Request request);
    public void onProgress(Request request);
}
