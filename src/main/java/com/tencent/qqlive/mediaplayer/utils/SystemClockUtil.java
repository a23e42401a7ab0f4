package com.tencent.qqlive.mediaplayer.utils;

import android.os.SystemClock;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The reading is uptime minus mBaseTime, so raising the base lowers it: after refreshTimeInMs(500)
 * it reads -500 and then counts up.
 */
public class SystemClockUtil
{
	private long mBaseTime;
	ReentrantLock lock = new ReentrantLock();
	
	public void addTimeInMs(long ms)
	{
		mBaseTime += ms;
	}
	
	public long getTimeInMs()
	{
		lock.lock();
		long ret = (long)SystemClock.uptimeMillis() - mBaseTime;
		lock.unlock();
		return ret;
	}
	
	public void reStart()
    {
		mBaseTime = SystemClock.uptimeMillis();
    }
	
	public void refreshTimeInMs(long ms){
		lock.lock();
		long now = SystemClock.uptimeMillis();
		mBaseTime  = now;
		mBaseTime += ms; 
		lock.unlock();
	}
}
