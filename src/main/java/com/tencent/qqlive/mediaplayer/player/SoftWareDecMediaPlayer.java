/*
 * Runs the self-developed player in software-decoding mode: Start and Stop add state checks before
 * delegating to SelfMediaPlayerBase, and onEvent turns numeric engine events into mState changes
 * before forwarding them to mCallBack. The player state, the video size and the callback are
 * fields inherited from the base class and shared by every method here. For terminal events,
 * mState becomes STOPPED before the callback runs and Reset follows it, so listeners see the
 * stopped state before teardown.
 */
package com.tencent.qqlive.mediaplayer.player;

import android.content.Context;

import com.tencent.qqlive.mediaplayer.utils.LogUtil;

public class SoftWareDecMediaPlayer extends SelfMediaPlayerBase {

	private static final String TAG = "MediaPlayerMgr";
	private static final String FILE_NAME = "SoftWareDecMediaPlayer.java";
	
	private int m_videoCount = 0;
	private int m_extraVideoCount = 0;
	public SoftWareDecMediaPlayer(Context context, int playerID, ISelfMediaPlayer.ISelfMediaPlayerCallBack callBack, int width, int height) {
		super(context, playerID, callBack, width, height);
	}
	
	@Override
	public void Start() throws Exception{
		// Start also resumes: from PAUSED or PAUSED_SEEKING it calls Resume. Any state other than
		// those and PREPARED throws, so calling Start a second time while STARTED fails.
		if(mState == IPlayerBase.PlayerState.PREPARED) {
			super.Start();
		} else if(mState == IPlayerBase.PlayerState.PAUSED || mState == IPlayerBase.PlayerState.PAUSED_SEEKING) {
			Resume();
		} else {
			throw new Exception("error state: " + mState);
		} 
	}
	
	@Override
	public void Stop() throws Exception{
		// Only an already STOPPED player is rejected, so a second Stop throws while Stop from any
		// other state goes to the base class.
		if(mState == IPlayerBase.PlayerState.STOPPED) {
			throw new Exception("error state: " + mState);
		}
		super.Stop();
	}

	@Override
	public int initDecoder() {
		LogUtil.printTag(FILE_NAME, 0, 40, TAG, "initDecoder ");
		// The base result is ignored, so this method returns 1 in every case.
		super.initDecoder();
		return 1;
	}
 
	@Override
	public int getDecType() {
		return ISelfMediaPlayer.DECODER_TYPE_SOFTWARE_DEC;
	}
	
	@Override
	public void onEvent(int nEventID, byte[] pDescription, long lParam1,
			long lParam2) {
		switch(nEventID)
		{
		case 0:
			{
				LogUtil.printTag(FILE_NAME, 0, 40, TAG, "handle EV_PLAYER_PREPARED");
				// A prepared event counts only while PREPARING, so a late or repeated one is
				// logged and dropped without reaching the callback.
				if(IPlayerBase.PlayerState.PREPARING != mState) {
					LogUtil.printTag(FILE_NAME, 0, 40, TAG, "handle EV_PLAYER_PREPARED state error : " + mState);
					return;
				}
				mState = IPlayerBase.PlayerState.PREPARED;
				// The two long parameters carry the frame size and are narrowed to int, so an
				// event with 1280 and 720 stores mWidth 1280 and mHeight 720.
				mWidth = (int)lParam1;
				mHeight = (int)lParam2;
				if (mCallBack != null) {
					mCallBack.onEvent(0, null, lParam1, lParam2);
				}
	            setFixSize(mWidth, mHeight);
			}
			break;
		case 1:
			{
		        LogUtil.printTag(FILE_NAME, 0, 40, TAG, "handle EV_PLAYER_COMPLETED");
		        // Checking for STOPPED lets a repeated completion pass without a second callback
		        // or Reset.
		        if(IPlayerBase.PlayerState.STOPPED == mState) {
		            break;
		        }
		        mState = IPlayerBase.PlayerState.STOPPED;
                if (mCallBack != null) {
                    mCallBack.onEvent(1, null, lParam1, lParam2);
                }
                Reset();
			}
            break;
		// Handled the same way as case 1 (same log text), except that ID 10 is forwarded.
		case 10:
			{
		        LogUtil.printTag(FILE_NAME, 0, 40, TAG, "handle EV_PLAYER_COMPLETED");
		        if(IPlayerBase.PlayerState.STOPPED == mState) {
		            break;
		        }
		        mState = IPlayerBase.PlayerState.STOPPED;
                if (mCallBack != null) {
                    mCallBack.onEvent(10, null, lParam1, lParam2);
                }
                Reset();
			}
            break;
        case 2:
            LogUtil.printTag(FILE_NAME, 0, 40, TAG, "handle EV_PLAYER_SEEK_COMPLETED");
            // STARTED_SEEKING returns to STARTED and PAUSED_SEEKING to PAUSED. A seek-complete
            // event in any other state is logged and returns without notifying the callback.
            if ( (mState == IPlayerBase.PlayerState.STARTED_SEEKING) || (mState == IPlayerBase.PlayerState.PAUSED_SEEKING)) {
                if (mState == IPlayerBase.PlayerState.STARTED_SEEKING) {
                    mState = IPlayerBase.PlayerState.STARTED;
                } else if (mState == IPlayerBase.PlayerState.PAUSED_SEEKING) {
                    mState = IPlayerBase.PlayerState.PAUSED;
                }
            }else{
    			LogUtil.printTag(FILE_NAME, 0, 40, TAG, "handle EV_PLAYER_SEEK_COMPLETED state error : " + mState);
    			return;
            }
            if(mCallBack != null) {
                mCallBack.onEvent(2, null, lParam1, lParam2);
            }
            break;
		// Events 3, 8, 6 and 7 leave mState unchanged and are passed on with a null payload.
		case 3:
		    if (mCallBack != null) {
		        mCallBack.onEvent(3, null, lParam1, lParam2);
		    }
		    break;
		case 8:
		    LogUtil.printTag(FILE_NAME, 0, 40, TAG, "handle EV_PLAYER_NOMORE_DATA ");
		    if (mCallBack != null) {
		        mCallBack.onEvent(8, null, lParam1, lParam2);
		    }
		    break;
		case 6:
		    LogUtil.printTag(FILE_NAME, 0, 40, TAG, "handle EV_PLAYER_START_BUFFERING ");
		    if (mCallBack != null) {
		        mCallBack.onEvent(6, null, lParam1, lParam2);
		    }
		    break;
		case 7:
		    LogUtil.printTag(FILE_NAME, 0, 40, TAG, "handle EV_PLAYER_ENDOF_BUFFERING ");
		    if(mCallBack != null) {
		        mCallBack.onEvent(7, null, lParam1, lParam2);
		    }
		    break;
		// Cases 11, 9, 12, 13 and 14 are the only ones that forward pDescription. Every other
		// forwarded event passes null.
		case 11:
			LogUtil.printTag(FILE_NAME, 0, 10, TAG, "handle EV_PLAYER_SWITCH_URL ");
            if (mCallBack != null) {
                mCallBack.onEvent(11, pDescription, lParam1, lParam2);
            }
            break;
        case 9:
            LogUtil.printTag(FILE_NAME, 0, 10, TAG, "handle EV_PLAYER_REDIRECT_ADDR ");
            if (mCallBack != null) {
                mCallBack.onEvent(9, pDescription, lParam1, lParam2);
            }
            break;
        case 12:
            LogUtil.printTag(FILE_NAME, 0, 10, TAG, "handle EV_PLAYER_TCP_CONNECT_TIME ");
            if (mCallBack != null) {
                mCallBack.onEvent(12, pDescription, lParam1, lParam2);
            }
            break;
		case 13:
			LogUtil.printTag(FILE_NAME, 0, 10, TAG, "handle EV_PLAYER_SUB_FINISH ");
            if (mCallBack != null) {
                mCallBack.onEvent(13, pDescription, lParam1, lParam2);
            }
            break;
		case 14:
			LogUtil.printTag(FILE_NAME, 0, 10, TAG, "handle EV_PLAYER_SUB_ERROR ");
            if (mCallBack != null) {
                mCallBack.onEvent(14, pDescription, lParam1, lParam2);
            }
            break;
		// Events 50, 52, 54 and 56 stop the player from any state, including STOPPED, so a
		// repeated one still reaches the callback and calls Reset again.
		case 50:
			LogUtil.printTag(FILE_NAME, 0, 10, TAG, "handle EV_PLAYER_ERR_UNKNOW ");
			mState = IPlayerBase.PlayerState.STOPPED;
            if (mCallBack != null) {
                mCallBack.onEvent(50, null, lParam1, lParam2);
            }
            Reset();
            break;
		// A URL error is accepted only during PREPARING. In any other state it is logged, and the
		// player keeps its state and skips the callback.
		case 51:
			LogUtil.printTag(FILE_NAME, 0, 10, TAG, "handle EV_PLAYER_URL_ERROR ");
			if(IPlayerBase.PlayerState.PREPARING != mState) {
				LogUtil.printTag(FILE_NAME, 0, 10, TAG, "handle EV_PLAYER_URL_ERROR state error : " + mState);
				return;
			} else {
				mState = IPlayerBase.PlayerState.STOPPED;
			}
            if (mCallBack != null) {
                mCallBack.onEvent(51, null, lParam1, lParam2);
            }
            Reset();
            break;
		case 52:
			LogUtil.printTag(FILE_NAME, 0, 10, TAG, "handle EV_PLAYER_NET_ERROR ");
			mState = IPlayerBase.PlayerState.STOPPED;
            if (mCallBack != null) {
                mCallBack.onEvent(52, null, lParam1, lParam2);
            }
            Reset();
            break;
		// Like case 51, an open failure stops the player and calls Reset only while it is
		// PREPARING.
		case 53:
			LogUtil.printTag(FILE_NAME, 0, 10, TAG, "handle EV_PLAYER_OPEN_FAILED ");
			if(IPlayerBase.PlayerState.PREPARING != mState) {
				LogUtil.printTag(FILE_NAME, 0, 10, TAG, "handle EV_PLAYER_OPEN_FAILED state error : " + mState);
				return;
			} else {
				mState = IPlayerBase.PlayerState.STOPPED;
			}
            if (mCallBack != null) {
                mCallBack.onEvent(53, null, lParam1, lParam2);
            }
            Reset();
            break;
		case 54:
			LogUtil.printTag(FILE_NAME, 0, 10, TAG, "handle EV_PLAYER_ERR_TIMEOUT ");
			mState = IPlayerBase.PlayerState.STOPPED;
            if (mCallBack != null) {
                mCallBack.onEvent(54, null, lParam1, lParam2);
            }
            Reset();
            break;
		// This event is only logged; mState is unchanged and the callback is not called.
		case 55:
			LogUtil.printTag(FILE_NAME, 0, 10, TAG, "handle EV_PLAYER_HW_DEC_FAIL ");
            break;
		case 56:
		    LogUtil.printTag(FILE_NAME, 0, 10, TAG, "handle EV_PLAYER_STREAM_ERR ");
		    mState = IPlayerBase.PlayerState.STOPPED;
		    if (mCallBack != null) {
		        mCallBack.onEvent(56, null, lParam1, lParam2);
		    }
		    Reset();
		    break;
		// Unrecognised event IDs are dropped with no log, state change or callback.
		default:
			break;
		}
	}

	private void setFixSize(int width, int heigth) {
	}

	@Override
	public int getViewID() {
		return 0;
	}

	@Override
	public void setScaleParam(int offsetX, int offsetY, float scale) {
	}
	
}
