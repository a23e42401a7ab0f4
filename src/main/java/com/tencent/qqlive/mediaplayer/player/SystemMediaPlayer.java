/*
 * Drives Android's MediaPlayer behind IPlayerBase, tracking its own PlayerState and reporting
 * events to a caller Handler as numbered messages. Public calls check mState, then either act at
 * once (Pause, Resume) or queue work (start, seek, release) to a private thread. A release is
 * synchronous: the caller arms a 2500 ms stop timer, queues the release and waits on a per-session
 * semaphore that reset(), the exiting work thread or the timer frees. Timers catch a slow prepare,
 * no progress after start and stalled buffering. A 400 ms poll caches the position and spots
 * buffering and the skip-end point. Each path that ends a session drops the Handler.
 */
package com.tencent.qqlive.mediaplayer.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tencent.qqlive.mediaplayer.opengl.TCSemaphore;
import com.tencent.qqlive.mediaplayer.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SystemMediaPlayer implements IPlayerBase {
    private final String TAG = "MediaPlayerMgr";
    private final String FILE_NAME = "SystemMediaPlayer.java";
    /**
     * Period in ms of the position poll; with CHECK_BUFFER_FREQUENT at 4, the full check in
     * checkBuffingEvent runs every 4 × 400 = 1600 ms.
     */
    private static final int CHECK_BUFFING_TIME = 400;
    /* 每4次checkBuffingEvent执行一次检测 */
    private static final int CHECK_BUFFER_FREQUENT = 4;
    /* 距片尾不足该时长时，seek直接结束播放 */
    private static final int SEEK_CAN_STOP_TIME = 3000;
    /* 停止超时后强制释放信号量 */
    private static final int TIMER_CHECK_STOP_TIMEOUT = 2500;
    /**
     * Values held in mPlayeStateForSyn. isInPlaybackState counts the error, idle and preparing
     * values as not playing. onPrepared writes the literal 2, which equals STATE_PREPARED.
     */
    private static final int STATE_ERROR_SYN = -1;
    private static final int STATE_IDLE_SYN = 0;
    private static final int STATE_PREPARING_SYN = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING_SYN = 3;
    private static final int STATE_PLAYBACK_COMPLETED_SYN = 5;
    /**
     * Receives every outward notification; each send checks it for null, and each path that ends a
     * session sets it to null so later callbacks report nothing.
     */
    private Handler mMainHandler = null;
    private Context mContext = null;
    private String mUrl;
    private MediaPlayer mMediaPlayer;
    /**
     * Cast to int from the long given to OpenPlayerByURL; onError overwrites it with the last
     * cached position.
     */
    private int mStartPosition = 0;// 起播点
    private long mSkipEndMilsec = 0;// 跳过片尾的duration， 单位毫秒
    private int mBaseDuration = 0; // 源时长
    /**
     * Only set from a real reading when 0 < position <= duration (see getSystemCurrentPosition),
     * so a bad reading keeps the previous value.
     */
    private int mBasePosition = 0;// 缓存当前GetCurrentPostion()的数据
    private IPlayerBase.PlayerState mState;
    private int mcheckBufferCount = 0; // checkBuffingEvent计数
    private boolean mIsSkipHead = false;// 跳过片头
    // 位置是否已离开起播点，用于判断播放是否成功
    private boolean mIsStartGetCurrentPosChange = false;
    private int mBufferPercent = 0;
    /**
     * Position seen at the previous full check; checkBuffingEvent compares against it to detect a
     * stall. Being static, it is shared by every instance.
     */
    private static long mLastPlayPos = 0;
    /**
     * Seek target that GetCurrentPostion reports while a seek is pending; also static.
     */
    private static long mLastSeekPos = 0;
    private SysPlayerWorkThread mWorkThread;
    /**
     * Created with zero permits in OpenPlayerByURL; whoever requests a release waits on it until
     * reset(), the exiting work thread or the stop timer releases it.
     */
    private TCSemaphore mRealsePlayerSemaphorere = null;
    /**
     * Set by the stop timer or reset() once the semaphore has been released; the timer releases
     * only while it is still false.
     */
    private volatile boolean isReleased = false;
    private volatile int mPlayeStateForSyn = 0; // 简化的播放状态，不区分seek
    /**
     * Buffer-stall, no-data-after-start and prepare timeouts in ms; setExtraParameters key 4
     * overrides the first two, and each is read only when its timer is armed.
     */
    private int TIMER_INTERVAL_CHECKBUFFERING = 12000;
    private int TIMER_INTERVAL_PREPARED_BUT_NODATA = 10000;
    private int TIMER_INTERVAL_CHECKPREPARING = 15000;
    private Timer mCheckBufferTimeoutTimer; // 无数据超时
    /**
     * Position when the buffer timeout was armed; the timeout fires an error only if the position
     * still equals it.
     */
    private long beforeBufferPosition = 0;
    private Timer mCheckBuffingTimer;
    private boolean mIsBuffering = false;
    /**
     * Set by onSeekComplete in STARTED_SEEKING so the next stall check skips once, since the
     * position has not yet moved past the seek target.
     */
    private static boolean mIsResumeFromSeek = false;
    /**
     * Keeps every key/value passed to setExtraParameters; only key 4 is acted on.
     */
    private SparseArray<String> mExtraParamMap;

    /**
     * The work thread object made here is never started; OpenPlayerByURL replaces it with a fresh
     * one each session. A null handler is only logged because every send checks for null.
     */
    public SystemMediaPlayer(Context context, Handler handler) {
        mWorkThread = new SysPlayerWorkThread();

        if (handler == null) {
            LogUtil.printTag(
                    FILE_NAME,
                    0,
                    10,
                    TAG,
                    "SystemMediaPlayer handler is null");
        }

        mState = IPlayerBase.PlayerState.IDLE;
        mMainHandler = handler;
        mContext = context;
    }

    /**
     * Runs when prepareAsync finishes; only a PREPARING session moves on to PREPARED.
     */
    MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {

            if (IPlayerBase.PlayerState.PREPARING != mState) { // 一般不会调用
                LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                        "onPrepared() is called in a wrong situation, mState=" + String.valueOf(mState));
                return;
            }

            // 结束准备超时检测
            destroyCheckPreparingTimer();

            mState = IPlayerBase.PlayerState.PREPARED;
            mPlayeStateForSyn = 2;
            // Duration is cached here so skip-end and near-end checks need not query the player.
            mBaseDuration = mp.getDuration();

            // 起播点大于0时跳到起播点
            if (mStartPosition > 0) {
                LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                        "onPrepared(), and seekto:" + mStartPosition);
                // The start-point seek is issued while still PREPARED, so onSeekComplete will see
                // a non-seeking state and return after caching the position.
                mp.seekTo(mStartPosition);
                mBasePosition = mStartPosition; //缓存
            }

            if (mMainHandler != null) {
                // Message 2 announces PREPARED; Start() accepts only that state.
                mMainHandler.sendEmptyMessage(2);
            }
        }
    };

    /**
     * End of playback: releases the player through the work thread and then reports 0.
     */
    MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Written before the state check, so it changes even when the callback is then
            // ignored.
            mPlayeStateForSyn = STATE_PLAYBACK_COMPLETED_SYN;

            if ((IPlayerBase.PlayerState.STARTED != mState)
                    && (IPlayerBase.PlayerState.PAUSED != mState)
                    && (IPlayerBase.PlayerState.STARTED_SEEKING != mState)
                    && (IPlayerBase.PlayerState.PAUSED_SEEKING != mState)) { // 一般完结时都是在STARTED等状态，不会调用
                LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                        "onCompletion() is called in a wrong situation, mState="	+ String.valueOf(mState));
                return;
            }

            // The stop timer is armed before waiting so that, if the work thread never answers,
            // the wait still ends after 2500 ms.
            startCheckStopTimer(); // 防止信号量无法释放
            mWorkThread.sendMsgToWorkThread(new SysPlayerInternMsg(SysPlayerWorkThread.MSG_ID_RELEASE));
            mRealsePlayerSemaphorere.sem_acquire();
            if (mMainHandler != null) {
                // Sent only after the release has finished or timed out, so the receiver sees a
                // released player.
                mMainHandler.sendEmptyMessage(0);
            }
            mMainHandler = null;
        }
    };

    /**
     * Reports a player error as one of several codes, with the failure position in arg1 and the
     * state ordinal in arg2.
     */
    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            mPlayeStateForSyn = STATE_ERROR_SYN;

            LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                    "OnError: mState= " + String.valueOf(mState) + " what = " + what + " extra = " + extra);

            int errPlayerState;
            int errPosition;
            int errSpecialCode;

            destroyCheckBufferTimer();
            // Captured before the release sets mState to STOPPED, so arg2 carries the state the
            // error happened in.
            errPlayerState = mState.ordinal();
            // Before playback starts the player has not reached the start point, so the requested
            // start position is reported.
            if ((IPlayerBase.PlayerState.PREPARING == mState) || (IPlayerBase.PlayerState.PREPARED == mState)) {
                errPosition = mStartPosition;// 此时的错还没成功seek呢
            } else {
                // Example: cached 42000 and a reading of 45000 within a 600000 duration gives
                // 45000; a reading of 0 keeps 42000. Either way mStartPosition takes the result
                // for a later reopen.
                errPosition = (int) GetCurrentPostion();
                if ((0 < errPosition) && (errPosition < mBaseDuration)) {
                    mBasePosition = errPosition;  //缓存一下
                }
                mStartPosition = mBasePosition;// 此时的错可能断流，也可能播放的最后几秒突然出错，无法区分
                errPosition = mBasePosition;
            }

            // A restart from a non-zero point will again treat its first seek completion as the
            // head skip.
            mIsSkipHead = (mStartPosition > 0) ? true : false;
            // extra is checked first; only when it matches none of the listed values does what
            // choose. For example, what = MEDIA_ERROR_SERVER_DIED with extra = MEDIA_ERROR_IO
            // gives 1009, and with extra 0 gives 1011.
            switch (extra) {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                errSpecialCode = 1007;
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED: // 文件错误
                errSpecialCode = 1006;
                break;
            case -1005:
            case MediaPlayer.MEDIA_ERROR_IO:
            case -1003:
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                errSpecialCode = 1009;
                break;
            default:
                switch (what) {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED: // 出错后media_server挂了
                    errSpecialCode = 1011;
                    break;
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    errSpecialCode = 1008;
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    errSpecialCode = 1000;
                    break;
                default:
                    errSpecialCode = 1000;
                }
            }
            // Release first, report after, the same order as onCompletion.
            startCheckStopTimer();
            mWorkThread.sendMsgToWorkThread(new SysPlayerInternMsg(
                    SysPlayerWorkThread.MSG_ID_RELEASE));
             mRealsePlayerSemaphorere.sem_acquire();

            if ((mMainHandler != null)) {
                Message my_message = new Message();
                my_message.what = errSpecialCode;
                my_message.arg1 = errPosition;
                my_message.arg2 = errPlayerState;
                mMainHandler.sendMessage(my_message);
            }

            mMainHandler = null;
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        }
    };

    /**
     * Only MEDIA_INFO_VIDEO_RENDERING_START is forwarded, as 23; 20 is a placeholder meaning
     * nothing to send.
     */
    private MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            int notifyCode = 20;

            switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                notifyCode = 23;
                break;
            default:
                break;
            }

            if ((mMainHandler != null) && (notifyCode != 20)) {
                mMainHandler.sendEmptyMessage(notifyCode);
            }
            return true;
        }
    };

    /**
     * Ends a pending seek: clears buffering, cancels the stall timeout and returns the state to
     * STARTED or PAUSED.
     */
    private MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Taken before mIsSkipHead is cleared below, so the head-skip completion is still
            // recognised when deciding whether to send 1.
            boolean seekToStartPointTips = mIsSkipHead;

            // The player was already released, so a late completion is ignored.
            if (null == mMediaPlayer) {
                return;
            }

            // For the head skip the requested start point is cached, not the reading; other
            // completions cache what GetCurrentPostion returns, which in a seeking state is
            // mLastSeekPos.
            if (mIsSkipHead) { // 跳过片头也会收到seekcomplete
                mIsSkipHead = false;
                mBasePosition = mStartPosition;
            } else {
                mBasePosition = (int) GetCurrentPostion();
            }

            // The head-skip seek normally completes in PREPARED or STARTED and ends here, having
            // only cached the position.
            if ((IPlayerBase.PlayerState.PAUSED_SEEKING != mState
                    && (IPlayerBase.PlayerState.STARTED_SEEKING != mState))) {
                LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                        "onSeekComplete() is called in a wrong situation, mState=" + String.valueOf(mState)
                        + ", position:" + GetCurrentPostion());
                return;
            }
            LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                    "onSeekComplete(), and position:" + GetCurrentPostion());

            // Both branches send 22 to end the buffering that seek_Async started, and reset
            // mLastPlayPos to the new position as the stall baseline.
            if (IPlayerBase.PlayerState.PAUSED_SEEKING == mState) {
                mIsBuffering = false;
                if (mMainHandler != null) {
                    mMainHandler.sendEmptyMessage(22);
                }
                destroyCheckBufferTimer();
                mLastPlayPos = GetCurrentPostion();
                mState = IPlayerBase.PlayerState.PAUSED;
            } else if (IPlayerBase.PlayerState.STARTED_SEEKING == mState) {
                mIsBuffering = false;
                if (mMainHandler != null) {
                    mMainHandler.sendEmptyMessage(22);
                }
                destroyCheckBufferTimer();
                mLastPlayPos = GetCurrentPostion();
                mIsResumeFromSeek = true;// 后续需要忽略checkBuffingStatus
                mState = IPlayerBase.PlayerState.STARTED;
            }

            // 1 reports a finished user seek; it is held back when this completion belongs to the
            // head skip.
            if ((mMainHandler != null) && !seekToStartPointTips) {
                mMainHandler.sendEmptyMessage(1);
            }
        }
    };
    /**
     * Only stores the percentage, which getBufferPercent returns.
     */
    private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            mBufferPercent = percent;
        }
    };
    private MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width,
                int height) {
        }
    };

    /**
     * One-shot timer armed by start_Async that checks, after TIMER_INTERVAL_PREPARED_BUT_NODATA,
     * whether playback ever moved.
     */
    private Timer mCheckTimer = null;

    /**
     * A second call while the timer exists does nothing, so the first deadline stands.
     */
    private void startCheckPlayStatusTimer() {
        if (null == mCheckTimer) {
            mCheckTimer = new Timer("SystemMediaPlayer.startCheckPlayStatusTimer");
            TimerTask mCheckStatus = new TimerTask() {
                @Override
                public void run() {
                    if (mMediaPlayer != null) {
                        int position = (int) GetCurrentPostion();
                        // Fails only if the position still equals the start point, the poll never
                        // saw it move, and the user has not paused. Example: start 0, still 0
                        // after 10000 ms while STARTED → 1002.
                        if ((position == mStartPosition)  && !mIsStartGetCurrentPosChange && (mState != IPlayerBase.PlayerState.PAUSED)) {  //还在初始位置，没有播放成功
                            LogUtil.printTag(FILE_NAME, 0, 10, TAG,
                                    "mCheckStatus, post PLAYER_SYSPLAYER_PREPARED_BUT_NODATA");
                            if (mMainHandler != null) {

                                // Unlike the other failure paths, this one reports before
                                // releasing, then drops the Handler.
                                Message my_message = new Message();
                                my_message.what = 1002;
                                my_message.arg1 = mStartPosition;
                                my_message.arg2 = IPlayerBase.PlayerState.STARTED.ordinal();
                                mMainHandler.sendMessage(my_message);
                            }

                            mMainHandler = null;
                            startCheckStopTimer();
                            mWorkThread.sendMsgToWorkThread(new SysPlayerInternMsg(
                                    SysPlayerWorkThread.MSG_ID_STOP_AND_RELEASE));
                            mRealsePlayerSemaphorere.sem_acquire();
                        }
                    }
                }
            };
            mCheckTimer.schedule(mCheckStatus, TIMER_INTERVAL_PREPARED_BUT_NODATA);
        }
    }

    /**
     * Synchronized on this, like destroyCheckPreparingTimer and destroyCheckStopTimer.
     */
    private void destroyCheckPlayStatusTimer() {
        synchronized (this) {
            if (null != mCheckTimer) {
                mCheckTimer.cancel();
                mCheckTimer = null;
            }
        }
    }

    private Timer mCheckPreparingTimer = null;

    /**
     * One-shot watchdog armed by openAndPrepared; if still PREPARING after
     * TIMER_INTERVAL_CHECKPREPARING (15000 ms by default), it reports 1001 and stops and releases
     * the player.
     */
    private void startCheckPreparingTimer() {
        if (null == mCheckPreparingTimer) {
            mCheckPreparingTimer = new Timer("SystemMediaPlayer.startCheckPreparingTimer");
            TimerTask mCheckPreparingStatus = new TimerTask() {
                @Override
                public void run() {
                    // A task that fired just as destroyCheckPreparingTimer ran sees the null field
                    // and does nothing.
                    if (null == mCheckPreparingTimer) {
                        return;
                    }
                    
                    if (IPlayerBase.PlayerState.PREPARING == mState) {
                        LogUtil.printTag(FILE_NAME, 0, 10, TAG,
                                "mCheckPreparingStatus, post PLAYER_SYSPLAYER_PREPARE_TIMEOUT");
                        if (mMainHandler != null) {
                            Message my_message = new Message();
                            my_message
                                    .what = 1001;
                            my_message.arg1 = mStartPosition;
                            my_message.arg2 = IPlayerBase.PlayerState.PREPARING
                                    .ordinal();
                            mMainHandler.sendMessage(my_message);
                        }

                        mMainHandler = null;
                        startCheckStopTimer();
                        mWorkThread
                                .sendMsgToWorkThread(new SysPlayerInternMsg(
                                        SysPlayerWorkThread.MSG_ID_STOP_AND_RELEASE));
                        mRealsePlayerSemaphorere.sem_acquire();
                    }
                }
            };
            mCheckPreparingTimer.schedule(mCheckPreparingStatus, TIMER_INTERVAL_CHECKPREPARING);
        }
    }

    private void destroyCheckPreparingTimer() {
        synchronized (this) {
            if (null != mCheckPreparingTimer) {
                mCheckPreparingTimer.cancel();
                mCheckPreparingTimer = null;
            }
        }
    }

    private Timer mCheckStopTimer = null;

    /**
     * Backstop for every synchronous release: after TIMER_CHECK_STOP_TIMEOUT ms it frees the
     * semaphore if nothing else has.
     */
    private void startCheckStopTimer() {
        // When a stop timer already exists nothing new is scheduled, so the earlier deadline
        // covers this wait too.
        if (mCheckStopTimer == null) {
            mCheckStopTimer = new Timer("SystemMediaPlayer.startCheckStopTimer");
            TimerTask mCheckStopReleased = new TimerTask() /* 超时后强制释放信号量 */
            {
                @Override
                public void run() {
                    if (mRealsePlayerSemaphorere != null) {
                        // Locking on the semaphore serialises this with reset(), so the two cannot
                        // both release on the isReleased check.
                        synchronized (mRealsePlayerSemaphorere) {
                            if (!isReleased) {
                                LogUtil.printTag(
                                        FILE_NAME,
                                        0,
                                        40,
                                        TAG,
                                        "SystemMediaPlayer.startCheckStopTimer");
                                isReleased = true;
                                mRealsePlayerSemaphorere.sem_realse(); // 超时仍未释放则强制释放
                            }
                        }
                    }
                }
            };
            if (mCheckStopTimer != null) {
                synchronized (mCheckStopTimer) {
                    mCheckStopTimer.schedule(mCheckStopReleased,
                            TIMER_CHECK_STOP_TIMEOUT);
                }
            } else if (mRealsePlayerSemaphorere != null) { // 保险设置，保证timer被清空的刹那，仍然能信号量触发
                synchronized (mRealsePlayerSemaphorere) {
                    if (!isReleased) {
                        LogUtil.printTag(FILE_NAME, 0, 40,
                                TAG,
                                "SystemMediaPlayer.startCheckStopTimer 2");
                        isReleased = true;
                        mRealsePlayerSemaphorere.sem_realse();
                    }
                }
            }
        }
    }

    /**
     * reset() calls this after a normal release so the backstop cannot fire a second release
     * later.
     */
    private void destroyCheckStopTimer() {
        synchronized (this) {
            if (null != mCheckStopTimer) {
                synchronized (mCheckStopTimer) {
                    mCheckStopTimer.cancel();
                    mCheckStopTimer = null;
                }
            }
        }
    }

    /**
     * Enters the buffering watch: records where playback is and arms a one-shot timeout of
     * TIMER_INTERVAL_CHECKBUFFERING ms.
     */
    private void startCheckBufferTimer() {
        LogUtil.printTag(FILE_NAME, 0, 40, TAG, "startCheckBufferTimer");
        beforeBufferPosition = GetCurrentPostion();
        // A position of 0 means no reading yet, so the start point is used as the baseline.
        if (0 == beforeBufferPosition) {
            beforeBufferPosition = mStartPosition;
        }

        mIsBuffering = true;
        // If a timeout is already pending only the baseline and flag change; its original deadline
        // is kept.
        if (null == mCheckBufferTimeoutTimer) {
            mCheckBufferTimeoutTimer = new Timer("SystemMediaPlayer.mCheckBufferTimeoutTimer");
            TimerTask mCheckBufferStatus = new TimerTask() {
                @Override
                public void run() {
                    long checkBufferposition = GetCurrentPostion();
                    // The position is read before this check, so a timer destroyed meanwhile still
                    // ends here without reporting.
                    if (null == mCheckBufferTimeoutTimer) {
                        return;
                    }
                    // Example: baseline 30000 and now 31200 → playback moved, so buffering simply
                    // ends. In a seeking state GetCurrentPostion returns the seek target, so an
                    // unfinished seek compares equal.
                    if (beforeBufferPosition != checkBufferposition) { // 位置已变化，未卡住
                        LogUtil.printTag(FILE_NAME, 0, 40,
                                TAG, "mCheckBufferStatus, position not equal");
                        mIsBuffering = false;
                        return;
                    }

                    // 暂停或准备完成状态下不视为缓冲超时
                    if (((IPlayerBase.PlayerState.PAUSED == mState)
                            || (IPlayerBase.PlayerState.PREPARED == mState))) {
                        LogUtil.printTag(FILE_NAME, 0, 40,
                                TAG, "mCheckBufferStatus, paused state");
                        mIsBuffering = false;
                        return;
                    }

                    LogUtil.printTag(FILE_NAME, 0, 40,
                            TAG, "mCheckBufferStatus post error");
                    // State ordinal captured before the release changes mState; the report goes
                    // out after the release, carrying the stuck position and that state.
                    int stuckState = mState.ordinal();
                    startCheckStopTimer();
                    mWorkThread.sendMsgToWorkThread(new SysPlayerInternMsg(
                            SysPlayerWorkThread.MSG_ID_RELEASE));
                    mRealsePlayerSemaphorere.sem_acquire();
                    if (mMainHandler != null) {
                        Message my_message = new Message();
                        my_message.what = 1009;
                        my_message.arg1 = (int) beforeBufferPosition;
                        my_message.arg2 = stuckState;
                        mMainHandler.sendMessage(my_message);
                    }

                    mMainHandler = null;
                    mIsBuffering = false;
                }
            };
            if (mCheckBufferTimeoutTimer != null) {
                mCheckBufferTimeoutTimer.schedule(mCheckBufferStatus, TIMER_INTERVAL_CHECKBUFFERING);
            }
        }
    }

    /**
     * Synchronized on this; also clears mIsBuffering so a canceled watch never leaves the flag
     * set.
     */
    private synchronized void destroyCheckBufferTimer() {
        LogUtil.printTag(FILE_NAME, 0, 40, TAG, "destroyCheckBufferTimer");
        mIsBuffering = false;
        if (mCheckBufferTimeoutTimer != null) {
            mCheckBufferTimeoutTimer.cancel();
            mCheckBufferTimeoutTimer = null;
        }
    }

    /**
     * Starts the repeating poll, first run at once then every CHECK_BUFFING_TIME ms; start_Async
     * is its only caller.
     */
    private void startCheckBufferingEventTimer() {
        mCheckBuffingTimer = new Timer("SystemMediaPlayer.startCheckBufferingEventTimer");
        TimerTask mCheckBuffingStatus = new TimerTask() {
            @Override
            public void run() {
                checkBuffingEvent();
            }
        };
        mCheckBuffingTimer.schedule(mCheckBuffingStatus, 0, CHECK_BUFFING_TIME);
    }

    /**
     * Purges and cancels under the timer's own lock, then drops the reference so the next start
     * creates a new one.
     */
    private synchronized void destroyCheckBuffingTimer() {
        if (null != mCheckBuffingTimer) {
            synchronized (mCheckBuffingTimer) {
                mCheckBuffingTimer.purge();
                mCheckBuffingTimer.cancel();
                mCheckBuffingTimer = null;
            }
        }
    }

    /**
     * Poll body. Each tick refreshes the cached position from the player; every fourth tick also
     * runs skip-end, movement, and buffering start and end detection.
     */
    private void checkBuffingEvent() {
        mBasePosition = (int) getSystemCurrentPosition();
        mcheckBufferCount++;

        // Example: ticks 1 to 3 return here; tick 4 resets the count and goes on, so the full
        // check runs every 1600 ms.
        if ((mcheckBufferCount % CHECK_BUFFER_FREQUENT) != 0) {
            return;
        }
        mcheckBufferCount = 0;

        // GetCurrentPostion returns the value just cached (or the seek target while seeking), so
        // one read keeps all checks below consistent.
        long myCurPosition = GetCurrentPostion(); // 只读一次

        // A zero position means nothing has played yet, so no check runs.
        if ((mMediaPlayer == null) || (0 == myCurPosition)) {
            return;
        }

        // Example: duration 600000, skip-end 30000, position 569950 → 600000 − 569950 − 30000 = 50
        // ≤ 100, so the session is stopped and 0 is sent.
        if ((mBaseDuration > 0) && (mSkipEndMilsec > 0) && ((mBaseDuration - myCurPosition - mSkipEndMilsec) <= 100)) {
            LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                    "checkBuffingEvent, skip end, times: " + mSkipEndMilsec);
            startCheckStopTimer();
            mWorkThread.sendMsgToWorkThread(new SysPlayerInternMsg(SysPlayerWorkThread.MSG_ID_STOP_AND_RELEASE));
            mRealsePlayerSemaphorere.sem_acquire();
            if (mMainHandler != null) {
                mMainHandler.sendEmptyMessage(0);
            }

            mMainHandler = null;
            return;
        }

        // Set once the position leaves the start point; the no-data timer reads it to tell a
        // started playback from one that never moved.
        if (!mIsStartGetCurrentPosChange && (myCurPosition != mStartPosition)) {
            mIsStartGetCurrentPosChange = true;
        }

        if (mIsBuffering) { // 当前处于buffering状态
            // In these states a stall is expected, so buffering is ended with 22 at once.
            if ((mState == IPlayerBase.PlayerState.IDLE)
                    || (mState == IPlayerBase.PlayerState.INITIALIZED)
                    || (mState == IPlayerBase.PlayerState.PREPARING)
                    || (mState == IPlayerBase.PlayerState.PREPARED)
                    || (mState == IPlayerBase.PlayerState.PAUSED)
                    || (mState == IPlayerBase.PlayerState.STOPPED)) {
                destroyCheckBufferTimer();
                mLastPlayPos = myCurPosition;
                mIsBuffering = false;

                if (mMainHandler != null) {
                    mMainHandler.sendEmptyMessage(22);
                }

                LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                        "checkBuffing(): PLAYER_INFO_ENDOF_BUFFERING is sent in status " + mState);
                return;
            }

            // A seek's buffering is closed by onSeekComplete, so nothing is sent here.
            if ((mState == IPlayerBase.PlayerState.PAUSED_SEEKING)
                    || (mState == IPlayerBase.PlayerState.STARTED_SEEKING)) {
                LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                        "checkBuffing(): SEEKING's END_OF_BUFFERING will be sent in onSeekComplete, status " + mState);
                return;
            }

            // While STARTED, buffering ends only when the position has moved since the last full
            // check; otherwise it waits for movement or the timeout.
            if ((mState == IPlayerBase.PlayerState.STARTED)) {
                if (mLastPlayPos != myCurPosition) {
                    destroyCheckBufferTimer();
                    mLastPlayPos = myCurPosition;
                    mIsBuffering = false;
                    if (mMainHandler != null) {
                        mMainHandler.sendEmptyMessage(22);
                    }
                    LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                            "checkBuffing(): PLAYER_INFO_ENDOF_BUFFERING is sent because pos is changed.");
                    return;
                }
            }
            /* 只要不是上述几种状态，只记录一下状态即可 */
            else {
                LogUtil.printTag(FILE_NAME, 0, 20, TAG,
                        "checkBuffing(): We find a unproceeded status " + mState);
            }
        } else { // 探测是否进入buffering
            if ((mState == IPlayerBase.PlayerState.IDLE)
                    || (mState == IPlayerBase.PlayerState.INITIALIZED)
                    || (mState == IPlayerBase.PlayerState.PREPARING)
                    || (mState == IPlayerBase.PlayerState.PREPARED)
                    || (mState == IPlayerBase.PlayerState.PAUSED)
                    || (mState == IPlayerBase.PlayerState.STOPPED)
                    || (mState == IPlayerBase.PlayerState.PAUSED_SEEKING)
                    || (mState == IPlayerBase.PlayerState.STARTED_SEEKING)) {
                return;
            }

            /* 播放过程中检测断流 */
            else if ((mState == IPlayerBase.PlayerState.STARTED)) {
                // Example: mLastPlayPos 50000 and the position still 50000 a full check later → 21
                // is sent and the stall timeout is armed; a later check at 51600 ends it with 22.
                if ((mLastPlayPos == myCurPosition) && (0 != myCurPosition)) {
                    // Only the first stall check after a seek is skipped; the flag is cleared so
                    // the next one counts.
                    if (mIsResumeFromSeek) { // 本次不探测buffering
                        mIsResumeFromSeek = false;
                        return;
                    }

                    if (0 == mBaseDuration) {
                        mBaseDuration = mMediaPlayer.getDuration();
                    }
                    // Sitting exactly at the duration is the end of the media, not a stall.
                    if (mBaseDuration != myCurPosition) {
                        mIsBuffering = true;
                        if (mMainHandler != null) {
                            mMainHandler.sendEmptyMessage(21);
                        }
                        startCheckBufferTimer(); // 超时仍未恢复则报错
                    }
                } else {
                    mLastPlayPos = myCurPosition;
                }
            } else {
                LogUtil.printTag(FILE_NAME, 0, 20, TAG,
                        "checkBuffing(): We find a unproceeded status " + mState);
            }
        }
    }

    /**
     * Serial executor for the calls that must not run on the caller's thread. Each queued message
     * adds one permit to mBufSem, and each loop turn takes one permit and at most one message.
     */
    class SysPlayerWorkThread implements Runnable {
        private List<SysPlayerInternMsg> mMsgList = new ArrayList<SysPlayerInternMsg>();
        private TCSemaphore mBufSem = null;
        public static final int MSG_ID_START = 1;
        public static final int MSG_ID_SEEK = 2;
        public static final int MSG_ID_STOP_AND_RELEASE = 3;
        public static final int MSG_ID_RELEASE = 4;

        public SysPlayerWorkThread() {
            mBufSem = new TCSemaphore(0);
        }

        /**
         * Synchronized on this object, the same monitor run() takes to dequeue, so adding and
         * removing never overlap.
         */
        public synchronized void sendMsgToWorkThread(SysPlayerInternMsg msg) {
            mMsgList.add(msg);
            mBufSem.sem_realse();
        }

        @Override
        public void run() {
            while (true) {
                mBufSem.sem_acquire();
                // The release handlers set STOPPED and add an extra permit, so the turn after a
                // release reaches here, frees the waiting requester and ends the thread; anything
                // still queued is dropped.
                if (mState == IPlayerBase.PlayerState.STOPPED) {
                    mRealsePlayerSemaphorere.sem_realse();
                    return;
                }

                try {
                    SysPlayerInternMsg msg = null;
                    synchronized (this) {
                        if ((mMsgList != null) && (!mMsgList.isEmpty())) {
                            msg = mMsgList.remove(0);
                        }
                    }
                    if (msg != null) {
                        switch (msg.getMsgID()) {
                        case MSG_ID_START:
                            start_Async();
                            break;
                        case MSG_ID_SEEK:
                            seek_Async(msg.getParam1());
                            break;
                        // Both release cases add a permit so the loop wakes once more and takes
                        // the exit path above.
                        case MSG_ID_STOP_AND_RELEASE:
                            stopAndRelease_Async();
                            mBufSem.sem_realse();
                            break;
                        case MSG_ID_RELEASE:
                            releaseSysPlayer_Async();
                            mBufSem.sem_realse();
                            break;
                        default:
                            break;
                        }
                        // The message is removed before it is handled. An exception
                        // while handling is logged below and the loop keeps running.
                    }
                } catch (Exception e) {
                    LogUtil.printTag(FILE_NAME, 0, 20,
                            TAG, "[SysPlayerWorkThread]work thread, throw exception:" + e.toString());
                }
            }
        }
    }

    /**
     * Message for the work thread; run() reads only the id and, for a seek, param1 as the target
     * in ms.
     */
    class SysPlayerInternMsg {
        private int msgID;
        private int param1;
        private int param2;
        private Object obj;

        public SysPlayerInternMsg(int msgID) {
            this.msgID = msgID;
            this.param1 = 0;
            this.param2 = 0;
            this.obj = null;
        }

        public void setMsgID(int msgID) {
            this.msgID = msgID;
        }

        public void setParam1(int param1) {
            this.param1 = param1;
        }

        public void setParam2(int param2) {
            this.param2 = param2;
        }

        public void setObj(Object obj) {
            this.obj = obj;
        }

        public int getMsgID() {
            return msgID;
        }

        public int getParam1() {
            return param1;
        }

        public int getParam2() {
            return param2;
        }

        public Object getObj() {
            return obj;
        }
    }

    /**
     * Release used after completion or error, when the player needs no stop: marks STOPPED, frees
     * the MediaPlayer, then reset() cancels timers and releases the semaphore.
     */
    private void releaseSysPlayer_Async() {
        mState = IPlayerBase.PlayerState.STOPPED;
        mPlayeStateForSyn = STATE_IDLE_SYN;
        LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                "releaseSysPlayer_Async()");

        ReleaseSysPlayer();
        reset();
    }

    /**
     * Runs on the thread that called OpenPlayerByURL. It resets the fresh player, attaches all
     * listeners and starts an asynchronous prepare, with onPrepared continuing the flow.
     */
    private void openAndPrepared() {
        if (mMediaPlayer == null) {
            LogUtil.printTag(FILE_NAME, 0, 10, TAG,
                    "openAndPrepared() error, null pointer: ");
            return;
        }
        LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                "openAndPrepared()");
        // MediaPlayer.reset() returns the player to its idle state, which setDataSource requires.
        mMediaPlayer.reset();

        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnInfoListener(mInfoListener);
        mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
        mMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
        mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
        try {
            mMediaPlayer.setDataSource(mUrl);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepareAsync();
            // The PREPARING state and its watchdog are set only after prepareAsync has returned,
            // so a throwing call leaves neither behind.
            mPlayeStateForSyn = STATE_PREPARING_SYN;
            mState = IPlayerBase.PlayerState.PREPARING;
            startCheckPreparingTimer();	
        } catch (IllegalStateException e) {
            destroyCheckPreparingTimer();
            LogUtil.e(TAG, e);
            LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                    "OpenPlayerByURL() IllegalStateException: " + e.toString());
            startCheckStopTimer();
            mWorkThread.sendMsgToWorkThread(new SysPlayerInternMsg(SysPlayerWorkThread.MSG_ID_RELEASE));
            mRealsePlayerSemaphorere.sem_acquire();

            // Each failure kind releases the player (the caller waits here) and reports its own
            // code: 1003 for illegal state, 1004 for an illegal argument, 1005 for security and
            // 1012 for I/O, all with the start point and PREPARING.
            if (mMainHandler != null) {
                final Message my_message = new Message();
                my_message.what = 1003;
                my_message.arg1 = mStartPosition;
                my_message.arg2 = IPlayerBase.PlayerState.PREPARING.ordinal();
                mMainHandler.sendMessage(my_message);
            }
            mMainHandler = null;
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, e);
            LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                    "OpenPlayerByURL() IllegalArgumentException: " + e.toString());
            startCheckStopTimer();
            mWorkThread.sendMsgToWorkThread(new SysPlayerInternMsg(SysPlayerWorkThread.MSG_ID_RELEASE));
            mRealsePlayerSemaphorere.sem_acquire();

            if (mMainHandler != null) {
                final Message my_message = new Message();
                my_message.what = 1004;
                my_message.arg1 = mStartPosition;
                my_message.arg2 = IPlayerBase.PlayerState.PREPARING.ordinal();
                mMainHandler.sendMessage(my_message);
            }
            mMainHandler = null;
        } catch (SecurityException e) {
            LogUtil.e(TAG, e);
            LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                    "OpenPlayerByURL() SecurityException: " + e.toString());
            startCheckStopTimer();
            mWorkThread.sendMsgToWorkThread(new SysPlayerInternMsg(SysPlayerWorkThread.MSG_ID_RELEASE));
            mRealsePlayerSemaphorere.sem_acquire();

            if (mMainHandler != null) {
                final Message my_message = new Message();
                my_message.what = 1005;
                my_message.arg1 = mStartPosition;
                my_message.arg2 = IPlayerBase.PlayerState.PREPARING.ordinal();
                mMainHandler.sendMessage(my_message);
            }
            mMainHandler = null;
        } catch (IOException e) {
            LogUtil.e(TAG, e);
            LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                    "OpenPlayerByURL() IOException: " + e.toString());
            startCheckStopTimer();
            mWorkThread.sendMsgToWorkThread(new SysPlayerInternMsg(SysPlayerWorkThread.MSG_ID_RELEASE));
            mRealsePlayerSemaphorere.sem_acquire();

            if (mMainHandler != null) {
                final Message my_message = new Message();
                my_message.what = 1012;
                my_message.arg1 = mStartPosition;
                my_message.arg2 = IPlayerBase.PlayerState.PREPARING.ordinal();
                mMainHandler.sendMessage(my_message);
            }
            mMainHandler = null;
        }
    }

    /**
     * Runs on the work thread. It starts the player, then arms the no-data timer and the position
     * poll, which both depend on STARTED being set first.
     */
    private void start_Async() {
        LogUtil.printTag(FILE_NAME, 0, 40, TAG, "before start_Async");

        mPlayeStateForSyn = STATE_PLAYING_SYN;
        mMediaPlayer.start();

        LogUtil.printTag(FILE_NAME, 0, 40, TAG, "after start_Async");

        mState = IPlayerBase.PlayerState.STARTED;
        // Cleared for each start, so the no-data check judges this playback from the start point.
        mIsStartGetCurrentPosChange = false;
        startCheckPlayStatusTimer();
        startCheckBufferingEventTimer();
    }

    /**
     * Runs on the work thread. It issues the seek and treats it as buffering until onSeekComplete
     * arrives or the stall timeout fires.
     */
    private void seek_Async(int msecs) {
        if (mMediaPlayer == null) {
            LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                    "seek_Async() error, null pointer: ");
            return;
        }
        try {
            mMediaPlayer.seekTo(msecs);
            // Already buffering: only the baseline moves to the new target, and the pending
            // timeout keeps its deadline.
            if (mIsBuffering) {
                beforeBufferPosition = msecs;
            } else {
                mIsBuffering = true;
                if (mMainHandler != null) {
                    mMainHandler.sendEmptyMessage(21);
                }
                startCheckBufferTimer();
            }
        } catch (IllegalStateException e) {
            LogUtil.printTag(FILE_NAME, 0, 10, TAG,
                    "seek_Async exception: ");
        }
    }

    /**
     * Release used for user stops and timeouts: marks STOPPED, then stops, frees and resets. A
     * failing stop() is logged and the release still goes ahead.
     */
    private void stopAndRelease_Async() {
        mState = IPlayerBase.PlayerState.STOPPED;

        try {
            LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                    "stopAndRelease_Async()");
            mMediaPlayer.stop();
        } catch (Exception e) {
            LogUtil.printTag(FILE_NAME, 0, 10, TAG,
                    "stop_Async exception: ");
        }
        ReleaseSysPlayer();
        reset();
    }

    // ---------IPlayerBase接口实现---------

    @Override
    public void setXYaxis(int Xaxis) {

    }

    /**
     * Starts a session; allowed only from IDLE or STOPPED and with a non-empty URL. It resets
     * per-session state, creates the player, semaphore and work thread, then begins preparing.
     */
    @Override
    public void OpenPlayerByURL(final String url, String[] bakUrl, int playerType, int avFormat,
            long startPostionMilsec, long skipEndMilsec, boolean isOnlyAudio) throws Exception {

        if ((mState != IPlayerBase.PlayerState.IDLE)
                && (mState != IPlayerBase.PlayerState.STOPPED)) {
            LogUtil.printTag(FILE_NAME, 0, 20, TAG,
                    "OpenPlayerByURL errPlayerState:" + mState);
            throw new Exception("OpenPlayerByURL:player error state: "	+ mState);
        }

        if (TextUtils.isEmpty(url)) {
            LogUtil.printTag(FILE_NAME, 0, 20, TAG,
                    "OpenPlayerByURL url is null");
            throw new Exception("OpenPlayerByURL:emptyURL: " + url);
        }
        mState = IPlayerBase.PlayerState.INITIALIZED;
        mUrl = url;
        // Narrowed to int, so the start point must fit in an int number of milliseconds.
        mStartPosition = (int) startPostionMilsec;
        mSkipEndMilsec = skipEndMilsec;
        mIsSkipHead = (mStartPosition > 0) ? true : false;
        mBaseDuration = 0;
        mBasePosition = 0;
        mcheckBufferCount = 0;
        mPlayeStateForSyn = STATE_IDLE_SYN;
        mIsStartGetCurrentPosChange = false;
        // A new MediaPlayer, semaphore and work thread per session, so nothing from a released
        // session is reused.
        mMediaPlayer = new MediaPlayer();
        mRealsePlayerSemaphorere = new TCSemaphore(0);
        isReleased = false;
        // The work thread starts first, so a failing openAndPrepared, which queues a release and
        // waits for it, is answered at once.
        mWorkThread = new SysPlayerWorkThread();
        Thread workThread = new Thread(mWorkThread);
        workThread.start();
        openAndPrepared();
    }

    /**
     * Valid only in PREPARED; playback begins when the work thread runs start_Async, and mState
     * becomes STARTED only then.
     */
    @Override
    public void Start() throws Exception {
        if (mState != IPlayerBase.PlayerState.PREPARED) {
            throw new Exception("Start state: " + mState);
        }
        mWorkThread.sendMsgToWorkThread(
                new SysPlayerInternMsg(SysPlayerWorkThread.MSG_ID_START));
    }

    /**
     * Mode 2 takes absolute ms and mode 4 a percentage of the duration. Targets near the end stop
     * the session instead of seeking. The state becomes the seeking form of the current playing or
     * paused state.
     */
    @Override
    public void SeekTo(int Msec, int mode) throws Exception {
        if ((mState != IPlayerBase.PlayerState.STARTED
                && mState != IPlayerBase.PlayerState.PAUSED
                && mState != IPlayerBase.PlayerState.STARTED_SEEKING 
                && mState != IPlayerBase.PlayerState.PAUSED_SEEKING)) {
            throw new Exception("SeekTo:error state: " + mState);
        }

        if ((mState == IPlayerBase.PlayerState.STARTED || (mState == IPlayerBase.PlayerState.STARTED_SEEKING))) {
            mState = IPlayerBase.PlayerState.STARTED_SEEKING;
        } else {
            mState = IPlayerBase.PlayerState.PAUSED_SEEKING;
        }

        LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                "In SysPlayer SeekTo: value= " + Msec + " mode= " + mode);
        // Duration is read here if onPrepared did not cache it, so the near-end test below has a
        // value.
        if (0 == mBaseDuration) {
            mBaseDuration = mMediaPlayer.getDuration();
        }

        // mode 2: 绝对毫秒；距片尾不足SEEK_CAN_STOP_TIME时直接结束
        if ((mode == 2)  && (0 != mBaseDuration) && ((mBaseDuration - Msec) < SEEK_CAN_STOP_TIME)) {
            // Example: duration 120000 and target 118000 → 120000 − 118000 = 2000 < 3000, so the
            // session is stopped and 0 is sent instead of seeking.
            LogUtil.printTag(FILE_NAME, 0, 40, TAG, "In SysPlayer SeekTo, near to end, value= " + Msec + " mode= " + mode);
            startCheckStopTimer();
            mWorkThread.sendMsgToWorkThread(new SysPlayerInternMsg(SysPlayerWorkThread.MSG_ID_STOP_AND_RELEASE));
            mRealsePlayerSemaphorere.sem_acquire();
            if (mMainHandler != null) {
                mMainHandler.sendEmptyMessage(0);
                mMainHandler = null;
            }
        } else if ((mode == 4)
                && (Msec == 100)) { // mode 4: 百分比，100%即片尾
            LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                    "In SysPlayer SeekTo, near to end, value= " + Msec	+ " mode= " + mode);
            startCheckStopTimer();
            mWorkThread.sendMsgToWorkThread(new SysPlayerInternMsg(
                    SysPlayerWorkThread.MSG_ID_STOP_AND_RELEASE));
            mRealsePlayerSemaphorere.sem_acquire();

            if (mMainHandler != null) {
                mMainHandler.sendEmptyMessage(0);

                mMainHandler = null;
            }
        } else if (mode == 2) {
            // The target is recorded before queueing, so GetCurrentPostion reports it at once
            // while the seek is pending.
            SysPlayerInternMsg msg = new SysPlayerInternMsg(SysPlayerWorkThread.MSG_ID_SEEK);
            msg.setParam1((int) Msec);
            mLastSeekPos = Msec;

            // 收到seek请求后，并不立即回调onSeekComplete()
            mWorkThread.sendMsgToWorkThread(msg);

        } else if (mode == 4) {
            if (0 == mBaseDuration) {
                mBaseDuration = mMediaPlayer.getDuration();
            }
            // Example: duration 120000 and 25 → 120000 × 25 / 100 = 30000 ms.
            long curSeekPos = mBaseDuration * Msec / 100;
            mLastSeekPos = curSeekPos;
            SysPlayerInternMsg msg = new SysPlayerInternMsg(SysPlayerWorkThread.MSG_ID_SEEK);
            msg.setParam1((int) curSeekPos);
            mWorkThread.sendMsgToWorkThread(msg);
        } else {
            // An unknown mode is only logged; no seek is queued.
            LogUtil.printTag(FILE_NAME, 0, 20, TAG,
                    "Wrong Seek Mode: " + mode);
        }
    }

    /**
     * Calls start() directly on the caller's thread. A paused seek resumes as STARTED_SEEKING so
     * its completion lands in STARTED.
     */
    @Override
    public void Resume() throws Exception {
        if ((mState != IPlayerBase.PlayerState.PAUSED ) && (mState != IPlayerBase.PlayerState.PAUSED_SEEKING)) {
            throw new Exception("Resume:error state: " + mState);
        }

        LogUtil.printTag(FILE_NAME, 0, 40, TAG, "Resume");
        mMediaPlayer.start();
        mPlayeStateForSyn = STATE_PLAYING_SYN;


        if (mState == IPlayerBase.PlayerState.PAUSED_SEEKING) {
            mState = IPlayerBase.PlayerState.STARTED_SEEKING;
        } else {
            mState = IPlayerBase.PlayerState.STARTED;
        }

    }

    /**
     * Pauses directly on the caller's thread; a pending seek keeps its seeking form as
     * PAUSED_SEEKING.
     */
    @Override
    public void Pause() throws Exception {
        if ((mState == IPlayerBase.PlayerState.STARTED) || (mState == IPlayerBase.PlayerState.STARTED_SEEKING)) {
            LogUtil.printTag(FILE_NAME, 0, 40, TAG, "pause");
            mMediaPlayer.pause();
        } else {
            throw new Exception("Pause:error state: " + mState);
        }

        if (mState == IPlayerBase.PlayerState.STARTED_SEEKING) {
            mState = IPlayerBase.PlayerState.PAUSED_SEEKING;
        } else {
            mState = IPlayerBase.PlayerState.PAUSED;
        }
    }

    /**
     * Throws when already STOPPED or never opened (IDLE). Blocks until the work thread has stopped
     * and released the player, or until the stop timer fires.
     */
    @Override
    public void Stop() throws Exception {
        // Cleared before the state check, so isInPlaybackState turns false and the poll stops
        // reading the player even if this call then throws.
        mPlayeStateForSyn = STATE_IDLE_SYN;
        if ((mState == IPlayerBase.PlayerState.STOPPED) || (mState == IPlayerBase.PlayerState.IDLE)) {
            throw new Exception("Stop:error state: " + mState);
        }

        // The timer is armed before queueing so the wait below has a 2500 ms bound.
        startCheckStopTimer();
        mWorkThread.sendMsgToWorkThread(new SysPlayerInternMsg(
                SysPlayerWorkThread.MSG_ID_STOP_AND_RELEASE));
        mRealsePlayerSemaphorere.sem_acquire();
        mMainHandler = null;
    }

    @Override
    public void DealDisplaySurfaceView() throws Exception {
    }

    /**
     * Never queries the player: it returns the poll's cached value, the start point while
     * PREPARED, or the seek target while seeking. Example: during a seek to 90000 it returns 90000
     * even if the player still reads 40000.
     */
    @Override
    public long GetCurrentPostion() {
        if (null == mMediaPlayer) {
            return mBasePosition;
        }
        long tempPos = 0;
        if ((mState == IPlayerBase.PlayerState.IDLE)
            || (mState == IPlayerBase.PlayerState.INITIALIZED)
            || (mState == IPlayerBase.PlayerState.PREPARING)
            || (mState == IPlayerBase.PlayerState.STOPPED)) {
            tempPos = mBasePosition;
        } else if (mState == IPlayerBase.PlayerState.PREPARED) {
            tempPos = mStartPosition;
        } else if (mState == IPlayerBase.PlayerState.STARTED_SEEKING || mState == IPlayerBase.PlayerState.PAUSED_SEEKING) {
            tempPos = mLastSeekPos;
        } else {
            tempPos = mBasePosition;
        }
        return tempPos;
    }

    /**
     * Queries the player only in the started, paused or seeking states and only while no duration
     * is cached; otherwise it returns the cache, which is 0 before onPrepared.
     */
    @Override
    public long GetDuration() {
        if ((mMediaPlayer != null)
                && (mState != IPlayerBase.PlayerState.IDLE)
                && (mState != IPlayerBase.PlayerState.INITIALIZED)
                && (mState != IPlayerBase.PlayerState.PREPARING)
                && (mState != IPlayerBase.PlayerState.PREPARED)
                && (mState != IPlayerBase.PlayerState.STOPPED)) {
            if (0 == mBaseDuration) {
                mBaseDuration = mMediaPlayer.getDuration();
            }
        }
        return mBaseDuration;
    }

    /**
     * The only place that reads MediaPlayer.getCurrentPosition. Readings of 0, above the duration
     * or throwing keep the previous cached value.
     */
    private long getSystemCurrentPosition() { // 内部方法，读取播放器真实position并更新mBasePosition
        if (null == mMediaPlayer) {
            return mBasePosition;
        }

        long tempPos;
        if ((mState == IPlayerBase.PlayerState.IDLE)
                || (mState == IPlayerBase.PlayerState.INITIALIZED)
                || (mState == IPlayerBase.PlayerState.PREPARING)
                || (mState == IPlayerBase.PlayerState.STOPPED)) {
            tempPos = mBasePosition;
        } else if (mState == IPlayerBase.PlayerState.PREPARED) {
            tempPos = mStartPosition;
        } else if (!isInPlaybackState()) {
            tempPos = mBasePosition;
        } else {
            try {
                int position = mMediaPlayer.getCurrentPosition();

                // Example: duration 600000 and a reading of 45000 → cached. A reading of 0 or of
                // 600500 is ignored and the old value is returned.
                if ((position > 0) && (position <= GetDuration())) {
                    mBasePosition = position;
                }
            } catch (Exception e) {
            }
            tempPos = mBasePosition;
        }
        return tempPos;
    }

    /**
     * False once the player is gone or in the error, idle or preparing sync states;
     * getSystemCurrentPosition then returns the cache instead of calling the player.
     */
    private boolean isInPlaybackState() {
        return (mMediaPlayer != null
                && mPlayeStateForSyn != STATE_ERROR_SYN
                && mPlayeStateForSyn != STATE_IDLE_SYN
                && mPlayeStateForSyn != STATE_PREPARING_SYN);
    }

    /**
     * Always 0 here.
     */
    @Override
    public int GetPlayedTime() {
        return 0;
    }

    @Override
    public void setScaleParam(int offetX, int offetY, float scale) {
        LogUtil.printTag(
                FILE_NAME,
                0,
                20,
                TAG,
                "setScaleParam can't be use in SystemMediaPlayer, return");
    }

    /**
     * Covers a pause that is waiting for a seek to finish as well as a plain pause.
     */
    @Override
    public boolean isPauseing() {
        if ((IPlayerBase.PlayerState.PAUSED == mState)
                || (IPlayerBase.PlayerState.PAUSED_SEEKING == mState)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isSwitchingView() {
        return false;
    }

    @Override
    public int getViewID() {
        return 0;
    }
    

    /**
     * Asks the player only in states where it has been prepared; in every other state it returns
     * false without touching it.
     */
    @Override
    public boolean isPlaying() {
        if (mMediaPlayer == null) {
            LogUtil.printTag(FILE_NAME, 0, 40, TAG, "isPlaying() is called when mMediaPlayer is null!");
            return false;
        }
        
        if (mState == IPlayerBase.PlayerState.PREPARED ||
            mState == IPlayerBase.PlayerState.STARTED ||
            mState == IPlayerBase.PlayerState.PAUSED || 
            mState == IPlayerBase.PlayerState.STARTED_SEEKING ||
            mState == IPlayerBase.PlayerState.PAUSED_SEEKING) {
            return mMediaPlayer.isPlaying();
        }
  
        return false;
    }

    /**
     * Final step of both release paths, run on the work thread. It marks STOPPED, cancels all five
     * timers and releases the semaphore the requester waits on.
     */
    public void reset() {
        mState = IPlayerBase.PlayerState.STOPPED;
        mcheckBufferCount = 0;
        destroyCheckPlayStatusTimer();
        destroyCheckPreparingTimer();
        destroyCheckBufferTimer();
        destroyCheckBuffingTimer();
        destroyCheckStopTimer();

        // The release is unconditional; isReleased is set so a stop timer that fires later will
        // not release again.
        if (mRealsePlayerSemaphorere != null) {
            synchronized (mRealsePlayerSemaphorere) {
                if (!isReleased) {
                    LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                            "SystemMediaPlayer.reset");
                    isReleased = true;
                }
                mRealsePlayerSemaphorere.sem_realse();
            }
        }

    }

    @Override
    public int getVideoHeight() {
        if ((mMediaPlayer != null)
                && (mState != IPlayerBase.PlayerState.IDLE)
                && (mState != IPlayerBase.PlayerState.INITIALIZED)
                && (mState != IPlayerBase.PlayerState.PREPARING)
                && (mState != IPlayerBase.PlayerState.PREPARED)
                && (mState != IPlayerBase.PlayerState.STOPPED)) {
            return mMediaPlayer.getVideoHeight();
        }
        LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                "getVideoHeight() is called in improper situation: "
                        + mState);
        return 0;
    }

    @Override
    public int getVideoWidth() {
        if ((mMediaPlayer != null)
                && (mState != IPlayerBase.PlayerState.IDLE)
                && (mState != IPlayerBase.PlayerState.INITIALIZED)
                && (mState != IPlayerBase.PlayerState.PREPARING)
                && (mState != IPlayerBase.PlayerState.PREPARED)
                && (mState != IPlayerBase.PlayerState.STOPPED)) {
            return mMediaPlayer.getVideoWidth();
        }
        LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                "getVideoWidth() is called in improper situation: "
                        + mState);
        return 0;
    }

    /**
     * Synchronized on this; resets then releases the player and nulls it, so a second call does
     * nothing and later reads fall back to cached values.
     */
    public synchronized void ReleaseSysPlayer() {
        if (null != mMediaPlayer) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void isForcedToShutdownHardwareAcceleration(boolean value) {
    }

    @Override
    public int getLastErrNO() {
        return 0;
    }

    /**
     * Fixed identifier 1 for this player implementation.
     */
    @Override
    public int getPlayerDescriptionId() {
        return 1;
    }

    @Override
    public int getPlayerErrorCode() {
        return 0;
    }

    @Override
    public void setExtraDownloadInfo(int getvInfoTime,
            int getKeyTime, int statusAysc, int getFirstTsTime,
            int getM3u8Time, int bufPercent) {
    }

    @Override
    public int getLastTryDecoderMode() {
        return 0;
    }

    @Override
    public int getFirstTryDecoderMode() {
        return 0;
    }

    /**
     * Last percentage from onBufferingUpdate; 0 until the first update.
     */
    @Override
    public int getBufferPercent() {
        return mBufferPercent;
    }

    /**
     * Stores every parameter; key 4 is also parsed as ms for the stall and no-data timeouts.
     */
    @Override
    public void setExtraParameters(int iParamKey, String strParamValue) {
        if (mExtraParamMap == null) {
            mExtraParamMap = new SparseArray<String>();
        }
        mExtraParamMap.append(iParamKey, strParamValue);
        
        if (4 == iParamKey) { // PLAYER_BASE_KEY_BUFFER_TIMEOUT
            try {
                LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                        "setExtraParameters() PLAYER_BASE_KEY_BUFFER_TIMEOUT: " + strParamValue);
                // Example: "8000" sets both timeouts to 8000 ms for timers armed afterwards, while
                // the 15000 ms prepare timeout is unchanged. A non-numeric value is logged and
                // both keep their old values.
                TIMER_INTERVAL_CHECKBUFFERING = Integer.valueOf(strParamValue);
                TIMER_INTERVAL_PREPARED_BUT_NODATA = TIMER_INTERVAL_CHECKBUFFERING;
            } catch (Exception e) {
                LogUtil.printTag(FILE_NAME, 0, 40, TAG,
                        "setExtraParameters() PLAYER_BASE_KEY_BUFFER_TIMEOUT, exception");
            }
        }
    }

    @Override
    public int getPlayingSliceNO() {
        return 0;
    }

    @Override
    public String getCurrentSubText() {
        return "";
    }

    @Override
    public long getPlayerBufferLen() {
        return 0;
    }

    @Override
    public String[] getAudioTrackList() {
        return null;
    }

    @Override
    public String[] getSubtitleList() {
        return null;
    }

    @Override
    public boolean setCurrentSubtitle(int idx) {
        return false;
    }

    @Override
    public boolean setCurrentAudioTrack(int trackId) {
        return false;
    }

    @Override
    public int getStrategyReturnCode() {
        return 0;
    }

    @Override
    public boolean setExternalSubtitlePath(String filepath, String encode,
            int subid) {
        return false;
    }

}
