/*
 * Chooses a screenshot backend for a context. When the self player is unavailable and the API
 * level is 14 or higher, it returns the system frame-retriever capture. When the self player is
 * available, it returns the native self-player capture. Otherwise it returns null.
 */
package com.tencent.qqlive.mediaplayer.screenshot;

import android.content.Context;
import android.os.Build;

import com.tencent.qqlive.mediaplayer.logic.PlayerStrategy;

public class PlayerImageCaptureFactory
{

	/**
	 * 创建player截图对象
	 *
	 * @param context
	 *            android context object
	 * @return PlayerImageCapture对象类型 IPlayerImageCapture，错误，返回null
	 */
	public static IPlayerImageCapture CreatePlayerImageCaptrue(Context context)
	{
		if (!PlayerStrategy.isSelfPlayerAvailable(context)
				&& Build.VERSION.SDK_INT >= 14)
		{
			return SysPlayerImageCapture.GetImageCaptureInstance(context);
		}
		else if (PlayerStrategy.isSelfPlayerAvailable(context))
		{
			return SelfPlayerImageCapture.GetImageCaptureInstance(context);
		}
		else
			return null;
	}
}
