/*
 * Keeps the app-wide playlist and drives playback through a bound PlayerService. Songs are held
 * twice, in order in mPlaylist and by song id in mTaskMap, and the add, replace and remove methods
 * keep both in step, while mCurrentIndex points into mPlaylist. A play request flows playAt or
 * playById into playTask, which starts binding the service if needed; once connected, the
 * connection callback replays mCurrentIndex. Service events come back through dispatchEvent, which
 * may advance the track before notifying listeners. A phone-state listener pauses playback during
 * calls, and play mode and playlist are persisted through PrefUtils.
 */
package com.britenia.zanplayer.business.player;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.FragmentPageMine;
import com.britenia.zanplayer.member.player.event.PlayerEvent;
import com.britenia.zanplayer.model.SongModel;
import com.britenia.zanplayer.utils.CommonDialog;
import com.britenia.zanplayer.utils.PrefUtils;

import app.display.JsonUtils;
import app.display.NetworkUtils;
import app.display.PlayLogger;
import app.event.LiveEventBus;
import app.util.collection.CappedLinkedList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PlayerManager2 {
  public final static int MODE_LIST_LOOP = 1;
  public final static int MODE_SHUFFLE = 2;
  public final static int MODE_SINGLE_LOOP = 3;
  public final static int MODE_ORDER = 4;

  private static PlayerManager2 instance = null;

  private Context mAppContext;
  /**
   * True from a bindService call until the connection callback fires or the bind fails, so
   * repeated play requests do not bind twice.
   */
  private boolean mConnecting = false;
  private ServiceConnection mServiceConn = null;
  /**
   * Non-null only while the service is bound; the control and query methods below return false or
   * 0 while it is null.
   */
  private PlayerControl mPlayback = null;
  /**
   * Holds the same instances as mPlaylist, and removeTasks and replacePlaylist pass these
   * instances to mPlaylist.remove.
   */
  private HashMap<String, PlayerTask> mTaskMap = new HashMap<>();
  private ArrayList<PlayerTask> mPlaylist = new ArrayList<>();
  /**
   * playTask adds each task it actually hands to the service; previous walks back through it in
   * shuffle mode and next resets it.
   */
  private CappedLinkedList<PlayerTask> mHistoryTask = new CappedLinkedList<PlayerTask>(128);
  /**
   * removeTasks and clearPlaylist leave this unchanged, so getCurrentTask, playAt and next
   * re-check or clamp it before use.
   */
  private int mCurrentIndex = 0;
  private CompositeListener mListener = new CompositeListener();
  private int mPlayMode = MODE_LIST_LOOP;
  private CountDownTimer sleepTimer = null;
  private int mTimerType = 0;
  /**
   * Set when the sleep timer finishes with the stop-on-finish preference on; dispatchEvent
   * consumes it on event 11 to stop instead of advancing.
   */
  private boolean mStop = false;
  /**
   * Set only when a call interrupted active playback, so the call ending resumes playback only in
   * that case; for a ringing then answered call it is set at ringing and stays set through
   * off-hook.
   */
  private boolean pauseResumeByCall = false;

  private PhoneStateListener phoneListener = new PhoneStateListener() {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      super.onCallStateChanged(state, incomingNumber);
      if (mPlayback == null) {
        return;
      }
      if (state == TelephonyManager.CALL_STATE_RINGING) {//电话铃声响起时...
        if (mPlayback.isPlaying()) {//通话之前，如果还在播放音乐...
          pauseResumeByCall = true;//打上通话之前还在播放音乐的标记
          mPlayback.pause();
        }
      } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {//接听电话时...
        if (mPlayback.isPlaying()) {//通话之前，如果还在播放音乐...
          pauseResumeByCall = true;//打上通话之前还在播放音乐的标记
          mPlayback.pause();
        }
      } else if (state == TelephonyManager.CALL_STATE_IDLE) {//无任何状态时(挂断电话时)
        if (pauseResumeByCall) {//通话结束后，如果之前还在播放音乐
          pauseResumeByCall = false;
          mPlayback.start();//恢复播放
        }
      }
    }
  };

  /**
   * Registers for call-state changes, which stop unregisters; the play mode is restored here but
   * the playlist is loaded only by restorePlaylist.
   */
  private PlayerManager2(Context appContext) {
    this.mAppContext = appContext;
    //初始化电话监听器
    TelephonyManager telephonyManager =
        (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
      //在通话的时候监听电话状态
    }

    mPlayMode = PrefUtils.getSavedPlayMode(appContext);
  }

  /**
   * Returns null only while no instance exists and the context or its application context is null;
   * once created, later context arguments are ignored.
   */
  public static synchronized PlayerManager2 getInstance(Context context) {
    if (instance == null) {
      if (context == null) {
        return null;
      }
      final Context appContext = context.getApplicationContext();
      if (appContext == null) {
        return null;
      }
      instance = new PlayerManager2(appContext);
    }
    return instance;
  }

  /**
   * Merges the saved tasks through replacePlaylist rather than clearing first, then restores the
   * saved index without range-checking it.
   */
  private void loadPlaylist() {
    final String playListJson = PrefUtils.getSavedPlaylist(mAppContext);
    if (!TextUtils.isEmpty(playListJson)) {
      ArrayList<PlayerTask> tasks =
          (ArrayList<PlayerTask>) JsonUtils.fromJson(playListJson, new TypeToken<ArrayList<PlayerTask>>() {
          }.getType());
      if (tasks != null && tasks.size() > 0) {
        replacePlaylist(tasks);
        mCurrentIndex = PrefUtils.getSavedPlayIndex(mAppContext);
      }
    }
  }

  /**
   * Writes the list and the index as separate preferences, which loadPlaylist reads back in the
   * same pairing.
   */
  private void savePlaylist() {
    if (mPlaylist != null) {
      String saveData =
          JsonUtils.toJson(mPlaylist, new TypeToken<ArrayList<PlayerTask>>() {
          }.getType());
      PrefUtils.savePlaylistJson(mAppContext, saveData);
      PrefUtils.savePlayIndex(mAppContext, mCurrentIndex);
    }
  }

  private void showMobileDataDialog(final PlayerTask task) {
    CommonDialog dialog =
        new CommonDialog(ZanplayerApplication.getAppContext(), "温馨提示", "您正在使用移动数据流量播放，是否继续？", "继续播放", "取消播放");
    dialog.setCallback(new CommonDialog.ButtonCallback() {
      @Override
      public boolean onButtonClick(Dialog showingDialog, int which) {

        // Button 0 sets the global mobile-data flag before replaying the task, so playTask's check
        // now lets it through; button 1 only dismisses.
        if (which == 0) {
          //继续播放
          FragmentPageMine.setMobileDataAllowed(true);
          playTask(task);
          showingDialog.dismiss();
        } else if (which == 1) {
          //取消播放
          showingDialog.dismiss();
        }
        return true;
      }
    });
    dialog.show();
  }

  /**
   * Starts the service before binding it so it runs as a started service and not only while bound.
   * Because binding is asynchronous, the request that triggered it is fulfilled by
   * onServiceConnected calling playAt(mCurrentIndex).
   */
  private void startAndBindService() {
    if (mPlayback != null || mConnecting) return;//复用已经连接的服务，或者因为其它原因导致正在连接
    mConnecting = true;
    if (!PlayerService.isStarted()) {
      Intent intent = new Intent();
      intent.setClass(mAppContext, PlayerService.class);
      mAppContext.startService(intent);
    }
    if (mPlayback == null && mServiceConn == null) {
      mServiceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          mConnecting = false;
          if (service != null && service instanceof PlayerService.PlayerBinder) {
            mPlayback = (PlayerService.PlayerBinder) service;
            if (mPlayback != null) {
              mPlayback.init(mAppContext.getApplicationContext());
            }
          } else {
            mPlayback = null;
            mServiceConn = null;
          }
          playAt(mCurrentIndex);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          mConnecting = false;
          mPlayback = null;
          mServiceConn = null;
        }

      };

      Intent intent = new Intent();
      intent.setClass(mAppContext, PlayerService.class);
      // A failed bind clears the connection state so a later play request can retry.
      if (!mAppContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
        mServiceConn = null;
        mConnecting = false;
      }
    }
  }

  /**
   * For a task with no local file on a non-wifi network, playback waits for the mobile-data dialog
   * unless already allowed. When the service is not yet bound, only binding starts here, and
   * nothing is played, logged or added to history until the connection callback replays the
   * current index.
   */
  private void playTask(final PlayerTask task) {
    if (task != null) {
      String localPath = task.mFilePath;
      //移动数据流量播放提示
      if ((localPath == null || localPath.isEmpty())) {
        if (ZanplayerApplication.getAppContext() != null &&
            !NetworkUtils.getNetworkType(mAppContext).equals("wifi")) {
          final boolean isMobileDataAllowed = FragmentPageMine.isMobileDataAllowed();
          if (!isMobileDataAllowed) {
            showMobileDataDialog(task);
            return;//暂停播放线上
          }
        }
      }
    }

    startAndBindService();

    if (mPlayback != null && task != null) {
      mPlayback.play(task);
      //PlayLog
      SongModel songModel = SongModel.GenSongModel(task);
      if (songModel != null) {
        PlayLogger.logPlay(mAppContext, songModel, LoginHelper.getInstance(mAppContext).getEncryptedBduss());
      }
      //PlayLog Ends
      mHistoryTask.add(task);
    }
  }

  private void stopPlayerService() {
    Intent intent = new Intent();
    intent.setClass(mAppContext, PlayerService.class);
    mAppContext.stopService(intent);
  }

  private void unbindPlayerService() {
    if (mServiceConn != null && mAppContext != null) {
      mAppContext.unbindService(mServiceConn);
    }
    mServiceConn = null;
    mPlayback = null;
    mConnecting = false;
  }

  public int getPlayMode() {
    return mPlayMode;
  }

  /**
   * Null when the list is empty or mCurrentIndex is out of range after removals.
   */
  public PlayerTask getCurrentTask() {
    if (mPlaylist != null && !mPlaylist.isEmpty() && mCurrentIndex >= 0 &&
        mCurrentIndex < mPlaylist.size()) {
      PlayerTask task = mPlaylist.get(mCurrentIndex);
      if (task != null) {
        return task;
      }
    }
    return null;
  }

  public PlayerTask getTaskById(String songId) {
    synchronized (mTaskMap) {
      return mTaskMap.get(songId);
    }
  }

  public int getTimerType() {
    return mTimerType;
  }

  public boolean isPlaying() {
    if (mPlayback != null) {
      return mPlayback.isPlaying();
    }
    return false;
  }

  /**
   * Tasks are looked up by id, so an unknown id still reaches listeners with a null task. Event 11
   * is handled first, so listeners see it after the next track has already been requested.
   */
  public void dispatchEvent(String playId, PlayerEvent event, long extra1, long extra2) {
    PlayerTask task = null;
    if (mTaskMap.containsKey(playId)) {
      task = mTaskMap.get(playId);
    }
    // event 11 moves on to the next track, unless a stop was requested
    if (event.getEventId() == 11) {
      if (mStop) {
        mPlayback.stop();
        mStop = false;
      } else {
        next();
      }
    }
    mListener.onTaskEvent(task, event, extra1, extra2);
  }

  public boolean pause() {
    if (mPlayback != null) {
      return mPlayback.pause();
    }
    return false;
  }

  /**
   * Shuffle plays the first entry of a shuffled copy, which may be the current song. List loop
   * increments with wraparound: size 3, index 2 becomes 0. Single loop and order replay the
   * clamped current index, for example a stale index 5 with size 3 becomes 2.
   */
  public boolean next() {
    if (mPlaylist == null || mPlaylist.isEmpty()) {
      return false;
    }

    if (mPlayMode == MODE_SHUFFLE) {
      List<PlayerTask> shuffledList = new ArrayList<PlayerTask>(mPlaylist);
      Collections.shuffle(shuffledList);
      final String playId = shuffledList.get(0).mSongId;
      playById(playId);
    } else {
      if (mPlayMode == MODE_LIST_LOOP) {
        mCurrentIndex++;
        if (mCurrentIndex >= mPlaylist.size()) {
          mCurrentIndex = 0;
        }
      }
      mCurrentIndex = Math.min(mCurrentIndex, mPlaylist.size() - 1);
      mCurrentIndex = Math.max(0, mCurrentIndex);
      playAt(mCurrentIndex);
    }
    mHistoryTask.reset();
    return true;
  }

  public boolean previous() {
    if (mPlaylist == null || mPlaylist.isEmpty()) {
      return false;
    }

    // Shuffle steps back through play history, skipping one more entry when the latest one is the
    // song already playing.
    if (mPlayMode == MODE_SHUFFLE) {
      PlayerTask task = mHistoryTask.previous();
      if (task != null) {
        if(task == getCurrentTask())
          task = mHistoryTask.previous();
        String songId = task.mSongId;
        playById(songId);
      }
    } else {
      // Decrement with wraparound: index 0 with size 3 becomes 2, before the same clamping as
      // next.
      if (mPlayMode == MODE_LIST_LOOP) {
        mCurrentIndex--;
        if (mCurrentIndex < 0) {
          mCurrentIndex = mPlaylist.size() - 1;
        }
      }
      mCurrentIndex = Math.min(mCurrentIndex, mPlaylist.size() - 1);
      mCurrentIndex = Math.max(0, mCurrentIndex);
      playAt(mCurrentIndex);
    }
    return true;
  }

  public void restorePlaylist() {
    loadPlaylist();
  }

  /**
   * Neither playback nor mCurrentIndex is touched.
   */
  public void clearPlaylist() {
    mTaskMap.clear();
    mPlaylist.clear();
  }

  public void removeListener(TaskListener listener) {
    mListener.removeListener(listener);
  }

  /**
   * Ids absent from the map are skipped.
   */
  public void removeTasks(ArrayList<String> playIds) {
    if (playIds != null && !playIds.isEmpty()) {
      for (String playId : playIds) {
        PlayerTask task = mTaskMap.remove(playId);
        if (task != null) {
          mPlaylist.remove(task);
        }
      }
    }
  }

  public void savePlayState() {
    savePlaylist();
    PrefUtils.savePlayMode(mAppContext, mPlayMode);
  }

  public boolean seekTo(long msec) {
    if (mPlayback != null) {
      return mPlayback.seekTo(msec);
    }
    return false;
  }

  public void setPlayMode(int mode) {
    mPlayMode = mode;
  }

  public void setTimerType(int type) {
    mTimerType = type;
  }

  /**
   * Stops playback, releases the binding, stops the service and unregisters the phone listener;
   * returns true when nothing was bound.
   */
  public boolean stop() {
    boolean result = true;
    if (mPlayback != null) {
      result = mPlayback.stop();
    }
    unbindPlayerService();
    stopPlayerService();
    TelephonyManager telephonyManager =
        (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
      //停止监听电话状态
    }
    return result;
  }

  /**
   * When unbound, playAt starts binding and playing the current index, yet false is returned
   * because playback has not begun.
   */
  public boolean resume() {
    if (mPlayback != null) {
      return mPlayback.start();
    } else {
      playAt(mCurrentIndex);
    }
    return false;
  }

  /**
   * Returns true for any valid position, even when playback is deferred by binding or by the
   * mobile-data dialog.
   */
  public boolean playAt(int position) {
    if (mPlaylist == null || mPlaylist.isEmpty() || position < 0 ||
        position >= mPlaylist.size()) {
      return false;
    }
    mCurrentIndex = position;
    PlayerTask task = mPlaylist.get(position);
    if (task != null) {
      playTask(task);
    }
    return true;
  }

  /**
   * The map yields the task but not its position, so the list is scanned to set mCurrentIndex; an
   * id in the map but not in the list returns false.
   */
  public boolean playById(String playId) {
    if (mPlaylist == null || mPlaylist.isEmpty() || playId == null || playId.length() == 0) {
      return false;
    }
    PlayerTask task = null;
    if (mTaskMap.containsKey(playId)) {
      task = mTaskMap.get(playId);
    }
    if (task == null) {
      return false;
    }
    mCurrentIndex = 0;
    for (PlayerTask sTask : mPlaylist) {
      String songId = sTask.mSongId;
      if (songId != null && songId.equals(playId)) {
        break;
      }
      mCurrentIndex++;
    }
    if (mCurrentIndex >= mPlaylist.size()) {
      return false;
    }
    playTask(task);
    return true;
  }

  /**
   * Cancels any running timer first. For 30 minutes the timer runs 1,800,000 ms and each
   * one-second tick posts whole remaining seconds on the timer channel; zero or a negative value
   * only posts 0.
   */
  public void startSleepTimer(int minute) {
    if (sleepTimer != null) {
      sleepTimer.cancel();
      sleepTimer = null;
    }

    if (minute > 0) {
      sleepTimer = new CountDownTimer(minute * 60 * 1000, 1000) {
        @Override
        public void onTick(long l) {
          long remain = l / 1000;
          LiveEventBus.get().with("timer").post(remain);
        }

        @Override
        public void onFinish() {
          // With stop-on-finish, playback stops when dispatchEvent next sees event 11; otherwise
          // it stops now if bound.
          boolean stopAferSong = PrefUtils.getStopOnFinish(mAppContext);
          mTimerType = 0;
          if (stopAferSong) {
            mStop = true;
          } else {
            if (mPlayback != null)
              mPlayback.stop();
          }
        }
      }.start();
    } else {
      LiveEventBus.get().with("timer").post(0L);
    }
  }

  /**
   * Copies into the stored instance so the list and map both see the change; unknown ids are
   * ignored.
   */
  public void updateTask(PlayerTask task) {
    if (mTaskMap.containsKey(task.mSongId)) {
      PlayerTask mTask = mTaskMap.get(task.mSongId);
      if (mTask != null) {
        mTask.copyData(task);
      }
    }
  }

  public boolean isPrepared() {
    if (mPlayback != null) {
      return mPlayback.isReady();
    }
    return false;
  }

  public void addListener(TaskListener listener) {
    mListener.addListener(listener);
  }

  public PlayerTask addTask(String id, String name, String albumId, String localPath) {
    return addTaskWithCover(id, name, albumId, localPath, null);
  }

  public PlayerTask addTaskWithCover(final String id, final String name, final String albumId,
                                     final String localPath, final String coverUrl) {
    return addTaskWithArtist(id, name, albumId, localPath, coverUrl, null);
  }

  /**
   * A duplicate id returns null and leaves the playlist untouched; new tasks are appended at the
   * end.
   */
  public PlayerTask addTaskWithArtist(final String id, final String name, final String albumId,
                                      final String localPath, final String coverUrl,
                                      final String artist_name) {
    if (mTaskMap.containsKey(id)) {
      return null;
    }
    PlayerTask task = new PlayerTask();
    task.mSongId = id;
    task.mSongName = name;
    task.mAlbumUrl = coverUrl;
    task.mFilePath = localPath;
    task.mAlbumId = albumId;
    task.mSingerName = artist_name;
    mPlaylist.add(task);
    mTaskMap.put(id, task);
    return task;
  }

  /**
   * The first pass removes existing entries whose ids appear in tasks, the second appends new
   * PlayerTask objects built from them, skipping repeated ids. Existing A, B, C with incoming B, D
   * gives A, C, B, D.
   */
  public void replacePlaylist(final ArrayList<PlayerTask> tasks) {
    if (tasks != null && !tasks.isEmpty()) {
      for (PlayerTask task : tasks) {
        if (task != null) {
          PlayerTask old = mTaskMap.remove(task.mSongId);
          if (old != null) {
            mPlaylist.remove(old);
          }
        }
      }
      for (PlayerTask task : tasks) {
        if (task != null && !mTaskMap.containsKey(task.mSongId)) {
          PlayerTask pcopy = new PlayerTask(task);
          mPlaylist.add(pcopy);
          mTaskMap.put(task.mSongId, pcopy);
        }
      }
    }
  }

  public void clearSavedState() {
    PrefUtils.clearSavedState(mAppContext);
  }

  /**
   * The live list is returned, so changes through it bypass mTaskMap.
   */
  public ArrayList<PlayerTask> getPlaylist() {
    return mPlaylist;
  }

  /**
   * This and the position getters below return 0 while the service is unbound.
   */
  public int getBufferPercent() {
    if (mPlayback != null) {
      return mPlayback.getBufferPercent();
    }
    return 0;
  }

  public long getCurrentPosition() {
    if (mPlayback != null) {
      return mPlayback.getCurrentPostion();
    }
    return 0;
  }

  public long getDuration() {
    if (mPlayback != null) {
      return mPlayback.getDuration();
    }
    return 0;
  }

  public long getBufferedPosition() {
    if (mPlayback != null) {
      return mPlayback.getBufferedDuration();
    }
    return 0;
  }
}
