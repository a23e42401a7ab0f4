/*
 * Captures video frames through the shared native player. CaptureImageWithPosition first gets a
 * capture id from InitImageCapture, then asks for the frame at the given position, and results
 * reach the caller through the listener. The id of the latest request is kept in capID so
 * stopCaptureImage can cancel it; -1 means nothing is pending.
 */
package com.tencent.qqlive.mediaplayer.screenshot;

import android.content.Context;

import com.tencent.qqlive.mediaplayer.playernative.PlayerNative;
import com.tencent.qqlive.mediaplayer.utils.LogUtil;

public class SelfPlayerImageCapture implements IPlayerImageCapture
{
	private static SelfPlayerImageCapture gInstance = null;
	private static final String FILE_NAME = "SelfPlayerImageCapture.java";
	private Context mContext = null;
	private PlayerNative mNativePlayer = null;
	private final static String TAG = "MediaPlayerMgr";
	private int capID;

	private SelfPlayerImageCapture(Context context)
	{
		mContext = context.getApplicationContext();
		mNativePlayer = PlayerNative.GetPlayerInstance(context);
		capID = -1;
	}

	/*
	 * 功能：获取SelfPlayerImageCapture 实例 入参：context 出参: null 返回值：
	 * SelfPlayerImageCapture实例
	 */
	public static SelfPlayerImageCapture GetImageCaptureInstance(Context context)
	{
		// Lazy singleton with no locking: the first context passed is the one kept, and later
		// contexts are ignored.
		if (gInstance == null)
			gInstance = new SelfPlayerImageCapture(context);
		return gInstance;
	}

	@Override
	public int CaptureImageWithPosition(CaptureMediaImageListener lis,
			String url, int avFormat, long position, int width, int height,
			int searchRange)
	{
		// The player lookup is retried here in case the constructor got null. The return codes are
		// -100 for no player and -200 for no capture id; other negative values come from
		// captureImage, and a value of 0 or more is the capture id.
		if (mNativePlayer == null)
		{
			if ((mNativePlayer = PlayerNative.GetPlayerInstance(mContext)) == null)
			{
				LogUtil.printTag(
						FILE_NAME,
						0,
						LogUtil.INFO,
						TAG,
						"CaptureImageWithPosition, get player instance failed");
				return -100;
			}
		}
		LogUtil.printTag(FILE_NAME, 0, LogUtil.INFO, TAG,
				"CaptureImageWithPosition, position: " + position + ", width: "
						+ width + ", height: " + height);

		int iRet;
		// Holding the player's monitor keeps one caller's init-then-capture pair from interleaving
		// with another caller's on the same player.
		synchronized (mNativePlayer)
		{
			iRet = mNativePlayer.InitImageCapture(lis, url, avFormat);
			if (iRet < 0)
			{
				LogUtil.printTag(FILE_NAME, 0, LogUtil.INFO, TAG,
						"CaptureImageWithPosition, apply id failed");
				return -200;
			}
			// capID is stored before captureImage runs, so a capture that then fails still leaves
			// its id for stopCaptureImage.
			capID = iRet;
			iRet = mNativePlayer.captureImage(capID, position, width, height, "",
					searchRange);
			if (iRet < 0)
			{
				LogUtil.printTag(FILE_NAME, 0, LogUtil.INFO, TAG,
						"CaptureImageWithPosition, captureImage failed, id: "
								+ capID);
				return iRet;
			}
		}
		return capID;
	}

	@Override
	public int stopCaptureImage()
	{
		int iRet = -1;
		if (mNativePlayer != null)
		{
			if (this.capID >= 0)
			{
				int stoppedID = this.capID;
				iRet = mNativePlayer.stopCaptureImageByID(stoppedID);
				// The id is cleared before the result is checked, so a failed stop is not retried
				// with the same id. The method returns -1 both when nothing was pending and when
				// the stop failed.
				this.capID = -1;
				if (iRet < 0)
				{
					LogUtil.printTag(FILE_NAME, 0, LogUtil.INFO, TAG,
							"stopCaptureImage, stopCaptureImage failed, id: "
									+ stoppedID);
					return -1;
				}
			}
		}
		return iRet;
	}
}
