/*
 * Builds IPlayerBase instances: one method wraps the self-developed player in
 * SelfMediaPlayerAdapter and the other returns a SystemMediaPlayer, both from the same Context and
 * Handler.
 */
package com.tencent.qqlive.mediaplayer.player;

import android.content.Context;
import android.os.Handler;

public class PlayerBaseFactory {
	
	public static IPlayerBase CreateSelfDevelopedMediaPlayer(Context context,Handler handler) throws Exception{

		return new SelfMediaPlayerAdapter(context,handler);
	}

	public static IPlayerBase CreateSystemMediaPlayer(Context context,Handler handler) {

		return new SystemMediaPlayer(context,handler);
	}
}
