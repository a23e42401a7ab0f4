/*
 * Drives one native player instance and plays its audio through an AudioTrack, decoding compressed
 * audio with the platform MediaCodec when the native side sends it undecoded. The control calls
 * (Start, Pause, Resume, SeekTo, Stop) check and advance mState, forward to PlayerNative by
 * mPlayerID, and pause or play the shared AudioTrack alongside. The native side calls back with
 * either ready PCM (onAudioData) or compressed frames (onAudioStreamData). The second path builds
 * a decoder on first use, feeds one input buffer, drains at most one output buffer, and asks the
 * native player per frame whether to render it. A decoder failure sets mIsAudioOnError and posts a
 * message to mAudioErrHandler, which tears the decoder down on the handler's thread. Dolby
 * processing control calls take effect only after its client-connected callback.
 */
package com.tencent.qqlive.mediaplayer.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zalsalin.dap.DolbyAudioProcessing;
import com.zalsalin.dap.DolbyAudioProcessingListener;
import com.tencent.qqlive.mediaplayer.config.MediaPlayerConfig;
import com.tencent.qqlive.mediaplayer.playernative.IPlayerNativeCallBack;
import com.tencent.qqlive.mediaplayer.playernative.PlayerNative;
import com.tencent.qqlive.mediaplayer.utils.LogUtil;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

@TargetApi(16)
public class SelfMediaPlayerBase implements ISelfMediaPlayer, IPlayerNativeCallBack, DolbyAudioProcessingListener
{
  private static final String TAG_MC = "HA_MediaCodec_Audio";
  private static final String TAG_DOLBY = "HA_Dolby";
  /**
   * Lifecycle state. The constructor sets PREPARED and Reset sets IDLE. Control methods check it
   * before forwarding to the native player, and onAudioData reads it to drop data outside
   * playback.
   */
  protected IPlayerBase.PlayerState mState;
  protected int mPlayerID = 0;
  protected Context mPlayerContext = null;
  protected PlayerNative mNativePlayer = null;
  protected ISelfMediaPlayer.ISelfMediaPlayerCallBack mCallBack;
  /**
   * Cached duration and position. Start and GetCurrentPostion fill them, and they are returned
   * while the native player is in a state with nothing live to report.
   */
  protected long mBaseDuration = 0L;
  protected long mBasePosition = 0L;
  private String mCurrentSubtitleText = null;
  private static final String TAG = "MediaPlayerMgr";
  protected int mWidth = 0;
  protected int mHeight = 0;
  /**
   * Shared by onAudioData, the decoder output path, Pause and Resume. Every call on it here runs
   * under its own monitor, and a format change replaces it by release-then-create.
   */
  protected AudioTrack mAudioTrack = null;
  /**
   * Sample rate the current track was built with. onAudioData compares it to the native rate to
   * decide whether to rebuild the track.
   */
  protected int mAudioSampleRate = 0;
  private Handler mAudioErrHandler = null;
  /**
   * Once true, onAudioStreamData drops every frame. No method here sets it back to false.
   */
  protected Boolean mIsAudioOnError = Boolean.valueOf(false);
  private static final int AUDIO_DECODER_ERR = 65195;
  private static final String FILE_NAME = "SelfMediaPlayerBase.java";
  private MediaCodec mAudioDecoder = null;
  private ByteBuffer[] mAudioInputBuffers = null;
  private Boolean mIsFirstAudioFrame = Boolean.valueOf(true);
  /**
   * Input timestamps kept sorted ascending, one added per queued input buffer and one removed per
   * released output buffer. They supply a PTS when the decoder reports zero. Access is guarded by
   * the list's own monitor.
   */
  private ArrayList<Long> mAudioPtsQueue = new ArrayList();
  /**
   * Filled by initData. The map turns native codec ids into MediaCodec MIME types, and the list
   * holds ids that cannot be configured without codec-specific data.
   */
  protected SparseArray<String> mMapCodecID = null;
  protected ArrayList<Integer> mCodecNeedUsrData = null;
  /**
   * Reusable copy-out array for decoded PCM. It only grows, and mAudioDataSize records its current
   * length.
   */
  private byte[] mAudioDataFrame = null;
  private int mAudioDataSize = 0;
  /**
   * Set when the decoder reports INFO_OUTPUT_FORMAT_CHANGED. createAudioRenderV2 reads the sample
   * rate and channel count from it.
   */
  private MediaFormat mAudioOutFormat = null;
  /**
   * Dequeue timeouts in microseconds. The back-off in onAudioStreamData switches them between 10
   * ms and 200 ms.
   */
  private long mAudioInBufferTimeoutUs = 10000L;
  private long mAudioOutBufferTimeoutUs = 10000L;
  /**
   * Counts of consecutive failed dequeues, reset to 0 on each success.
   */
  private int mAudioInBufferTimeoutCount = 0;
  private int mAudioOutBufferTimeoutCount = 0;
  /**
   * Limits on consecutive failed dequeues, read from configuration. Half of each limit is where
   * the longer 200 ms wait begins.
   */
  protected int MAX_INPUT_TIMEOUT = MediaPlayerConfig.PlayerConfig.getMediacodec_inputbuffer_timeout();
  protected int MAX_OUTPUT_TIMEOUT = MediaPlayerConfig.PlayerConfig.getMediacodec_outputbuffer_timeout();
  private DolbyAudioProcessing mDolbyAudioProcessing = null;
  /**
   * False until the Dolby client-connected callback. Every Dolby control call does nothing until
   * then.
   */
  private boolean isDolbyAudioProcessingConnected = false;

  /**
   * Flushes, stops and releases the track under its monitor so no writer is mid-call, then clears
   * the field. Any exception is swallowed so Reset can continue with the remaining cleanup.
   */
  private void RealseAudioTrack()
  {
    try {
      if (this.mAudioTrack != null) {
        synchronized (this.mAudioTrack) {
          this.mAudioTrack.flush();
          this.mAudioTrack.stop();
          this.mAudioTrack.release();
          this.mAudioTrack = null;
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Builds and starts a MediaCodec decoder for the native stream's audio codec. It returns false
   * after logging on any failure, so the caller can post the error. Checks run in this order:
   * known codec id, device support for the MIME type, then codec-specific data where the codec
   * needs it.
   */
  private boolean createAudioDecoder()
  {
    boolean created = false;
    try {
      // Any previous decoder is stopped and released first, so at most one codec instance is held.
      if (this.mAudioDecoder != null)
      {
        this.mAudioDecoder.stop();
        this.mAudioDecoder.release();
        this.mAudioDecoder = null;
      }
      int codecId = this.mNativePlayer.getIntParam(this.mPlayerID, 10);
      int sampleRate = this.mNativePlayer.getAudioSampleRate(this.mPlayerID);
      int channelCount = this.mNativePlayer.getIntParam(this.mPlayerID, 11);
      // An unknown id comes back from key2Value as an empty string, which the next check turns
      // into an exception.
      String mimeType = key2Value(this.mMapCodecID, codecId);
      if (TextUtils.isEmpty(mimeType))
      {
        throw new Exception("Unsupported audio format: " + codecId);
      }
      // Ids 101 and 102, both mapped to audio/mp4a-latm, need user data; without it configuration
      // is refused below.
      boolean needsUserData = this.mCodecNeedUsrData.contains(
        Integer.valueOf(codecId));

      if (!isCodecSupported(mimeType))
      {
        throw new Exception("This device has no codec=" + mimeType);
      }
      byte[] userData = this.mNativePlayer.getUserData(
        this.mPlayerID, 4);

      if ((userData == null) && (needsUserData))
      {
        throw new Exception("No audio user data!! audioType=" + mimeType);
      }

      this.mAudioDecoder = MediaCodec.createDecoderByType(mimeType);

      MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);

      // When present, the user data is passed as csd-0, the codec-specific configuration buffer,
      // even for codecs that do not require it.
      if (userData != null) {
        ByteBuffer configBuffer = ByteBuffer.wrap(userData);
        LogUtil.printTag("SelfMediaPlayerBase.java", 0, 40, "HA_MediaCodec_Audio", "set AudioSpecificConfig=" + configBuffer);

        format.setByteBuffer("csd-0", configBuffer);
      }

      // Sized as one second of 16-bit PCM. For 44100 Hz stereo that is 44100 * 16 * 2 / 8 = 176400
      // bytes.
      format.setInteger("max-input-size", sampleRate * 16 * channelCount / 8);

      // The native duration is multiplied by 1000 to fill this microsecond key.
      format.setLong("durationUs", this.mNativePlayer.getDuration(this.mPlayerID) * 1000L);
      LogUtil.printTag("SelfMediaPlayerBase.java", 0, 40, "HA_MediaCodec_Audio", "AudioMediaFormat=" + format);
      this.mAudioDecoder.configure(format, null, null, 0);
      this.mAudioDecoder.start();
      // Input buffers are cached once here. onAudioStreamData indexes this array with each
      // dequeued input index.
      this.mAudioInputBuffers = this.mAudioDecoder.getInputBuffers();
      created = true;
    } catch (Exception e) {
      LogUtil.e("HA_MediaCodec_Audio", e);
    }
    return created;
  }

  /**
   * Builds the AudioTrack from the decoder's reported output format and is reached only from the
   * decoder output path. Without an output format it returns with no track, so decoded frames are
   * not written until INFO_OUTPUT_FORMAT_CHANGED has been seen.
   */
  private void createAudioRenderV2() {
    if (this.mAudioOutFormat == null) {
      LogUtil.printTag("SelfMediaPlayerBase.java", 0, 20, "HA_MediaCodec_Audio", "[Audio]Empty output format!!");
      return;
    }
    try
    {
      if (this.mAudioTrack != null) {
        synchronized (this.mAudioTrack) {
          this.mAudioTrack.flush();
          this.mAudioTrack.stop();
          this.mAudioTrack.release();
          this.mAudioTrack = null;
        }
      }
      int channelConfig = 0;
      this.mAudioSampleRate = this.mAudioOutFormat.getInteger("sample-rate");
      int channelCount = this.mAudioOutFormat.getInteger("channel-count");
      // Maps the channel count to AudioFormat masks: 1 to CHANNEL_OUT_MONO (4), 2 to
      // CHANNEL_OUT_STEREO (12), 6 to CHANNEL_OUT_5POINT1 (252). Any other count goes to the error
      // path.
      if (1 == channelCount)
        channelConfig = 4;
      else if (2 == channelCount)
        channelConfig = 12;
      else if (6 == channelCount) {
        channelConfig = 252;
      }
      else {
        throw new Exception(
          "Unexpected channel count!!");
      }

      // Encoding 2 is 16-bit PCM. getMinBufferSize reports ERROR (-1) or ERROR_BAD_VALUE (-2) for
      // combinations the device rejects.
      int minBufferSize = AudioTrack.getMinBufferSize(this.mAudioSampleRate, channelConfig, 2);

      if ((-2 == minBufferSize) || (-1 == minBufferSize))
      {
        throw new Exception(
          "Failed to AudioTrack.getMinBufferSize()!!");
      }

      // Stream type 3 is the music stream and mode 1 is streaming, so PCM is pushed with write()
      // as it is decoded. The buffer is the platform minimum.
      this.mAudioTrack = new AudioTrack(3, this.mAudioSampleRate, channelConfig, 2, minBufferSize, 1);

      LogUtil.printTag("SelfMediaPlayerBase.java", 0, 40, "HA_MediaCodec_Audio", "Successfully create AudioTrack!! sample-rate=" + this.mAudioSampleRate + ", channel-layout=" + channelConfig);

      synchronized (this.mAudioTrack) {
        this.mAudioTrack.play();
      }
    } catch (Exception e) {
      // On failure, audio is marked as errored and cleanup is handed to mAudioErrHandler, which
      // releases the decoder on its own thread.
      LogUtil.e("HA_MediaCodec_Audio", e);
      this.mIsAudioOnError = Boolean.valueOf(true);
      Message message = new Message();
      message.what = 65195;
      message.arg1 = 57;
      message.arg2 = 11;
      this.mAudioErrHandler.sendMessage(message);
    }
  }

  /**
   * Obtains a Dolby processing instance with the MOVIE profile and this object as listener,
   * returning false if none could be created. The connected flag is cleared because the instance
   * is usable only after onDolbyAudioProcessingClientConnected.
   */
  private boolean createDolbyAudioProcessing() {
    try {
      this.mDolbyAudioProcessing = DolbyAudioProcessing.getDolbyAudioProcessing(this.mPlayerContext, DolbyAudioProcessing.PROFILE.MOVIE, this);
    } catch (IllegalStateException e) {
      handleIllegalStateException(e);
    } catch (IllegalArgumentException e) {
      handleIllegalArgumentException(e);
    } catch (RuntimeException e) {
      handleRuntimeException(e);
    }

    if (this.mDolbyAudioProcessing == null) {
      LogUtil.printTag("SelfMediaPlayerBase.java", 0, 10, "HA_Dolby", "Dolby Audio Processing can't be instantiated on this device.");

      return false;
    }

    this.isDolbyAudioProcessingConnected = false;
    return true;
  }

  /**
   * Returns a SoftWareDecMediaPlayer whatever decType is passed.
   */
  public static ISelfMediaPlayer createSelfMediaPlayer(Context context, int decType, int playerID, ISelfMediaPlayer.ISelfMediaPlayerCallBack cb, int width, int height)
  {
    return new SoftWareDecMediaPlayer(context, playerID, cb, width, height);
  }

  /**
   * These three handlers serve every Dolby call. Each logs a message for its exception kind plus
   * the stack trace, and none rethrows, so Dolby failures never reach the caller.
   */
  private void handleIllegalArgumentException(Exception ex) {
    LogUtil.printTag("SelfMediaPlayerBase.java", 0, 10, "HA_Dolby", "One of the passed arguments is invalid");

    LogUtil.e("HA_MediaCodec_Audio", ex);
  }

  private void handleIllegalStateException(Exception ex) {
    LogUtil.printTag("SelfMediaPlayerBase.java", 0, 10, "HA_Dolby", "Dolby Audio Processing has a wrong state");

    LogUtil.e("HA_MediaCodec_Audio", ex);
  }

  private void handleRuntimeException(Exception ex) {
    LogUtil.printTag("SelfMediaPlayerBase.java", 0, 10, "HA_Dolby", "Internal error occured in Dolby Audio Processing");

    LogUtil.e("HA_MediaCodec_Audio", ex);
  }

  /**
   * Must run before createAudioDecoder, which is why the constructor calls it first. Ids 103 and
   * 104 are the ones the error handler later treats as Dolby streams.
   */
  private void initData() {
    this.mMapCodecID = new SparseArray();
    this.mMapCodecID.put(103, "audio/ec3");
    this.mMapCodecID.put(104, "audio/eac3");
    this.mMapCodecID.put(102, "audio/mp4a-latm");
    this.mMapCodecID.put(101, "audio/mp4a-latm");
    this.mMapCodecID.put(105, "audio/3gpp");
    this.mMapCodecID.put(106, "audio/amr-wb");

    this.mCodecNeedUsrData = new ArrayList();
    this.mCodecNeedUsrData.add(Integer.valueOf(102));
    this.mCodecNeedUsrData.add(Integer.valueOf(101));
  }

  /**
   * Scans every codec reported by MediaCodecList through reflection. It returns true as soon as
   * one lists codecName among its types, compared case-insensitively. Any reflection failure is
   * printed and yields false, so the caller treats the type as unsupported.
   */
  public static boolean isCodecSupported(String codecName) {
    boolean found = false;
    try {
      Class codecListClass = Class.forName("android.media.MediaCodecList");
      Method getCodecCount = codecListClass.getDeclaredMethod("getCodecCount", new Class[0]);
      Method getCodecInfoAt = codecListClass.getDeclaredMethod("getCodecInfoAt", new Class[] { Integer.TYPE });
      Method getSupportedTypes = Class.forName("android.media.MediaCodecInfo").getDeclaredMethod("getSupportedTypes", new Class[0]);
      int codecCount = ((Integer)getCodecCount.invoke(null, new Object[0])).intValue();
      // The !found test ends the outer scan once the inner loop has broken on a match.
      for (int index = 0; (index < codecCount) && (!found); index++) {
        String[] types = (String[])getSupportedTypes.invoke(getCodecInfoAt.invoke(null, new Object[] { Integer.valueOf(index) }), new Object[0]);
        for (String type : types)
          if (type.equalsIgnoreCase(codecName)) {
            found = true;
            break;
          }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return found;
  }

  /**
   * In the listed states the cached position is returned. Otherwise the native player is queried
   * and the cache refreshed, so the last live value survives into IDLE after Reset. PREPARED is
   * not among the cached states and queries native.
   */
  public long GetCurrentPostion()
  {
    if ((this.mNativePlayer == null) || (this.mState == IPlayerBase.PlayerState.IDLE) || (this.mState == IPlayerBase.PlayerState.INITIALIZED) || (this.mState == IPlayerBase.PlayerState.PREPARING) || (this.mState == IPlayerBase.PlayerState.STOPPED))
    {
      return this.mBasePosition;
    }

    this.mBasePosition = this.mNativePlayer.getCurrentPosition(this.mPlayerID);
    return this.mBasePosition;
  }

  /**
   * Like GetCurrentPostion, but PREPARED is also served from the cache, which Start fills. The
   * live value is returned without updating the cache.
   */
  public long GetDuration() {
    if ((this.mNativePlayer == null) || (this.mState == IPlayerBase.PlayerState.IDLE) || (this.mState == IPlayerBase.PlayerState.INITIALIZED) || (this.mState == IPlayerBase.PlayerState.PREPARING) || (this.mState == IPlayerBase.PlayerState.PREPARED) || (this.mState == IPlayerBase.PlayerState.STOPPED))
    {
      return this.mBaseDuration;
    }

    return this.mNativePlayer.getDuration(this.mPlayerID);
  }

  /**
   * Allowed only while started. Moves STARTED to PAUSED or STARTED_SEEKING to PAUSED_SEEKING. The
   * AudioTrack is paused even when the native call fails; in that case the state is left unchanged
   * and an exception is thrown.
   */
  public void Pause() throws Exception {
    if ((this.mState != IPlayerBase.PlayerState.STARTED) && (this.mState != IPlayerBase.PlayerState.STARTED_SEEKING)) {
      throw new Exception("error state: " + this.mState);
    }

    int result = this.mNativePlayer.pause(this.mPlayerID);
    if (this.mAudioTrack != null) {
      synchronized (this.mAudioTrack) {
        this.mAudioTrack.pause();
      }
    }
    if (result != 0) {
      throw new Exception("Pause failed!!");
    }

    if (this.mState == IPlayerBase.PlayerState.STARTED_SEEKING)
      this.mState = IPlayerBase.PlayerState.PAUSED_SEEKING;
    else
      this.mState = IPlayerBase.PlayerState.PAUSED;
  }

  /**
   * Also clears the PTS queue so timestamps from this decoder are not matched to frames of the
   * next one. With mAudioDecoder null, the next onAudioStreamData not blocked by mIsAudioOnError
   * creates a new decoder. Exceptions are logged, not thrown.
   */
  protected void RealseAudioDecoder()
  {
    try {
      if (this.mAudioDecoder != null) {
        this.mAudioDecoder.stop();
        this.mAudioDecoder.release();
        this.mAudioDecoder = null;
      }
      LogUtil.printTag("SelfMediaPlayerBase.java", 0, 40, "HA_MediaCodec_Audio", "Successfully released media codec instance!!");

      if (this.mAudioPtsQueue != null)
        synchronized (this.mAudioPtsQueue) {
          this.mAudioPtsQueue.clear();
        }
    }
    catch (Exception e)
    {
      LogUtil.printTag("SelfMediaPlayerBase.java", 0, 20, "HA_MediaCodec_Audio", "Exception when clear MediaCodec resource!!");

      LogUtil.e("HA_MediaCodec_Audio", e);
    }
  }

  /**
   * Moving to IDLE first makes onAudioData drop any data arriving during teardown. Resources are
   * then freed in order: native player instance, decoder, AudioTrack, Dolby processing.
   */
  protected void Reset() {
    LogUtil.printTag("SelfMediaPlayerBase.java", 0, 40, "MediaPlayerMgr", "Reset ");

    this.mState = IPlayerBase.PlayerState.IDLE;
    this.mNativePlayer.unInitPlayer(this.mPlayerID);
    RealseAudioDecoder();
    RealseAudioTrack();
    releaseDolbyAudioProcessing();
  }

  /**
   * Allowed only while paused, and restores the matching started state. On native failure the
   * state is still advanced before the exception, matching the AudioTrack that was already
   * restarted.
   */
  public void Resume() throws Exception
  {
    if ((this.mState != IPlayerBase.PlayerState.PAUSED) && (this.mState != IPlayerBase.PlayerState.PAUSED_SEEKING)) {
      throw new Exception("error state: " + this.mState);
    }

    int result = this.mNativePlayer.resume(this.mPlayerID);
    if (this.mAudioTrack != null) {
      synchronized (this.mAudioTrack) {
        this.mAudioTrack.play();
      }
    }

    if (result != 0) {
      if (this.mState == IPlayerBase.PlayerState.PAUSED_SEEKING)
        this.mState = IPlayerBase.PlayerState.STARTED_SEEKING;
      else {
        this.mState = IPlayerBase.PlayerState.STARTED;
      }

      throw new Exception("Resume failed!!");
    }

    if (this.mState == IPlayerBase.PlayerState.PAUSED_SEEKING)
      this.mState = IPlayerBase.PlayerState.STARTED_SEEKING;
    else
      this.mState = IPlayerBase.PlayerState.STARTED;
  }

  /**
   * Accepted in any started or paused state. The state switches to its _SEEKING variant
   * (PAUSED_SEEKING stays as it is), and the previous state is restored if the native seek fails.
   * Pause and Resume carry the seeking variant across.
   */
  public void SeekTo(int value, int mode)
    throws Exception
  {
    if ((this.mState != IPlayerBase.PlayerState.STARTED) && (this.mState != IPlayerBase.PlayerState.PAUSED) && (this.mState != IPlayerBase.PlayerState.STARTED_SEEKING) && (this.mState != IPlayerBase.PlayerState.PAUSED_SEEKING))
    {
      throw new Exception("error state: " + this.mState);
    }

    IPlayerBase.PlayerState previousState = this.mState;
    if ((this.mState == IPlayerBase.PlayerState.STARTED) || (this.mState == IPlayerBase.PlayerState.STARTED_SEEKING))
    {
      this.mState = IPlayerBase.PlayerState.STARTED_SEEKING;
    } else if (this.mState == IPlayerBase.PlayerState.PAUSED) {
      this.mState = IPlayerBase.PlayerState.PAUSED_SEEKING;
    }
    int result = this.mNativePlayer.seekTo(this.mPlayerID, value, mode);
    if (result != 0) {
      this.mState = previousState;
      throw new Exception("seek failed!!");
    }
  }

  /**
   * From PREPARED it caches duration and position, then starts the native player; from a paused
   * state it delegates to Resume. The state becomes STARTED before the result is checked, so it
   * reads STARTED even when the exception is thrown.
   */
  public void Start() throws Exception {
    if (this.mState == IPlayerBase.PlayerState.PREPARED) {
      this.mBaseDuration = this.mNativePlayer.getDuration(this.mPlayerID);
      this.mBasePosition = this.mNativePlayer.getCurrentPosition(this.mPlayerID);

      int result = this.mNativePlayer.start(this.mPlayerID);
      this.mState = IPlayerBase.PlayerState.STARTED;
      if (result != 0) {
        throw new Exception("start failed!!");
      }
    }
    else if ((this.mState == IPlayerBase.PlayerState.PAUSED) || (this.mState == IPlayerBase.PlayerState.PAUSED_SEEKING)) {
      Resume();
    } else {
      throw new Exception("error state: " + this.mState);
    }
  }

  /**
   * Reset moves the state on to IDLE, so after Stop returns the state reads IDLE rather than
   * STOPPED. Resources are freed even when native stop fails, and the exception follows
   * afterwards.
   */
  public void Stop() throws Exception
  {
    if (this.mState == IPlayerBase.PlayerState.STOPPED) {
      throw new Exception("error state: " + this.mState);
    }
    this.mState = IPlayerBase.PlayerState.STOPPED;
    int result = this.mNativePlayer.stop(this.mPlayerID);
    Reset();
    if (result != 0)
      throw new Exception("Stop Failed!!");
  }

  /**
   * This and the other track and subtitle calls are forwarded only while playing or paused.
   * Otherwise they return null or false without touching the native player.
   */
  public String[] getAudioTrackList()
  {
    if ((!isPlaying()) && (!isPauseing())) {
      return null;
    }
    return this.mNativePlayer.getAudioTrackList(this.mPlayerID);
  }

  /**
   * Returns MOVIE whenever Dolby is absent, not connected, or the query throws.
   */
  public DolbyAudioProcessing.PROFILE getCurrentSelectedProfile()
  {
    DolbyAudioProcessing.PROFILE profile = DolbyAudioProcessing.PROFILE.MOVIE;
    if ((this.mDolbyAudioProcessing != null) && (this.isDolbyAudioProcessingConnected)) {
      try {
        profile = this.mDolbyAudioProcessing.getSelectedProfile();
      } catch (IllegalStateException e) {
        handleIllegalStateException(e); } catch (RuntimeException e) {
        handleRuntimeException(e);
      }

    }

    return profile;
  }

  /**
   * Never returns null: a missing text yields an empty string.
   */
  public String getCurrentSubText() {
    if (this.mCurrentSubtitleText == null) {
      return "";
    }
    synchronized (this.mCurrentSubtitleText) {
      if (this.mCurrentSubtitleText == null)
        return "";
      return this.mCurrentSubtitleText;
    }
  }

  public int getDecType() {
    return 0;
  }

  /**
   * This and the two queries below return 0 when no native player is attached.
   */
  public int getLastErrNO() {
    if (this.mNativePlayer == null) return 0;
    return this.mNativePlayer.getLastErrNO(this.mPlayerID);
  }

  public long getPlayerBufferLen()
  {
    if (this.mNativePlayer == null) return 0L;
    return this.mNativePlayer.getPlayerBufferLen(this.mPlayerID);
  }

  public int getPlayingSliceNO() {
    if (this.mNativePlayer == null) return 0;
    return this.mNativePlayer.getPlayingSliceNO(this.mPlayerID);
  }

  public String[] getSubtitleList() {
    if ((!isPlaying()) && (!isPauseing()))
      return null;
    return this.mNativePlayer.getSubtitleList(this.mPlayerID);
  }

  public int getVideoHeight()
  {
    return this.mHeight;
  }

  public int getVideoWidth()
  {
    return this.mWidth;
  }

  public int getViewID() {
    return 0;
  }

  /**
   * Probes for the MediaCodec class: 0 when present, -2 when the class is missing, -1 for any
   * other failure.
   */
  public int initDecoder()
  {
    try {
      Class.forName("android.media.MediaCodec");
      return 0;
    } catch (ClassNotFoundException e) {
      LogUtil.printTag("SelfMediaPlayerBase.java", 0, 10, "HA_MediaCodec_Audio", "android.media.MediaCodec NOT FOUND!!");

      return -2;
    } catch (Exception e) {
      LogUtil.printTag("SelfMediaPlayerBase.java", 0, 10, "HA_MediaCodec_Audio", "unknown exception for Class_forName()!!");

      return -1;
    }
  }

  public boolean isDolbyAudioProcessingEnabled() {
    boolean enabled = false;
    if ((this.mDolbyAudioProcessing != null) && (this.isDolbyAudioProcessingConnected)) {
      try {
        enabled = this.mDolbyAudioProcessing.isEnabled();
      } catch (IllegalStateException e) {
        handleIllegalStateException(e); } catch (RuntimeException e) {
        handleRuntimeException(e);
      }
    }

    return enabled;
  }

  /**
   * Each base state counts together with its _SEEKING variant.
   */
  public boolean isPauseing() {
    return (IPlayerBase.PlayerState.PAUSED == this.mState) || (IPlayerBase.PlayerState.PAUSED_SEEKING == this.mState);
  }

  public boolean isPlaying() {
    return (this.mState == IPlayerBase.PlayerState.STARTED_SEEKING) || (this.mState == IPlayerBase.PlayerState.STARTED);
  }

  /**
   * indexOfKey distinguishes a missing id, which is logged and mapped to an empty string instead
   * of null.
   */
  protected String key2Value(SparseArray<String> aparse, int key)
  {
    int index = aparse.indexOfKey(key);
    if (index >= 0) {
      return (String)aparse.get(key);
    }
    LogUtil.printTag("SelfMediaPlayerBase.java", 0, 40, "HA_MediaCodec_Audio", "Unknown id=" + key);

    return "";
  }

  /**
   * Plays PCM already decoded by the native player. Data is dropped unless playback is started or
   * paused. The AudioTrack is rebuilt when none exists or when the native sample rate differs from
   * the rate it was built with, then the whole array is written. Any exception is swallowed, so a
   * failure loses only that chunk.
   */
  public void onAudioData(byte[] audioData)
  {
    if ((this.mState == IPlayerBase.PlayerState.IDLE) || (this.mState == IPlayerBase.PlayerState.INITIALIZED) || (this.mState == IPlayerBase.PlayerState.PREPARING) || (this.mState == IPlayerBase.PlayerState.PREPARED) || (this.mState == IPlayerBase.PlayerState.STOPPED))
    {
      LogUtil.printTag("SelfMediaPlayerBase.java", 0, 10, "MediaPlayerMgr", "onAudioData, voice cannot render because state error : " + this.mState);

      return;
    }
    try
    {
      int sampleRate = this.mNativePlayer.getAudioSampleRate(this.mPlayerID);

      if ((this.mAudioTrack == null) || (this.mAudioSampleRate != sampleRate)) {
        // A zero sample rate leaves the existing track in place rather than building one at rate
        // 0.
        if (sampleRate != 0) {
          this.mAudioSampleRate = sampleRate;
          try
          {
            if (this.mAudioTrack != null) {
              synchronized (this.mAudioTrack) {
                this.mAudioTrack.flush();
                this.mAudioTrack.stop();
                this.mAudioTrack.release();
                this.mAudioTrack = null;
              }
            }

            // Stereo is the default; only the listed native layout values switch to 5.1 (252) or
            // mono (4).
            int channelConfig = 12;

            // channel layout reported by the native player decides the AudioTrack channel mask
            long channelLayout = this.mNativePlayer.getLongParam(this.mPlayerID, 4);
            if ((1551L == channelLayout) || (63L == channelLayout))
              channelConfig = 252;
            else if (4L == channelLayout)
            {
              channelConfig = 4;
            }
            int minBufferSize = AudioTrack.getMinBufferSize(this.mAudioSampleRate, channelConfig, 2);

            if ((-2 == minBufferSize) || (-1 == minBufferSize))
            {
              throw new Exception(
                "Failed to AudioTrack.getMinBufferSize()!!");
            }

            // Same stream type, encoding and mode as createAudioRenderV2, but at the native sample
            // rate.
            this.mAudioTrack = new AudioTrack(3, this.mAudioSampleRate, channelConfig, 2, minBufferSize, 1);

            LogUtil.printTag("SelfMediaPlayerBase.java", 0, 40, "MediaPlayerMgr", "Successfully create AudioTrack!! sample-rate=" + this.mAudioSampleRate + ", channel-layout=" + channelConfig);

            synchronized (this.mAudioTrack) {
              this.mAudioTrack.play();
            }
          }
          catch (IllegalArgumentException e)
          {
            LogUtil.e("MediaPlayerMgr", e);
          } catch (Exception e) {
            LogUtil.e("MediaPlayerMgr", e);
          }

        }
        else
        {
          LogUtil.printTag("SelfMediaPlayerBase.java", 0, 10, "MediaPlayerMgr", "Audio sample rate equal to zero");
        }
      }

      synchronized (this.mAudioTrack) {
        this.mAudioTrack.write(audioData, 0, audioData.length);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Decodes one compressed frame from the native player. It creates the decoder on first use,
   * queues the frame with its timestamp, then tries to take one decoded buffer and writes it to
   * the AudioTrack if the native player accepts its PTS. Returns -1 when the decoder cannot be
   * created or input buffers stay unavailable. Otherwise it returns 0, including after errors
   * reported through mAudioErrHandler.
   */
  public int onAudioStreamData(byte[] audioStreamData, int streamOffset, int audioStreamSize, long timestamp, int streamFlag, int context)
  {
    // After an error is flagged, every later frame is skipped and reported as handled with 0.
    if (this.mIsAudioOnError.booleanValue())
    {
      LogUtil.printTag("SelfMediaPlayerBase.java", 0, 20, "HA_MediaCodec_Audio", "Dealing with decoder errors, skip audio data...");

      return 0;
    }

    ByteBuffer inputBuffer = null;
    try {
      if (this.mAudioDecoder == null)
      {
        if (!createAudioDecoder()) {
          this.mIsAudioOnError = Boolean.valueOf(true);
          Message message = new Message();
          message.what = 65195;
          message.arg1 = 58;
          message.arg2 = 2;
          this.mAudioErrHandler.sendMessage(message);
          return -1;
        }
      }

      // retry until an input buffer is available or playback is stopped
      while (true)
      {
        // Native bit 0x1 becomes MediaCodec flag 1 (BUFFER_FLAG_SYNC_FRAME) and bit 0x4 adds flag
        // 2 (BUFFER_FLAG_CODEC_CONFIG). Other bits are not passed to the decoder.
        int flags = 0;
        if ((streamFlag & 0x1) != 0) {
          flags = 1;
        }
        if ((streamFlag & 0x4) != 0) {
          flags |= 2;
        }

        // A re-sync frame after the first frame flushes the decoder, which drops all queued input
        // and pending output. The PTS queue is cleared with it to keep one entry per buffer in
        // flight.
        if (((streamFlag & 0x10) != 0) && 
          (!this.mIsFirstAudioFrame.booleanValue())) {
          LogUtil.printTag("SelfMediaPlayerBase.java", 0, 40, "HA_MediaCodec_Audio", "[audio]Re-SyncFrame is coming!!");

          if (this.mAudioPtsQueue != null) {
            synchronized (this.mAudioPtsQueue) {
              this.mAudioPtsQueue.clear();
            }
          }
          if (this.mAudioDecoder != null) {
            this.mAudioDecoder.flush();
          }
        }

        int inputIndex = this.mAudioDecoder.dequeueInputBuffer(this.mAudioInBufferTimeoutUs);

        if (inputIndex >= 0) {
          this.mAudioInBufferTimeoutCount = 0;
          LogUtil.printTag("SelfMediaPlayerBase.java", 0, 50, "HA_MediaCodec_Audio", "[audio][input]bufferIndex:" + inputIndex + ", size:" + audioStreamSize + ", PTS:" + timestamp + ", flag:" + flags + ", inputStreamFlag:" + streamFlag);

          inputBuffer = this.mAudioInputBuffers[inputIndex];
          ((Buffer) inputBuffer).clear();
          inputBuffer.put(audioStreamData, streamOffset, audioStreamSize);

          // The timestamp is recorded before queueing and the list re-sorted, so its head is the
          // smallest outstanding input PTS.
          synchronized (this.mAudioPtsQueue) {
            this.mAudioPtsQueue.add(Long.valueOf(timestamp));
            Collections.sort(this.mAudioPtsQueue);
          }
          this.mAudioDecoder.queueInputBuffer(inputIndex, 0, audioStreamSize, timestamp, flags);

          if (this.mIsFirstAudioFrame.booleanValue())
          {
            this.mIsFirstAudioFrame = Boolean.valueOf(false);
          }
          break;
        }

        LogUtil.printTag("SelfMediaPlayerBase.java", 0, 50, "HA_MediaCodec_Audio", "[audio]invalid inputBufferIndex=" + inputIndex);

        // Back-off on consecutive misses. With MAX_INPUT_TIMEOUT = 10, misses 1 to 5 keep the 10
        // ms wait, misses 6 to 9 use 200 ms, and the 10th reports an error and returns -1.
        this.mAudioInBufferTimeoutCount += 1;
        if (this.mAudioInBufferTimeoutCount <= this.MAX_INPUT_TIMEOUT / 2) {
          this.mAudioInBufferTimeoutUs = 10000L;
        }
        else if (this.mAudioInBufferTimeoutCount >= this.MAX_INPUT_TIMEOUT) {
          LogUtil.printTag("SelfMediaPlayerBase.java", 0, 20, "HA_MediaCodec_Audio", "[audio]Too many intput buffer timeout!! val=" + this.mAudioInBufferTimeoutCount);

          this.mIsAudioOnError = Boolean.valueOf(true);
          Message message = new Message();
          message.what = 65195;
          message.arg1 = 58;
          message.arg2 = 8;
          this.mAudioErrHandler.sendMessage(message);
          return -1;
        } else {
          LogUtil.printTag("SelfMediaPlayerBase.java", 0, 20, "HA_MediaCodec_Audio", "[audio]To increase input buffer timeout");

          this.mAudioInBufferTimeoutUs = 200000L;
        }
        // The retry loop also ends when playback is stopped, and then falls through to the output
        // step without having queued the frame.
        if (this.mState == IPlayerBase.PlayerState.STOPPED) break;
      }

      // At most one output buffer is drained per input frame, so decoded output can trail input;
      // the PTS queue holds that backlog.
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      int outputIndex = this.mAudioDecoder.dequeueOutputBuffer(info, this.mAudioOutBufferTimeoutUs);
      if (outputIndex >= 0) {
        this.mAudioOutBufferTimeoutCount = 0;
        LogUtil.printTag("SelfMediaPlayerBase.java", 0, 50, "HA_MediaCodec_Audio", "[audio][output]bufferIndex:" + outputIndex + ", timestamp:" + info.presentationTimeUs + ", size:" + info.size + ", flag:" + info.flags);

        Boolean renderFrame = Boolean.valueOf(false);
        long presentationTimeUs = info.presentationTimeUs;
        // A zero output PTS after the first frame is replaced by the smallest queued input PTS.
        // For example, with the queue [40000, 63219] the value 40000 is used.
        if ((0L == presentationTimeUs) && (!this.mIsFirstAudioFrame.booleanValue())) {
          synchronized (this.mAudioPtsQueue) {
            if (!this.mAudioPtsQueue.isEmpty()) {
              presentationTimeUs = ((Long)this.mAudioPtsQueue.get(0)).longValue();
              LogUtil.printTag("SelfMediaPlayerBase.java", 0, 50, "HA_MediaCodec_Audio", "[audio]To use input DTS as callback PTS... val=" + presentationTimeUs);
            }
            else
            {
              renderFrame = Boolean.valueOf(true);
            }
          }
        }
        // the native player decides whether the frame is rendered unless no PTS could be recovered
        if (!renderFrame.booleanValue())
          renderFrame = Boolean.valueOf(0 == this.mNativePlayer.onAudioFrameOutput(this.mPlayerID, presentationTimeUs, context));

        if (renderFrame.booleanValue())
        {
          // If track creation fails or no output format has arrived, mAudioTrack stays null and
          // this frame is dropped.
          if (this.mAudioTrack == null) {
            createAudioRenderV2();
          }

          if (this.mAudioTrack != null) {
            // Output buffers are fetched again for every frame, so INFO_OUTPUT_BUFFERS_CHANGED
            // needs nothing beyond a log line.
            ByteBuffer outputBuffer = this.mAudioDecoder.getOutputBuffers()[outputIndex];

            // The copy array only grows. Sizes 4096 then 2048 reuse the 4096-byte array, and only
            // info.size bytes are copied and written.
            if (this.mAudioDataSize < info.size)
            {
              this.mAudioDataFrame = null;
              this.mAudioDataFrame = new byte[info.size];
              this.mAudioDataSize = info.size;
            }

            if ((info.size > 0) && (this.mAudioDataFrame != null))
            {
              outputBuffer.get(this.mAudioDataFrame, 0, info.size);
              // The field is copied to a local before locking, so the lock and the write use the
              // same object even if another thread clears the field meanwhile.
              AudioTrack track = this.mAudioTrack;
              if (track != null) {
                synchronized (track) {
                  track.write(this.mAudioDataFrame, 0, info.size);
                }
              }
            }
          }
        }
        // Released without rendering because output goes to the AudioTrack, not a surface. The
        // head of the PTS queue is then dropped, one entry per output.
        this.mAudioDecoder.releaseOutputBuffer(outputIndex, false);
        synchronized (this.mAudioPtsQueue) {
          if (!this.mAudioPtsQueue.isEmpty()) {
            this.mAudioPtsQueue.remove(0);
          }
        }
        return 0;
      }
      // -1 is INFO_TRY_AGAIN_LATER. The back-off matches the input side, but reaching
      // MAX_OUTPUT_TIMEOUT only posts the error, and the method still returns 0.
      if (-1 == outputIndex) {
        this.mAudioOutBufferTimeoutCount += 1;
        LogUtil.printTag("SelfMediaPlayerBase.java", 0, 40, "HA_MediaCodec_Audio", "[audio][DecoderOut] msg=MediaCodec.INFO_TRY_AGAIN_LATER... count=" + this.mAudioOutBufferTimeoutCount);

        if (this.mAudioOutBufferTimeoutCount <= this.MAX_OUTPUT_TIMEOUT / 2) {
          this.mAudioOutBufferTimeoutUs = 10000L;
        } else if (this.mAudioOutBufferTimeoutCount < this.MAX_OUTPUT_TIMEOUT) {
          LogUtil.printTag("SelfMediaPlayerBase.java", 0, 20, "HA_MediaCodec_Audio", "[audio]To increase output buffer timeout");

          this.mAudioOutBufferTimeoutUs = 200000L;
        } else {
          LogUtil.printTag("SelfMediaPlayerBase.java", 0, 20, "HA_MediaCodec_Audio", "[audio]Too many output buffer timeout!! val=" + this.mAudioOutBufferTimeoutCount);

          this.mIsAudioOnError = Boolean.valueOf(true);
          Message message = new Message();
          message.what = 65195;
          message.arg1 = 58;
          message.arg2 = 9;
          this.mAudioErrHandler.sendMessage(message);
        }
      }
      else if (outputIndex == -3) {
        LogUtil.printTag("SelfMediaPlayerBase.java", 0, 40, "HA_MediaCodec_Audio", "[audio][DecoderOut] msg=MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED...");
      }
      else if (outputIndex == -2) {
        // The new format is only stored, and an existing track is not rebuilt for it.
        // createAudioRenderV2 reads it when a rendered frame finds no AudioTrack.
        this.mAudioOutFormat = this.mAudioDecoder.getOutputFormat();

        LogUtil.printTag("SelfMediaPlayerBase.java", 0, 40, "HA_MediaCodec_Audio", "[audio][DecoderOut] msg=MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ||newFormat:" + this.mAudioOutFormat);
      }
      else {
        LogUtil.printTag("SelfMediaPlayerBase.java", 0, 40, "HA_MediaCodec_Audio", "[audio][DecoderOut] unknown msg=" + outputIndex);
      }
    }
    catch (BufferOverflowException e)
    {
      LogUtil.printTag("SelfMediaPlayerBase.java", 0, 40, "HA_MediaCodec_Audio", "[audio]BufferOverflowException!! audioStreamSize=" + audioStreamSize);

      LogUtil.e("HA_MediaCodec_Audio", e);
      this.mIsAudioOnError = Boolean.valueOf(true);
      Message message = new Message();
      message.what = 65195;
      message.arg1 = 58;
      message.arg2 = 4;
      this.mAudioErrHandler.sendMessage(message);
    } catch (IllegalStateException e) {
      LogUtil.e("HA_MediaCodec_Audio", e);
      this.mIsAudioOnError = Boolean.valueOf(true);
      if ((this.mIsFirstAudioFrame.booleanValue()) && 
        (this.mAudioDecoder != null)) {
        LogUtil.printTag("SelfMediaPlayerBase.java", 0, 20, "HA_MediaCodec_Audio", "[audio]Try to shutdown&release decoder immediately! God bless me...");

        this.mAudioDecoder.stop();
        this.mAudioDecoder.release();
        this.mAudioDecoder = null;
      }

      Message message = new Message();
      message.what = 65195;
      message.arg1 = 57;
      message.arg2 = 5;
      this.mAudioErrHandler.sendMessage(message);
    } catch (UnsupportedOperationException e) {
      LogUtil.e("HA_MediaCodec_Audio", e);
      this.mIsAudioOnError = Boolean.valueOf(true);
      Message message = new Message();
      message.what = 65195;
      message.arg1 = 57;
      message.arg2 = 7;
      this.mAudioErrHandler.sendMessage(message);
    } catch (IllegalArgumentException e) {
      LogUtil.e("HA_MediaCodec_Audio", e);
      this.mIsAudioOnError = Boolean.valueOf(true);
      Message message = new Message();
      message.what = 65195;
      message.arg1 = 57;
      message.arg2 = 6;
      this.mAudioErrHandler.sendMessage(message);
    } catch (Exception e) {
      LogUtil.e("HA_MediaCodec_Audio", e);
      this.mIsAudioOnError = Boolean.valueOf(true);
      Message message = new Message();
      message.what = 65195;
      message.arg1 = 58;
      message.arg2 = 1;
      this.mAudioErrHandler.sendMessage(message);
    }
    return 0;
  }

  /**
   * Connect and disconnect toggle the flag that gates every Dolby control call. The enabled and
   * profile callbacks below only log.
   */
  public void onDolbyAudioProcessingClientConnected() {
    LogUtil.printTag("SelfMediaPlayerBase.java", 0, 40, "HA_Dolby", "[msg_callback]client connected...");

    this.isDolbyAudioProcessingConnected = true;
  }

  public void onDolbyAudioProcessingClientDisconnected() {
    LogUtil.printTag("SelfMediaPlayerBase.java", 0, 40, "HA_Dolby", "[msg_callback]client disconnected...");

    this.isDolbyAudioProcessingConnected = false;
  }

  public void onDolbyAudioProcessingEnabled(boolean enabled) {
    LogUtil.printTag("SelfMediaPlayerBase.java", 0, 40, "HA_Dolby", "onDolbyAudioProcessingEnabled is received : " + enabled);
  }

  public void onDolbyAudioProcessingProfileSelected(DolbyAudioProcessing.PROFILE profile) {
    LogUtil.printTag("SelfMediaPlayerBase.java", 0, 40, "HA_Dolby", "onDolbyAudioProcessingProfileSelected is received : " + profile);
  }

  /**
   * Native events are ignored at this level.
   */
  public void onEvent(int eventID, byte[] data, long param1, long param2)
  {
  }

  /**
   * The connected flag is cleared even if release throws, so later Dolby calls do nothing. The
   * field is nulled only when release succeeds.
   */
  public void releaseDolbyAudioProcessing() {
    if (this.mDolbyAudioProcessing != null) {
      try {
        this.mDolbyAudioProcessing.release();
        this.mDolbyAudioProcessing = null;
        LogUtil.printTag("SelfMediaPlayerBase.java", 0, 40, "HA_Dolby", "Successfully release Dolby Audio Processing.");
      } catch (IllegalStateException e) {
        handleIllegalStateException(e); } catch (RuntimeException e) {
        handleRuntimeException(e);
      }
    }
    this.isDolbyAudioProcessingConnected = false;
  }

  /**
   * Like suspendSession below, this is forwarded only while Dolby is connected, and errors are
   * only logged.
   */
  public void restartSession() {
    if ((this.mDolbyAudioProcessing != null) && (this.isDolbyAudioProcessingConnected))
      try {
        this.mDolbyAudioProcessing.restartSession();
      } catch (IllegalStateException e) {
        handleIllegalStateException(e); } catch (RuntimeException e) {
        handleRuntimeException(e);
      }
  }

  public boolean setCurrentAudioTrack(int index)
  {
    if ((!isPlaying()) && (!isPauseing()))
      return false;
    return this.mNativePlayer.setCurrentAudioTrack(this.mPlayerID, index);
  }

  public boolean setCurrentSubtitle(int index)
  {
    if ((!isPlaying()) && (!isPauseing()))
      return false;
    return this.mNativePlayer.setCurrentSubtitle(this.mPlayerID, index);
  }

  public void setDolbyAudioProcessingEnabled(boolean enable) {
    if ((this.mDolbyAudioProcessing != null) && (this.isDolbyAudioProcessingConnected))
      try {
        LogUtil.printTag("SelfMediaPlayerBase.java", 0, 40, "HA_Dolby", "To enable Dolby Audio Processing val=" + enable);

        this.mDolbyAudioProcessing.setEnabled(enable);
      } catch (IllegalStateException e) {
        handleIllegalStateException(e); } catch (RuntimeException e) {
        handleRuntimeException(e);
      }
  }

  public void setDolbyAudioProcessingProfile(String profile)
  {
    if ((this.mDolbyAudioProcessing != null) && (this.isDolbyAudioProcessingConnected))
      try {
        LogUtil.printTag("SelfMediaPlayerBase.java", 0, 40, "HA_Dolby", "To set Dolby Audio Processing Profile=" + profile);

        // PROFILE.valueOf throws IllegalArgumentException for a name that is not a profile; the
        // argument handler logs it instead of letting it propagate.
        this.mDolbyAudioProcessing.setProfile(DolbyAudioProcessing.PROFILE.valueOf(profile));
      } catch (IllegalStateException e) {
        handleIllegalStateException(e); } catch (IllegalArgumentException e) {
        handleIllegalArgumentException(e); } catch (RuntimeException e) {
        handleRuntimeException(e);
      }
  }

  public boolean setExternalSubtitlePath(String path, String encodetype, int subtitleID)
  {
    if ((!isPlaying()) && (!isPauseing()))
      return false;
    return this.mNativePlayer.setExternalSubtitlePath(this.mPlayerID, path, encodetype, subtitleID);
  }

  /**
   * Scaling and axis settings are accepted and ignored here.
   */
  public void setScaleParam(int offetX, int offetY, float scale)
  {
  }

  public void setXYaxis(int type)
  {
  }

  public void suspendSession() {
    if ((this.mDolbyAudioProcessing != null) && (this.isDolbyAudioProcessingConnected))
      try {
        this.mDolbyAudioProcessing.suspendSession();
      } catch (IllegalStateException e) {
        handleIllegalStateException(e); } catch (RuntimeException e) {
        handleRuntimeException(e);
      }
  }

  /**
   * Binds to the shared native player under playerID, registers this object for its callbacks, and
   * starts in PREPARED. initData runs first so the codec maps exist before any audio arrives.
   */
  public SelfMediaPlayerBase(Context context, int playerID, ISelfMediaPlayer.ISelfMediaPlayerCallBack cb, int width, int height) { initData();

    this.mPlayerID = playerID;
    this.mCallBack = cb;
    this.mPlayerContext = context;
    this.mWidth = width;
    this.mHeight = height;

    this.mNativePlayer = PlayerNative.GetPlayerInstance(context);

    this.mNativePlayer.updateCallBack(this.mPlayerID, this);
    this.mState = IPlayerBase.PlayerState.PREPARED;

    // decoder errors are handled here: the hardware audio decoder is dropped and the native player is told to take over
    this.mAudioErrHandler = new Handler()
    {
      // The Handler binds to the Looper of the thread that ran the constructor, which therefore
      // needs one. Messages are handled there, apart from the audio callback that posted them. For
      // codec ids 103 and 104, the ids initData maps to ec3 and eac3, Dolby processing is also
      // released and the callback receives event 59.
      public void handleMessage(Message msg)
      {
        int what = msg.what;
        if (what != 65195)
        {
          LogUtil.printTag("SelfMediaPlayerBase.java", 0, 20, "HA_MediaCodec_Audio", "msg coming: unknown=" + msg.what);
        }
        else {
          LogUtil.printTag("SelfMediaPlayerBase.java", 0, 20, "HA_MediaCodec_Audio", "msg coming: AUDIO_DECODER_ERR...");

          SelfMediaPlayerBase.this.RealseAudioDecoder();

          SelfMediaPlayerBase.this.mNativePlayer.setExtraParameters(SelfMediaPlayerBase.this.mPlayerID, 12, 0, 0L);

          int audioCodecId = SelfMediaPlayerBase.this.mNativePlayer.getIntParam(SelfMediaPlayerBase.this.mPlayerID, 10);
          if ((103 == audioCodecId) || (104 == audioCodecId)) {
            SelfMediaPlayerBase.this.releaseDolbyAudioProcessing();

            if (SelfMediaPlayerBase.this.mCallBack != null)
              SelfMediaPlayerBase.this.mCallBack.onEvent(59, null, 0L, 0L);
          }
        }
      }
    };
  }
}
