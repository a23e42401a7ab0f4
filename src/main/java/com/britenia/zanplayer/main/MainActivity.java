/*
 * Hosts the app's main screen: a three-page swiper, a side drawer of settings and account actions,
 * a full-screen container for pages opened on top, and a sliding player panel. Child pages call
 * back through MainPageCallback, and each open method builds a page and passes it to showFragment,
 * so every overlay page shares one container and one back stack. Back presses are handled in
 * layers: panel, then container, then drawer, then a two-press exit. In onResume a pending push
 * payload is decoded and dispatched through handleSchemeUrl, which maps URL actions onto the same
 * open methods. Settings switches read and write shared preferences through the static helpers,
 * and login state drives which drawer widgets are shown.
 */
package com.britenia.zanplayer.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.hujiang.permissiondispatcher.PermissionItem;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.socialize.UMShareAPI;
import com.britenia.zanplayer.api.model.ReloadState;
import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.about.AboutActivity;
import com.britenia.zanplayer.business.about.AboutFragment;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.download.FragmentDownload;
import com.britenia.zanplayer.business.download.model.DownloadModel;
import com.britenia.zanplayer.business.download.storage.StoragePaths;
import com.britenia.zanplayer.business.favoritepage.FragmentFavoriteAlbums;
import com.britenia.zanplayer.business.favoritepage.FragmentFavoriteBox;
import com.britenia.zanplayer.business.favoritepage.FragmentFavoriteSinger;
import com.britenia.zanplayer.business.favoritepage.FragmentFavoriteSong;
import com.britenia.zanplayer.business.filterpage.FragmentFilterAlbums;
import com.britenia.zanplayer.business.filterpage.FragmentFilterBoxes;
import com.britenia.zanplayer.business.filterpage.FragmentFilterSheet;
import com.britenia.zanplayer.business.filterpage.FragmentFilterSinger;
import com.britenia.zanplayer.business.filterpage.FragmentFilterSong;
import com.britenia.zanplayer.business.filterpage.FragmentFilterVideos;
import com.britenia.zanplayer.business.help.HelpFragment;
import com.britenia.zanplayer.business.homepage.FragmentHomeAlbum;
import com.britenia.zanplayer.business.homepage.FragmentHomeBox;
import com.britenia.zanplayer.business.homepage.FragmentHomeSinger;
import com.britenia.zanplayer.business.login.FragmentLogin;
import com.britenia.zanplayer.business.login.FragmentLoginSMS;
import com.britenia.zanplayer.business.login.FragmentRegister;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.login.model.LoginListener;
import com.britenia.zanplayer.business.mainpage.FragmentPageMine;
import com.britenia.zanplayer.business.mainpage.FragmentPageRecommend;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.business.mainpage.MainTabAdapter;
import com.britenia.zanplayer.business.mainpage.library.FragmentPageLibrary;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.business.radio.FragmentRadio;
import com.britenia.zanplayer.business.remote.UserProfileLoader;
import com.britenia.zanplayer.business.search.FragmentSearch;
import com.britenia.zanplayer.business.search.SheetWebActivity;
import com.britenia.zanplayer.business.search.VideoWebActivity;
import com.britenia.zanplayer.business.update.UpdateChecker;
import com.britenia.zanplayer.component.net.NetworkChangeNotifier;
import com.britenia.zanplayer.member.FragmentSongHistory;
import com.britenia.zanplayer.member.box.FragmentMyBox;
import com.britenia.zanplayer.member.player.PlayerDragView;
import com.britenia.zanplayer.member.player.box.ChooseBoxFragment;
import com.britenia.zanplayer.member.profile.ProfileActivity;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.utils.AppUtils2;
import com.britenia.zanplayer.utils.ToastUtils;
import com.britenia.zanplayer.utils.UrlParamParser;
import com.britenia.zanplayer.utils.log.LogUtils;
import com.britenia.zanplayer.view.TXImageView;
import com.britenia.zanplayer.widget.TopTabView;
import com.britenia.zanplayer.widget.slidinguppanel.SlidingUpPanelLayout;
import com.zms.android.R;

import app.config.UrlConfig;
import app.display.CacheUtil;
import app.display.PlayLogger;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements MainPageCallback, so the overridden open, goBack and setPanelState methods are the
 * entry points child fragments use to change what this screen shows.
 */
public class MainActivity extends BaseActivity implements MainPageCallback {

	/**
	 * Request code for the profile screen; onActivityResult closes the drawer when this code comes
	 * back.
	 */
	private static final int REQUEST_PROFILE = 1000;
	/**
	 * Every overlay page is added under this one tag, which lets hidePageContainer find and remove
	 * the current page when the back stack is empty.
	 */
	public static final String FRAGMENT_TAG_PAGE = "tag_fragment_page";
	public static final String EXTRA_DATA = "MainActivity.DATA";
	/**
	 * FLAG_ONE, FLAG_THREE and FLAG_FOUR equal TYPE_ALBUM, TYPE_SINGER and TYPE_BOX. Link types,
	 * openPage and openFilter therefore share one numbering.
	 */
	public static final int FLAG_ONE = 1;
	public static final int FLAG_THREE = 3;
	public static final int FLAG_FOUR=4;
	/**
	 * Page types shared by scheme links, openPage and openFilter; TYPE_NONE and TYPE_RADIO have no
	 * case in either switch, so those values do nothing there.
	 */
	public final static int TYPE_NONE = 0;
	public final static int TYPE_ALBUM = 1;
	public final static int TYPE_SONG = 2;
	public final static int TYPE_SINGER = 3;
	public final static int TYPE_BOX = 4;
	public final static int TYPE_SHEET = 5;
	public final static int TYPE_VIDEO = 6;
	public final static int TYPE_RADIO = 7;
	public static final String TAG = "MainActivity";
	public static final String DEFAULT_TYPE_STRING = "1";

	private NavigationView navigationView;
	private View navigationHeader;
	private LinearLayout loginLayout;
	private Button wifiOnlyButton = null;
	private Button notificationButton = null;
	private Button autoCacheButton = null;
	private Button logoutButton;
	private Button loginButton;
	private Button nameButton;
	private Button shareButton;
	private TextView cacheSizeText;
	private RelativeLayout timerStopLayout;
	private RelativeLayout clearCacheLayout;
	private RelativeLayout feedbackLayout;
	private RelativeLayout aboutLayout;
	private RelativeLayout setupLayout;
	private TextView menuTitleText;
	private TextView userNameText;
	private TXImageView avatarImage = null;
	private UserProfileLoader userAvatarLoader = null;
	private View.OnClickListener menuClickListener;

	private DrawerLayout drawerLayout;
	private ImageButton toggleButton;
	private RelativeLayout libraryTab;
	private RelativeLayout recommendTab;
	private RelativeLayout mineTab;
	private TextView libraryTabText;
	private TextView recommendTabText;
	private TextView mineTabText;
	private ImageButton searchButton;
	private ViewPager viewPager;
	/**
	 * Pager pages, indexed in the same order as pageTabs; MainTabAdapter receives both lists
	 * together.
	 */
	private List<Fragment> pageFragments;
	private List<RelativeLayout> pageTabs;


	private SlidingUpPanelLayout slidingPanel;
	/**
	 * Holds the five top tab views in the order they are added in initViews; resetTabIconAlpha
	 * walks all of them.
	 */
	private List<TopTabView> tabViews = new ArrayList<>();
	/**
	 * Read in onStart to place the tab underline; a value of 0 puts it under the first of six
	 * equal slots.
	 */
	private int currentTabIndex;
	private FragmentManager fragmentManager = null;

	private FragmentPageLibrary libraryFragment;
	private FragmentPageRecommend recommendFragment = null;
	private FragmentPageMine mineFragment = null;
	private FragmentFilterAlbums filterAlbumsFragment = null;
	private FragmentFilterSong filterSongFragment = null;
	private FragmentFilterSinger filterSingerFragment = null;
	private FragmentFilterSheet filterSheetFragment = null;
	private FragmentFilterVideos filterVideosFragment = null;
	private FragmentFilterBoxes filterBoxesFragment = null;
	private FragmentHomeAlbum homeAlbumFragment = null;
	private FragmentHomeSinger homeSingerFragment = null;
	private FragmentDownload downloadFragment = null;
	private FragmentFavoriteAlbums favoriteAlbumsFragment = null;
	private FragmentFavoriteSong favoriteSongFragment = null;
	private FragmentSongHistory songHistoryFragment = null;
	private FragmentSearch searchFragment = null;
	private AboutFragment aboutFragment = null;
	private HelpFragment helpFragment = null;
	private FragmentRegister registerFragment = null;
	private FragmentLogin loginFragment = null;
	private FragmentLoginSMS loginSmsFragment = null;
	private FragmentFavoriteBox favoriteBoxFragment = null;
	private FragmentFavoriteSinger favoriteSingerFragment = null;
	private FragmentHomeBox homeBoxFragment = null;
	private FragmentRadio radioFragment = null;
	private FragmentMyBox myBoxFragment = null;
	private ChooseBoxFragment chooseBoxFragment = null;

	private FrameLayout fragmentContainer = null;
	private ImageView tabUnderline = null;
	private PlayerDragView playerDragView = null;
	/**
	 * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
	 * exits.
	 */
	private long lastBackPressTime;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
		}
	};
	PushAgent pushAgent;
	/**
	 * Obtained in onCreate, so drawer click cases check it for null because they can run only
	 * after the drawer is built.
	 */
	private LoginHelper loginHelper;
	/**
	 * Registered with loginHelper in onCreate and removed in onDestroy, so the helper holds no
	 * reference to a destroyed activity.
	 */
	private LoginListener loginListener;
	private boolean handlerFlag = false;

	/**
	 * Returns the stored auto-cache flag, defaulting to true both when the key is absent and when
	 * no preferences object is available.
	 */
	public static boolean isAutoCacheOn() {
		SharedPreferences preference = AppUtils.getPreferences();
		if (preference != null) {
			return preference.getBoolean("isautocache", true);
		}
		return true;
	}

	/**
	 * Returns the stored wifi-only flag under the key "isopen3g", defaulting to false when the key
	 * is absent or preferences are unavailable.
	 */
	public static boolean isWifiOnlyOn() {
		SharedPreferences preference = AppUtils.getPreferences();
		if (preference != null) {
			return preference.getBoolean("isopen3g", false);
		}
		return false;
	}

	/**
	 * Must run after initViews has set libraryFragment, recommendFragment and mineFragment,
	 * because their current values are copied into pageFragments here.
	 */
	private void initMainPager() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		toggleButton = (ImageButton) findViewById(R.id.ibtn_toggle);

		libraryTab = (RelativeLayout) findViewById(R.id.tab_rl_library);
		recommendTab = (RelativeLayout) findViewById(R.id.tab_rl_recommend);
		mineTab = (RelativeLayout) findViewById(R.id.tab_rl_mine);

		libraryTabText = (TextView) findViewById(R.id.tv_library);
		recommendTabText = (TextView) findViewById(R.id.tv_recommend);
		mineTabText = (TextView) findViewById(R.id.tv_mine);

		searchButton = (ImageButton) findViewById(R.id.ibtn_search);
		viewPager = (ViewPager) findViewById(R.id.vp_main);

		// Locked closed, the drawer cannot be swiped open; it opens only through toggleButton,
		// since openDrawer still works on a locked drawer.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerOpened(@NonNull View drawerView) {
				// Unlocked while open so the user can swipe it shut; onDrawerClosed relocks it,
				// keeping the swipe-to-open gesture disabled.
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}

			@Override
			public void onDrawerClosed(@NonNull View drawerView) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}

			@Override
			public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

			}
		});
		// Toggles the drawer: opens it when closed, closes it when open.
		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!drawerLayout.isDrawerOpen(Gravity.START)){
					drawerLayout.openDrawer(Gravity.START);
				}else {
					drawerLayout.closeDrawer(Gravity.START);
				}
			}
		});
		// The search button opens the song search with an empty key.
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openSearch(FragmentSearch.TYPE_SONG, "");
			}
		});
		libraryTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});
		recommendTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});
		mineTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});

		// List order is library, recommend, mine and must match the tab order below. Pager indexes
		// such as those in selectTab rely on it.
		pageFragments = new ArrayList<>();
		pageFragments.add(libraryFragment);
		pageFragments.add(recommendFragment);
		pageFragments.add(mineFragment);

		pageTabs = new ArrayList<>();
		pageTabs.add(libraryTab);
		pageTabs.add(recommendTab);
		pageTabs.add(mineTab);

		// The adapter gets both the page list and the tab list, and onPageSelected forwards the
		// new index so it can highlight the matching tab.
		final MainTabAdapter tabAdapter = new MainTabAdapter(this, pageFragments, pageTabs);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the tab highlight in step with swipes; a swipe from page 1 to page 2
				// selects the mine tab.
				tabAdapter.selectTab(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		viewPager.setAdapter(tabAdapter);
		// Starts on index 1, which by the list order above is the recommend page.
		viewPager.setCurrentItem(1);
		// With three pages an offscreen limit of 3 keeps every page alive, so swiping never
		// destroys and rebuilds one.
		viewPager.setOffscreenPageLimit(FLAG_THREE);
	}

	//侧边栏
	private void initNavigationMenu() {
		// Every drawer widget lives in the navigation header, so all lookups below go through the
		// header view rather than the activity.
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationHeader = navigationView.getHeaderView(0);

		loginLayout = (LinearLayout) navigationHeader.findViewById(R.id.ll_login);
		nameButton = (Button) navigationHeader.findViewById(R.id.tv_name);
		avatarImage = (TXImageView) navigationHeader.findViewById(R.id.riv_avatar);
		timerStopLayout = (RelativeLayout) navigationHeader.findViewById(R.id.rl_timer_stop);
		wifiOnlyButton = (Button) navigationHeader.findViewById(R.id.sbtn_wifi_only);
		notificationButton = (Button) navigationHeader.findViewById(R.id.btn_notification);
		autoCacheButton = (Button) navigationHeader.findViewById(R.id.btn_autocache);
		cacheSizeText = (TextView) navigationHeader.findViewById(R.id.tv_cache);
		clearCacheLayout = (RelativeLayout) navigationHeader.findViewById(R.id.rl_clear_cache);
		feedbackLayout = (RelativeLayout) navigationHeader.findViewById(R.id.rl_feedback);
		aboutLayout = (RelativeLayout) navigationHeader.findViewById(R.id.rl_about);
		setupLayout = (RelativeLayout) navigationHeader.findViewById(R.id.rl_setup);
		logoutButton = (Button) navigationHeader.findViewById(R.id.btn_logout);
		loginButton = (Button) navigationHeader.findViewById(R.id.btn_login);
		shareButton = (Button)navigationHeader.findViewById(R.id.btn_share);
		menuTitleText = (TextView) navigationHeader.findViewById(R.id.tv_menu_title);
		userNameText = (TextView) navigationHeader.findViewById(R.id.tv_user_name);


		// The notification flag lives in PlayLogger storage, not in the preferences used by the
		// wifi-only and auto-cache switches; it defaults to true.
		boolean isopen = (Boolean) PlayLogger.get(this, "notification", true);
		notificationButton.setBackgroundResource(isopen ? R.drawable.switch_on
				: R.drawable.switch_off);

		// One listener serves every drawer control and dispatches on the clicked view's id; each
		// switch case reads the stored value, shows the opposite state, then stores the inverse.
		menuClickListener = new View.OnClickListener()  {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
					case R.id.rl_timer_stop:
						Intent intent = new Intent(MainActivity.this,
								TimerActivity.class);
						startActivity(intent);
						break;
					case R.id.sbtn_wifi_only:
						// Reads before writing: if wifi-only is currently true, the button shows
						// off and false is saved.
						boolean bIsWifiOnlyOn = MainActivity.isWifiOnlyOn();
						if (bIsWifiOnlyOn) {
							wifiOnlyButton.setBackgroundResource(R.drawable.switch_off);
							ToastUtils.show(MainActivity.this,"\u4f7f\u7528\u624b\u673a\u6d41\u91cf\u542c\u6b4c\u5df2\u5173\u95ed");
						} else {
							wifiOnlyButton.setBackgroundResource(R.drawable.switch_on);
							ToastUtils.show(MainActivity.this,"\u4f7f\u7528\u624b\u673a\u6d41\u91cf\u542c\u6b4c\u5df2\u6253\u5f00");
						}
						MainActivity.saveWifiOnlySetting(!bIsWifiOnlyOn);
						break;
					case R.id.btn_notification:
						// Same read-then-invert pattern, against the PlayLogger key rather than
						// shared preferences.
						boolean isopen = (Boolean) PlayLogger.get(MainActivity.this,"notification", true);
						if (isopen) {
							notificationButton.setBackgroundResource(R.drawable.switch_off);
							ToastUtils.show(MainActivity.this,"\u901a\u77e5\u680f\u64ad\u653e\u5668\u5df2\u5173\u95ed\uff0c\u9000\u51fa\u540e\u91cd\u65b0\u6253\u5f00APP\u751f\u6548");
						} else {
							notificationButton.setBackgroundResource(R.drawable.switch_on);
							ToastUtils.show(MainActivity.this,"\u901a\u77e5\u680f\u64ad\u653e\u5668\u5df2\u6253\u5f00\uff0c\u9000\u51fa\u540e\u91cd\u65b0\u6253\u5f00APP\u751f\u6548");
						}
						PlayLogger.put(MainActivity.this,"notification", !isopen);
						break;
					case R.id.btn_autocache:
						// Reads the current auto-cache flag so the button and the saved value both
						// flip to its inverse.
						boolean bIsAutoCacheOn = MainActivity.isAutoCacheOn();
						if (bIsAutoCacheOn) {
							autoCacheButton.setBackgroundResource(R.drawable.switch_off);
							ToastUtils.show(MainActivity.this,"\u81ea\u52a8\u7f13\u5b58\u6b4c\u66f2\u5df2\u5173\u95ed");
						} else {
							autoCacheButton.setBackgroundResource(R.drawable.switch_on);
							ToastUtils.show(MainActivity.this,"\u81ea\u52a8\u7f13\u5b58\u6b4c\u66f2\u5df2\u5f00\u542f");
						}
						MainActivity.saveAutoCacheSetting(!bIsAutoCacheOn);
						break;
					// After clearing, the size label is set to 0MB directly rather than measured
					// again.
					case R.id.rl_clear_cache:
						CacheUtil.clearCache(MainActivity.this);
						ToastUtils.showWithDuration(MainActivity.this,"\u6e05\u9664\u6210\u529f",
								Toast.LENGTH_LONG);
						cacheSizeText.setText(0 + "MB");
						break;
					case R.id.rl_feedback:
						// Closes the drawer first so the help page is not covered by it.
						closeDrawer();
						showHelp();
						break;
					case R.id.rl_about:
						startActivity(new Intent(MainActivity.this, AboutActivity.class));
						break;
					case R.id.btn_share:
						startActivity(new Intent(MainActivity.this, ShareAppActivity.class));
						break;
					case R.id.btn_logout:
						// Logout only acts when a session token is present; either way the drawer
						// is closed.
						if (loginHelper != null && loginHelper.hasBduss()) {
							loginHelper.refreshToken(MainActivity.this);
							loginHelper.logout();
							ToastUtils.show(MainActivity.this,"退出登录成功");
						}
						closeDrawer();
						break;
					case R.id.btn_login:
					case R.id.tv_name:
						closeDrawer();
						openLogin();
						break;
					case R.id.ll_login:
					case R.id.rl_setup:
						// Profile row and setup row send a logged-out user to login and a
						// logged-in user to the profile screen, whose result is handled under
						// REQUEST_PROFILE.
						if (loginHelper != null && !loginHelper.hasBduss()) {
							closeDrawer();
							openLogin();
						} else {
							Intent intent2 = new Intent(MainActivity.this, ProfileActivity.class);
							startActivityForResult(intent2, REQUEST_PROFILE);
						}
						break;
				}
			}
		};
		// Each control id named in the switch must be wired to menuClickListener here, or its case
		// is never reached.
		loginLayout.setOnClickListener(menuClickListener);
		nameButton.setOnClickListener(menuClickListener);
		timerStopLayout.setOnClickListener(menuClickListener);
		wifiOnlyButton.setOnClickListener(menuClickListener);
		notificationButton.setOnClickListener(menuClickListener);
		autoCacheButton.setOnClickListener(menuClickListener);

		clearCacheLayout.setOnClickListener(menuClickListener);
		feedbackLayout.setOnClickListener(menuClickListener);
		aboutLayout.setOnClickListener(menuClickListener);
		setupLayout.setOnClickListener(menuClickListener);
		logoutButton.setOnClickListener(menuClickListener);
		loginButton.setOnClickListener(menuClickListener);
		shareButton.setOnClickListener(menuClickListener);
		// Failure to read the cache size is only printed; the label keeps its layout text.
		try {
			cacheSizeText.setText(CacheUtil.getCacheSize(MainActivity.this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the drawer first, then the sliding panel, player view and fragment manager, and
	 * finally the pager, whose setup depends on the page fragments chosen here.
	 */
	private void initViews(Bundle savedInstanceState) {
		initNavigationMenu();
		slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		// A top offset of 0 lets the panel slide all the way to the top of the screen.
		slidingPanel.setEnabled(true);

		// this controls the moving of the panel
		slidingPanel.setTopOffsetHeight(0);

		tabUnderline = (ImageView) findViewById(R.id.imageview_tabunderline);

		playerDragView = (PlayerDragView) findViewById(R.id.layout_playerView);
		// The activity is passed twice, once as context and once as the callback the player view
		// uses.
		playerDragView.setup(this, this);
		fragmentManager = getSupportFragmentManager();
		fragmentContainer = (FrameLayout) findViewById(R.id.framelayout_pagecontainer);

		// Cleared so the null check below decides afresh whether restored page fragments exist.
		recommendFragment = null;
		mineFragment = null;

		// After a process restore the fragment manager already holds earlier fragment instances;
		// each is picked up by type so fields point at the live objects instead of creating
		// duplicates.
		if (savedInstanceState != null) {
			// 如果缓存的Fragment是正常的，直接使用;如果是僵尸Fragment，重新初始化
			LogUtils.error("when resuming application, fragment manager already has this fragment's instance, get instance from manager");
			List<Fragment> fs = fragmentManager.getFragments();
			for (Fragment f : fs) {
				if (f instanceof FragmentPageLibrary) {
					libraryFragment = (FragmentPageLibrary) f;
					LogUtils.verbose("get mFragmentRecommentBase instance");
				} else if (f instanceof FragmentPageRecommend) {
					recommendFragment = (FragmentPageRecommend) f;
					LogUtils.verbose("get FragmentPageRecommend instance");
				} else if (f instanceof FragmentPageMine) {
					mineFragment = (FragmentPageMine) f;
					LogUtils.verbose("get FragmentPageMine instance");
				} else if (f instanceof FragmentHomeAlbum) {
					homeAlbumFragment = (FragmentHomeAlbum) f;
				} else if (f instanceof FragmentHomeSinger) {
					homeSingerFragment = (FragmentHomeSinger) f;
				} else if (f instanceof FragmentDownload) {
					downloadFragment = (FragmentDownload) f;
				} else if (f instanceof FragmentFavoriteAlbums) {
					favoriteAlbumsFragment = (FragmentFavoriteAlbums) f;
				} else if (f instanceof FragmentFavoriteSong) {
					favoriteSongFragment = (FragmentFavoriteSong) f;
				} else if (f instanceof FragmentSearch) {
					searchFragment = (FragmentSearch) f;
				} else if (f instanceof AboutFragment) {
					aboutFragment = (AboutFragment) f;
				} else if (f instanceof HelpFragment) {
					helpFragment = (HelpFragment) f;
				} else if (f instanceof FragmentLoginSMS) {
					loginSmsFragment = (FragmentLoginSMS) f;
				} else if (f instanceof FragmentLogin) {
					loginFragment = (FragmentLogin) f;
				} else if (f instanceof FragmentFavoriteBox) {
					favoriteBoxFragment = (FragmentFavoriteBox) f;
				} else if (f instanceof FragmentFavoriteSinger) {
					favoriteSingerFragment = (FragmentFavoriteSinger) f;
				} else if (f instanceof FragmentHomeBox) {
					homeBoxFragment = (FragmentHomeBox) f;
				} else if (f instanceof FragmentRadio) {
					radioFragment = (FragmentRadio) f;
				}
			}
		}
		// Either restored page missing means all three pages are created anew, replacing a
		// restored libraryFragment too, so the pager never mixes restored and new pages.
		if (recommendFragment == null || mineFragment == null) {
			libraryFragment = new FragmentPageLibrary();
			recommendFragment = new FragmentPageRecommend();
			mineFragment = new FragmentPageMine();
		}
		initMainPager();
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
				return false;
			}
		});
		// The id R.id.tab_video is stored as tabRadio and sits fourth in tabViews.
		TopTabView tabRecommend = (TopTabView) findViewById(R.id.tab_recommend);
		TopTabView tabAlbum = (TopTabView) findViewById(R.id.tab_albums);
		TopTabView tabSinger = (TopTabView) findViewById(R.id.tab_singer);
		TopTabView tabRadio = (TopTabView) findViewById(R.id.tab_video);
		TopTabView tabMine = (TopTabView) findViewById(R.id.tab_mine);

		tabViews.add(tabRecommend);
		tabViews.add(tabAlbum);
		tabViews.add(tabSinger);
		tabViews.add(tabRadio);
		tabViews.add(tabMine);
		// Checks for an update on every creation; the true argument differs from the scheme-link
		// call, which passes false.
		UpdateChecker checker = new UpdateChecker(this);
		checker.check(true);

		// Forwards every panel event to the player view and also manages the keep-screen-on flag.
		slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				playerDragView.onPanelSlide(panel, slideOffset);
			}

			@Override
			public void onPanelCollapsed(View panel) {
				playerDragView.onPanelCollapsed(panel);
				// Collapsing drops the keep-screen-on flag that onPanelOpened set.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			@Override
			public void onPanelOpened(View panel) {
				playerDragView.onPanelOpened(panel);
				// The screen stays on only while the panel is open; anchored and expanded events
				// leave the flag as it is.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			@Override
			public void onPanelAnchored(View panel) {
				playerDragView.onPanelAnchored(panel);
			}

			@Override
			public void onPanelExpanded(View panel) {
				playerDragView.onPanelExpanded(panel);
			}
		});
	}

	/**
	 * Sets the icon alpha of all five top tabs to 0.
	 */
	private void resetTabIconAlpha() {
		for (int i = 0; i < tabViews.size(); i++) {
			TopTabView tabView = tabViews.get(i);
			tabView.setIconAlpha(0f);
		}
	}

	/**
	 * Writes synchronously with commit; any failure, including a null preferences object, is
	 * caught and printed, so the setting stays unchanged.
	 */
	public static void saveAutoCacheSetting(boolean bIsOpen) {
		try {
			SharedPreferences.Editor	editor = AppUtils.getPreferences().edit();
			editor.putBoolean("isautocache", bIsOpen);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the wifi-only flag under "isopen3g", the same key isWifiOnlyOn reads; failures are
	 * printed and swallowed.
	 */
	public static void saveWifiOnlySetting(boolean bIsOpen) {
		try {
			SharedPreferences.Editor editor = AppUtils.getPreferences().edit();
			editor.putBoolean("isopen3g", bIsOpen);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleSchemeUrl(String strURL) {
		if (strURL != null) {
			if (strURL.startsWith("zanplayer://")) { // 启动
				// Query parameters are parsed once up front; every branch except checkUpgrade also
				// requires a non-null map.
				Map<String, String> mapParam = UrlParamParser	.extractQueryParams(strURL);
				// For openHome the type picks which ColumnItem fields receive id and name; a URL
				// with type=3&id=7&name=x sets artistId 7 and artistName x, then opens the singer
				// page.
				if (strURL.contains("openHome") && mapParam != null) {
					String strType = mapParam.get("type");
					String strID = mapParam.get("id");
					String strName = mapParam.get("name");
					String strMediaURL = mapParam.get("url");
					if (strType != null && strType.length() > 0) {
						// A non-numeric type throws NumberFormatException here; onResume's catch
						// logs it as a warning.
						int intType = Integer.parseInt(strType);
						ColumnItem node = new ColumnItem();
						switch (intType) {
							case TYPE_ALBUM:
								if (strID != null) {
									node.albumId = strID;
								}
								if (strName != null) {
									node.albumTitle = strName;
								}
								break;
							case TYPE_BOX:
								if (strID != null) {
									node.boxId = strID;
								}
								if (strName != null) {
									node.boxName = strName;
								}
								break;
							case TYPE_SINGER:
								if (strID != null) {
									node.artistId = strID;
								}
								if (strName != null) {
									node.artistName = strName;
								}
								break;
							case TYPE_SHEET:
								if (strID != null) {
									node.sheetId = strID;
								}
								if (strName != null) {
									node.sheetName = strName;
								}
								break;
							case TYPE_VIDEO:
								if (strID != null) {
									node.videoId = strID;
								}
								if (strName != null) {
									node.videoTitle = strName;
								}
								if (strMediaURL != null) {
									node.videoCover = strMediaURL;
								}
								break;
							case TYPE_SONG:
								if (strID != null) {
									node.songId = strID;
								}
								if (strName != null) {
									node.songName = strName;
								}
								break;
						}
						// Runs for every parsed type, including unknown ones. openPage ignores
						// types it has no case for.
						openPage(intType,node);
					}
				} else if (strURL.contains("openFilter") && mapParam != null) {
					String strType = mapParam.get("type");
					String strFilterString = mapParam.get("filterstring");
					if (strType != null && strType.length() > 0) {
						// The filter string may be null; it is passed through to openFilter
						// unchanged.
						int intType = Integer.parseInt(strType);
						openFilter(intType, strFilterString);

					}
				} else if (strURL.contains("search") && mapParam != null) {
					String strType = mapParam.get("searchType");
					String strKey = mapParam.get("key");
					if (strType != null && strType.length() > 0) {
						// The key may be null; only searchType is required.
						int intType = Integer.parseInt(strType);
						openSearch(intType, strKey);
					}
				} else if (strURL.contains("openEmbedUrl") && mapParam != null) {
					// url
					String strMediaURL = mapParam.get("url");
					String strTitle = mapParam.get("title");
					String strMediaImageURL = mapParam.get("madiaImageUrl");
					// Opens the embedded video page only when a non-empty url is present; title
					// and image may be null.
					if (strMediaURL != null && strMediaURL.length() > 0) {
						VideoWebActivity.start(this, strMediaURL, strTitle,strMediaImageURL);
					}
				} else if (strURL.contains("checkUpgrade")) {
					// 更新
					UpdateChecker checker = new UpdateChecker(this);
					// Passes false, unlike the check run in initViews.
					checker.check(false);
				} else if (strURL.contains("play") && !strURL.contains("download") && mapParam != null) {
					// playid
					// name
					// albumid
					String strMediaId = mapParam.get("playid");
					String strTitle = mapParam.get("name");
					String strAlbumId = mapParam.get("albumid");
					if (strMediaId != null && strMediaId.length() > 0) {
						// Queues the track with title and album id, then starts it by the same id.
						PlayerManager2 mPlayerManager = PlayerManager2.getInstance(this);
						mPlayerManager.addTaskWithCover(strMediaId, strTitle,
								strAlbumId, null, null);
						mPlayerManager.playById(strMediaId);
					}
				} else if (strURL.contains("download") && mapParam != null) {
					String strMediaId = mapParam.get("playid");
					String strTitle = mapParam.get("name");
					if (strMediaId != null && strMediaId.length() > 0) {
						DownloadModel model;
						model = DownloadModel.getInstance(ZanplayerApplication.getInstance());

						String strDownloadDir = StoragePaths.getDownloadDir();
						// The save path joins the download directory, the media id, an underscore
						// and the raw title; for id 42 and title song it ends in 42_song.
						String strSavePath = strDownloadDir + strMediaId + "_" + strTitle;
						// The task is created only when the resolved path stays inside the
						// download directory, so a title holding "../" that resolves elsewhere is
						// skipped with no task and no message.
						if (isPathInsideDir(strDownloadDir, strSavePath)) {
							model.createTask(null, strMediaId, strSavePath, "", "", 0L);
						}
					}
				}
			}
		}
	}

	/**
	 * Both paths are made canonical before comparing, so ".." segments and symbolic links are
	 * resolved first.
	 */
	private static boolean isPathInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Adding the separator keeps a sibling such as /data/dl2/x from matching a base of
			// /data/dl.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			// Any canonicalization failure counts as outside, so no task is created.
			return false;
		}
	}

	/**
	 * Safe to call before the drawer exists or while it is already closed; both cases do nothing.
	 */
	private void closeDrawer() {
		if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		}
	}
	// ==================== 成员使用的事件消息处理 ==========================================//
	@Override
	public void openSongHistory() {
		// Song history and downloads keep one cached instance; if it is still added, showFragment
		// only makes the container visible again.
		if (songHistoryFragment == null) {
			songHistoryFragment = new FragmentSongHistory(this);
		}

		showFragment(R.id.framelayout_pagecontainer, songHistoryFragment);
	}

	/**
	 * Turns off panel dragging inside the given rectangle so touches there go to the lyric view;
	 * clearLyricTouchRect re-enables touch.
	 */
	public void setLyricTouchRect(Rect exception) {
		slidingPanel.setTouchableExcept(exception);
	}
	// ==================== FragmentDrag/Fragment/子Fragment调Activity的方法========//

	@Override
	public void openLogin() {
		// A fresh instance on each call means isAdded is false, so showFragment always commits a
		// new transaction.
		loginFragment = null;
		loginFragment = new FragmentLogin();
		showFragment(R.id.framelayout_pagecontainer, loginFragment);
	}

	public void clearLyricTouchRect() {
		slidingPanel.setTouchEnabled(true);
	}

	@Override
	public void openMyBoxes() {
		myBoxFragment = null;
		myBoxFragment = new FragmentMyBox();
		showFragment(R.id.framelayout_pagecontainer, myBoxFragment);
	}

	/**
	 * EventBus subscriber, active between register in onCreate and unregister in onDestroy; only
	 * refresh events reload the profile.
	 */
	@Subscribe
	public void onStateEvent(ReloadState requestEvent) {
		if (requestEvent.isRefresh()){
			if (userAvatarLoader !=null) {
				userAvatarLoader.loadProfile(this);
			}
		}
	}

	public void showHelp() {
		helpFragment = null;
		helpFragment = new HelpFragment();
		showFragment(R.id.framelayout_pagecontainer, helpFragment);
	}

	/**
	 * Index follows the pager order: 0 library, 1 recommend, 2 mine.
	 */
	public void selectTab(int tabIndex) {
		if (viewPager != null) {
			viewPager.setCurrentItem(tabIndex);
		}
	}

	@Override
	public void openRadio() {
		radioFragment = null;
		radioFragment = new FragmentRadio();
		showFragment(R.id.framelayout_pagecontainer, radioFragment);
	}

	@Override
	public void openChooseBox(String songIds) {
		chooseBoxFragment = null;
		chooseBoxFragment = new ChooseBoxFragment(songIds);
		showFragment(R.id.framelayout_pagecontainer, chooseBoxFragment);
	}

	@Override
	public void openMine() {
		mineFragment = null;
		mineFragment = new FragmentPageMine();
		showFragment(R.id.framelayout_pagecontainer, mineFragment);
	}

	@Override
	public void openLoginSms() {
		loginSmsFragment = null;
		loginSmsFragment = new FragmentLoginSMS();
		showFragment(R.id.framelayout_pagecontainer, loginSmsFragment);
	}

	/**
	 * Puts a page into the container. When the container is hidden and the back stack is empty the
	 * page is added; otherwise it replaces the current page and a back-stack entry is recorded, so
	 * back returns to the previous page.
	 */
	public void showFragment(final int resID, final Fragment fragment) {
		if (fragment == null) {
			return;
		}
		try {
			// An already-added fragment skips the transaction entirely; only visibility is
			// changed.
			if (!fragment.isAdded()) {
				FragmentTransaction fTrans = fragmentManager.beginTransaction();
				fTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN); // 设置动画
				// first page on an empty container is added, later pages replace it and go on the back stack
				if (fragmentContainer.getVisibility() != View.VISIBLE	&& fragmentManager.getBackStackEntryCount()<=0) {
					// No back-stack entry here, so backing out of this first page goes through the
					// removal branch of hidePageContainer.
					fTrans.add(resID, fragment, FRAGMENT_TAG_PAGE);
				} else {
					// Replacing under the same tag keeps findFragmentByTag pointing at whichever
					// page is current.
					fTrans.replace(resID, fragment, FRAGMENT_TAG_PAGE);
					fTrans.addToBackStack(null);
				}

				fTrans.commit();
			}
			// Runs even when the transaction was skipped, which re-shows a reused page; an
			// IllegalStateException, such as a commit after state was saved, is only printed.
			fragmentContainer.setVisibility(View.VISIBLE);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void openRegister() {
		registerFragment = null;
		registerFragment = new FragmentRegister();
		showFragment(R.id.framelayout_pagecontainer, registerFragment);
	}

	/**
	 * Pops one page while back-stack entries remain; when none remain it removes the tagged first
	 * page and hides the container. Three stacked pages therefore take three back presses to
	 * clear.
	 */
	public void hidePageContainer() {
		if (fragmentContainer.getVisibility() == View.VISIBLE) {
			if (fragmentManager.getBackStackEntryCount()>0) {
				fragmentManager.popBackStack();
			} else {
				try {
					// Looks the page up by tag through a new manager call rather than the cached
					// field; removal failures are logged and the container is still hidden.
					Fragment f = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_PAGE);
					if (f != null) {
						fragmentManager.beginTransaction().remove(f).commit();
					}
				} catch (Exception e) {
					LogUtils.error(e);
				}
				fragmentContainer.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void openFavorites(int type) {
		// 0 albums, 1 songs, 2 singers, 3 boxes; any other value shows nothing.
		if (type == 0) {
			favoriteAlbumsFragment = null;
			favoriteAlbumsFragment = new FragmentFavoriteAlbums();
			showFragment(R.id.framelayout_pagecontainer, favoriteAlbumsFragment);
		} else if (type == 1) {
			favoriteSongFragment = null;
			favoriteSongFragment = new FragmentFavoriteSong();
			showFragment(R.id.framelayout_pagecontainer, favoriteSongFragment);
		} else if (type == 2) {
			favoriteSingerFragment = null;
			favoriteSingerFragment = new FragmentFavoriteSinger();
			showFragment(R.id.framelayout_pagecontainer, favoriteSingerFragment);
		} else if (type == 3) {
			favoriteBoxFragment = null;
			favoriteBoxFragment = new FragmentFavoriteBox();
			showFragment(R.id.framelayout_pagecontainer, favoriteBoxFragment);
		}
	}

	@Override
	public void openPage(int columnShowType, ColumnItem item) {
		if (item == null) {
			return;
		}
		switch (columnShowType) {
			case TYPE_ALBUM:
				homeAlbumFragment = new FragmentHomeAlbum(this);
				homeAlbumFragment.setAlbumInfo(item.albumId,item.albumTitle);
				showFragment(R.id.framelayout_pagecontainer, homeAlbumFragment);
				break;
			case TYPE_SINGER:
				homeSingerFragment = new FragmentHomeSinger(this);
				homeSingerFragment.setSingerInfo(item.artistId, item.artistName);
				showFragment(R.id.framelayout_pagecontainer, homeSingerFragment);
				break;
			case TYPE_BOX:
				homeBoxFragment = new FragmentHomeBox(this);
				homeBoxFragment.setBoxInfo(item.boxId, item.boxName);
				showFragment(R.id.framelayout_pagecontainer, homeBoxFragment);
				break;
			case TYPE_SHEET:
				String sheetId = item.sheetId;
				String sheetName = item.sheetName;
				SheetWebActivity.start(this, sheetId, sheetName);
				break;
			case TYPE_SONG:
				PlayerManager2 mPlayerManager = PlayerManager2.getInstance(getApplicationContext());
				// The song cover uses imageUrl when it is set and falls back to coverUrl when it
				// is empty.
				if (TextUtils.isEmpty(item.imageUrl)) {
					mPlayerManager.addTaskWithArtist(item.songId, item.songName, item.albumId,null ,item.coverUrl,item.artistName);
				} else {
					mPlayerManager.addTaskWithArtist(item.songId, item.songName, item.albumId,null, item.imageUrl,item.artistName);
				}
				mPlayerManager.playById(item.songId);
				break;

			case TYPE_VIDEO:
				// A video without an id opens nothing.
				if (item.videoId == null||item.videoId.length()==0) {
					return;
				}
				String strUrl = "https://" + UrlConfig.WWW_HOST +"/video/" + item.videoId+".html";
				String strTitle = item.videoTitle;
				// Prefers videoCover and falls back to imageUrl when the cover is empty.
				String strMadiaImageURL = TextUtils.isEmpty(item.videoCover)?item.imageUrl: item.videoCover;
				VideoWebActivity.start(this, strUrl,strTitle,strMadiaImageURL);
				break;
			default:
				break;
		}
	}


	@Override
	public void openDownloads() {
		// Created once and reused, like song history.
		if (downloadFragment == null) {
			downloadFragment = new FragmentDownload(this);
		}
		showFragment(R.id.framelayout_pagecontainer, downloadFragment);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the profile screen closes the drawer it was launched from.
		if (requestCode == REQUEST_PROFILE) {
			closeDrawer();
		}

		// Every result is also passed to the share library so its sign-in flows can finish.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		// Request 5 with result 200 carries a login response as JSON in the "loginResponse" extra.
		if (requestCode == 5 && resultCode == 200) {
			String loginJson = data.getStringExtra("loginResponse");
			Gson gson = new Gson();
			LoginHelper.LoginResponse loginResponse = gson.fromJson(loginJson, LoginHelper.LoginResponse.class);
			// Forces response code 300 and message what 11, the same pair the login listener below
			// treats as a successful login.
			loginResponse.mResponseNo = 300;
			android.os.Message message = new android.os.Message();
			message.what = 11;
			message.obj = loginResponse;
			// Delivered through loginHelper's handler, so the UI update arrives on that handler's
			// thread.
			loginHelper.getHandler().sendMessage(message);
		}
	}

	@Override
	public void onBackPressed() {
		// when the panel is visible, back will collapse the panel
		if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
				|| slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
			slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
			return;
		}
		// 如果fragment存在，回退
		if (fragmentContainer.getVisibility() == View.VISIBLE) {
			hidePageContainer();
			return;
		}
		if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
			return;
		}
		// Two presses within 2000 ms exit: pressing at t and again at t+1500 stops playback and
		// finishes, while t+2500 shows the toast again and restarts the window.
		if (System.currentTimeMillis() - lastBackPressTime < 2000) {
			PlayerManager2.getInstance(getApplicationContext()).stop();
			finish();
		} else {
			// Stores this press as the start of a new two-second window.
			lastBackPressTime = System.currentTimeMillis();
			Toast.makeText(getApplicationContext(), R.string.toast_exit,
					Toast.LENGTH_SHORT).show();
			AppUtils2.debugEnabled = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main);
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		initViews(savedInstanceState);

		NetworkChangeNotifier.getInstance();

		// Registration enables onStateEvent; it is paired with the unregister in onDestroy.
		EventBus.getDefault().register(this);
		// Starts the push agent for this launch and enables push registration.
		pushAgent = PushAgent.getInstance(this);
		pushAgent.onAppStart();
		pushAgent.enable(new IUmengRegisterCallback() {
			@Override
			public void onRegistered(final String registrationId) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		});

		// The loader is created after initViews, so onStateEvent sees null until this point.
		userAvatarLoader = new UserProfileLoader();
		userAvatarLoader.setListener(new UserProfileLoader.UserProfileListener() {
			@Override
			public void onProfileLoaded(ColumnItem item) {
				if (item != null && !TextUtils.isEmpty(item.avatarUrl)) {
					// Appending the current time gives each avatar load a distinct URL, so an
					// image cached under the previous URL is not reused.
					avatarImage.loadImage(item.avatarUrl + "?t=" + System.currentTimeMillis(),
							R.drawable.profile_avatar);
				}
			}
		});

		loginHelper = LoginHelper.getInstance(this);
		// Shows the logged-in or logged-out set of drawer widgets from the session state at
		// creation; loginListener keeps them in step afterwards.
		if (loginHelper.hasBduss()){
			userNameText.setVisibility(View.VISIBLE);
			userNameText.setText(loginHelper.getUname());
			logoutButton.setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.GONE);
			nameButton.setVisibility(View.GONE);
			menuTitleText.setVisibility(View.GONE);
			userAvatarLoader.loadProfile(this);
			avatarImage.setVisibility(View.VISIBLE);
		} else {
			logoutButton.setVisibility(View.GONE);
			loginButton.setVisibility(View.VISIBLE);
			nameButton.setVisibility(View.VISIBLE);
			menuTitleText.setVisibility(View.VISIBLE);
			// Logged-out state loads the placeholder avatar and then hides the avatar view.
			avatarImage.loadImage("null", R.drawable.profile_avatar);
			avatarImage.setVisibility(View.GONE);
			userNameText.setVisibility(View.GONE);
		}

		loginListener = new LoginListener() {
			@Override
			public void onEvent(int i, int errorNo, Object object) {
				// Event 11 with error number 300 switches the drawer to the logged-in layout and
				// loads the profile.
				if (i == 11 && errorNo == 300) {
					logoutButton.setVisibility(View.VISIBLE);
					loginButton.setVisibility(View.GONE);
					userNameText.setVisibility(View.VISIBLE);
					userNameText.setText(loginHelper.getUname());
					nameButton.setVisibility(View.GONE);
					menuTitleText.setVisibility(View.GONE);
					userAvatarLoader.loadProfile(MainActivity.this);
					avatarImage.setVisibility(View.VISIBLE);
				} else if (i == 13) {
					logoutButton.setVisibility(View.GONE);
					loginButton.setVisibility(View.VISIBLE);
					nameButton.setVisibility(View.VISIBLE);
					menuTitleText.setVisibility(View.VISIBLE);
					avatarImage.loadImage("null", R.drawable.profile_avatar);
					avatarImage.setVisibility(View.GONE);
					userNameText.setVisibility(View.GONE);
				}
			}
		};
		loginHelper.addListener(loginListener);

		// Requests storage and location permissions on each creation; both outcomes are left
		// empty, so startup continues either way.
		com.hujiang.permissiondispatcher.CheckPermission.instance(this).check(new PermissionItem("android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.ACCESS_FINE_LOCATION"),
				new com.hujiang.permissiondispatcher.PermissionListener() {
				@Override
				public void permissionDenied() {
				}

				@Override
				public void permissionGranted() {
				}
			}
		);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Undoes the two registrations made in onCreate, the event bus and the login listener.
		EventBus.getDefault().unregister(this);
		loginHelper.removeListener(loginListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 友盟数据收集
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "onRestart called.");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟数据收集
		MobclickAgent.onResume(this);
		// A pending push payload is URL-decoded as UTF-8 and dispatched; any exception, including
		// a bad type number, is logged as a warning rather than crashing.
		try {
			String strPushCustom = ZanplayerApplication.getPushCustom();
			if (strPushCustom != null && strPushCustom.length() > 0) {
				// 解析URL
				handleSchemeUrl(URLDecoder.decode(strPushCustom, "utf-8"));
				// Cleared after handling so the same payload is not dispatched again on the next
				// resume.
				ZanplayerApplication.setPushCustom(null);
			}
		} catch (Exception e) {
			LogUtils.warn(Log.getStackTraceString(e));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Refreshes both switch drawables from stored preferences each time the screen becomes
		// visible.
		if (!isWifiOnlyOn()) {
			wifiOnlyButton.setBackgroundResource(R.drawable.switch_off);
		} else {
			wifiOnlyButton.setBackgroundResource(R.drawable.switch_on);
		}
		if (!isAutoCacheOn()) {
			autoCacheButton.setBackgroundResource(R.drawable.switch_off);
		} else {
			autoCacheButton.setBackgroundResource(R.drawable.switch_on);
		}
		WindowManager wm = this.getWindowManager();
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		// The screen width is split into six tab slots; at 1080 px each slot is 180 px.
		int tabWidth = metrics.widthPixels / 6;
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tabUnderline	.getLayoutParams();
		// The underline starts 15 dp into the slot of currentTabIndex; for index 0 that is just
		// the 15 dp inset.
		lp.leftMargin = currentTabIndex * tabWidth + AppUtils2.dpToPx(this, 15.0F);
		// Subtracting 30 dp leaves a 15 dp gap on each side of the slot.
		lp.width = tabWidth - AppUtils2.dpToPx(this, 30.0F);
		tabUnderline.setLayoutParams(lp);
		// Publishes this activity as the app context while visible; onStop clears it.
		ZanplayerApplication.setAppContext(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the player state on every stop, before the app context is cleared.
		PlayerManager2.getInstance(this).savePlayState();
		ZanplayerApplication.setAppContext(null);
	}

	@Override
	public void goBack() {
		onBackPressed();
	}

	@Override
	public void setPanelState(
			com.britenia.zanplayer.widget.slidinguppanel.SlidingUpPanelLayout.PanelState state) {
		slidingPanel.setPanelState(state);
	}

	@Override
	public void openAbout() {
		aboutFragment = null;
		aboutFragment = new AboutFragment();
		showFragment(R.id.framelayout_pagecontainer, aboutFragment);
	}

	@Override
	public void openFilter(int columnShowType, String strFilterString) {
		// Each known type builds a new filter page and applies the filter string; sheet, song and
		// video pages get it before being shown, and unknown types do nothing.
		switch (columnShowType) {
			case TYPE_ALBUM: // 专辑标签
				filterAlbumsFragment = new FragmentFilterAlbums(this);
				filterAlbumsFragment.setFilterString(strFilterString);
				showFragment(R.id.framelayout_pagecontainer, filterAlbumsFragment);
				break;
			case TYPE_SONG: // 歌曲标签
				filterSongFragment = new FragmentFilterSong(this);
				filterSongFragment.applyFilter(strFilterString);
				showFragment(R.id.framelayout_pagecontainer, filterSongFragment);
				break;
			case TYPE_SINGER: // 歌手标签
				filterSingerFragment = new FragmentFilterSinger();
				filterSingerFragment.setFilterString(strFilterString);
				showFragment(R.id.framelayout_pagecontainer, filterSingerFragment);
				break;
			case TYPE_SHEET: // 歌单标签
				filterSheetFragment = new FragmentFilterSheet(this);
				filterSheetFragment.setFilterString(strFilterString);
				showFragment(R.id.framelayout_pagecontainer, filterSheetFragment);
				break;
			case TYPE_VIDEO: // 视频标签
				filterVideosFragment = new FragmentFilterVideos(this);
				filterVideosFragment.applyFilter(strFilterString);
				showFragment(R.id.framelayout_pagecontainer, filterVideosFragment);
				break;
			case TYPE_BOX: // 音乐盒标签
				filterBoxesFragment = new FragmentFilterBoxes(this);
				filterBoxesFragment.setFilterString(strFilterString);
				showFragment(R.id.framelayout_pagecontainer, filterBoxesFragment);
				break;
			default:
				break;
		}
	}

	@Override
	public void openSearch(int type, String key) {
		// Collapses the player panel first so the search page is not hidden under it.
		slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		searchFragment = null;
		searchFragment = new FragmentSearch();
		// Type and key reach the search page as arguments under "type" and "str_key".
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("str_key", key);
		searchFragment.setArguments(args);
		showFragment(R.id.framelayout_pagecontainer, searchFragment);
	}
}
