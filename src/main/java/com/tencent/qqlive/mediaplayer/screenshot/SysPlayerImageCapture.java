/*
 * Captures frames with Android's MediaMetadataRetriever on a background WorkThread.
 * CaptureImageWithPosition packs a request into a CaptureMsg, starts the thread if needed and
 * queues the message. The thread waits on a semaphore, decodes the frame and reports it to the
 * listener from the latest request. Only one request may be pending at a time, and
 * stopCaptureImage just sets a flag that the thread reads after its next wake-up.
 */
package com.tencent.qqlive.mediaplayer.screenshot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.tencent.qqlive.mediaplayer.opengl.TCSemaphore;
import com.tencent.qqlive.mediaplayer.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SysPlayerImageCapture implements IPlayerImageCapture
{
	private final static String TAG = "MediaPlayerMgr";
	private static SysPlayerImageCapture gInstance = null;
	private CaptureMediaImageListener mCapLis;
	private static final String FILE_NAME = "SysPlayerImageCapture.java";
	private WorkThread mWorkThread = new WorkThread();
	/**
	 * Set by stopCaptureImage and cleared by every new request; the worker thread reads it right
	 * after each semaphore wake-up.
	 */
	private boolean isStoped = false;

	private SysPlayerImageCapture(Context context)
	{
	}

	public static SysPlayerImageCapture GetImageCaptureInstance(Context context)
	{
		if (gInstance == null)
		{
			gInstance = new SysPlayerImageCapture(context);
		}
		return gInstance;
	}

	/**
	 * Runs on the worker thread. Positions are in milliseconds while getFrameAtTime takes
	 * microseconds, so 2500 ms becomes 2,500,000 us, and OPTION_CLOSEST asks for the frame nearest
	 * that time. The decode time in ms is passed to onCaptureSucceed; a null bitmap or any
	 * exception reports onCaptureFailed with -1.
	 */
	@SuppressLint("NewApi")
	private void doRealCaptureImage(CaptureMsg msg)
	{
		MediaMetadataRetriever retriver = null;
		try
		{

			retriver = new MediaMetadataRetriever();
			retriver.setDataSource(msg.getUrl(), new HashMap<String, String>());
			long start = System.currentTimeMillis();
			Bitmap bmp = retriver.getFrameAtTime(msg.getPosition() * 1000L,
					MediaMetadataRetriever.OPTION_CLOSEST);
			long end = System.currentTimeMillis();
			if (bmp != null)
			{
				mCapLis.onCaptureSucceed(msg.getId(), msg.getPosition(),
						msg.getWidth(), msg.getHeight(), bmp, (int) (end - start));
			}
			else
			{
				mCapLis.onCaptureFailed(msg.getId(), -1);
			}
		}
		catch (Exception e)
		{
			LogUtil.e(TAG, e);
			LogUtil.printTag(FILE_NAME, 0, LogUtil.ERROR, TAG,
					"doRealCaptureImage, Exception: " + e.toString());
			mCapLis.onCaptureFailed(msg.getId(), -1);
		}
		finally
		{
			// release() declares IOException from API 29 on.
			try
			{
				retriver.release();
			}
			catch (Exception e)
			{
				LogUtil.e(TAG, e);
			}
		}
	}

	@Override
	public int CaptureImageWithPosition(CaptureMediaImageListener lis,
			String url, int avFormat, long position, int width, int height,
			int searchRange)
	{
		// The listener is shared by all requests, so a later call replaces the one that queued or
		// running captures will report to.
		mCapLis = lis;
		LogUtil.printTag(FILE_NAME, 0, LogUtil.INFO, TAG,
				"CaptureImageWithPosition, position: " + position + ", width: "
						+ width + ", height: " + height);
		CaptureMsg msg = new CaptureMsg();
		msg.setUrl(url);
		// The long position is cast to int, so only values up to Integer.MAX_VALUE ms are kept
		// unchanged.
		msg.setPosition((int) position);
		msg.setWidth(width);
		msg.setHeight(height);
		// Clearing the flag lets the worker, once woken by this request, process it instead of
		// returning.
		isStoped = false;
		// The worker thread starts lazily on the first request, and again after a stop ended it.
		if (!mWorkThread.isAlive())
		{
			// A Thread can be started only once, so a terminated worker is replaced with a new
			// one; a worker that has not yet run is started as it is.
			if (mWorkThread.getState() == Thread.State.TERMINATED)
				mWorkThread = new WorkThread();
			mWorkThread.start();
		}
		// Returns the new request id, or -1 while an earlier request is still queued or being
		// captured.
		return mWorkThread.sendMsgToWorkThread(msg);
	}
	
	/**
	 * Only sets the flag and returns 0: a capture already running still finishes, and the worker
	 * checks the flag only after its next semaphore wake-up.
	 */
	@Override
	public int stopCaptureImage(){
		LogUtil.printTag(FILE_NAME, 0, LogUtil.INFO, TAG,
				"stopCaptureImage ");
		isStoped = true;
		return 0;
	}

	/**
	 * Request data handed from the caller to the worker; the id is filled in by
	 * sendMsgToWorkThread.
	 */
	class CaptureMsg
	{
		private int id;
		private String url;
		private int position;
		private int width;
		private int height;

		public int getHeight()
		{
			return height;
		}

		public int getId()
		{
			return id;
		}

		public int getPosition()
		{
			return position;
		}

		public String getUrl()
		{
			return url;
		}

		public int getWidth()
		{
			return width;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		public void setId(int id)
		{
			this.id = id;
		}

		public void setPosition(int position)
		{
			this.position = position;
		}

		public void setUrl(String url)
		{
			this.url = url;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

	}

	/**
	 * Single-consumer loop. mBufSem counts the messages sent, and mMsgList holds them, guarded by
	 * this thread object's monitor.
	 */
	class WorkThread extends Thread
	{
		public final static int MSG_ID_START = 1;
		public final static int MSG_ID_SEEK = 2;
		public final static int MSG_ID_STOP_AND_RELEASE = 3;
		public final static int MSG_ID_RELEASE = 4;
		private TCSemaphore mBufSem = null;
		/**
		 * The last issued id, incremented before use, so the first request gets 1; each
		 * replacement WorkThread counts from 0 again.
		 */
		private int mBaseID = 0;
		private List<CaptureMsg> mMsgList = new ArrayList<CaptureMsg>();

		public WorkThread()
		{
			mBufSem = new TCSemaphore(0);
		}

		@Override
		public void run()
		{
			while (true)
			{
				mBufSem.sem_acquire();
				if (isStoped)
				{
					 LogUtil.printTag("SysPlayerImageCapture.java", 0,
					 LogUtil.ERROR, "MediaPlayerMgr", "cap thread stopped ");
					return;
				}
				CaptureMsg msg;
				synchronized (this)
				{
					// The message stays at the head of the list until the capture ends, which
					// makes sendMsgToWorkThread reject new requests in the meantime.
					msg = mMsgList.isEmpty() ? null : mMsgList.get(0);
				}
				if (msg != null)
				{
					doRealCaptureImage(msg);
					synchronized (this)
					{
						mMsgList.remove(0);
					}
				}
			}
		}

		/**
		 * Uses the same lock that run uses for the list. For example, the first call returns 1,
		 * while a second call before the worker removes that message returns -1 without using up
		 * an id.
		 */
		public synchronized int sendMsgToWorkThread(CaptureMsg msg)
		{
			if (mMsgList.size() > 0)
				return -1; // 仍有未处理的请求，拒绝新请求
			msg.setId(++mBaseID);
			mMsgList.add(msg);
			mBufSem.sem_realse();
			return mBaseID;
		}
	}

}
