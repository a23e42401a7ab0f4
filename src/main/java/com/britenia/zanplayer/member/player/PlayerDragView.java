/*
 * Drives the slide-up player panel: a collapsed mini bar and an expanded screen with transport
 * buttons, a 0–1000 progress seek bar and a three-page pager holding lyric, album and box
 * fragments. After construction, setup() must be called with a MainActivity context. It inflates
 * the layout, binds every view, registers this view as a PlayerManager2 TaskListener and as a
 * listener on the like and favourite managers, and starts a one-second progress loop on the
 * handler. Player events reach onTaskEvent, which flips the play/pause buttons or, for a new task,
 * calls updateTaskView to refresh titles, album art, the blurred background and the fragments. The
 * panel callbacks swap the two layouts and set isSliding, which pauses progress updates while the
 * panel moves.
 */
package com.britenia.zanplayer.member.player;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMusic;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.britenia.zanplayer.api.model.SongInfoModel;
import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.download.storage.StoragePaths;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.download.model.DownloadTask;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.business.mainpage.MainTabAdapter;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.business.player.TaskListener;
import com.britenia.zanplayer.business.search.FragmentSearch;
import com.britenia.zanplayer.business.search.VideoWebActivity;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.member.player.event.PlayerEvent;
import com.britenia.zanplayer.utils.FileSizeUtils;
import com.britenia.zanplayer.utils.StringUtils2;
import com.britenia.zanplayer.utils.ToastUtils;
import com.britenia.zanplayer.view.TXImageView;
import com.britenia.zanplayer.widget.slidinguppanel.SlidingUpPanelLayout;
import com.zms.android.R;

import app.config.SongApi;
import app.config.UrlConfig;
import app.display.AppBootstrap;
import com.britenia.zanplayer.utils.AppUtils;
import app.favorites.FavoriteAlbumStore;
import app.favorites.FavoriteSingerManager;
import app.favorites.FavoriteSongManager;
import app.favorites.LikeSongManager;
import app.network.ssl.RetrofitFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as the player's TaskListener and as the single click handler for every control button.
 * The constructors only call super, so the view has no children or listeners until setup() runs.
 */
public class PlayerDragView extends FrameLayout implements TaskListener, View.OnClickListener {
    public static final String TAG = "PlayerDragView";
    private LinearLayout expandedLayout;
    private LinearLayout collapsedLayout;
    /**
     * Host callback supplied to setup. Click handling routes login, search, song-chooser and
     * panel-state requests through it.
     */
    MainPageCallback callback;

    private TextView positionText;

    /**
     * Assigned only when setup's context is a MainActivity. setup, initTabs and the page listener
     * dereference it, so setup requires such a context.
     */
    private MainActivity activity;
    private FavoriteSingerManager syncManager;
    private Button collapsedPlayButton;
    private Button collapsedPauseButton;

    private LoginHelper loginHelper;
    /**
     * Created with the looper of the constructing thread. It carries the progressUpdater loop,
     * which touches views, so the view must be constructed on the UI thread.
     */
    private Handler handler = new Handler();
    private SeekBar progressSeekBar;
    private TextView durationText;
    private Button orderButton;
    private RelativeLayout backgroundLayout;
    private ImageView backgroundImage, defaultBackgroundImage;
    /**
     * Stays null until setup runs. onAttachedToWindow and onDetachedFromWindow test it to know
     * whether listeners were ever set up.
     */
    private PlayerManager2 playerManager = null;
    private Button playButton;
    private Button pauseButton;
    private Button nextButton;
    private Button prevButton;
    /**
     * The fav/unfav and like/unlike pairs are mutually exclusive: favButton and likeButton are
     * visible when the song is already favourited or liked, and clicking them removes the mark.
     * unfavButton and unlikeButton are visible otherwise, and clicking them adds it.
     */
    private Button favButton;
    private Button unfavButton;
    private Button likeButton;
    private Button unlikeButton;
    private Button shareButton;
    private Button playlistButton;
    private Button downloadButton;
    private TextView collapsedDurationText;
    private TextView collapsedPositionText;
    private Button addButton;
    private Button sheetButton;
    private Button cdButton;
    private View mvButton;

    private TXImageView collapsedAlbumImage;
    private TextView collapsedSongText;
    private TextView collapsedSingerText;
    private Button collapsedPlaylistButton;
    private Button copyButton;
    private Button sustainButton;

    private FavoriteSongManager favoriteManager;
    private LikeSongManager likeManager;
    private FavoriteSongManager.Listener favoriteListener;
    private LikeSongManager.LikeSongListener likeListener;

    private RelativeLayout lyricTab;
    private RelativeLayout songTab;
    private RelativeLayout detailTab;
    private ViewPager viewPager;
    private MainTabAdapter pagerAdapter;
    /**
     * fragments and tabs are parallel lists whose index equals the pager page: 0 is lyrics, 1 is
     * album and 2 is box, matching the tab click mapping in initTabs.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private List<RelativeLayout> tabs = new ArrayList<>();
    private PlayerLrcFragment lrcFragment;
    private PlayerAlbumFragment albumFragment;
    private PlayerBoxFragment boxFragment;
    private FavoriteAlbumStore dataManager;

    public PlayerDragView(Context context) {
        super(context);
    }

    /**
     * Maps a play mode to its button drawable; any value other than 1–4 leaves the current
     * background untouched. onClick keeps its own copy of this mapping so it can add a toast per
     * mode.
     */
    private void updateOrderIcon(int order) {
        if (order == 1) {
            orderButton.setBackground(getResources().getDrawable(R.drawable.action_order_repeat_selector));
        } else if (order == 3) {
            orderButton.setBackground(getResources().getDrawable(R.drawable.action_order_repeatone_selector));
        } else if (order == 2) {
            orderButton.setBackground(getResources().getDrawable(R.drawable.action_order_random_selector));
        } else if (order == 4) {
            orderButton.setBackground(getResources().getDrawable(R.drawable.action_order_radiolist_selector));
        }
    }

    /**
     * The Disposable returned by subscribe is not kept, hence the lint suppression.
     */
    @SuppressLint("CheckResult")
    private void copyLyric() {
        // With no current task nothing is requested and no toast is shown.
        PlayerTask currentTask = playerManager.getCurrentTask();
        if (currentTask == null) {
            return;
        }

        // The song info is fetched on the io scheduler, and the result comes back on the main
        // thread so that the clipboard and toast calls run on the UI thread.
        RetrofitFactory.create(SongApi.class)
                .getSongInfo(currentTask.mSongId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<SongInfoModel>() {
                    @Override
                    public void accept(SongInfoModel songInfoModel) {
                        if (songInfoModel == null) {
                            ToastUtils.showResToast(PlayerDragView.this.getContext(), R.string.lyric_copy_fail);
                        } else {
                            String lyric = songInfoModel.getMText();
                            ClipboardManager clipboard = (ClipboardManager) PlayerDragView.this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Label", lyric);
                            // If the clipboard service is unavailable, the lyric is silently not
                            // copied and no toast appears.
                            if (clipboard != null) {
                                clipboard.setPrimaryClip(clip);
                                ToastUtils.showResToast(PlayerDragView.this.getContext(), R.string.lyric_copy_success);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Network or parsing errors end here and show the same failure toast as a
                        // null model.
                        ToastUtils.showResToast(PlayerDragView.this.getContext(), R.string.lyric_copy_fail);
                    }
                });
    }

    /**
     * Exactly one of the pair is left visible, and that choice decides whether the next click in
     * onClick removes or adds the favourite.
     */
    private void updateFavButtons(boolean fav) {
        if (fav) {
            favButton.setVisibility(View.VISIBLE);
            unfavButton.setVisibility(View.GONE);
        } else {
            favButton.setVisibility(View.GONE);
            unfavButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateLikeButtons(boolean fav) {
        if (fav) {
            likeButton.setVisibility(View.VISIBLE);
            unlikeButton.setVisibility(View.GONE);
        } else {
            likeButton.setVisibility(View.GONE);
            unlikeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes every per-song part of the panel from the task's fields. It is called for event
     * 701 and once at the end of setup; a null task changes nothing.
     */
    private void updateTaskView(PlayerTask task) {
        if (task == null) {
            return;
        }
        // With an album URL, the default background is hidden at once, and the blurred image
        // appears later when albumTarget receives the bitmap. Without a URL, the default
        // background is shown, the blurred one is hidden, and the mini-bar art is reset to the
        // placeholder.
        if (!TextUtils.isEmpty(task.mAlbumUrl)) {
            collapsedAlbumImage.loadImage(task.mAlbumUrl, R.drawable.icon_album_default_bg);
            defaultBackgroundImage.setAlpha(0f);
        } else {
            defaultBackgroundImage.setAlpha(1f);
            backgroundImage.setAlpha(0f);
            collapsedAlbumImage.loadImage("", R.drawable.icon_album_default_bg);
        }
        loadAlbumBackground(task.mAlbumUrl);
        if (albumFragment != null) {
            albumFragment.bindTask(task);
        }
        collapsedSongText.setText(task.mSongName);
        collapsedSingerText.setText(task.mSingerName);
        if (lrcFragment != null) {
            lrcFragment.loadLyricForTask(task);
        }
        if (boxFragment != null) {
            boxFragment.showPlayerTask(task);
        }
        // The buy-CD button shows only when the task has a non-empty buy link.
        if (task.mBuyLink != null && !task.mBuyLink.isEmpty()) {
            cdButton.setVisibility(View.VISIBLE);
        } else {
            cdButton.setVisibility(View.GONE);
        }
        // The download icon shows the downloaded state whenever the task has a non-empty local
        // file path.
        if (task.mFilePath != null && task.mFilePath.length() > 0) {
            downloadButton.setBackgroundResource(R.drawable.player_btn_downloaded_selector);
        } else {
            downloadButton.setBackgroundResource(R.drawable.player_btn_download);
        }
        // The MV button is visible only for tasks with a video id; setup hides it until then.
        if (TextUtils.isEmpty(task.mVideoId)) {
            mvButton.setVisibility(View.GONE);
        } else {
            mvButton.setVisibility(View.VISIBLE);
        }
        if (task.mSustain) {
            sustainButton.setVisibility(View.VISIBLE);
        } else {
            sustainButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs from setup before playerManager is assigned. This is possible because the listeners
     * read playerManager only when a page event fires.
     */
    private void initTabs() {
        viewPager = (ViewPager) findViewById(R.id.vp_center);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Selecting the lyric page hands the activity a touch rectangle covering the lyric
            // area; any other page clears it.
            public void onPageSelected(int position) {
                if (position == 0) {
                    if (lrcFragment != null) {
                        // The rect spans the full width from the bottom of ll_base to the top of
                        // the bottom panel. For example, a 1920 px screen with a 200 px header and
                        // a 300 px bottom panel gives top 200 and bottom 1620. Both heights read 0
                        // if the views have not been measured yet.
                        int lyricTopBlankHeight = PlayerDragView.this.findViewById(R.id.ll_base).getMeasuredHeight();
                        int bottomLimit = AppBootstrap.screenHeight - PlayerDragView.this.findViewById(R.id.player_bottom_panel).getMeasuredHeight();
                        int lyricWidth = AppBootstrap.screenWidth;
                        Rect lyricRect = new Rect();
                        lyricRect.left = 0;
                        lyricRect.top = lyricTopBlankHeight;
                        lyricRect.right = lyricWidth;
                        lyricRect.bottom = bottomLimit;
                        activity.setLyricTouchRect(lyricRect);
                        // The manager is passed only when the fragment reports that it needs one;
                        // setup also passes it directly.
                        if (lrcFragment.needsPlayerManager()) {
                            lrcFragment.setPlayerManager(playerManager);
                        }
                    }
                } else {
                    activity.clearLyricTouchRect();
                }
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            public void onPageScrollStateChanged(int arg0) {
            }
        });

        lyricTab = (RelativeLayout) findViewById(R.id.tab_rl_lyric);
        songTab = (RelativeLayout) findViewById(R.id.tab_rl_song);
        detailTab = (RelativeLayout) findViewById(R.id.tab_rl_detail);

        tabs.add(lyricTab);
        tabs.add(songTab);
        tabs.add(detailTab);

        lrcFragment = new PlayerLrcFragment();
        albumFragment = new PlayerAlbumFragment();
        boxFragment = new PlayerBoxFragment();
        fragments.add(lrcFragment);
        fragments.add(albumFragment);
        fragments.add(boxFragment);

        pagerAdapter = new MainTabAdapter(activity, fragments, tabs, R.color.white, R.color.gray81, 14);
        // This second listener keeps the tab highlight in step with swipes; tab clicks move the
        // pager, which ends up here as well.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int arg0) {
                pagerAdapter.selectTab(arg0);
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageScrollStateChanged(int arg0) {
            }
        });
        viewPager.setAdapter(pagerAdapter);
        // The panel opens on the album page rather than the lyric page.
        viewPager.setCurrentItem(1);
        // A limit of 3 is at least the page count minus one, so every page's fragment stays alive.
        // This lets updateTaskView and updateProgress reach each fragment without recreating it.
        viewPager.setOffscreenPageLimit(3);

        View.OnClickListener onTabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = v.getId();
                if (i == R.id.tab_rl_detail) {
                    viewPager.setCurrentItem(2);
                } else if (i == R.id.tab_rl_lyric) {
                    viewPager.setCurrentItem(0);
                } else if (i == R.id.tab_rl_song) {
                    viewPager.setCurrentItem(1);
                }
            }
        };
        lyricTab.setOnClickListener(onTabClickListener);
        songTab.setOnClickListener(onTabClickListener);
        detailTab.setOnClickListener(onTabClickListener);
    }


    /**
     * Picasso loads the image asynchronously and delivers the bitmap to albumTarget on the main
     * thread, where it is blurred into backgroundImage.
     */
    private void loadAlbumBackground(String url) {

        if (!TextUtils.isEmpty(url)) {
            // An empty URL skips loading; updateTaskView has already hidden the blurred background.
            Picasso.with(getContext()).load(url).into(albumTarget);
        }
    }

    /**
     * Shows only the mini bar at full opacity and clears isSliding, so updateProgress resumes.
     */
    public void onPanelCollapsed(View panel) {
        expandedLayout.setVisibility(View.GONE);
        collapsedLayout.setVisibility(View.VISIBLE);
        collapsedLayout.setAlpha(1);
        isSliding = false;
    }

    /**
     * During a drag both layouts are made visible and cross-faded by slideOffset, which runs from
     * 0 at collapsed to 1 at expanded.
     */
    public void onPanelSlide(View panel, float slideOffset) {
        if (expandedLayout.getVisibility() == View.GONE) {
            expandedLayout.setVisibility(View.VISIBLE);
        }
        if (collapsedLayout.getVisibility() == View.GONE) {
            collapsedLayout.setVisibility(View.VISIBLE);
        }
        // Both alphas are shifted down by 0.07. At offset 0.5 each layout sits at 0.43, so there
        // is a short stretch where both are faint; at offset 0 the expanded alpha is −0.07, and at
        // offset 1 the collapsed alpha is −0.07.
        expandedLayout.setAlpha(slideOffset - 0.07f);
        collapsedLayout.setAlpha(1f - slideOffset - 0.07f);
        // While this flag is true, updateProgress returns early, so the seek bar and time labels
        // freeze until a terminal panel callback clears it.
        isSliding = true;
    }

    // refreshes the progress once a second
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Re-registers the listeners that onDetachedFromWindow removed, but only when setup has run.
     * The pending runnable is removed before posting because setup already posted it; without the
     * removal, two loops would run at once.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (playerManager != null) {
            playerManager.addListener(this);
            likeManager.addListener(likeListener);
            favoriteManager.addListener(favoriteListener);
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(progressUpdater, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The progress loop is stopped first, so it does not keep updating views after the view
        // leaves the window.
        handler.removeCallbacks(progressUpdater);
        if (playerManager != null) {
            playerManager.removeListener(this);
            likeManager.removeListener(likeListener);
            favoriteManager.removeListener(favoriteListener);
        }
        super.onDetachedFromWindow();
    }

    /**
     * When the mini-bar album image finishes loading, the bitmap is cached in the current task's
     * LRU cache under its song id. The key is whichever task is current at completion time, not
     * the task that started the load.
     */
    TXImageView.OnImageLoadListener albumLoadListener = new TXImageView.OnImageLoadListener() {
        @Override
        public void onImageLoaded(TXImageView view, Bitmap bitmap) {
            if (view == collapsedAlbumImage) {
                if (bitmap != null) {
                    PlayerTask task = PlayerManager2.getInstance(getContext()).getCurrentTask();
                    if (task != null && !TextUtils.isEmpty(task.mSongId)) {
                        // The task's cache is created lazily on first use.
                        if (task.mAlbumCoverBitmapLruCache == null) {
                            task.initLruCache();
                        }
                        task.mAlbumCoverBitmapLruCache.put(task.mSongId, bitmap);
                    }
                }
            }
        }
    };

    /**
     * Computes progress on the seek bar's 0–1000 scale and refreshes the position labels; it is
     * driven by progressUpdater once a second.
     */
    public void updateProgress() {
        if (isSliding) {
            return;
        }
        long position = playerManager.getCurrentPosition();
        long duration = playerManager.getDuration();
        // A duration of at least 1 prevents division by zero before a track is loaded, and the
        // position is clamped into 0..duration.
        if (duration < 1) {
            duration = 1;
        }
        if (position < 0) {
            position = 0;
        }
        position = Math.min(duration, position);

        // The position is scaled to the 0–1000 range of the seek bar. For example, position 30000
        // with duration 120000 gives 30000 × 1000 / 120000 = 250.
        final int progress = (int) ((double) position * 1000 / (double) duration);

        int bufferPercent = playerManager.getBufferPercent();

        progressSeekBar.setProgress(progress);
        // The buffer percentage (0–100) is scaled by 10 onto the same 0–1000 range, so 40% becomes
        // 400.
        progressSeekBar.setSecondaryProgress(bufferPercent * 10);

        // The lyrics scroll only while the lyric page is the current pager item.
        if (lrcFragment != null && viewPager.getCurrentItem() == 0) {
            lrcFragment.seekLrc(position);
        }
        // The position is divided by 1000 before formatting, the same scaling that the duration
        // labels use.
        positionText.setText(FileSizeUtils.formatTime(position / 1000));
        collapsedPositionText.setText(FileSizeUtils.formatTime(position / 1000));

        // Only the collapsed duration label is refreshed here; the expanded durationText is
        // updated on event 6.
        collapsedDurationText.setText(FileSizeUtils.formatTime(duration / 1000));
    }

    /**
     * Blurs the given bitmap into backgroundImage and makes it fully opaque, using the same steps
     * as albumTarget. If blurring throws, the default main_bg image is shown instead.
     */
    public void setBlurBackground(Bitmap bitmap) {
        try {
            Bitmap effectBitmap = StringUtils2.blurBitmap(bitmap, 39, false);
            if (effectBitmap != null) {
                backgroundImage.setImageBitmap(effectBitmap);
                backgroundImage.setAlpha(1.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
            backgroundImage.setImageResource(R.drawable.main_bg);
        }
    }


    /**
     * Each event id is logged. A null task is ignored, so none of the cases below ever sees a null
     * task.
     */
    @Override
    public void onTaskEvent(final PlayerTask task, PlayerEvent event, long param1, long param2) {
        android.util.Log.e(TAG, "onPlayerEvent" + event.getEventId());
        if (task == null) {
            return;
        }

        switch (event.getEventId()) {
            // Event 6 refreshes both pairs of time labels with the same clamping as
            // updateProgress. It also re-derives the fav and like button state from the managers'
            // cached data for this song id.
            case 6: {
                long position = playerManager.getCurrentPosition();
                long duration = playerManager.getDuration();
                if (duration < 1) {
                    duration = 1;
                }
                if (position < 0) {
                    position = 0;
                }
                position = Math.min(duration, position);
                positionText.setText(FileSizeUtils.formatTime(position / 1000));
                durationText.setText(FileSizeUtils.formatTime(duration / 1000));
                collapsedPositionText.setText(FileSizeUtils.formatTime(position / 1000));
                collapsedDurationText.setText(FileSizeUtils.formatTime(duration / 1000));
                boolean isFav = favoriteManager.getRemoteFavorite(task.mSongId) != null;
                // refresh button
                updateFavButtons(isFav);

                boolean isLiked = likeManager.findLikedTask(task.mSongId) != null;
                updateLikeButtons(isLiked);

                break;
            }

            // Event 11 shows both play buttons and also hides the buy-CD button; updateTaskView
            // shows that button again when the next task has a link.
            case 11: {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);

                collapsedPlayButton.setVisibility(View.VISIBLE);
                collapsedPauseButton.setVisibility(View.GONE);
                cdButton.setVisibility(View.GONE);
                break;
            }

            // Event 701 rebuilds all song-specific UI for the task.
            case 701: {
                updateTaskView(task);
                break;
            }

            // Event 101 shows the pause buttons in both layouts, and event 102 below shows the
            // play buttons.
            case 101: {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);

                collapsedPlayButton.setVisibility(View.GONE);
                collapsedPauseButton.setVisibility(View.VISIBLE);
                break;
            }

            case 102: {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);

                collapsedPlayButton.setVisibility(View.VISIBLE);
                collapsedPauseButton.setVisibility(View.GONE);
                break;
            }
        }
    }

    public void pausePlayback() {
        playerManager.pause();
    }

    public void resumePlayback() {
        playerManager.resume();
    }

    /**
     * The current task is read once before dispatch and may be null. Cases that need it either
     * check it or return early.
     */
    @Override
    public void onClick(View view) {
        PlayerTask task = playerManager.getCurrentTask();
        switch (view.getId()) {
            case R.id.button_prev:
                playerManager.previous();
                break;
            case R.id.button_next:
                playerManager.next();
                break;
            case R.id.button_order:
                // Mode 3 wraps to 1; any other mode advances by one, so the cycle runs 1 → 2 → 3 →
                // 1.
                int order = playerManager.getPlayMode();
                if (order == 3) {
                    order = 1;
                } else {
                    order += 1;
                }
                if (order == 1) {
                    orderButton.setBackground(activity.getResources().getDrawable(R.drawable.action_order_repeat_selector));
                    ToastUtils.showBriefToast(activity, "列表循环");
                } else if (order == 3) {
                    orderButton.setBackground(activity.getResources().getDrawable(R.drawable.action_order_repeatone_selector));
                    ToastUtils.showBriefToast(activity, "单曲循环");
                } else if (order == 2) {
                    orderButton.setBackground(activity.getResources().getDrawable(R.drawable.action_order_random_selector));
                    ToastUtils.showBriefToast(activity, "随机播放");
                } else if (order == 4) {
                    orderButton.setBackground(activity.getResources().getDrawable(R.drawable.action_order_radiolist_selector));
                }
                // The new mode is stored after its icon and toast are shown. The playlist dialog
                // dismiss handler re-reads the mode from here.
                playerManager.setPlayMode(order);
                break;
            case R.id.button_play:
            case R.id.button_play_collapsed:
                resumePlayback();
                break;
            case R.id.button_pause:
            case R.id.button_pause_collapsed:
                pausePlayback();
                break;
            case R.id.button_add: {
                // Adding to a playlist needs a login (hasBduss) and a current task with a song id.
                // On success, the chooser opens and the panel collapses.
                if (loginHelper != null && loginHelper.hasBduss()) {
                    if (task != null && !TextUtils.isEmpty(task.mSongId)) {
                        if (callback != null) {
                            callback.openChooseBox(task.mSongId);
                            if (activity != null) {
                                activity.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                            }
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.select_song, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    ToastUtils.showToast(activity, "请先登录再创建歌单");
                    // Without a login, the panel is collapsed and the login screen opened through
                    // the host callback.
                    callback.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    callback.openLogin();
                }
                break;
            }
            case R.id.button_copy:
                copyLyric();
                break;
            case R.id.button_download: {
                if (task == null) {
                    return;
                }
                if (TextUtils.isEmpty(task.mSongId)) {
                    return;
                }
                // Downloading is allowed only when mNoDown is 0. Otherwise a toast is shown whose
                // text depends on whether the song has a buy link.
                if (task.mNoDown == 0) {
                    if (task.mFilePath == null || task.mFilePath.length() == 0) {
                        DownloadModel downloadModel = DownloadModel.getInstance(ZanplayerApplication.getInstance());
                        if (task.mAlbumName != null && !task.mAlbumName.isEmpty()) {
                            // The target path is the download directory, then the album name as a
                            // subfolder, then songId_songName; for example, album "A", id 42 and
                            // name "S" give downloadDir + "A/42_S". Without an album name, the
                            // file goes straight into the download directory and the singer name
                            // is passed as "".
                            downloadModel.createTask(task.mPlayUrl, task.mSongId, StoragePaths.getDownloadDir() + task.mAlbumName + "/" + task.mSongId + "_" + task.mSongName, task.mAlbumUrl, task.mSingerName, task.mNoDown);
                        } else {
                            downloadModel.createTask(task.mPlayUrl, task.mSongId, StoragePaths.getDownloadDir() + task.mSongId + "_" + task.mSongName, task.mAlbumUrl, "", task.mNoDown);
                        }
                        ToastUtils.showToast(activity, "已添加到下载列表");
                    } else {
                        // The song already has a local file, so it is registered with the download
                        // model as an existing entry. This happens only if the model does not
                        // already hold that song id; the toast is shown either way.
                        DownloadModel downloadModel = DownloadModel.getInstance(ZanplayerApplication.getInstance());
                        if (!downloadModel.containsTask(task.mSongId)) {
                            DownloadTask downloadTask = new DownloadTask();
                            downloadTask.filePath = task.mFilePath;
                            downloadTask.url = task.mPlayUrl;
                            downloadTask.songId = task.mSongId;
                            downloadTask.taskKey = DownloadTask.computeKey(downloadTask.songId);
                            downloadTask.albumUrl = task.mAlbumUrl;
                            downloadTask.singerName = task.mSingerName;
                            // Both byte counts are set to the file's length, which File.length
                            // reports as 0 if the file does not exist.
                            downloadTask.totalBytes = new File(task.mFilePath).length();
                            downloadTask.downloadedBytes = new File(task.mFilePath).length();
                            downloadTask.state = 4;
                            downloadModel.addTasks(new DownloadTask[]{downloadTask});
                        }
                        ToastUtils.showToast(activity, "这首歌已经下载过了");
                    }
                } else {
                    if (task.mBuyLink != null && !task.mBuyLink.isEmpty()) {
                        ToastUtils.showToast(activity, "抱歉，此歌曲仅提供免费试听，请支持作者");
                    } else {
                        ToastUtils.showToast(activity, "抱歉，此歌曲仅提供免费试听");
                    }
                }
                break;
            }
            case R.id.button_playlist:
            case R.id.button_playlist_collapsed: {
                Dialog dialog = new PlaylistDialog(activity);
                dialog.show();
                // The dismiss listener re-reads the play mode, so that the order icon reflects any
                // change made while the dialog was open.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        int order = playerManager.getPlayMode();
                        updateOrderIcon(order);
                    }
                });
                break;
            }
            // Opens the buy link in whatever app handles ACTION_VIEW. If the link is empty, the
            // button simply hides itself.
            case R.id.button_cd: {
                if (task != null) {
                    if (task.mBuyLink != null && !task.mBuyLink.isEmpty()) {
                        try {
                            Uri uri = Uri.parse(task.mBuyLink);
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        cdButton.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case R.id.button_mv: {
                if (task == null) {
                    return;
                }
                if (!TextUtils.isEmpty(task.mVideoId)) {
                    String url = String.format("https://" + UrlConfig.WWW_HOST + "/video/%s.html", task.mVideoId);
                    VideoWebActivity.start(getContext(), url, task.mSongName, task.mAlbumUrl);
                }
            }
            break;
            case R.id.button_sustain: {
                if (task == null) {
                    return;
                }
                // Opens the support page for the singer, passing mSingerId through Integer.valueOf
                // along with a title built from the singer name.
                ZanplayerApplication.getInstance().openSustainPage("so", Integer.valueOf(task.mSingerId), "♥赞赏支持" + task.mSingerName + "♥", "");
            }
            break;
            case R.id.button_sheet: {
                // Searches playlists by the current song name; nothing happens without a non-empty
                // name or a callback.
                if (task != null && task.mSongName != null && task.mSongName.length() > 0) {
                    if (callback != null) {
                        callback.openSearch(FragmentSearch.TYPE_PLAYLIST, task.mSongName);
                    }
                }
            }
            break;
            // The button is updated right after the removeFavorite call, without waiting for any
            // result. The manager's listener callbacks later re-derive the state from its data.
            case R.id.button_fav: {
                if (task == null) {
                    return;
                }
                if (TextUtils.isEmpty(task.mSongId)) {
                    return;
                }
                if (loginHelper != null && loginHelper.hasBduss()) {
                    favoriteManager.removeFavorite(task, true);
                    updateFavButtons(false);
                    ToastUtils.showToast(activity, "取消收藏成功");
                } else {
                    ToastUtils.showToast(activity, "取消收藏失败，请先登录");
                    callback.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    callback.openLogin();
                }
                break;
            }
            case R.id.button_like: {
                if (task == null) {
                    return;
                }
                if (TextUtils.isEmpty(task.mSongId)) {
                    return;
                }
                if (loginHelper != null && loginHelper.hasBduss()) {
                    likeManager.removeLike(task, true);
                    updateLikeButtons(false);
                    ToastUtils.showToast(activity, "已取消点赞");
                } else {
                    ToastUtils.showToast(activity, "取消点赞失败，请先登录");
                    callback.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    callback.openLogin();
                }
                break;
            }
            // This is the add path: unfavButton is the one visible when the song is not yet a
            // favourite.
            case R.id.button_unfav: {
                if (task == null) {
                    return;
                }
                if (TextUtils.isEmpty(task.mSongId)) {
                    return;
                }
                if (loginHelper != null && loginHelper.hasBduss()) {
                    favoriteManager.addFavorite(task, true);
                    updateFavButtons(true);
                    ToastUtils.showToast(activity, "收藏成功");
                } else {
                    ToastUtils.showToast(activity, "收藏失败，请先登录");
                    callback.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    callback.openLogin();
                }
                break;
            }
            // This is the add path for likes, mirroring button_unfav.
            case R.id.button_unlike: {
                if (task == null) {
                    return;
                }
                if (TextUtils.isEmpty(task.mSongId)) {
                    return;
                }
                if (loginHelper != null && loginHelper.hasBduss()) {
                    likeManager.addLike(task, true);
                    updateLikeButtons(true);
                    ToastUtils.showToast(activity, "点赞成功");
                } else {
                    ToastUtils.showToast(activity, "点赞失败，请先登录");
                    callback.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    callback.openLogin();
                }
                break;
            }
            case R.id.button_share: {
                if (task == null) {
                    return;
                }
                if (TextUtils.isEmpty(task.mSongId)) {
                    return;
                }
                UMusic music = new UMusic(task.mPlayUrl);//歌曲的连接
                music.setTitle(task.mSongName);//音乐标题
                // If building the image from the album URL throws, the app icon is used as the
                // thumbnail instead. With no album URL, no thumbnail is set.
                if (task.mAlbumUrl != null && !task.mAlbumUrl.isEmpty()) {
                    try {
                        UMImage image = new UMImage(activity, task.mAlbumUrl);
                        music.setThumb(image);
                    } catch (Exception e) {
                        e.printStackTrace();
                        music.setThumb(new UMImage(activity, BitmapFactory.decodeResource(getResources(), R.drawable.icon)));
                    }
                }
                music.setDescription(task.mSingerName);//音乐描述
                music.setmTargetUrl("https://" + UrlConfig.WWW_HOST + "/song/" + task.mSongId + ".html");

                // The share board is shown without a cancel button or indicator, with circular
                // item backgrounds. Its result toasts come from shareListener.
                ShareBoardConfig config = new ShareBoardConfig();
                config.setCancelButtonVisibility(false);
                config.setIndicatorVisibility(false);
                config.setMenuItemBackgroundShape(ShareBoardConfig.BG_SHAPE_CIRCULAR);
                config.setTitleText("分享到");
                new ShareAction(activity).setDisplayList(SHARE_MEDIA.WEIXIN,
                        SHARE_MEDIA.WEIXIN_CIRCLE,
                        SHARE_MEDIA.QZONE,
                        SHARE_MEDIA.SINA,
                        SHARE_MEDIA.QQ,
                        SHARE_MEDIA.WEIXIN_FAVORITE)
                        .withText(task.mSongName + " - " + task.mAlbumName)
                        .withMedia(music).setCallback(shareListener).open(config);
            }
            break;
        }
    }

    /**
     * Must run once after construction and before the view is used, with a MainActivity context.
     * The order matters: the layout is inflated before any findViewById, initTabs creates the
     * fragments before they are wired to the manager, and the listeners are registered before the
     * current task is shown.
     */
    public void setup(Context context, MainPageCallback callback) {
        this.callback = callback;
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_playerdragview, this);
        // Top padding equal to the status bar height keeps the expanded content below the status
        // bar.
        if (findViewById(R.id.ll_base) != null) {
            findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getContext()), 0, 0);
        }
        expandedLayout = (LinearLayout) findViewById(R.id.layout_expanded);
        progressSeekBar = (SeekBar) findViewById(R.id.playerProgressSeekbar);
        backgroundLayout = (RelativeLayout) findViewById(R.id.rl_background);
        backgroundImage = (ImageView) findViewById(R.id.imageview_bg);
        defaultBackgroundImage = (ImageView) findViewById(R.id.imageview_defaultbg);

        initTabs();

        // The listener is registered here as well as in onAttachedToWindow; the progress loop
        // started below is de-duplicated there with removeCallbacks.
        playerManager = PlayerManager2.getInstance(activity.getApplicationContext());
        playerManager.addListener(this);

        // run progress-updating task
        handler.postDelayed(progressUpdater, 1000);

        // The maximum of 1000 matches the scale that updateProgress computes and that the seek
        // handler below divides back out.
        progressSeekBar.setMax(1000);
        progressSeekBar.setProgress(0);
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                long duration = playerManager.getDuration();
                if (duration > 0) {
                    // Progress is converted back to a position as progress / 10 × duration / 100,
                    // which equals progress × duration / 1000. For example, progress 250 with
                    // duration 200000 seeks to 50000. No seek happens while the duration is 0 or
                    // unknown.
                    playerManager.seekTo((long) ((double) seekBar.getProgress() / 10 * (double) duration / 100));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        orderButton = (Button) findViewById(R.id.button_order);
        playButton = (Button) findViewById(R.id.button_play);
        pauseButton = (Button) findViewById(R.id.button_pause);
        nextButton = (Button) findViewById(R.id.button_next);
        favButton = (Button) findViewById(R.id.button_fav);
        likeButton = (Button) findViewById(R.id.button_like);
        prevButton = (Button) findViewById(R.id.button_prev);
        unfavButton = (Button) findViewById(R.id.button_unfav);
        unlikeButton = (Button) findViewById(R.id.button_unlike);
        shareButton = (Button) findViewById(R.id.button_share);
        copyButton = (Button) findViewById(R.id.button_copy);
        playlistButton = (Button) findViewById(R.id.button_playlist);
        downloadButton = (Button) findViewById(R.id.button_download);
        mvButton = findViewById(R.id.button_mv);
        mvButton.setVisibility(View.GONE);
        addButton = (Button) findViewById(R.id.button_add);
        sheetButton = (Button) findViewById(R.id.button_sheet);
        cdButton = (Button) findViewById(R.id.button_cd);
        sustainButton = (Button) findViewById(R.id.button_sustain);

        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        favButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        unfavButton.setOnClickListener(this);
        unlikeButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        sustainButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        playlistButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        mvButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        orderButton.setOnClickListener(this);
        sheetButton.setOnClickListener(this);
        cdButton.setOnClickListener(this);

        loginHelper = LoginHelper.getInstance(activity);

        durationText = (TextView) findViewById(R.id.textview_duration);
        positionText = (TextView) findViewById(R.id.textview_position);

        collapsedDurationText = (TextView) findViewById(R.id.textview_duration_collapsed);
        collapsedPositionText = (TextView) findViewById(R.id.textview_position_collapsed);

        collapsedLayout = (LinearLayout) findViewById(R.id.layout_collapsed);
        collapsedAlbumImage = (TXImageView) findViewById(R.id.tximage_albums_collapsed);
        collapsedSongText = (TextView) findViewById(R.id.textview_song_collapsed);
        collapsedSingerText = (TextView) findViewById(R.id.textview_singer_collapsed);
        collapsedPlayButton = (Button) findViewById(R.id.button_play_collapsed);
        collapsedPauseButton = (Button) findViewById(R.id.button_pause_collapsed);
        collapsedPlaylistButton = (Button) findViewById(R.id.button_playlist_collapsed);
        collapsedPlayButton.setOnClickListener(this);
        collapsedPauseButton.setOnClickListener(this);
        collapsedPlaylistButton.setOnClickListener(this);
        collapsedAlbumImage.setListener(albumLoadListener);

        // Likes are loaded from the local database and then from the remote side. The listener
        // re-derives the like buttons for the current song whenever the data loads or changes.
        likeManager = LikeSongManager.getInstance(context);
        likeManager.loadFromDatabase();
        likeManager.loadRemote();
        likeListener = new LikeSongManager.LikeSongListener() {
            @Override
            public void onLoaded() {
                PlayerTask task = playerManager.getCurrentTask();
                if (task != null && !TextUtils.isEmpty(task.mSongId)) {
                    PlayerTask tmpTask = likeManager.findLikedTask(task.mSongId);
                    updateLikeButtons(tmpTask != null);
                }
            }

            @Override
            public void onChanged() {
                PlayerTask task = playerManager.getCurrentTask();
                if (task != null && !TextUtils.isEmpty(task.mSongId)) {
                    PlayerTask tmpTask = likeManager.findLikedTask(task.mSongId);
                    updateLikeButtons(tmpTask != null);
                }
            }

            @Override
            public void onRefreshed() {

            }
        };
        likeManager.addListener(likeListener);

        // The same local-then-remote loading applies to favourites, and both change callbacks
        // refresh the fav buttons for the current song id.
        favoriteManager = FavoriteSongManager.getInstance(context);
        favoriteManager.loadFromDatabase();
        favoriteManager.loadRemoteFavorites();
        favoriteListener = new FavoriteSongManager.Listener() {
            @Override
            public void onFavoritesChanged() {
                PlayerTask task = playerManager.getCurrentTask();
                if (task != null && !TextUtils.isEmpty(task.mSongId)) {
                    PlayerTask tmpTask = favoriteManager.getRemoteFavorite(task.mSongId);
                    updateFavButtons(tmpTask != null);
                }
            }

            @Override
            public void onLoadDone() {

            }

            @Override
            public void onDataChanged() {
                PlayerTask task = playerManager.getCurrentTask();
                if (task != null && !TextUtils.isEmpty(task.mSongId)) {
                    PlayerTask tmpTask = favoriteManager.getRemoteFavorite(task.mSongId);
                    updateFavButtons(tmpTask != null);
                }
            }
        };
        favoriteManager.addListener(favoriteListener);

        // Favourite albums and singers are preloaded here in the same way.
        dataManager = FavoriteAlbumStore.getInstance(context);
        dataManager.loadFromDatabase();
        dataManager.syncRemote();

        syncManager = FavoriteSingerManager.getInstance(context);
        syncManager.loadAll();

        // The saved playlist is restored before the play mode is read, so the order icon matches
        // the restored state.
        playerManager.restorePlaylist();
        updateOrderIcon(playerManager.getPlayMode());

        PlayerTask task = playerManager.getCurrentTask();

        if (lrcFragment != null) {
            lrcFragment.setPlayerManager(playerManager);
        }

        if (albumFragment != null) {
            albumFragment.setDragView(this);
        }

        // start in collapsed mode
        expandedLayout.setVisibility(View.GONE);
        collapsedLayout.setVisibility(View.VISIBLE);
        // A task that is already current after the restore fills the panel immediately, instead of
        // waiting for event 701.
        if (task != null){
            updateTaskView(task);
        }
    }

    /**
     * The target is kept in a field so it stays strongly referenced while Picasso loads, since
     * Picasso holds Target objects only weakly.
     */
    private Target albumTarget = new Target() {
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // When the load fails, the default main_bg image replaces the background.
            backgroundImage.setImageResource(R.drawable.main_bg);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (bitmap != null) {
                try {
                    // The loaded bitmap is blurred and shown fully opaque. A null result leaves
                    // the previous background in place, and an exception falls back to main_bg.
                    Bitmap effectBitmap = StringUtils2.blurBitmap(bitmap, 39, false);
                    if (effectBitmap != null) {
                        backgroundImage.setImageBitmap(effectBitmap);
                        backgroundImage.setAlpha(1.0f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    backgroundImage.setImageResource(R.drawable.main_bg);
                }
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * Each share outcome shows a short toast prefixed with the platform; the start callback does
     * nothing.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat", "platform" + platform);
            Toast.makeText(activity, platform + " 分享成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(activity, platform + " 分享失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(activity, platform + " 分享已取消", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Behaves like onPanelExpanded: only the expanded layout is shown, and progress updates
     * resume.
     */
    public void onPanelOpened(View panel) {
        expandedLayout.setVisibility(View.VISIBLE);
        collapsedLayout.setVisibility(View.GONE);
        expandedLayout.setAlpha(1);
        isSliding = false;
    }

    /**
     * Set to true by onPanelSlide and back to false by every terminal panel callback; while it is
     * true, updateProgress skips its work.
     */
    boolean isSliding = false;
    /**
     * An anchored panel is shown as the mini bar, just like a collapsed one.
     */
    public void onPanelAnchored(View panel) {
        expandedLayout.setVisibility(View.GONE);
        collapsedLayout.setVisibility(View.VISIBLE);
        collapsedLayout.setAlpha(1);
        isSliding = false;
    }

    public void onPanelExpanded(View panel) {
        expandedLayout.setVisibility(View.VISIBLE);
        collapsedLayout.setVisibility(View.GONE);
        expandedLayout.setAlpha(1);
        isSliding = false;
    }

    /**
     * Like the other constructors, this only calls super; setup must still be called before use.
     */
    public PlayerDragView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PlayerDragView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
