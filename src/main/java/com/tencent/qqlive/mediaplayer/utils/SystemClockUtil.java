/*
 * Keeps a resettable millisecond clock on top of SystemClock.uptimeMillis: the reported time is
 * uptime minus a base, and every read and update of the base holds one lock.
 */
package com.tencent.qqlive.mediaplayer.utils;

import android.os.SystemClock;

import java.util.concurrent.locks.ReentrantLock;

public class SystemClockUtil
{
	private long mBaseTime;
	ReentrantLock lock = new ReentrantLock();
	
	/**
	 * Raising the base moves the reported time back: right after reStart, addTimeInMs(100) makes
	 * it read -100. refreshTimeInMs(ms) likewise sets it to -ms.
	 */
	public void addTimeInMs(long ms)
	{
		lock.lock();
		mBaseTime += ms;
		lock.unlock();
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
		lock.lock();
		mBaseTime = SystemClock.uptimeMillis();
		lock.unlock();
    }
	
	public void refreshTimeInMs(long ms){
		lock.lock();
		long now = SystemClock.uptimeMillis();
		mBaseTime  = now;
		mBaseTime += ms; 
		lock.unlock();
	}
}
