/*
 * Runs playback as a started and bound Android service. It owns a PlayerManager (reached as
 * PlayerControl through PlayerBinder) and also drives the PlayerManager2 singleton for next,
 * previous and notification buttons. When the "notification" setting allows, it builds one custom
 * RemoteViews notification, makes the service foreground with it and repaints it through
 * updateNotificationTask on a main-thread Handler. Button presses come back as in-package
 * broadcasts to actionReceiver, and headset events arrive through the HeadsetListener callbacks.
 * onCreate sets up the players, notification, favorites listener and receivers; onDestroy undoes
 * each of these.
 */
package com.britenia.zanplayer.business.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.display.PlayLogger;
import app.favorites.FavoriteSongManager;

import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.utils.ToastUtils;
import com.britenia.zanplayer.utils.log.LogUtils;
import com.zms.android.R;

public class PlayerService extends Service implements HeadsetButtonReceiver.HeadsetListener {
    public static final String TAG = "PlayerService";
    public static final int NOTIFICATION_ID = 7;


    /**
     * Static so that other code can ask through isStarted whether the service is running without
     * holding a reference; set in onStartCommand and cleared in onDestroy.
     */
    private static boolean started;

    public static boolean isStarted() {
        return started;
    }

    public static void setStarted(boolean started) {
        PlayerService.started = started;
    }

    /**
     * Created in onCreate and nulled in onDestroy; the binder methods delegate to it.
     */
    private PlayerControl player;
    private PlayerBinder binder;
    /**
     * Kept so that stop() can call stopSelf with the latest start id; stopSelf(int) only stops the
     * service if no newer start request has arrived since.
     */
    private int lastStartId;

    @Override
    public void togglePlayPause() {
        // binder exists only after a client has bound, so headset toggle, play and pause do
        // nothing before that.
        if (binder == null)
            return;

        if (binder.isPlaying()) {
            binder.pause();
        } else {
            binder.start();
        }
    }

    @Override
    public void playPrevious() {
        // Next and previous go through PlayerManager2 rather than the binder, so they work without
        // any client bound.
        if (playerController == null)
            return;
        playerController.previous();
    }

    @Override
    public void play() {
        if (binder == null)
            return;

        binder.start();
    }

    @Override
    public void pause() {
        if (binder == null)
            return;

        binder.pause();
    }

    @Override
    public void playNext() {
        if (playerController == null)
            return;

        playerController.next();
    }

    /**
     * Each state-changing call except stop schedules a notification refresh after delegating, so
     * the notification follows playback changes made by bound clients.
     */
    public class PlayerBinder extends Binder implements PlayerControl {

        @Override
        public boolean isReady() {
            return player.isReady();
        }

        @Override
        public boolean play(PlayerTask task) {
            boolean play = player.play(task);
            refreshNotification();
            return play;
        }

        @Override
        public boolean prepare(PlayerTask task) {
            boolean prepare = player.prepare(task);
            refreshNotification();
            return prepare;
        }

        @Override
        public void init(Context context) {
            player.init(context);
        }

        @Override
        public long getBufferedDuration() {
            // The only null guard among these delegates; player becomes null in onDestroy, and
            // here that yields 0.
            if (player != null) {
                return player.getBufferedDuration();
            }
            return 0;
        }

        @Override
        public int getBufferPercent() {
            return player.getBufferPercent();
        }

        @Override
        public long getCurrentPostion() {
            return player.getCurrentPostion();
        }

        @Override
        public long getDuration() {
            return player.getDuration();
        }

        @Override
        public boolean isPlaying() {
            return player.isPlaying();
        }

        @Override
        public boolean seekTo(long postionMilsec) {
            return player.seekTo(postionMilsec);
        }

        @Override
        public boolean pause() {
            boolean pause = player.pause();
            refreshNotification();
            return pause;
        }

        @Override
        public int release() {
            return player.release();
        }

        @Override
        public boolean start() {
            boolean start = player.start();
            refreshNotification();
            return start;
        }

        @Override
        public boolean stop() {
            // Stopping playback also asks the service to stop, tied to the last start id.
            boolean stop = player.stop();
            stopSelf(lastStartId);
            return stop;
        }

    }

    private HeadsetButtonReceiver headsetReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.debug(TAG, "Service-->onBind");
        if (intent == null) {
            return null;
        }
        // A new binder replaces the field on every bind, and the headset callbacks then use it; a
        // null intent gets no binder.
        binder = new PlayerBinder();
        return binder;
    }

    @Override
    public void onCreate() {
        LogUtils.debug(TAG, "Service-->onCreate");
        super.onCreate();

        player = new PlayerManager();

        playerController = PlayerManager2.getInstance(getApplicationContext());

        // The notification is only built when PlayLogger reports the "notification" setting as
        // true (true being the value passed alongside the key); otherwise notificationManager
        // stays null, which onDestroy checks.
        boolean notification = (Boolean) PlayLogger.get(getBaseContext(), "notification", true);
        if (notification) {
            // init notification
            initNotification();
        }

        favoriteStore = FavoriteSongManager.getInstance(getApplicationContext());

        // Both change callbacks reset the cached song id so that the next notification refresh no
        // longer matches it and repaints title, cover and like icon.
        favoriteListener = new FavoriteSongManager.Listener() {
            @Override
            public void onFavoritesChanged() {
                currentSongId = "";
            }

            @Override
            public void onLoadDone() {

            }

            @Override
            public void onDataChanged() {
                currentSongId = "";
            }
        };
        favoriteStore.addListener(favoriteListener);




        // This dynamic registration covers only Bluetooth connection changes and headset plugging;
        // media keys reach HeadsetButtonReceiver through registerMediaButton, and the static
        // listener makes both paths call this service.
        headsetReceiver = new HeadsetButtonReceiver();
        headsetReceiver.setListener(this);
        IntentFilter filter = new IntentFilter();
        // The string value of BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED, the action the
        // receiver compares against.
        filter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);

        registerMediaButton();
    }

    @Override
    public void onDestroy() {
        LogUtils.debug(TAG, "Service-->onDestroy");
        started = false;
        super.onDestroy();

        unregisterMediaButton();
        unregisterReceiver(headsetReceiver);
        favoriteStore.removeListener(favoriteListener);



        // Drops every pending refresh so that the runnable cannot touch the notification after
        // teardown.
        handler.removeCallbacks(updateNotificationTask);

        if (player != null) {
            player.release();
            player = null;
        }

        binder = null;
        stopForeground(true);
        // the action receiver and manager exist only if the notification was set up
        if (notificationManager != null) {
            unregisterReceiver(actionReceiver);
            notificationManager.cancel(NOTIFICATION_ID);
        }
        // Resets the close flag, which nothing else clears, so it does not carry over to a later
        // service instance.
        notificationClosed = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.debug(TAG, "Service-->onStartCommand");
        started = true;
        lastStartId = startId;
        // START_STICKY has the system recreate the service after it is killed for memory.
        return Service.START_STICKY;
    }

    private Handler handler = new Handler();

    /**
     * Each call queues another run 200 ms later; several quick calls give several repaints, and
     * removeCallbacks clears them all.
     */
    protected void refreshNotification() {
        try {
            handler.postDelayed(updateNotificationTask, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The PlayerManager2 singleton, set in onCreate and used by the headset callbacks and
     * actionReceiver.
     */
    PlayerManager2 playerController = null;
    /**
     * The song id last painted into the notification; a match lets a refresh skip redrawing title,
     * cover and like icon.
     */
    String currentSongId = null;

    private Runnable updateNotificationTask = new Runnable() {

        public void run() {
            // update notification
            if (notification == null || notification.contentView == null)
                return;

            PlayerManager2 pc = PlayerManager2.getInstance(getApplicationContext());
            PlayerTask task = pc.getCurrentTask();

            // A prepared player shows the pause button and an unprepared one shows play.
            boolean bPrepared = pc.isPrepared();
            if (bPrepared) {
                notification.contentView.setViewVisibility(R.id.button_play, View.GONE);
                notification.contentView.setViewVisibility(R.id.button_pause, View.VISIBLE);
            } else {
                notification.contentView.setViewVisibility(R.id.button_play, View.VISIBLE);
                notification.contentView.setViewVisibility(R.id.button_pause, View.GONE);
            }

            boolean show =
                    (boolean) PlayLogger.get(getBaseContext(), "notification", true);
            // Switching the setting off hides the notification and ends foreground state on the
            // next refresh, while the service keeps running.
            if (!show) {
                stopForeground(true);
                try {
                    notificationManager.cancel(NOTIFICATION_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                notificationHidden = true;
                return;
            }

            if (show) {

                notificationHidden = false;
            }

            // After the close button sets notificationClosed, refreshes still update the button
            // views but never notify again until onDestroy.
            if (task != null && !notificationClosed) {
                if (currentSongId == null || !currentSongId.equals(task.mSongId)) {
                    currentSongId = task.mSongId;
                    // The cover comes from the task's own LRU cache keyed by song id; a missing
                    // cache or entry falls back to the logo drawable.
                    if (task.mAlbumCoverBitmapLruCache == null
                            || task.mAlbumCoverBitmapLruCache.get(currentSongId) == null) {
                        notification.contentView.setImageViewResource(R.id.imageview_cover,
                                R.drawable.zan_logo_right_angel);
                    } else {
                        notification.contentView.setImageViewBitmap(R.id.imageview_cover,
                                task.mAlbumCoverBitmapLruCache.get(task.mSongId));
                    }
                    notification.contentView.setTextViewText(R.id.textview_songname, task.mSongName);
                    notification.contentView
                            .setTextViewText(R.id.textview_singername, task.mSingerName);

                    // The like icon reflects whether FavoriteSongManager holds a remote favorite
                    // for this song id.
                    if (favoriteStore.getRemoteFavorite(task.mSongId) != null) {
                        notification.contentView.setImageViewResource(R.id.button_like,
                                R.drawable.ic_notification_like_checked);
                    } else {
                        notification.contentView.setImageViewResource(R.id.button_like,
                                R.drawable.ic_notification_like);
                    }
                }

                if (Build.VERSION.SDK_INT >= 21) {
                    notification.category = Notification.CATEGORY_TRANSPORT;
                }

                try {
                    // Re-posting under the same NOTIFICATION_ID replaces the foreground
                    // notification instead of adding a new one.
                    notificationManager.notify(NOTIFICATION_ID, notification);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The same strings are used in the IntentFilter in initNotification and in the button
     * PendingIntents, and actionReceiver compares against them; changing one side alone breaks
     * that button.
     */
    public String playAction = "ACTION_CLICK_PLAY";
    public String pauseAction = "ACTION_CLICK_PAUSE";
    public String closeAction = "ACTION_CLICK_CLOSE";
    public String nextAction = "ACTION_CLICK_NEXT";
    public String prevAction = "ACTION_CLICK_PREV";
    public String likeAction = "ACTION_CLICK_FAV";

    private boolean notificationClosed = false;

    NotificationManager notificationManager = null;
    Notification notification = null;

    FavoriteSongManager favoriteStore;
    FavoriteSongManager.Listener favoriteListener;

    /**
     * Called once, from onCreate. The receiver is registered before the build guard, and onDestroy
     * unregisters it only when notificationManager is set, which happens inside the same guarded
     * block.
     */
    private void initNotification() {
        // Register intents
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(playAction);
        intentFilter.addAction(pauseAction);
        intentFilter.addAction(closeAction);
        intentFilter.addAction(nextAction);
        intentFilter.addAction(prevAction);
        intentFilter.addAction(likeAction);

        // RECEIVER_NOT_EXPORTED, together with setPackage on each button Intent, keeps these
        // broadcasts inside this app.
        ContextCompat.registerReceiver(this, actionReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        if (notificationManager == null && notification == null) {
            Intent contentIntent = new Intent(this, MainActivity.class);

            android.app.PendingIntent pendingIntent =
                    android.app.PendingIntent.getActivity(this, 0, contentIntent,
                            android.app.PendingIntent.FLAG_UPDATE_CURRENT);
            notificationViews =
                    new RemoteViews(getApplicationContext().getPackageName(),
                            R.layout.notification_player);
            notificationViews.setImageViewResource(R.id.imageview_cover,
                    R.drawable.zan_logo_right_angel);
            // Placeholder title and singer text, replaced by the first refresh that finds a
            // current task.
            notificationViews.setTextViewText(R.id.textview_songname, "歌曲名");
            notificationViews.setTextViewText(R.id.textview_singername, "歌手名");

            notificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(
                            Context.NOTIFICATION_SERVICE);

            // On Android O and later this creates the channel the builder needs; below O no
            // channel is created.
            String channelId = ensureNotificationChannel(notificationManager);

            notification =
                    new NotificationCompat.Builder(getApplicationContext(), channelId).setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.ic_launcher).setWhen(System.currentTimeMillis())
                            .setSound(null, AudioManager.STREAM_MUSIC).setOngoing(true)
                            .setContent(notificationViews).build();

            // Replaces the builder's flags with ongoing, no-clear and foreground-service, so the
            // user cannot swipe the notification away.
            notification.flags = android.app.Notification.FLAG_ONGOING_EVENT
                    | android.app.Notification.FLAG_NO_CLEAR
                    | android.app.Notification.FLAG_FOREGROUND_SERVICE;
            // All button PendingIntents use request code 0 but carry different actions, so the
            // system treats them as separate intents instead of merging them.
            android.app.PendingIntent pendingPlayIntent =
                    android.app.PendingIntent.getBroadcast(this, 0,
                            new Intent(playAction).setPackage(getPackageName()), 0);
            notificationViews.setOnClickPendingIntent(R.id.button_play, pendingPlayIntent);

            PendingIntent pausePendingIntent =
                    android.app.PendingIntent.getBroadcast(this, 0,
                            new Intent(pauseAction).setPackage(getPackageName()), 0);
            notificationViews.setOnClickPendingIntent(R.id.button_pause, pausePendingIntent);

            pendingPlayIntent =
                    android.app.PendingIntent.getBroadcast(this, 0,
                            new Intent(likeAction).setPackage(getPackageName()), 0);
            notificationViews.setOnClickPendingIntent(R.id.button_like, pendingPlayIntent);

            pendingPlayIntent =
                    android.app.PendingIntent.getBroadcast(this, 0,
                            new Intent(nextAction).setPackage(getPackageName()), 0);
            notificationViews.setOnClickPendingIntent(R.id.button_next, pendingPlayIntent);

            pendingPlayIntent =
                    android.app.PendingIntent.getBroadcast(this, 0,
                            new Intent(prevAction).setPackage(getPackageName()), 0);
            notificationViews.setOnClickPendingIntent(R.id.button_prev, pendingPlayIntent);

            pendingPlayIntent =
                    android.app.PendingIntent.getBroadcast(this, 0,
                            new Intent(closeAction).setPackage(getPackageName()), 0);
            notificationViews.setOnClickPendingIntent(R.id.button_close, pendingPlayIntent);

            try {
                // onCreate runs on the main thread, so this posted run happens only after onCreate
                // returns, after startForeground; the delayed run a second later repaints again.
                handler.post(updateNotificationTask);
            } catch (Exception e) {
                e.printStackTrace();
            }
            startForeground(NOTIFICATION_ID, notification);

            handler.postDelayed(updateNotificationTask, 1000);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName,
            NotificationManager notificationManager) {
        // Low importance, so the notification posts without an alert sound.
        NotificationChannel chan =
                new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        // 禁止震动和声音
        // mLightColor 通知灯的颜色
        chan.setLightColor(Color.BLUE);
        // 锁屏显示通知
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        // A channel's settings are fixed once created, so silence is set here rather than on each
        // notification.
        chan.setSound(null, null);
        chan.enableVibration(false);

        notificationManager.createNotificationChannel(chan);
        return channelId;
    }

    private String ensureNotificationChannel(NotificationManager notificationManager) {
        String newChannelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            newChannelId = "zan_praise_god";
            String newChannelName = "赞！";
            newChannelId = createNotificationChannel(newChannelId, newChannelName, notificationManager);
        }
        return newChannelId;
    }

    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch updates playback through PlayerManager2 and ends by scheduling a
            // refresh, except close.
            String action = intent.getAction();

            if (action.equals(playAction)) {
                if (playerController != null) {
                    playerController.resume();
                }
                // The buttons are switched right away so the tap shows at once; the refresh then
                // sets them again from isPrepared.
                notification.contentView.setViewVisibility(R.id.button_play, View.GONE);
                notification.contentView.setViewVisibility(R.id.button_pause, View.VISIBLE);

                // refresh
                refreshNotification();
            } else if (action.equals(pauseAction)) {
                if (playerController != null) {
                    playerController.pause();
                }
                notification.contentView.setViewVisibility(R.id.button_play, View.VISIBLE);
                notification.contentView.setViewVisibility(R.id.button_pause, View.GONE);

                // refresh
                refreshNotification();
            } else if (action.equals(nextAction)) {
                if (playerController != null) {
                    playerController.next();
                }

                // refresh
                refreshNotification();
            } else if (action.equals(prevAction)) {
                if (playerController != null) {
                    playerController.previous();
                }

                // refresh
                refreshNotification();
            } else if (action.equals(likeAction)) {
                // Toggles the favorite for the current song and flips the like icon to match, then
                // refreshes.
                if (playerController != null && favoriteStore != null) {
                    PlayerTask task = playerController.getCurrentTask();
                    if (task != null) {
                        if (favoriteStore.getRemoteFavorite(task.mSongId) != null) {
                            favoriteStore.removeFavorite(task, true);
                            notification.contentView.setImageViewResource(R.id.button_like,
                                    R.drawable.ic_notification_like);
                        } else {
                            favoriteStore.addFavorite(task, true);
                            notification.contentView.setImageViewResource(R.id.button_like,
                                    R.drawable.ic_notification_like_checked);
                        }
                    }
                }

                // refresh
                refreshNotification();
            } else if (action.equals(closeAction)) {
                // Sets the flag that stops later refreshes from notifying and drops pending ones
                // before cancelling the notification, so a queued refresh cannot bring it back.
                notificationClosed = true;
                handler.removeCallbacks(updateNotificationTask);
                if (playerController != null) {
                    playerController.pause();
                }
                ToastUtils.show(context, "通知栏播放器已关闭，播放下一首歌曲生效");

                stopForeground(true);
                try {
                    notificationManager.cancel(NOTIFICATION_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    boolean notificationHidden = false;
    RemoteViews notificationViews;

    /**
     * Registers HeadsetButtonReceiver as a component with AudioManager so media-button intents
     * reach it; the system creates that instance itself, and it relies on the static listener.
     */
    public void registerMediaButton() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ComponentName me =
                new ComponentName(getPackageName(), HeadsetButtonReceiver.class.getName());
        am.registerMediaButtonEventReceiver(me);
    }

    /**
     * Builds the same ComponentName as registerMediaButton, so it removes exactly that
     * registration; called from onDestroy.
     */
    public void unregisterMediaButton() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ComponentName me =
                new ComponentName(getPackageName(), HeadsetButtonReceiver.class.getName());
        am.unregisterMediaButtonEventReceiver(me);
    }


}
