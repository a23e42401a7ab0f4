package com.tencent.qqlive.mediaplayer.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.URLUtil;

import com.tencent.qqlive.mediaplayer.api.TVK_IMediaPlayer;
import com.tencent.qqlive.mediaplayer.api.TVK_PlayerVideoInfo;
import com.tencent.qqlive.mediaplayer.player.IPlayerBase;
import com.tencent.qqlive.mediaplayer.player.PlayerBaseFactory;
import com.tencent.qqlive.mediaplayer.utils.LogUtil;

/**
 * TVK_IMediaPlayer over one IPlayerBase per open. PlayerStrategy picks the player, and the player
 * posts its events to a handler on the main looper, which passes them to the listeners. Calls that
 * do not fit the current state are logged and ignored.
 */
public class MediaPlayerManager implements TVK_IMediaPlayer {
    private static final String TAG = "MediaPlayerMgr";
    private static final String FILE_NAME = "MediaPlayerManager.java";

    private Context mContext = null;
    private IPlayerBase mPlayerBase = null;
    private EventHandler mEventHandler = null;
    private IPlayerBase.PlayerState mState = IPlayerBase.PlayerState.IDLE;

    private OnVideoPreparingListener mOnVideoPreparingListener = null;
    private OnVideoPreparedListener mOnVideoPreparedListener = null;
    private OnCompletionListener mOnCompletionListener = null;
    private OnErrorListener mOnErrorListener = null;
    private OnInfoListener mOnInfoListener = null;

    public MediaPlayerManager(Context context) {
        mContext = context;
    }

    /**
     * Each open gets its own handler. Only the current one is listened to, so messages that an
     * earlier player posts after it was replaced or stopped are dropped.
     */
    @SuppressLint("HandlerLeak")
    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (this != mEventHandler) {
                LogUtil.printTag(FILE_NAME, 0, 40, TAG, "drop message of an old player: " + msg.what);
                return;
            }

            switch (msg.what) {
            case 2:
                if (IPlayerBase.PlayerState.PREPARING != mState) {
                    LogUtil.printTag(FILE_NAME, 0, 20, TAG, "prepared in a wrong state: " + mState);
                    break;
                }
                mState = IPlayerBase.PlayerState.PREPARED;
                if (mOnVideoPreparedListener != null) {
                    mOnVideoPreparedListener.onVideoPrepared(MediaPlayerManager.this);
                }
                break;
            case 0:
                // The player has already released itself.
                mState = IPlayerBase.PlayerState.STOPPED;
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(MediaPlayerManager.this);
                }
                break;
            case 1:
                // Seek completion needs no notice; positions are read when asked for.
                break;
            default:
                if (msg.what >= 1000) {
                    // Errors end the play: arg1 is the position, arg2 the player's state ordinal.
                    mState = IPlayerBase.PlayerState.STOPPED;
                    LogUtil.printTag(FILE_NAME, 0, 10, TAG, "player error: " + msg.what);
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(MediaPlayerManager.this, PlayerStrategy.MODEL_TYPE_PLAYER,
                                msg.what, msg.arg1,
                                PlayerStrategy.getErrorCode(false, PlayerStrategy.MODEL_TYPE_PLAYER, msg.what),
                                msg.arg2);
                    }
                } else if (mOnInfoListener != null) {
                    mOnInfoListener.onInfo(MediaPlayerManager.this, msg.what,
                            (msg.obj != null) ? msg.obj : msg.arg1);
                }
                break;
            }
        }
    }

    @Override
    public void openMediaPlayerByUrl(Context context, String url, String vid, String title,
            long startPositionMilsec, long skipEndMilsec) {
        LogUtil.printTag(FILE_NAME, 0, 40, TAG, "openMediaPlayerByUrl, vid: " + vid + ", title: " + title
                + ", url: " + url);
        stopPlayerBase();

        // A network address is an external url (5); anything else is a local file (4).
        TVK_PlayerVideoInfo videoInfo = new TVK_PlayerVideoInfo(URLUtil.isNetworkUrl(url) ? 5 : 4, vid);
        int avFormat = PlayerStrategy.getDevicePreferredFormat(context,
                PlayerCommonEnum.PLAYER_AV_FORMAT_VOD_WHOLE_MP4);
        int playerId = PlayerStrategy.selectPlayer(context, videoInfo, "", avFormat, url);

        mEventHandler = new EventHandler(mContext.getMainLooper());
        mPlayerBase = null;
        if (2 == playerId) {
            try {
                mPlayerBase = PlayerBaseFactory.CreateSelfDevelopedMediaPlayer(context, mEventHandler);
            } catch (Exception e) {
                LogUtil.e(TAG, e);
            }
        }
        // The system player is used when chosen, and when the self player cannot be created.
        if (null == mPlayerBase) {
            mPlayerBase = PlayerBaseFactory.CreateSystemMediaPlayer(context, mEventHandler);
        }

        mState = IPlayerBase.PlayerState.PREPARING;
        if (mOnVideoPreparingListener != null) {
            mOnVideoPreparingListener.onVideoPreparing(this);
        }
        try {
            mPlayerBase.OpenPlayerByURL(url, null, videoInfo.getPlayType(), avFormat,
                    startPositionMilsec, skipEndMilsec, true);
        } catch (Exception e) {
            // A refused open is reported like any other player error.
            LogUtil.e(TAG, e);
            Message msg = mEventHandler.obtainMessage(1000, (int) startPositionMilsec,
                    IPlayerBase.PlayerState.PREPARING.ordinal());
            mEventHandler.sendMessage(msg);
        }
    }

    @Override
    public void start() {
        try {
            if (IPlayerBase.PlayerState.PREPARED == mState) {
                mPlayerBase.Start();
                mState = IPlayerBase.PlayerState.STARTED;
            } else if (IPlayerBase.PlayerState.PAUSED == mState) {
                mPlayerBase.Resume();
                mState = IPlayerBase.PlayerState.STARTED;
            } else {
                LogUtil.printTag(FILE_NAME, 0, 20, TAG, "start in a wrong state: " + mState);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
    }

    @Override
    public void pause() {
        if (IPlayerBase.PlayerState.STARTED != mState) {
            LogUtil.printTag(FILE_NAME, 0, 20, TAG, "pause in a wrong state: " + mState);
            return;
        }
        try {
            mPlayerBase.Pause();
            mState = IPlayerBase.PlayerState.PAUSED;
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
    }

    @Override
    public void stop() {
        stopPlayerBase();
    }

    /**
     * Stops the play and drops the player; a later open starts a new one.
     */
    @Override
    public void release() {
        stopPlayerBase();
        mPlayerBase = null;
        mState = IPlayerBase.PlayerState.IDLE;
    }

    /**
     * Mode 2 seeks to an absolute position in milliseconds.
     */
    @Override
    public void seekTo(int positionMilsec) {
        if ((IPlayerBase.PlayerState.STARTED != mState) && (IPlayerBase.PlayerState.PAUSED != mState)) {
            LogUtil.printTag(FILE_NAME, 0, 20, TAG, "seekTo in a wrong state: " + mState);
            return;
        }
        try {
            mPlayerBase.SeekTo(positionMilsec, 2);
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
    }

    @Override
    public boolean isPlaying() {
        return (null != mPlayerBase) && mPlayerBase.isPlaying();
    }

    @Override
    public int getBufferPercent() {
        return (null != mPlayerBase) ? mPlayerBase.getBufferPercent() : 0;
    }

    @Override
    public long getCurrentPostion() {
        return (null != mPlayerBase) ? mPlayerBase.GetCurrentPostion() : 0;
    }

    @Override
    public long getDuration() {
        return (null != mPlayerBase) ? mPlayerBase.GetDuration() : 0;
    }

    @Override
    public void setOnVideoPreparingListener(OnVideoPreparingListener listener) {
        mOnVideoPreparingListener = listener;
    }

    @Override
    public void setOnVideoPreparedListener(OnVideoPreparedListener listener) {
        mOnVideoPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * Only a play that is opened and not yet ended is stopped. The player releases itself, and its
     * later messages are no longer listened to.
     */
    private void stopPlayerBase() {
        if ((null != mPlayerBase) && (IPlayerBase.PlayerState.IDLE != mState)
                && (IPlayerBase.PlayerState.STOPPED != mState)) {
            try {
                mPlayerBase.Stop();
            } catch (Exception e) {
                LogUtil.e(TAG, e);
            }
        }
        mEventHandler = null;
        if (IPlayerBase.PlayerState.IDLE != mState) {
            mState = IPlayerBase.PlayerState.STOPPED;
        }
    }
}
