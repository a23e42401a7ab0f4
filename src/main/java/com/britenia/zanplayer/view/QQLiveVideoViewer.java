/*
 * A SurfaceView that measures itself to keep the aspect ratio given to setVideoSize, shrinking
 * whichever side is too long for the space offered.
 */
package com.britenia.zanplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class QQLiveVideoViewer extends SurfaceView {

	private int videoWidth;
	private int videoHeight;

	public void setVideoSize(int videoWidth, int videoHeight) {
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);

		// Until both sizes are positive the default measurement is kept. Cross-multiplying avoids
		// division. Example: video 1920x1080 in 1000x1000 gives 1920*1000 > 1000*1080, so the
		// height becomes 1080*1000/1920 = 562.
		if (videoWidth > 0 && videoHeight > 0) {
			// 按视频宽高比缩小较长的一边
			if (videoWidth * height > width * videoHeight) {
				height = videoHeight * width / videoWidth;
			} else if (videoWidth * height < width * videoHeight) {
				width = videoWidth * height / videoHeight;
			}
		}
		setMeasuredDimension(width, height);
	}

	public QQLiveVideoViewer(Context context) {
		super(context);
	}

	public QQLiveVideoViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QQLiveVideoViewer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
