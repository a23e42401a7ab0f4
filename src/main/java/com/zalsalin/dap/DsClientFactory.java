/*
 * Chooses which Dolby client wrapper to build by probing three platform class names in a fixed
 * order: android.dolby.DsClient, then android.media.dolby.DolbySurroundClient, then
 * android.media.dolby.DsClient. create and isSupported use the same order, so isSupported is true
 * exactly when one of these classes loads.
 */
package com.zalsalin.dap;

import android.content.Context;

final class DsClientFactory
{
	private final static String TAG = "DsClientFactory"; //Tag for logging

	private DsClientFactory()
	{
	}

	public static DolbyClient create(Context context, DsClientListener listener)
	{
		// Stays null when none of the three classes loads.
		DolbyClient retVal = null;

		if (isClassAvailable("android.dolby.DsClient"))
		{
			retVal = new DsClient13Wrapper(context, listener);
		}
		else if (isClassAvailable("android.media.dolby.DolbySurroundClient"))
		{
			retVal = new DsClient07Wrapper(context, listener);
		}
		else if (isClassAvailable("android.media.dolby.DsClient"))
		{
			retVal = new DsClient1Wrapper(context, listener);
		}
		return retVal;
	}

	public static boolean isSupported()
	{
		boolean retVal = false;

		if (isClassAvailable("android.dolby.DsClient"))
		{
			retVal = true;
		}
		else if (isClassAvailable("android.media.dolby.DolbySurroundClient"))
		{
			retVal = true;
		}
		else if (isClassAvailable("android.media.dolby.DsClient"))
		{   
			retVal = true;
		}

		return retVal;
	}

	private static boolean isClassAvailable(String className)
	{
		boolean retVal = false;

		try
		{
			Class.forName(className);

			android.util.Log.d(TAG, "DsClient is "+className);
			retVal = true;
		}
		catch (Exception ds_ex)
		{
			// Only Exception is caught; the failure is logged at debug level and false is
			// returned.
			DsLog.debug(TAG,"Exception finding + '"+className+"' : " + ds_ex.getMessage());
		}

		return retVal;
	}
}
