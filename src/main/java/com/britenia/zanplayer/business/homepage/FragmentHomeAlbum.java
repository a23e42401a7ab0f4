/*
 * Shows one album's page: a header with cover, artist, counts and action buttons, and a two-page
 * pager holding the song list and the album detail view. setAlbumInfo stores the id and title, and
 * onCreateView reads both while it wires the views and starts AlbumInfoLoader. The loader callback
 * fills songTasks, album and the share fields, which the play, download, share, purchase,
 * favourite and artist handlers read later. Tab clicks, the pager listener and onResume share
 * currentTab to keep tab icon alpha and the underline on the visible page. A scroll listener fades
 * in the header background as the content scrolls.
 */
package com.britenia.zanplayer.business.homepage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.PagerAdapter;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.download.storage.StoragePaths;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.homepage.albumdetail.AlbumDetailView;
import com.britenia.zanplayer.business.homepage.albumdetail.SongListDetailView;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.remote.AlbumInfoLoader;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.utils.AppUtils2;
import com.britenia.zanplayer.utils.ScreenUtils;
import com.britenia.zanplayer.utils.ToastUtils;
import com.britenia.zanplayer.view.TXImageView;
import com.britenia.zanplayer.widget.TopTabView;
import com.zms.android.R;

import app.config.UrlConfig;
import app.display.AppBootstrap;
import com.britenia.zanplayer.utils.AppUtils;
import app.favorites.FavoriteAlbumStore;
import app.common.core.ui.DisplayConstants;

import java.util.ArrayList;
import java.util.List;

public class FragmentHomeAlbum extends Fragment {
    /**
     * Songs of the loaded album, filled by onAlbumLoaded; play and download do nothing while it is
     * empty.
     */
    private ArrayList<PlayerTask> songTasks = new ArrayList<PlayerTask>();
    /**
     * The album returned by the loader; null until onAlbumLoaded runs, so every handler that reads
     * it checks for null, except sendSupportStat.
     */
    private ColumnItem album;


    LoginHelper loginHelper;
    /**
     * Set only by the one-argument constructor; a fragment recreated through the no-argument
     * constructor has it null, which is why every use is null-checked.
     */
    private MainPageCallback callback = null;
    private ViewPager viewPager;
    private List<TopTabView> tabViews = new ArrayList<TopTabView>();
    private PagerAdapter pagerAdapter;
    /**
     * Index of the selected page, 0 for the song list and 1 for the detail view; updated by tab
     * clicks and onPageSelected, and read when scrolling settles and in onResume.
     */
    private int currentTab;
    private String albumId;
    private String title;

    private SongListDetailView songListAdapter;
    private AlbumDetailView albumDetailAdapter;
    private TXImageView singerImage;
    private LinearLayout singerLayout;

    private TextView singerNameText;
    private TextView favCountText;
    private TextView songCountText;
    private TXImageView albumImage;
    private Button playButton;
    private TextView publishTimeText;
    private Button cdButton;
    private Button shareButton; //分享按钮
    private Button sustainButton;
    /**
     * Stays null until an album loads, which keeps the share button inert before then.
     */
    private String shareUrl;
    private String shareTitle; //分享title
    private String shareImageUrl; //分享 图片Url
    private String albumName;
    private String shareDescription; //分享描述
    private ScrollView scrollView;
    private LinearLayout baseLayout;

    private Button favButton;
    private Button unfavButton;

    private ImageView tabUnderline = null;

    private AlbumInfoLoader albumLoader = null;
    private static final int MAX_BASE_LAYOUT_ALPHA = 255;

    /**
     * Share-sheet callbacks; each outcome shows a short toast naming the platform, and onStart
     * does nothing.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {}
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.d("plat","platform"+platform);
            Toast.makeText(getActivity(),platform + " 分享成功",Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(getActivity(),platform + " 分享失败",Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(getActivity(),platform + " 分享已取消",Toast.LENGTH_SHORT).show();
        }
    };

    FavoriteAlbumStore favoriteService;

    public FragmentHomeAlbum() {
        super();
    }

    @SuppressLint("ValidFragment")
    public FragmentHomeAlbum(MainPageCallback cb) {
        super();
        this.callback = cb;
    }

    /**
     * Finds the header views and attaches their click handlers; it runs before the pager and
     * loader exist, so handlers only read album and songTasks when clicked.
     */
    private void initViews(View mainView) {
        ImageButton backButton = (ImageButton) mainView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.goBack();
                }
            }
        });

        TextView titleText = (TextView) mainView.findViewById(R.id.textview_title);
        titleText.setText(title);
        singerLayout = (LinearLayout) mainView.findViewById(R.id.ll_singername);
        publishTimeText = (TextView) mainView.findViewById(R.id.textview_publishtime); //发行时间
        favCountText = (TextView) mainView.findViewById(R.id.tv_favs);  //+多少人喜欢
        songCountText = (TextView) mainView.findViewById(R.id.tv_songs);  //共多少首
        playButton = (Button) mainView.findViewById(R.id.button_play);  //播放按钮
        // Hands the whole album to the player as a new playlist and starts at the first song's id;
        // the toast includes the album title when one was given.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {   //播放音乐
                if (songTasks != null && !songTasks.isEmpty()) {
                    PlayerManager2 manager = PlayerManager2.getInstance(getActivity().getApplicationContext());
                    manager.replacePlaylist(songTasks);
                    manager.playById(songTasks.get(0).mSongId);
                    if (title!= null){
                        ToastUtils.show(getActivity(),"播放专辑 "+title);  //title
                    }else {
                        ToastUtils.show(getActivity(),"播放专辑");
                    }
                }
            }
        });

        shareButton = (Button) mainView.findViewById(R.id.button_share);  //分享按钮
        // Builds a web share card from the fields set in onAlbumLoaded and opens the share board
        // with a fixed platform list and no cancel button or indicator.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(shareUrl!=null){  //分享链接
                    UMWeb web = new UMWeb(shareUrl);
                    web.setTitle("分享专辑：" + shareTitle);//标题
                    web.setThumb(new UMImage(getActivity(), shareImageUrl));  //缩略图
                    web.setDescription(shareDescription);//描述

                    ShareBoardConfig config = new ShareBoardConfig();  //友盟排版
                    config.setCancelButtonVisibility(false);
                    config.setIndicatorVisibility(false);
                    config.setMenuItemBackgroundShape(ShareBoardConfig.BG_SHAPE_CIRCULAR);  //按钮变成了环形
                    config.setTitleText("分享到");

                    new ShareAction(getActivity()).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA, SHARE_MEDIA.QQ,SHARE_MEDIA.WEIXIN_FAVORITE)
                            .withMedia(web)
                            .setCallback(shareListener)
                            .open(config);

                }
            }
        });

        unfavButton = (Button) mainView.findViewById(R.id.button_unfav); //收藏按钮
        // unfavButton is shown while the album is not a favourite, so tapping it adds the album.
        // favButton below is its opposite. Without a login, both only show a toast and call
        // openLogin.
        unfavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(loginHelper!= null && loginHelper.hasBduss()) {
                    favoriteService.addFavorite(album, true);
                    updateFavButtons(true);  //点亮心
                    ToastUtils.show(getActivity(),"收藏成功");
                }else{   //如果未登陆，则弹出登陆界面
                    ToastUtils.show(getActivity(),"收藏失败，请先登录");
                    if (callback != null) {
                        callback.openLogin();
                    }
                }
            }
        });

        favButton = (Button) mainView.findViewById(R.id.button_fav); //取消收藏
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the add handler: removes the album from the store and flips the button
                // pair back to the unfavourited state.
                if(loginHelper!= null && loginHelper.hasBduss()) {
                    favoriteService.removeFavorite(album, true);
                    updateFavButtons(false);  //熄灭光
                    ToastUtils.show(getActivity(),"取消收藏成功");
                }else{   //如果未登陆，则弹出登陆界面
                    ToastUtils.show(getActivity(),"取消收藏失败，请先登录");
                    if (callback != null) {
                        callback.openLogin();
                    }
                }
            }
        });


        //download音乐
        Button downloadBtn = (Button) mainView.findViewById(R.id.button_download);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Albums with noDownload equal to 1 are play-only: a toast is shown and the method
                // returns before anything is queued; the toast wording depends on whether a
                // purchase link exists.
                if (songTasks != null && !songTasks.isEmpty()) {
                    if(album!=null && album.noDownload == 1){
                        //payType为1的专辑仅提供试听，不可下载
                        if(album.purchaseUrl !=null && !album.purchaseUrl.isEmpty()){
                            ToastUtils.show(getActivity(),"抱歉，此歌曲仅提供免费试听，请支持作者");
                            return;
                        }
                        else{
                            ToastUtils.show(getActivity(),"抱歉，此歌曲仅提供免费试听");
                            return;
                        }
                    }

                    DownloadModel model = DownloadModel.getInstance(ZanplayerApplication.getInstance());
                    // Queues one download per non-null task; with an album name the file goes in a
                    // subfolder, e.g. album "Live" and song 42 "Intro" give getDownloadDir() +
                    // "Live/42_Intro", otherwise getDownloadDir() + "42_Intro".
                    for (PlayerTask task : songTasks) {
                        if (task != null) {
                            if(task.mAlbumName!= null && !task.mAlbumName.isEmpty()) {//新建文件夹
                                model.createTask(task.mPlayUrl, task.mSongId, StoragePaths.getDownloadDir() + task.mAlbumName + "/" + task.mSongId + "_" + task.mSongName, task.mAlbumUrl, task.mSingerName,task.mNoDown);
                            }else {
                                model.createTask(task.mPlayUrl, task.mSongId, StoragePaths.getDownloadDir() + task.mSongId + "_" + task.mSongName, task.mAlbumUrl, task.mSingerName,task.mNoDown);
                            }
                        }
                    }
                    ToastUtils.show(getActivity(),"已添加到下载列表");
                }
            }
        });
        //end of download

        singerImage = (TXImageView) mainView.findViewById(R.id.tximage_singer);
        albumImage = (TXImageView) mainView.findViewById(R.id.tximage_album);
        singerNameText = (TextView) mainView.findViewById(R.id.textview_singername);
        // Tapping the artist photo opens the artist page for the loaded album; the name row below
        // does the same.
        singerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null && album != null) {
                    callback.openPage(MainActivity.TYPE_SINGER, album);
                }
            }
        });

        singerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null && album != null) {
                    callback.openPage(MainActivity.TYPE_SINGER, album);
                }
            }
        });

        cdButton = (Button) mainView.findViewById(R.id.button_cd);
        // Opens the purchase link in whatever app handles a VIEW intent; any exception from
        // parsing or starting it is only printed, and with no link the button hides itself.
        cdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  //打开购买链接
                if (album != null){
                    if (album.purchaseUrl != null && !album.purchaseUrl.isEmpty()) {
                        try {
                            Uri uri = Uri.parse(album.purchaseUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            getActivity().startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        cdButton.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Opens the support page with kind "al", the album id and a title built from the album title;
     * it reads album directly, so it relies on onAlbumLoaded having run, which is also where the
     * button is made visible.
     */
    private void sendSupportStat(View v)
    {
        ZanplayerApplication.getInstance().openSustainPage("al", Integer.valueOf(album.id), "♥赞赏支持" + album.albumTitle + "♥", "");
    }

    /**
     * Dims every tab icon to alpha 0 so the caller can then light only the chosen tab.
     */
    private void resetTabIcons()
    {
        for (int i = 0; i < tabViews.size(); i++) {
            TopTabView view = tabViews.get(i);
            view.setIconAlpha(0.0f);
        }
    }

    /**
     * Exactly one of the pair is visible: favButton, which removes, when the album is a favourite,
     * and unfavButton, which adds, when it is not.
     */
    private void updateFavButtons(boolean isFav) // 专辑收藏刷新按钮
    {
        if (isFav) {
            favButton.setVisibility(View.VISIBLE);
            unfavButton.setVisibility(View.GONE);
        } else {
            favButton.setVisibility(View.GONE);
            unfavButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the pager height to the visible window height, less the status bar when the frame
     * starts at the top, less 470dp of header, but never below the page's own minHeight; e.g. a
     * 1920px frame at top 0 with a 72px bar and 470dp as 1410px gives 438, raised to 900 if that
     * page's minHeight is 900.
     */
    private void adjustPagerHeight(int index) {  //配置滚动参数
        // Returns early once the fragment is detached, since both window and metrics come from the
        // activity.
        if ((getActivity() == null) || (getActivity().getWindow() == null)){
            return;
        }
        Rect r = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int dh = r.height();
        int statusBarHeight = 0;
        // A frame starting at 0 still includes the status bar area, so its height is subtracted
        // separately.
        if (r.top == 0) {
            statusBarHeight = getStatusBarHeight();
            dh = r.height() - statusBarHeight;
        }
        int offset = ScreenUtils.dipToPxFloat(getActivity(), 470);
        dh -= offset;
        // Indexes other than 0 and 1 skip the minimum and use the computed height as is.
        if (index == 0) {
            dh = Math.max(dh, songListAdapter.minHeight);
        } else if (index == 1) { //index 等于1，获取albumDetailAdapter的minHeight
            dh = Math.max(dh, albumDetailAdapter.minHeight);
        }
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)viewPager.getLayoutParams();  //获取ViewPager的布局参数
        p.height = dh;
        viewPager.setLayoutParams(p);   //设置ViewPager的高度
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Pads the top container by the status bar height so its content starts below the bar.
        View mainView = inflater.inflate(R.layout.fragment_home_album, container, false);
        if (mainView.findViewById(R.id.ll_base) != null) {
            mainView.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
        }
        // initViews must run first because later steps, such as the loader callback and
        // updateFavButtons, use the views it finds.
        initViews(mainView);
        tabUnderline = (ImageView) mainView.findViewById(R.id.imageview_tabunderline); //下划线
        viewPager = (ViewPager) mainView.findViewById(R.id.view_container);
        songListAdapter = new SongListDetailView(getActivity());
        albumDetailAdapter = new AlbumDetailView(getActivity());
        // title comes from setAlbumInfo, which must therefore be called before the view is
        // created.
        if (title != null) {
            albumDetailAdapter.setName(title);
        }
        // The two pages are fixed views, so the adapter adds and removes these same instances
        // rather than building new ones.
        final ArrayList<View> pages = new ArrayList<View>();
        pages.add(songListAdapter);
        pages.add(albumDetailAdapter);
        final PagerAdapter adapter = pagerAdapter = new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pages.get(position));
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                // The page view itself is the key object, which is why isViewFromObject compares
                // by identity.
                return pages.get(position);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };
        pagerAdapter.notifyDataSetChanged();

        loginHelper = LoginHelper.getInstance(getActivity());
        favoriteService = FavoriteAlbumStore.getInstance(getActivity());


        // A limit of 2 keeps both pages attached, so switching never calls destroyItem on a page
        // holding loaded data.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // When scrolling settles, the icons, page and underline snap to currentTab; with a
                // tab width of 540px and 10dp as 30px, tab 1 gives leftMargin 570 and width 480.
                if (state == ViewPager.SCROLL_STATE_IDLE && currentTab >= 0 && currentTab <= 1) {
                    // for re-set tab icon, reselect the current tab
                    resetTabIcons();

                    TopTabView tabView1 = tabViews.get(currentTab);
                    tabView1.setIconAlpha(1.0f);
                    viewPager.setCurrentItem(currentTab, true);

                    int itemW0 = tabView1.getMeasuredWidth();
                    FrameLayout.LayoutParams p0 = (FrameLayout.LayoutParams) tabUnderline.getLayoutParams();
                    p0.leftMargin = currentTab * itemW0 + AppUtils2.dpToPx(getActivity(), 10);
                    p0.width = itemW0 - AppUtils2.dpToPx(getActivity(), 20);
                    tabUnderline.setLayoutParams(p0);
                }
            }

            @Override
            public void onPageScrolled(int index, float offset, int offsetPixels) {
                // Guards against an index outside the two tabs registered below.
                if (index < 0 || index >= tabViews.size()) {
                    return;
                }
                // set alpha of icon, comparing index and (index + 1)
                if (offset > 0) {
                    TopTabView tabView1 = tabViews.get(index);
                    tabView1.setIconAlpha(1.0f - offset);
                    int index1 = index + 1;
                    if (index1 >= 0 && index1 <= tabViews.size() - 1) {
                        TopTabView tabView2 = tabViews.get(index1);
                        tabView2.setIconAlpha(offset);
                    }
                }

                // adjust offset
                if (offset > 0) {
                    TopTabView tabView1 = tabViews.get(index);
                    int itemW0 = tabView1.getMeasuredWidth();
                    FrameLayout.LayoutParams p0 = (FrameLayout.LayoutParams) tabUnderline.getLayoutParams();
                    p0.leftMargin = (int) (itemW0 * (index + offset)) + AppUtils2.dpToPx(getActivity(), 10);
                    p0.width = itemW0 - AppUtils2.dpToPx(getActivity(), 20);
                    tabUnderline.setLayoutParams(p0);
                }

            }

            @Override
            public void onPageSelected(int index) {
                // Resizes the pager for the new page before recording it as current.
                adjustPagerHeight(index);  //切换tab时调整ViewPager高度
                currentTab = index;
            }
        });

        // Order matters: the song list tab is added first so tabViews indexes match pager
        // positions 0 and 1.
        TopTabView tab1 = (TopTabView) mainView.findViewById(R.id.tab_songlist);
        TopTabView tab2 = (TopTabView) mainView.findViewById(R.id.tab_albumdetail);
        tabViews.add(tab1);
        tabViews.add(tab2);

        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabIcons();

                TopTabView tabView1 = tabViews.get(0);
                tabView1.setIconAlpha(1.0f);
                viewPager.setCurrentItem(0, true);
                currentTab = 0;
            }
        });
        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabIcons();

                TopTabView tabView1 = tabViews.get(1);
                tabView1.setIconAlpha(1.0f);
                viewPager.setCurrentItem(1, true);
                currentTab = 1;
            }
        });

        //在专辑页点击默认进入歌曲列表
        viewPager.setCurrentItem(0,true);
        tab1.setIconAlpha(1.0f);

        albumLoader=new AlbumInfoLoader(getActivity());
        albumLoader.setListener(new AlbumInfoLoader.AlbumInfoListener() {
            @Override
            public void onAlbumLoaded(ColumnItem item, ArrayList<PlayerTask> tasks) {
                // Clearing first keeps a repeated callback from appending the same songs twice;
                // the list then goes to the song page and the pager is resized for page 0.
                songTasks.clear();  //防止重复加载则事先清楚songTasks
                songTasks.addAll(tasks);
                songListAdapter.setData(songTasks);
                pagerAdapter.notifyDataSetChanged();
                adjustPagerHeight(0);
                album = item;

                if (album != null) {
                    albumImage.loadImageWithOptions(album.coverUrl, ImageView.ScaleType.CENTER_CROP,R.drawable.album_bg_default, true);
                    singerImage.loadImageWithOptions(album.artistImage, ImageView.ScaleType.CENTER_CROP,R.drawable.pic_round_bkd_default, true);
                    singerNameText.setText(album.artistName);
                    // Prefixing an empty string turns each count into text before display.
                    favCountText.setText(""+album.favCount);  //+99 个喜欢
                    songCountText.setText(""+album.songCount); //共15首
                    albumDetailAdapter.setData(album);
                    // The purchase button shows only when a non-empty purchase link exists.
                    if (album.purchaseUrl != null && !album.purchaseUrl.isEmpty()) {
                        if (cdButton != null) {
                            cdButton.setVisibility(View.VISIBLE);//购买按钮是否可见
                        }
                    } else {
                        if (cdButton != null) {
                            cdButton.setVisibility(View.GONE);
                        }
                    }
                    if(album.sustain) {    //打赏按钮
                        sustainButton.setVisibility(View.VISIBLE);
                    }
                    String s = "发行于 " + album.publishTime;
                    publishTimeText.setText(s);

                    // The share link is built from the web host and the album id, and the cover is
                    // reused as the share thumbnail.
                    shareUrl = "https://" + UrlConfig.WWW_HOST + "/album/" + album.albumId + ".html";//分享的url
                    shareTitle = album.albumTitle; //分享的title
                    shareImageUrl = album.coverUrl; //封面
                    albumName=album.albumTitle;
                    // Uses the album's own description unless it is empty or equals the
                    // placeholder text, in which case a generated line with the album name is
                    // shared instead.
                    if(album.description!=null && !album.description.isEmpty()&& !album.description.equals("暂无专辑介绍")){
                        shareDescription = album.description;
                    }else {
                        shareDescription = "发现"+albumName+ "这张专辑挺不错的，快来听一听吧：）";
                    }
                }
            }
        });

        // The request is started only after the listener is attached, so the result always reaches
        // the callback above.
        albumLoader.loadAlbumInfo(albumId);
        sustainButton = (Button) mainView.findViewById(R.id.button_sustain);
        sustainButton.setOnClickListener(v -> sendSupportStat(v));


        // The initial button state counts the album as a favourite only when the store holds a
        // pending task for this id.
        boolean isFav=false;
        if(favoriteService != null) {

            if (favoriteService.getPendingTask(albumId) != null) {
                isFav = true;
            }
            updateFavButtons(isFav);
        }

        scrollView = mainView.findViewById(R.id.sv_list);
        baseLayout = mainView.findViewById(R.id.ll_base);

        //如果是6.0 以上的设备
        if (Build.VERSION.SDK_INT >= 23) {
            // View scroll listeners need API 23; older devices get a fully opaque header instead.
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {   //设置滚动事件
                @Override
                public void onScrollChange(View v, int scrollX,
                                           int scrollY, int oldScrollX, int oldScrollY) {
                    float tempY = 0;
                    // Alpha stays 0 until the previous scroll position passes the threshold, then
                    // grows with the distance beyond it, scaled by the factor and the screen
                    // density.
                    if (oldScrollY > DisplayConstants.SCROLL_THRESHOLD) {//超过阈值后滚动的距离
                        tempY = ((oldScrollY - DisplayConstants.SCROLL_THRESHOLD) * DisplayConstants.SCROLL_FACTOR) / (DisplayConstants.SCROLL_THRESHOLD * AppBootstrap.density);
                    }
                    float aa;
                    // 把透明度限制在0到1之间
                    if (tempY > 1) {
                        aa = 1;
                    } else if (tempY < 0) { //如果小于0，取0
                        aa = 0;
                    } else {
                        aa = tempY;
                    }

                    // The clamped fraction becomes an alpha byte written as two hex digits; e.g.
                    // 10 becomes "a", padded to "0a", giving "#0a0088ff", while a fraction clamped
                    // to 1 gives "#ff0088ff".
                    int alpha = (int) (MAX_BASE_LAYOUT_ALPHA * aa);

                    String htmlAlpha = Integer.toHexString(alpha);
                    if (htmlAlpha.length() == 1)
                        htmlAlpha = "0" + htmlAlpha;
                    String htmlBaseLayoutCurrentColor = "#" + htmlAlpha + "0088ff";

                    baseLayout.setBackgroundColor(Color.parseColor(htmlBaseLayoutCurrentColor));

                }
            });
        }else {           // 6.0以下，baseLayout背景不透明
            baseLayout.setBackgroundColor(Color.parseColor("#0088ff"));
        }

        return mainView;
    }

    @Override
    public void onResume()  //页面resume时，下划线的显示
    {
        super.onResume();
        WindowManager wm = (WindowManager) getActivity().getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width=dm.widthPixels;
        int itemW0 = width/2;
        FrameLayout.LayoutParams p0 = (FrameLayout.LayoutParams) tabUnderline.getLayoutParams();
        p0.width = itemW0 - AppUtils2.dpToPx(getActivity(), 20);
        p0.leftMargin = (int) (itemW0 * (currentTab ) + AppUtils2.dpToPx(getActivity(), 10));
        tabUnderline.setLayoutParams(p0);
    }

    /**
     * Reads the status bar height through the internal dimen resource by reflection, and returns
     * 38 when the lookup throws or the resolved size is 0.
     */
    public int getStatusBarHeight() {  //获取手机状态栏高度
        Class<?> c = null;
        Object obj = null;
        java.lang.reflect.Field field = null;
        int x = 0, sbar = 38;//默认为38
        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            x = Integer.parseInt(field.get(obj).toString());
            sbar = getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
            sbar = 38;
        }

        return sbar != 0 ? sbar : 38;
    }

    /**
     * Stores the id and title that onCreateView reads, so it has to be called before the
     * fragment's view is created.
     */
    public void setAlbumInfo(String id, String title) {
        albumId = id;
        this.title = title;
    }
}
