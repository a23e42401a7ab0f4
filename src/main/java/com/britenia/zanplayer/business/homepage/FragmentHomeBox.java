/*
 * Detail page for one box: a header with counts, images and play, share and favorite buttons, and
 * a two-page ViewPager holding a song list and a detail view, switched by a tab row with a sliding
 * underline. setBoxInfo must run before onCreateView, because onCreateView starts
 * AlbumDetailLoader with boxId. Its single callback fills playTasks, both pages, the header, the
 * share fields, the favorite state and currentColumn, and the button handlers read these fields
 * later. The pager height is recomputed from the visible window on load and on each page change,
 * and on API 23+ the title bar background fades in as the ScrollView scrolls.
 */
package com.britenia.zanplayer.business.homepage;

import android.graphics.Color;
import android.graphics.Rect;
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
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.homepage.albumdetail.SongListDetailView;
import com.britenia.zanplayer.business.homepage.boxdetail.BoxDetailView;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.remote.AlbumDetailLoader;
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
import app.favorites.FavoriteBoxStore;
import app.common.core.ui.DisplayConstants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 首页盒子特立的详情页
 */
public class FragmentHomeBox extends Fragment {
	/**
	 * Set by the constructor or, with the no-argument constructor, taken from the host activity in
	 * onCreate; used for going back and opening login.
	 */
	private MainPageCallback callback = null;
	/**
	 * Index matches the pager page index: 0 is the song list tab, 1 the detail tab.
	 */
	private List<TopTabView> tabs = new ArrayList<>();
	private ViewPager viewPager;
	private PagerAdapter pagerAdapter;
	/**
	 * Filled by the loader callback; the same list is handed to the song list view and to the
	 * player when play is pressed.
	 */
	private ArrayList<PlayerTask> playTasks = new ArrayList<>();
	private ImageView tabUnderline = null;  // 标签下的下划线Image

	private String boxId;  // 盒子ID
	private String boxName;  // 盒子名称
	private AlbumDetailLoader dataLoader = null;
	/**
	 * Null until loading finishes; the favorite handlers pass it to the store as is.
	 */
	private ColumnItem currentColumn;  // 当前的专栏对应的专辑、盒子信息
	/**
	 * Either 0 or 1, written by page selection and tab clicks, and read when scrolling goes idle
	 * and in onStart to place the underline.
	 */
	private int currentTab;

	private SongListDetailView songListView;  // 单曲列表页面View
	private BoxDetailView albumDetailView;  // 专辑详情页面View

	private TextView favsView;  // 收藏人数显示
	private TextView songsView;  // 歌曲数显示
	private Button playButton;  // 播放盒按钮
	private Button shareButton;  // 分享按钮
	private Button unfavButton;  // 收藏按钮
	private Button favButton;  // 取消收藏按钮

	private TXImageView albumImage;  // 大图
	private TXImageView singerImage;  // 头像
	private TextView singerNameView;
	private TextView hitsView;

	/**
	 * All three stay null until the loader callback fills them, so share clicks before that do
	 * nothing.
	 */
	private String shareUrl, shareTitle, shareThumb;
	private FavoriteBoxStore collectManager;  // 专栏收藏仓库
	private LoginHelper loginHelper;

	private ScrollView scrollView;
	private LinearLayout baseLayout;

	public FragmentHomeBox() {
	}

	/**
	 * The callback must be a MainActivity, or this cast throws. With the no-argument constructor,
	 * onCreate takes callback and collectManager from the host activity.
	 */
	public FragmentHomeBox(MainPageCallback callback) {
		this.callback = callback;
		collectManager = FavoriteBoxStore.getInstance((MainActivity) callback);
	}

	private void bindViews(View view) {
		// Binds the header views; the click listeners set here read fields that only the loader
		// callback fills.
		ImageButton backButton = (ImageButton) view.findViewById(R.id.btn_back);  // 嵌入一个返回按钮
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.goBack();
				}
			}
		});

		TextView titleView = (TextView) view.findViewById(R.id.textview_title);  // 专栏标题
		titleView.setText(boxName);

		// 收藏数量、专辑数
		favsView = (TextView) view.findViewById(R.id.tv_favs);
		songsView = (TextView) view.findViewById(R.id.tv_songs);

		playButton = (Button) view.findViewById(R.id.button_play);  // 播放盒按钮
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replaces the whole player playlist with this box's tasks and starts the first
				// one by its song id; with no tasks loaded the click is ignored.
				if (playTasks != null && !playTasks.isEmpty()) {
					PlayerManager2 playManger = PlayerManager2.getInstance(getActivity().getApplicationContext());
					playManger.replacePlaylist(playTasks);
					PlayerTask t = playTasks.get(0);
					playManger.playById(t.mSongId);

					if (boxName != null) {
						ToastUtils.show(getActivity(), "正在播放歌单 " + boxName);
					} else {
						ToastUtils.show(getActivity(), "正在播放歌单");
					}
				}
			}
		});

		shareButton = (Button) view.findViewById(R.id.button_share);  // 分享按钮
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shareUrl != null) {
					UMWeb web = new UMWeb(shareUrl);
					web.setTitle("分享歌单：" + shareTitle);
					web.setThumb(new UMImage(getActivity(), shareThumb));
					web.setDescription("私藏歌单，只分享给你：）还不快来听听呀");
					ShareBoardConfig config = new ShareBoardConfig();
					config.setCancelButtonVisibility(false);
					config.setIndicatorVisibility(false);
					// Circular item backgrounds, with the cancel button and page indicator hidden.
					config.setMenuItemBackgroundShape(ShareBoardConfig.BG_SHAPE_CIRCULAR);
					config.setTitleText("分享到");
					new ShareAction(getActivity())
							.setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN_FAVORITE)
							.withMedia(web)
							.setCallback(shareListener)
							.open(config);
				}
			}
		});

		unfavButton = (Button) view.findViewById(R.id.button_unfav);  // 收藏按钮
		unfavButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Favoriting requires hasBduss on the login helper; on success the store gets
				// currentColumn and the buttons swap so only the cancel-favorite button shows.
				if (loginHelper != null && loginHelper.hasBduss()) {  // 必须登录才能收藏
					collectManager.add(currentColumn, true);
					updateFavButtons(true);
					ToastUtils.show(getActivity(), "收藏成功");
				} else {
					ToastUtils.show(getActivity(), "收藏失败，请先登录");
					callback.openLogin();
				}
			}
		});

		favButton = (Button) view.findViewById(R.id.button_fav);  // 取消收藏按钮
		favButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of the add handler: removes currentColumn from the store and shows the
				// add button again, or asks for login.
				if (loginHelper != null && loginHelper.hasBduss()) {  // 必须登录才能取消收藏
					collectManager.remove(currentColumn, true);
					updateFavButtons(false);
					ToastUtils.show(getActivity(), "取消收藏成功");
				} else {
					ToastUtils.show(getActivity(), "取消收藏失败，请先登录");
					callback.openLogin();
				}
			}
		});

		// 专栏大图、头像图
		albumImage = (TXImageView) view.findViewById(R.id.tximage_album);  // 专栏大图
		singerImage = (TXImageView) view.findViewById(R.id.tximage_singer);  // 专栏头像
		singerNameView = (TextView) view.findViewById(R.id.textview_singername);  // 主播名称
		hitsView = (TextView) view.findViewById(R.id.textview_boxhits);  // 播放数
	}

	/**
	 * 重置导航的图标为非选中状态
	 */
	private void resetTabIcons() {
		// Dims every tab icon to alpha 0; callers then raise the selected tab to 1.
		for (int i = 0; i < tabs.size(); i++) {
			TopTabView t = tabs.get(i);
			t.setIconAlpha(0.0f);
		}
	}

	/**
	 * 分享结果回调
	 */
	private UMShareListener shareListener = new UMShareListener() {
		@Override
		public void onStart(SHARE_MEDIA platform) {
			//在分享开始的回调
		}

		@Override
		public void onResult(SHARE_MEDIA platform) {
			//在分享加载成功回调
			Log.d("plat", "platform" + platform);
			Toast.makeText(getActivity(), platform + " 分享成功", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			//在分享失败回调
			Toast.makeText(getActivity(), platform + " 分享失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			//分享取消回调
			Toast.makeText(getActivity(), platform + " 分享已取消", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * 根据是否已收藏，修改收藏、取消收藏按钮的显示状态
	 */
	private void updateFavButtons(boolean bIsFav) {
		// Exactly one of the two buttons is visible after each call.
		if (bIsFav) {  // 已收藏
			favButton.setVisibility(View.VISIBLE);
			unfavButton.setVisibility(View.GONE);
		} else {
			favButton.setVisibility(View.GONE);
			unfavButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 调整列表高度，以适应不同设置的手机
	 */
	private void adjustPagerHeight(int tab) {
		// Example: visible frame 2000px with top 0 and a 60px status bar gives 1940; with 470dp at
		// density 3 (1410px) that leaves 530, and if the page's minHeight is 800 the pager gets
		// 800.
		if (getActivity() != null && getActivity().getWindow() != null) {
			Rect rect = new Rect();
			getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			int appHeight = rect.height();
			// A top of 0 means the visible frame still includes the status bar area, so its height
			// is taken off.
			if (rect.top == 0) {
				appHeight = rect.height()-getStatusBarHeight();
			}
			int deduct = ScreenUtils.dipToPxFloat(getActivity(), 470.0F);
			appHeight -= deduct;

			// Only tabs 0 and 1 are clamped to a page minimum; any other value keeps the computed
			// height.
			if (tab == 0) {
				appHeight = Math.max(appHeight, songListView.minHeight) ;  // 不能比最小高度还小
			} else if (tab == 1) {
				appHeight = Math.max(appHeight, albumDetailView.minHeight) ;  // 不能比最小高度还小
			}

			LinearLayout.LayoutParams para = (LinearLayout.LayoutParams)viewPager.getLayoutParams();
			para.height = appHeight;
			viewPager.setLayoutParams(para);
		}
	}  // adjustPagerHeight

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fallback for the no-argument constructor: callback and favorite store come from the host
		// activity when it has the right type.
		if (callback == null && getActivity() instanceof MainPageCallback) {
			callback = (MainPageCallback) getActivity();
		}
		if (collectManager == null && getActivity() instanceof MainActivity) {
			collectManager = FavoriteBoxStore.getInstance((MainActivity) getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home_box, container, false);

		if (view.findViewById(R.id.ll_base) != null) {
			view.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
		}

		bindViews(view);

		tabUnderline = (ImageView) view.findViewById(R.id.imageview_tabunderline);
		viewPager = (ViewPager) view.findViewById(R.id.view_container);
		// The two pages are built in code; instantiateItem returns the view itself as the key,
		// which is why isViewFromObject compares identity.
		songListView = new SongListDetailView(getActivity());
		albumDetailView = new BoxDetailView(getActivity());
		if (boxName != null) {
			albumDetailView.setName(boxName);
		}

		final ArrayList<View> pages = new ArrayList<>();
		pages.add(songListView);
		pages.add(albumDetailView);

		pagerAdapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return (arg0 == arg1);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView(pages.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}
		};
		pagerAdapter.notifyDataSetChanged();

		loginHelper = LoginHelper.getInstance(getActivity());

		// A limit of 2 covers the only other page, so neither page is destroyed while the fragment
		// is shown.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(pagerAdapter);
		// While dragging, the left tab icon fades to 1 - offset and the right one rises to offset;
		// offset 0.3 gives 0.7 and 0.3.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (position >= 0 && position < tabs.size()) {
					if (positionOffset > 0) {
						TopTabView left = tabs.get(position);
						left.setIconAlpha(1 - positionOffset);

						if (position + 1 >= 0 && position + 1 <= tabs.size() - 1) {
							TopTabView right = tabs.get(position + 1);
							right.setIconAlpha(positionOffset);
						}
					}

					if (positionOffset > 0) {
						TopTabView tabNow = tabs.get(position);
						int w = tabNow.getMeasuredWidth();
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabUnderline.getLayoutParams();
						// The underline follows the drag: tab width 540px, position 0 and offset
						// 0.5 give a left margin of 270px plus 10dp, with the width inset by 10dp
						// on each side.
						params.leftMargin = (int) (w * (position + positionOffset)) + AppUtils2.dpToPx(getActivity(), 10.0F);
						params.width = w - AppUtils2.dpToPx(getActivity(), 20.0F);
						tabUnderline.setLayoutParams(params);
					}
				}
			}

			@Override
			public void onPageSelected(int arg0) {  // 将哪个标签加粗显示
				// Each page has its own minHeight, so the pager is resized for the newly selected
				// page.
				adjustPagerHeight(arg0);
				currentTab = arg0;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// When scrolling settles, icons and underline are snapped to currentTab; the range
				// check keeps tabs.get inside the two tabs.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					if (currentTab >= 0 && currentTab <= 1) {
						// 重置导航
						resetTabIcons();

						TopTabView t = tabs.get(currentTab);
						t.setIconAlpha(1.0f);
						viewPager.setCurrentItem(currentTab, true);

						int w = t.getMeasuredWidth();
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabUnderline.getLayoutParams();
						params.leftMargin = currentTab * w + AppUtils2.dpToPx(getActivity(), 10.0F);
						params.width = w - AppUtils2.dpToPx(getActivity(), 20.0F);
						tabUnderline.setLayoutParams(params);
					}
				}
			}
		});

		// The tabs list is filled after the page-change listener is set; that listener checks
		// tabs.size before reading it.
		final TopTabView songListTab = (TopTabView) view.findViewById(R.id.tab_songlist);  // 歌单页面
		final TopTabView albumDetailTab = (TopTabView) view.findViewById(R.id.tab_albumdetail);  // 专辑页面
		tabs.add(songListTab);
		tabs.add(albumDetailTab);

		songListTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetTabIcons();
				TopTabView t = tabs.get(0);  // 歌单页面
				t.setIconAlpha(1.0f);
				viewPager.setCurrentItem(0, true);
				currentTab = 0;
			}
		});

		albumDetailTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetTabIcons();
				TopTabView t = tabs.get(1);  // 专辑页面
				t.setIconAlpha(1.0f);
				viewPager.setCurrentItem(1, true);
				currentTab = 1;
			}
		});

		// 默认第1个是选中的
		viewPager.setCurrentItem(0, true);
		songListTab.setIconAlpha(1.0f);

		dataLoader = new AlbumDetailLoader(getActivity());
		dataLoader.setListener(new AlbumDetailLoader.AlbumDetailListener() {
			@Override
			public void onAlbumDetailLoaded(ColumnItem node, ArrayList<PlayerTask> tasks) {
				playTasks.clear();
				playTasks.addAll(tasks);

				// The fragment's own list is passed, so later changes to playTasks affect the same
				// list the song view holds.
				songListView.setData(playTasks);  // 更新歌单信息
				pagerAdapter.notifyDataSetChanged();

				albumDetailView.setData(node);  // 更新专辑/盒子信息
				// The height is recomputed for the song list page, now that data has arrived.
				adjustPagerHeight(0);

				currentColumn = node;
				// The header update is skipped when the result is null or the fragment is no
				// longer attached to an activity.
				if (currentColumn != null && getActivity() != null) {
					// 收藏数量、专辑数
					favsView.setText(currentColumn.favCount + "");
					songsView.setText(currentColumn.songCount + "");

					// 专栏大图、专栏头像
					albumImage.loadImageWithOptions(currentColumn.boxCover, ImageView.ScaleType.CENTER_CROP, R.drawable.album_bg_default, true);
					singerImage.loadImageWithOptions(currentColumn.artistImage, ImageView.ScaleType.CENTER_CROP, R.drawable.default_avatar, true);

					// 主播名称
					singerNameView.setText(currentColumn.artistName);
					String hitsStr = "播放 " + currentColumn.boxHits + " 次";
					hitsView.setText(hitsStr);

					// 分享功能相关，记录URL、标题、缩略图
					shareUrl = "https://" + UrlConfig.WWW_HOST + "/box/" + currentColumn.boxId + ".html";
					shareTitle = currentColumn.boxName;
					shareThumb = currentColumn.boxCover;

					// 根据是否已收藏，更新对应的按钮状态
					updateFavButtons(currentColumn.favorited);
				}
			}
		});

		// Uses the boxId set through setBoxInfo; if setBoxInfo has not been called, boxId is still
		// null here.
		dataLoader.loadAlbumDetail(boxId);

		scrollView = (ScrollView) view.findViewById(R.id.sv_list);
		baseLayout = (LinearLayout) view.findViewById(R.id.ll_base);

		// 滚动页面时，逐步显示标题栏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
				@Override
				public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

					float alpha = 0;  // 透明度，动态计算
					// Alpha stays 0 until oldScrollY passes the threshold, then grows linearly
					// scaled by screen density, and is clamped to the range 0 to 1.
					if (oldScrollY > DisplayConstants.SCROLL_THRESHOLD) {
						alpha = (oldScrollY - DisplayConstants.SCROLL_THRESHOLD) * DisplayConstants.SCROLL_FACTOR / (DisplayConstants.SCROLL_THRESHOLD * AppBootstrap.density);
					}
					if (alpha > 1) {
						alpha = 1;
					} else if (alpha < 0) {
						alpha = 0;
					}

					// The alpha becomes a two-digit hex byte in front of a fixed RGB value: 0.5
					// gives 127, "7f"; 0.02 gives 5, "5", padded to "05".
					String alphaStr = Integer.toHexString((int) (alpha * 255));
					if (alphaStr.length() == 1) {
						alphaStr = "0" + alphaStr;
					}
					String colorStr = "#" + alphaStr + "0088ff";
					baseLayout.setBackgroundColor(Color.parseColor(colorStr));
				}
			});
		} else {
			// 6.0以下没有setOnScrollChangeListener，直接设置为完全不透明
			baseLayout.setBackgroundColor(Color.parseColor("#0088ff"));
		}

		return view;
	}

	/**
	 * 获取手机屏幕宽度来设置导航的下划线的宽度
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The underline is placed from the screen width split between the two tabs: a 1080px-wide
		// screen gives 540px per tab.
		WindowManager wm = getActivity().getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		int width = outMetrics.widthPixels / 2;  // 导航共有两个标签

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabUnderline.getLayoutParams();
		params.width = width - AppUtils2.dpToPx(getActivity(), 20.0F);
		params.leftMargin = currentTab * width + AppUtils2.dpToPx(getActivity(), 10.0F);
		tabUnderline.setLayoutParams(params);
	}

	/**
	 * 获取手机状态栏高度
	 * @return 状态栏高度
	 */
	public int getStatusBarHeight() {
		// 38 is the fallback for a thrown exception and for a looked-up value of 0.
		int defaultHeight = 38;
		int result = 0;
		try {
			// 获得命名空间
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			// 实例化R文件
			Object o = c.newInstance();
			// 获得R类里面的成员变量
			Field field = c.getField("status_bar_height");
			// 获取R文件里面status_bar_height变量的值
			int x = Integer.parseInt(field.get(o).toString());
			// 根据资源ID获取响应的尺寸值
			result = this.getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			// 出现异常 返回默认高度
			result = defaultHeight;
			e.printStackTrace();
		}
		// 如果获取为0  则返回默认高度
		return result != 0 ? result : defaultHeight;
	}

	/**
	 * 支持从外部动态设置盒子信息（盒子ID、盒子名称）
	 */
	public void setBoxInfo(String id, String name) {
		// Only stores the values; call it before the view is created, because loading and the
		// title text use them in onCreateView.
		boxId = id;
		boxName = name;
	}

}
