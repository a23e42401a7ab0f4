/*
 * Plays a URL by pairing a native player session (PlayerNative) with a separately created decoder
 * (ISelfMediaPlayer), exposed through IPlayerBase. OpenPlayerByURL opens and configures a native
 * session and calls prepareAsync. The native callback then moves the state to PREPARED, stores the
 * video size and posts to EventHandler, which tells the main handler. Start builds a decoder from
 * a try list of decoder modes, and that decoder's events are turned into main-handler codes by
 * mselfMediaPlayerCallback. On hardware-decode failure events, EventHandler reopens the native
 * session at the current position and rebuilds the decoder on the next prepare, falling back to
 * mode 1.
 */
package com.tencent.qqlive.mediaplayer.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.logic.PlayerStrategy;
import com.tencent.qqlive.mediaplayer.playernative.IPlayerNativeCallBack;
import com.tencent.qqlive.mediaplayer.playernative.PlayerNative;
import com.tencent.qqlive.mediaplayer.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class SelfMediaPlayerAdapter implements IPlayerBase {
		
	private static final String FILE_NAME = "SelfMediaPlayerAdapter.java";
	private static final String TAG = "MediaPlayerMgr";
	
	private Context mContext;
	private EventHandler mEventHandler;
	
	/**
	 * Session handle returned by InitPlayer; each open or reopen replaces it, and every native
	 * call and decoder creation passes the current value.
	 */
	private int mPlayerID = 0;
	private PlayerNative mNativePlayer = null;
	/**
	 * Shared by both callbacks and the open paths: prepared is accepted only while PREPARING, and
	 * URL/open errors are ignored outside PREPARING.
	 */
	private PlayerState mState;
		
	private String mUrl;
	private int mPlayerType;
	private int mAvFormat;
	/**
	 * Kept so reOpenPlayer can apply the same end skip when resuming after a decoder switch.
	 */
	private long mSkipEndMilsec;
	private boolean mIsOnlyAudio;
	
	/**
	 * Null until Start picks a decoder, and cleared again by Reset and before each reopen; the
	 * getters below fall back to the native player or to fixed defaults while it is null.
	 */
	private ISelfMediaPlayer  mSelfMediaPlayer = null;
	/**
	 * Receives the translated event codes; the constructor only logs when it is null.
	 */
	private Handler mMainHandler = null;
	
	/**
	 * Filled from param1/param2 of the native prepared event, passed to every decoder creation,
	 * and returned by the size getters while there is no decoder.
	 */
	private int mWidth = 0, mHeight = 0;

	/**
	 * Set by EventHandler on a decode-failure event so that the next prepared event rebuilds the
	 * decoder instead of notifying the main handler; dealDecFailed_OnPrepared clears it on success
	 * and when it gives up.
	 */
	private boolean mIsDecFailedSwitchPlayer = false;
	/**
	 * Filled by initData and read only by key2Value to give decoder modes readable names in logs.
	 */
	private SparseArray<String> mMapDecoderMode = new SparseArray<String>();
	
	//记录第一次尝试的硬解方案，以及最终成功或需要reOpen的硬解方案
	private int mFirstTryDecoderMode = 0;
	/**
	 * Also chosen by EventHandler as the mode for the rebuilt decoder: mode 1 or mode 4.
	 */
	private int mLastTryDecoderMode = 0;
	private int mHaStrategyCode = 0;			//记录最终采取的硬解策略
	private int mHaPlayerError = 0;				//记录硬解失败的错误, 有可能在各个环节出现
	private int mMediaCodecErrCount = 0;		//记录mediacodec的错误次数
	
	/**
	 * Created on the first setExtraParameters call and null before it; getExtraIntParam treats
	 * null as "no value".
	 */
	private SparseArray<String> mExtraParamMap;
	
	//是否由app层主动改变硬解方案，置true时选择软解码
	private boolean mIsForcedToSoftware = true;
	
	@SuppressLint("HandlerLeak")
	private class EventHandler extends Handler{
		public EventHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted by the native prepared callback after it has set PREPARED and the video size.
			case 0:
				LogUtil.printTag(FILE_NAME, 0, 40, TAG, "eventHandler EV_PLAYER_PREPARED");	
				if (mIsDecFailedSwitchPlayer)	{	//解码失败切换播放器后, prepared
					dealDecFailed_OnPrepared();
				} else {
					mMainHandler.sendEmptyMessage(2);
				}
				break;
			// arg1 is used as the resume position and arg2 as the recorded error. When this comes
			// from the native callback, both are 0, so reOpenPlayer gets 0 and sets no start
			// position.
			case 55:
				LogUtil.printTag(FILE_NAME, 0, 10, TAG, "eventHandler EV_PLAYER_HW_DEC_FAIL, switch player");
				mLastTryDecoderMode = 1;
				mHaPlayerError = msg.arg2;
				mIsDecFailedSwitchPlayer = true;
				try {
					// The decoder is dropped before reopening, so getters use the native session
					// meanwhile; the prepared event of the new session then reaches
					// dealDecFailed_OnPrepared because the flag is set.
					mSelfMediaPlayer = null;
					DealDisplaySurfaceView();
					reOpenPlayer(msg.arg1);
				} catch (Exception e) {
					LogUtil.e(TAG, e);
					if (mMainHandler != null) {
						mMainHandler.sendEmptyMessage(2041);
					}
				}
				break;
			case 57:
				LogUtil.printTag(FILE_NAME, 0, 10, TAG, "eventHandler EV_PLAYER_MEDIACODEC_RETRY, retry MediaCodec player!!");
				mMediaCodecErrCount++;	
				
				// Example: on the first retry event the count is 1, so the decoder is rebuilt as
				// mode 4; on the second it is 2, so mode 1 is used. The shown code never resets
				// the count, so this allows one retry for the whole life of the adapter.
				if (mMediaCodecErrCount > 1) {	//retry次数设为1
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "Has reach max retry count! switch to software player!!");
					mLastTryDecoderMode = 1;
				}
				else {
					mLastTryDecoderMode = 4;
				}
				
				mHaPlayerError = msg.arg1;		//记录mdeciacodec所报的错误
				mIsDecFailedSwitchPlayer = true;
				try {
					// The position is read before the decoder is dropped, so the new native
					// session starts where playback stopped.
					long curPos = mSelfMediaPlayer.GetCurrentPostion();
					mSelfMediaPlayer = null;
					DealDisplaySurfaceView();
					reOpenPlayer(curPos);
				} catch (Exception e) {
					LogUtil.e(TAG, e);
					if (mMainHandler != null) {
						mMainHandler.sendEmptyMessage(2041);
					}
				}
				break;
			// Same reopen sequence as 57, but it goes straight to mode 1 without touching the
			// retry count.
			case 58:
				LogUtil.printTag(FILE_NAME, 0, 10, TAG, "eventHandler EV_PLAYER_MEDIACODEC_FATAL, switch to software player!!");
				mLastTryDecoderMode = 1;
				mHaPlayerError = msg.arg1;	//记录mediacodec所报的错误

				mIsDecFailedSwitchPlayer = true;
				try {
					long curPos = mSelfMediaPlayer.GetCurrentPostion();
					mSelfMediaPlayer = null;
					DealDisplaySurfaceView();
					reOpenPlayer(curPos);
				} catch (Exception e) {
					LogUtil.e(TAG, e);
					if (mMainHandler != null) {
						mMainHandler.sendEmptyMessage(2041);
					}
				}
				break;
			// Forwarded by the decoder callback but not acted on here.
			case 59:
				break;
			default:	
				LogUtil.printTag(FILE_NAME, 0, 40, TAG, "eventHandler unknow msg");
				break;
			}
		}	
	}
	
	
	/**
	 * Handed to each decoder at creation. It maps decoder event IDs to main-handler codes and
	 * sends the decode-failure IDs 55, 57, 58 and 59 to mEventHandler instead, so that recovery
	 * runs on that looper.
	 */
	ISelfMediaPlayer.ISelfMediaPlayerCallBack mselfMediaPlayerCallback = new ISelfMediaPlayer.ISelfMediaPlayerCallBack() {
		@Override
		public void onEvent(int eventID,byte[] data,long param1,long param2) {
			switch(eventID)	{
				case 0:
					LogUtil.printTag(FILE_NAME, 0, 40, TAG, "ISelfMediaPlayerCallBack handle EV_PLAYER_PREPARED");
					break;
				case 2:
					LogUtil.printTag(FILE_NAME, 0, 40, TAG, "ISelfMediaPlayerCallBack handle EV_PLAYER_SEEK_COMPLETED");	
					if(null != mMainHandler)
					mMainHandler.sendEmptyMessage(1);
					break;						
				case 1:
					LogUtil.printTag(FILE_NAME, 0, 40, TAG, "ISelfMediaPlayerCallBack handle EV_PLAYER_COMPLETED");
					// The STOPPED check stops a second completion event from notifying again or
					// calling Reset again; event 1 posts 0 and event 10 posts 4.
					if(mState == PlayerState.STOPPED)
						break;
					mState = PlayerState.STOPPED;
					if(null != mMainHandler)
					mMainHandler.sendEmptyMessage(0);
					
					// Reset releases the native session and returns the state to IDLE, so
					// OpenPlayerByURL accepts the next open.
					Reset();
					break;
				case 10:
					LogUtil.printTag(FILE_NAME, 0, 40, TAG, "ISelfMediaPlayerCallBack handle EV_PLAYER_COMPLETED");
					if(mState == PlayerState.STOPPED)
						break;
					mState = PlayerState.STOPPED;
					if(null != mMainHandler)
					mMainHandler.sendEmptyMessage(4);
					
					Reset();
					break;
				case 6:
					LogUtil.printTag(FILE_NAME, 0, 40, TAG, "ISelfMediaPlayerCallBack handle EV_PLAYER_START_BUFFERING ");
					if(null != mMainHandler)
					mMainHandler.sendEmptyMessage(21);
					break;
				case 7:
					LogUtil.printTag(FILE_NAME, 0, 40, TAG, "ISelfMediaPlayerCallBack handle EV_PLAYER_ENDOF_BUFFERING ");
					if(null != mMainHandler)
					mMainHandler.sendEmptyMessage(22);
					break;
				case 8:
					LogUtil.printTag(FILE_NAME, 0, 40, TAG, "ISelfMediaPlayerCallBack handle EV_PLAYER_NOMORE_DATA ");
					if(null != mMainHandler)
					mMainHandler.sendEmptyMessage(26);
					break;
				// Both parameters are passed on, cast to int, as arg1 and arg2.
				case 3:
					if(null != mMainHandler) {
						Message msg = new Message();
						msg.what = 3;
						msg.arg1 = (int)param1;
						msg.arg2 = (int)param2;
						mMainHandler.sendMessage(msg);
					}
					break; 
				case 101:
					if(null != mMainHandler)
					mMainHandler.sendEmptyMessage(23);
					break;
				case 11:
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "handle EV_PLAYER_SWITCH_URL ");
					if(null != mMainHandler) {		
						Message msg = new Message();
						msg.what = 28;
						msg.arg1 = (int)param1;
						mMainHandler.sendMessage(msg);
					}
					break;
				case 12:
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "handle EV_PLAYER_TCP_CONNECT_TIME ");
					if(null != mMainHandler) {		
						Message msg = new Message();
						msg.what = 29;
						msg.arg1 = (int)param1;
						mMainHandler.sendMessage(msg);
					}
					break;
				case 9:
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "handle EV_PLAYER_REDIRECT_ADDR ");
					if(null != mMainHandler) {		
						try {
							// Java requires every platform to support UTF-8, so this catch is not
							// expected to run; the decoded text goes to the main handler as obj
							// with code 27.
							String str = new String(data,"UTF-8");
							Message msg = new Message();
							msg.what = 27;
							msg.obj = str;
							mMainHandler.sendMessage(msg);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					break;					
				case 13:
					LogUtil.printTag(FILE_NAME, 0, 40, TAG, "ISelfMediaPlayerCallBack handle EV_PLAYER_SUB_FINISH " + "param1:" + param1 + ",param2:" + param2);
					if(null != mMainHandler) {
						Message msg = new Message();
						msg.what = 5;
						msg.arg1 = (int)param1;
						mMainHandler.sendMessage(msg);
					}
					break;
				case 14:
					LogUtil.printTag(FILE_NAME, 0, 40, TAG, "ISelfMediaPlayerCallBack handle EV_PLAYER_SUB_ERROR " + "param1:" + param1 + ",param2:" + param2);
					if(null != mMainHandler) {	
						Message msg = new Message();
						msg.what = 6;
						msg.arg1 = (int)param1;
						mMainHandler.sendMessage(msg);
					}
					break;
				// Events 50, 56, 52 and 54 stop playback in any state, unlike 51 and 53 below.
				// They post 2000, 2001, 2041 and 2042 respectively.
				case 50:
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "ISelfMediaPlayerCallBack handle EV_PLAYER_ERR_UNKNOW ");
					//底层送上来的错误采用Error回调
					mState = PlayerState.STOPPED;
					if(null != mMainHandler) {	
						Message msg = new Message();
						msg.what = 2000;
						mMainHandler.sendMessage(msg);
					}
					Reset();
					break;
				case 56:
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "ISelfMediaPlayerCallBack handle EV_PLAYER_STREAM_ERR ");
					mState = PlayerState.STOPPED;
					if(null != mMainHandler) {	
						Message msg = new Message();
						msg.what = 2001;
						mMainHandler.sendMessage(msg);
					}
					Reset();
					break;
				case 51:
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "ISelfMediaPlayerCallBack handle EV_PLAYER_URL_ERROR ");
					// A URL or open error that arrives outside PREPARING is only logged, so it
					// cannot tear down a session that is already past prepare.
					if(mState != PlayerState.PREPARING) {
						LogUtil.printTag(FILE_NAME, 0, 10, TAG, "ISelfMediaPlayerCallBack handle EV_PLAYER_URL_ERROR state error : " + mState);
						break;
					}
					mState = PlayerState.STOPPED;
					if(null != mMainHandler) {	
						Message msg = new Message();
						msg.what = 2011;
						mMainHandler.sendMessage(msg);
					}
					Reset();
					break;
				case 53:
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "ISelfMediaPlayerCallBackhandle EV_PLAYER_OPEN_FAILED ");
					if(mState != PlayerState.PREPARING) {
						LogUtil.printTag(FILE_NAME, 0, 10, TAG, "ISelfMediaPlayerCallBack handle EV_PLAYER_OPEN_FAILED state error : " + mState);
						break;
					}
					mState = PlayerState.STOPPED;
					if(null != mMainHandler) {	
						Message msg = new Message();
						msg.what = 2012;
						mMainHandler.sendMessage(msg);
					}
					Reset();
					break;
				case 52:
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "ISelfMediaPlayerCallBack handle EV_PLAYER_NET_ERROR ");
					mState = PlayerState.STOPPED;
					if(null != mMainHandler) {	
						Message msg = new Message();
						msg.what = 2041;
						mMainHandler.sendMessage(msg);
					}
					Reset();
					break;
				case 54:
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "ISelfMediaPlayerCallBack handle EV_PLAYER_ERR_TIMEOUT ");
					mState = PlayerState.STOPPED;
					if(null != mMainHandler) {	
						Message msg = new Message();
						msg.what = 2042;
						mMainHandler.sendMessage(msg);
					}
					Reset();
					break;
				case 55:
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "ISelfMediaPlayerCallBack handle EV_PLAYER_HW_DEC_FAIL ");
					// msg is declared in this case but is in scope for the whole switch block, so
					// the cases below assign to it instead of declaring it again.
					Message msg = new Message();
					msg.what = 55;
					msg.arg1 = (int)param1;
					msg.arg2 = (int)param2;
					if(null != mEventHandler){
						mEventHandler.sendMessage(msg);
					}
					break;
				case 58:
				// Forwarded with what equal to the event ID, so EventHandler's cases use the same
				// numbers.
				case 57:
				case 59:
					msg = new Message();
					msg.what = eventID;
					msg.arg1 = (int)param1;
					msg.arg2 = (int)param2;
					if(null != mEventHandler){
						mEventHandler.sendMessage(msg);
					}
					break;
				default:
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "ISelfMediaPlayerCallBack handle unknow msg: " + eventID);
					break;
			}	
		}
	};
	
	
	/**
	 * Registered with InitPlayer on every open and reopen. It handles prepare and open-time errors
	 * only; playback events 1–3 and 6–8 are only logged, because the decoder callback reports
	 * them.
	 */
	IPlayerNativeCallBack mNativeCallback = new IPlayerNativeCallBack() {
		@Override
		public void onEvent(int eventID, byte[] data, long param1, long param2) {
			switch (eventID) {
				case 0:
					LogUtil.printTag(FILE_NAME, 0, 40, TAG, "mNativeCallback handle EV_PLAYER_PREPARED, width: " + 
							param1 + ", height: " + param2);
					// A prepared event is applied only while PREPARING; in any other state it is
					// logged and dropped, with size and state left unchanged.
					if(PlayerState.PREPARING != mState) {
						LogUtil.printTag(FILE_NAME, 0, 40, TAG, "mNativeCallback handle EV_PLAYER_PREPARED state error : " + mState);
						break;
					}
					
					mState = PlayerState.PREPARED;
					mWidth = (int)param1;
					mHeight = (int)param2;
					if(mEventHandler != null) {
						mEventHandler.sendEmptyMessage(0);
					}
					break;
					
				case 50:
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "mNativeCallback handle EV_PLAYER_ERR_UNKNOW ");
					mState = PlayerState.STOPPED;
					if(null != mMainHandler) {	
						Message msg = new Message();
						msg.what = 2000;
						mMainHandler.sendMessage(msg);
					}
					Reset();
					break;
				case 51:
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "mNativeCallback handle EV_PLAYER_URL_ERROR ");
					if(mState != PlayerState.PREPARING) {
						LogUtil.printTag(FILE_NAME, 0, 10, TAG, "mNativeCallback handle EV_PLAYER_URL_ERROR state error : " + mState);
						break;
					}
					mState = PlayerState.STOPPED;
					if(null != mMainHandler) {	
						Message msg = new Message();
						msg.what = 2011;
						mMainHandler.sendMessage(msg);
					}
					Reset();
					break;
				// Here 10, 52, 53, 54 and 56 all become 2012 and are applied only while PREPARING.
				// In the decoder callback, 52, 54 and 56 stop playback in any state.
				case 10:
				case 52:
				case 53:
				case 54:
				case 56:
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "mNativeCallback handle EV_PLAYER_OPEN_FAILED ");
					if(mState != PlayerState.PREPARING) {
						LogUtil.printTag(FILE_NAME, 0, 10, TAG, "mNativeCallback handle EV_PLAYER_OPEN_FAILED state error : " + mState);
						break;
					}
					mState = PlayerState.STOPPED;
					if(null != mMainHandler) {	
						Message msg = new Message();
						msg.what = 2012;
						mMainHandler.sendMessage(msg);
					}
					Reset();
					break;
				case 1:
				case 2:
				case 3:
				case 6:
				case 7:
				case 8:
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "mNativeCallback should not be here, handle msg: " + eventID);
					break;
				case 9:
					LogUtil.printTag(FILE_NAME, 0, 40, TAG, "handle EV_PLAYER_REDIRECT_ADDR ");
					if(null != mMainHandler) {		
						try {
							String str = new String(data,"UTF-8");
							Message msg = new Message();
							msg.what = 27;
							msg.obj = str;
							mMainHandler.sendMessage(msg);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					break;					
				case 13:
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "mNativeCallback handle EV_PLAYER_SUB_FINISH ");
					if(null != mMainHandler) {
						Message msg = new Message();
						msg.what = 5;
						mMainHandler.sendMessage(msg);
					}
					break;	
				case 14:
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "mNativeCallback handle EV_PLAYER_SUB_ERROR ");
					if(null != mMainHandler) {	
						Message msg = new Message();
						msg.what = 6;
						mMainHandler.sendMessage(msg);
					}
					break;
				case 55:
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "mNativeCallback handle EV_PLAYER_HW_DEC_FAIL ");
					// Sent with arg1 and arg2 at 0, so EventHandler reopens with no start position
					// and records error 0.
					mEventHandler.sendEmptyMessage(55);
					break;
				default:  //should never come here
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "mNativeCallback handle unknow msg: " + eventID);
					break;
			}
		}
		@Override
		public int onAudioStreamData(byte[] audioStreamData, int streamOffset, int audioStreamSize, long timestamp, int streamFlag, int context) {
			return 0;
		}
		@Override
		public void onAudioData(byte[] pcm) {
		}
	};
	

	/**
	 * Fills the decoder-name map, gets the native player instance (throwing if there is none) and
	 * builds EventHandler, using the main looper when one is available.
	 */
	public SelfMediaPlayerAdapter(Context context, Handler handler) throws Exception {
		if(handler == null) {
			LogUtil.printTag(FILE_NAME, 0, 10, TAG, "SelfDevelopedMediaPlayer handler is null");
		}
		
		initData();
		mNativePlayer = PlayerNative.GetPlayerInstance(context);
		if(null == mNativePlayer) {
			throw new Exception("SelfDevelopedMediaPlayer, get player instance failed");
		}
		mContext = context;
		mMainHandler = handler;
		
		Looper looper;
		if ((looper = Looper.getMainLooper()) != null) {
        	mEventHandler = new EventHandler(looper);
        } 
    	else if ((looper = Looper.myLooper()) != null) {
        	Looper.prepare();
    		mEventHandler = new EventHandler(looper);
    		Looper.loop();
    	} 
    	else {
    		LogUtil.printTag(FILE_NAME, 0, 10, TAG, "MediaPlayerManager, mEventHandler is NULL");
    		mEventHandler = null;
    	}
		
		// IDLE is what OpenPlayerByURL requires before the first open.
		mState = PlayerState.IDLE;
	}
	
	/**
	 * Releases the native player ID and drops the decoder. State returns to IDLE, so
	 * OpenPlayerByURL will accept a new open.
	 */
	private void Reset(){
		LogUtil.printTag(FILE_NAME, 0, 40, TAG, "Reset ");
		mState = PlayerState.IDLE;		
		mNativePlayer.unInitPlayer(mPlayerID);		
		mSelfMediaPlayer = null;
	}
	

	/**
	 * Builds an ordered list of decoder modes and a strategy code: forced software gives [1] and
	 * code 6; a hardware error count at the config maximum gives [1] and code 8; otherwise
	 * PlayerStrategy supplies both. An empty list becomes [1] with code 3. Modes are tried in
	 * order, and the first decoder whose initDecoder is not negative is kept, with that result
	 * posted as code 24. Returns false only when every mode fails.
	 */
	private boolean choosePlayerDec() {
		boolean ret = false;
		ArrayList<Integer> tryList = null;
		
		LogUtil.printTag(FILE_NAME, 0, 40, TAG, "choosePlayerDec");
		
		if(mIsForcedToSoftware) {	//已设置强制软解
			LogUtil.printTag(FILE_NAME, 0, 40, TAG, "Forced to init decoder as DecoderType_Software");
			tryList = new ArrayList<Integer>();
			tryList.add(1);
			mHaStrategyCode = 6;
		}
		else {
			if(PlayerStrategy.getHATotalErrCount(mContext) >= MediaPlayerConfig.PlayerConfig.getHa_max_err()) {
				LogUtil.printTag(FILE_NAME, 0, 40, TAG, "Has reach HA max error count!!");
				tryList = new ArrayList<Integer>();
				tryList.add(1);
				mHaStrategyCode = 8;
			}
			else {
				tryList = PlayerStrategy.getHarewareAccelerationStrategy(mContext, mAvFormat);
				mHaStrategyCode = PlayerStrategy.getHaStrategyCode();
			}
		}

		if(tryList.isEmpty()){
			LogUtil.printTag(FILE_NAME, 0, 20, TAG, "Try list is empty!! Init decoder DecoderType_Software as default...");
			tryList.add(1);
			mHaStrategyCode = 3;
		}
		else {		//尝试列表不为空, 保存策略码
			LogUtil.printTag(FILE_NAME, 0, 40, TAG, "Try list not empty. Strategy code is:"+mHaStrategyCode);
		}
		
		// Recorded before the loop below removes entries from the list.
		mFirstTryDecoderMode = tryList.get(0);
		
		// Example: a stored count of 2 with list [4,1]. Mode 4 fails, so the count becomes 3. Mode
		// 1 succeeds and does not change it. 3 is saved. A mode-4 success would have lowered the
		// count to 2 instead.
		int tmpErrCount = PlayerStrategy.getHATotalErrCount(mContext);
		while(!tryList.isEmpty()){
			int curTryDecoderMode = tryList.get(0);
			tryList.remove(0);
			
			mLastTryDecoderMode = curTryDecoderMode;
			
			// Each attempt builds a fresh decoder with the current session handle and the size
			// from the prepared event.
			mSelfMediaPlayer = SelfMediaPlayerBase.createSelfMediaPlayer(mContext,curTryDecoderMode,mPlayerID,
					mselfMediaPlayerCallback,mWidth,mHeight);
			
			LogUtil.printTag(FILE_NAME, 0, 40, TAG, "Try to init decoder as val="+key2Value(mMapDecoderMode , curTryDecoderMode));
			int playerCreateRes  = mSelfMediaPlayer.initDecoder();
			
			if(playerCreateRes < 0 ){
				LogUtil.printTag(FILE_NAME, 0, 20, TAG, "Failed to init decoder as val="+key2Value(mMapDecoderMode , curTryDecoderMode));
				
				// An initDecoder result of -2 is recorded as error 10; any other negative result
				// as error 2.
				if(-2 == playerCreateRes)
					mHaPlayerError = 10;
				else
					mHaPlayerError = 2;
				if(curTryDecoderMode != 1 ){
					tmpErrCount++;
				}
			}
			else
			{
				
				Message msg = new Message();
				msg.what = 24;
				msg.arg1 = playerCreateRes;	//解码模式原样输出
				mMainHandler.sendMessage(msg);
				
				if(curTryDecoderMode != 1  && tmpErrCount > 0){
					tmpErrCount--;
				}
				ret = true;
				break;
			}
			
		}
		
		PlayerStrategy.setHATotalErrCount(mContext, tmpErrCount);
		return ret;
	}
	
	
	/**
	 * Rebuilds the decoder after a decode-failure reopen using mLastTryDecoderMode. If that fails
	 * and the mode is not 1, it records error 2 and tries mode 1 once more. If mode 1 fails, it
	 * posts 2041 and gives up. The loop therefore runs at most twice, and the switching flag is
	 * cleared on both outcomes.
	 */
	private void dealDecFailed_OnPrepared() {
		boolean bCreateSuc = false;
		
		while(!bCreateSuc){
			mSelfMediaPlayer = SelfMediaPlayerBase.createSelfMediaPlayer(mContext, mLastTryDecoderMode, mPlayerID,
					mselfMediaPlayerCallback, mWidth, mHeight);
			
			bCreateSuc = mSelfMediaPlayer.initDecoder() >= 0;
				
			if(!bCreateSuc)
			{
				LogUtil.printTag(FILE_NAME, 0, 10, TAG, "Failed fucking initDecoder during switching player!!");
				
				if(1 !=mLastTryDecoderMode )
				{
					mLastTryDecoderMode = 1;
					mHaPlayerError = 2;
					continue;
				}
				else
				{
					LogUtil.printTag(FILE_NAME, 0, 10, TAG, "No more try for software player!!");
					mMainHandler.sendEmptyMessage(2041);
					mIsDecFailedSwitchPlayer = false;
					break;
				}
	        }
			else
			{
				mIsDecFailedSwitchPlayer = false;
			}
		}	
		if(bCreateSuc) {
			try {
				// Playback starts straight away on the rebuilt decoder; a failure to start is also
				// reported as 2041.
				mSelfMediaPlayer.Start();
			} catch (Exception e) {
				LogUtil.e(TAG, e);
				mMainHandler.sendEmptyMessage(2041);
			}
		}
	}
	
	
	
	/**
	 * Opens a new native session like OpenPlayerByURL, using the stored URL, type and format but
	 * no backup URLs, and passes true as the third InitPlayer argument. On a prepareAsync failure
	 * it calls Reset and then throws.
	 */
	public void reOpenPlayer(long newStartPos) throws Exception{
		mPlayerID = mNativePlayer.InitPlayer(mNativeCallback, mAvFormat, true);
		setConfigToPlayer();
		mNativePlayer.setDataSource(mPlayerID, mUrl, null, mPlayerType);
		// Only a positive position sets a start, so a resume from 0 plays from the beginning and
		// does not apply mSkipEndMilsec.
		if(newStartPos > 0)
			mNativePlayer.setStartAndEndPosition(mPlayerID, newStartPos, mSkipEndMilsec);
		
		mState = PlayerState.PREPARING;
		if(mNativePlayer.prepareAsync(mPlayerID) != 0) {
			Reset();
			throw new Exception("prepareAsync failed!!");
		}
	}
	
	/**
	 * Must run after InitPlayer, because every call uses the new mPlayerID. TCP timeout and retry
	 * are set only when extra key 2 is above 0 and key 3 is at least 0. Example: key 2 "5000" with
	 * key 3 unset gives (5000, 0); key 2 unset reads as 0 and the call is skipped.
	 */
	private void setConfigToPlayer() {
		mNativePlayer.setBufferSize(mPlayerID, MediaPlayerConfig.PlayerConfig.getBuffer_pool_avgSize());
		if(getExtraIntParam(2, 0) > 0 &&
			getExtraIntParam(3, 0) >= 0) {
			mNativePlayer.setTcpTimeoutAndRetry(mPlayerID, 
					getExtraIntParam(2, 0), 
					getExtraIntParam(3, 0));
		}
		mNativePlayer.setExtraParameters(mPlayerID, 1, 
				MediaPlayerConfig.PlayerConfig.getMin_buffering_time(), 0L);
		mNativePlayer.setExtraParameters(mPlayerID, 2, 
				MediaPlayerConfig.PlayerConfig.getMax_buffering_time(), 0L);
		mNativePlayer.setExtraParameters(mPlayerID, 6, 
				MediaPlayerConfig.PlayerConfig.getPrimary_url_retry_times(), 0L);
		mNativePlayer.setExtraParameters(mPlayerID, 7, 
				MediaPlayerConfig.PlayerConfig.getBak_url_retry_times(), 0L);
		mNativePlayer.setExtraParameters(mPlayerID, 8, 
				MediaPlayerConfig.PlayerConfig.getMax_retry_times_once(), 0L);
	}
	
	private void initData(){
		mMapDecoderMode.put(1, "DecoderType_Software");
		mMapDecoderMode.put(2, "DecoderType_OMX");
		mMapDecoderMode.put(3, "DecoderType_StageFright");
		mMapDecoderMode.put(4, "DecoderType_MediaCodec");
	}
	
	/**
	 * Used only to build log text; keys not in the map print as "Unknown(id=<key>)".
	 */
	private String key2Value(SparseArray<String> map,int key){
		String value;
		if(map.indexOfKey(key) >=0)
			value = map.get(key);
		else
			value = "Unknown(id="+key+")";
		
		return value;
	}
	
	/**
	 * Returns the default when the map is null, the value is empty, or parsing fails; a parse
	 * failure is logged.
	 */
	private int getExtraIntParam(int extraKey, int defaultValue) {
		String realValue = mExtraParamMap == null ? null : mExtraParamMap.get(extraKey);
		if(!TextUtils.isEmpty(realValue)) {
			try {
				return Integer.valueOf(realValue);
			} catch (Exception e) {
				LogUtil.e(TAG, e);
			}
		}
		return defaultValue;
	}
	private String getExtraStringParam(int extraKey, String defaultValue) {
		String realValue = mExtraParamMap.get(extraKey);
		if(realValue != null) {
			return realValue;
		}
		return defaultValue;
	}
	
	@Override
	public int getPlayerDescriptionId() {
		return 2;
	}
	
	
	@Override
	public int getViewID() {
		return 0;
	}

	/**
	 * Reads from the decoder once it exists; before that, and while switching decoders, it reads
	 * from the native session.
	 */
	@Override
	public long GetCurrentPostion() {
		if(null != mSelfMediaPlayer)
			return mSelfMediaPlayer.GetCurrentPostion();
		else
			return mNativePlayer.getCurrentPosition(mPlayerID);
	}

	@Override
	public long GetDuration() {
		if(null != mSelfMediaPlayer)
			return mSelfMediaPlayer.GetDuration();
		else			
			return mNativePlayer.getDuration(mPlayerID);
	}

	/**
	 * Accepts an open only in IDLE or STOPPED and throws otherwise. It stores the arguments that
	 * reOpenPlayer reuses, and sets PREPARING before prepareAsync so that the native prepared
	 * event passes its state check.
	 */
	@Override
	public void OpenPlayerByURL(String url, String[] backupUrl, int playerType, int avFormat,
			long skipStartMilsec, long skipEndMilsec, boolean isOnlyAudio) throws Exception {
		if(mState != PlayerState.IDLE && mState != PlayerState.STOPPED)
			throw new Exception("player error state: "+mState);
		
		LogUtil.printTag(FILE_NAME, 0, 40, TAG, "OpenPlayerByURL enter");
		
		mState = PlayerState.INITIALIZED;
		mUrl = url;
		mPlayerType = playerType;
		mAvFormat = avFormat;
		mSkipEndMilsec = skipEndMilsec;
		mIsOnlyAudio = isOnlyAudio;
		
		mPlayerID = mNativePlayer.InitPlayer(mNativeCallback, avFormat, mIsOnlyAudio);
		setConfigToPlayer();
		
		mNativePlayer.setDataSource(mPlayerID, url, backupUrl, playerType);
		
		//设置开始参数
		if(skipStartMilsec > 0)
			mNativePlayer.setStartAndEndPosition(mPlayerID, skipStartMilsec, skipEndMilsec);
		
		mState = PlayerState.PREPARING;
		if(mNativePlayer.prepareAsync(mPlayerID) != 0) {
			Reset();
			throw new Exception("prepareAsync failed!!");
		}
		
	}

	/**
	 * Empty here; EventHandler still calls it before each reopen.
	 */
	@Override
	public void DealDisplaySurfaceView() throws Exception {
		
	}

	@Override
	public void Pause() throws Exception {
		if(null != mSelfMediaPlayer)
			mSelfMediaPlayer.Pause();
	}

	@Override
	public void Resume() throws Exception {
		if(null != mSelfMediaPlayer)
			mSelfMediaPlayer.Resume();
	}

	@Override
	public void SeekTo(int value, int cachePacketMilSec) throws Exception {
		if(null != mSelfMediaPlayer)
			mSelfMediaPlayer.SeekTo(value, cachePacketMilSec);
	}

	/**
	 * The first call chooses a decoder, and if none can be built it stops the native session and
	 * posts 2005. Later calls reuse the existing decoder. STARTED is set only after the decoder's
	 * Start returns.
	 */
	@Override
	public void Start() throws Exception {
		if(null == mSelfMediaPlayer && !choosePlayerDec())
		{
			LogUtil.printTag(FILE_NAME, 0, 10, TAG, "choosePlayerDec failed");
			mNativePlayer.stop(mPlayerID);
			if(mMainHandler != null) {
				mMainHandler.sendEmptyMessage(2005);
			}
			
			return;
		}
		if(null != mSelfMediaPlayer)
		{
			mSelfMediaPlayer.Start();
			mState = PlayerState.STARTED;
		}
	}

	/**
	 * Stops the decoder if one exists, otherwise the native session; mState is not changed and
	 * Reset is not called.
	 */
	@Override
	public void Stop() throws Exception {
		
		if(null != mSelfMediaPlayer)
			mSelfMediaPlayer.Stop();
		else if(mNativePlayer != null){
			LogUtil.printTag(FILE_NAME, 0, 10, TAG, "Stop, native shutdown");
			mNativePlayer.stop(mPlayerID);
		}
	}

	@Override
	public int getVideoHeight() {	
		if(null != mSelfMediaPlayer)
			return mSelfMediaPlayer.getVideoHeight();
		else
			return mHeight;
	}

	@Override
	public int getVideoWidth() {
		if(null != mSelfMediaPlayer)
			return mSelfMediaPlayer.getVideoWidth();
		else
			return mWidth;
	}
	
	/**
	 * True from a decode-failure event until dealDecFailed_OnPrepared succeeds or gives up.
	 */
	@Override
	public boolean isSwitchingView(){
		return mIsDecFailedSwitchPlayer ;
	}
	
	@Override
	public void setScaleParam(int offetX, int offetY, float scale){
		if(null != mSelfMediaPlayer)
			mSelfMediaPlayer.setScaleParam(offetX, offetY, scale);
	}

	@Override
	public String[] getAudioTrackList() {
		if(null != mSelfMediaPlayer)
			return  mSelfMediaPlayer.getAudioTrackList();
		return null;
	}


	@Override
	public boolean setCurrentAudioTrack(int AudioID) {
		if(null != mSelfMediaPlayer)
			return mSelfMediaPlayer.setCurrentAudioTrack(AudioID);
		else
			return false;
	}
	
	@Override 
	public int getPlayerErrorCode(){
		return mHaPlayerError;
	}
	
	@Override 
	public int getFirstTryDecoderMode(){
		return mFirstTryDecoderMode;
	}
	
	@Override 
	public int getLastTryDecoderMode(){
		return mLastTryDecoderMode;
	}

	/**
	 * Computes (buffer length + position) × 100 / duration. Example: 5000 + 20000 over 100000
	 * gives 25. A duration of 0 gives 0.
	 */
	@Override
	public int getBufferPercent() {
		long curBufferPosition = getPlayerBufferLen() + GetCurrentPostion();
		long duration = GetDuration();
		if(duration == 0 )
			return 0;
		else
			return (int)(curBufferPosition*100/duration);
	}


	@Override
	public int GetPlayedTime() {
		return 0;
	}


	@Override
	public long getPlayerBufferLen() {
		if(null != mSelfMediaPlayer)
			return mSelfMediaPlayer.getPlayerBufferLen();
		else
			return 0;
	}



	@Override
	public int getPlayingSliceNO() {
		if(null != mSelfMediaPlayer)
			return mSelfMediaPlayer.getPlayingSliceNO();
		else
			return 0;
	}



	@Override
	public int getStrategyReturnCode() {
		return mHaStrategyCode;
	}
	
	/**
	 * Read by the next choosePlayerDec; the field starts true, so software decoding is used until
	 * this is called with false.
	 */
	@Override
	public void isForcedToShutdownHardwareAcceleration(boolean  bForce) {
		mIsForcedToSoftware = bForce;
	}

	@Override
	public String[] getSubtitleList() {
		if(null != mSelfMediaPlayer)
			return mSelfMediaPlayer.getSubtitleList();
		return null;
	}

	@Override
	public int getLastErrNO() {
		if(null != mSelfMediaPlayer)
			return mSelfMediaPlayer.getLastErrNO();
		return 0;
	}

	@Override
	public boolean isPlaying() {
		if(null != mSelfMediaPlayer)
			return mSelfMediaPlayer.isPlaying();
		return false;
	}
	

	@Override
	public boolean isPauseing() {
		if(null != mSelfMediaPlayer)
			return mSelfMediaPlayer.isPauseing();
		return false;
	}


	/**
	 * Forwarded to the native player with the current session handle.
	 */
	@Override
	public void setExtraDownloadInfo(int getmKeyValTime,int getKeyTime,int asyInfoTime,int getFirstTsTime,int getm3u8Time,int comm){
		mNativePlayer.setExtraDownloadInfo(mPlayerID,getmKeyValTime,getKeyTime,asyInfoTime,getFirstTsTime,getm3u8Time,comm);
	}
	
	@Override
	public String getCurrentSubText() {
		if(null != mSelfMediaPlayer)
			return mSelfMediaPlayer.getCurrentSubText();
		return null;
	}


	@Override
	public void setXYaxis(int xy) {
		if(null != mSelfMediaPlayer)
			mSelfMediaPlayer.setXYaxis(xy);		
	}



	/**
	 * A repeated key overwrites its earlier value; the values take effect at the next
	 * setConfigToPlayer, that is, on the next open or reopen.
	 */
	@Override
	public void setExtraParameters(int key, String value) {
		if(mExtraParamMap == null) {
			mExtraParamMap = new SparseArray<String>();
		}
		mExtraParamMap.append(key, value);
	}



	@Override
	public boolean setCurrentSubtitle(int index) {
		if(null != mSelfMediaPlayer)
			return mSelfMediaPlayer.setCurrentSubtitle(index);
		return false;
	}

	@Override
	public boolean setExternalSubtitlePath(String url, String encodetype,int groupID) {
		if(null != mSelfMediaPlayer)
			return mSelfMediaPlayer.setExternalSubtitlePath(url, encodetype, groupID);		
		return false;
	}
}
