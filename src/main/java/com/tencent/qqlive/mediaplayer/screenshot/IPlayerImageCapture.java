package com.tencent.qqlive.mediaplayer.screenshot;

import android.graphics.Bitmap;

/**
 * Captures one frame of a media url at a position, in milliseconds. The result goes to the
 * listener, by the id the request returned.
 */
public interface IPlayerImageCapture
{
	interface CaptureMediaImageListener
	{
		void onCaptureSucceed(int id, long position, int width, int height, Bitmap bitmap, int costTime);

		void onCaptureFailed(int id, int errCode);
	}

	/**
	 * Returns the request id, or a negative value when the request is refused.
	 */
	int CaptureImageWithPosition(CaptureMediaImageListener lis, String url, int avFormat,
			long position, int width, int height, int searchRange);

	int stopCaptureImage();
}
