/*
 * Shows one singer's home page: a header with the singer's image, name, follower count and follow,
 * reward and share buttons, above a ViewPager of four pages for songs, albums, videos and details,
 * switched by top tabs with a sliding underline. The caller passes the singer id through
 * setSingerInfo before the view is created, because every page is built from it in onCreateView.
 * An ArtistInfoLoader callback then fills the header and the detail page and stores the share
 * fields, so sharing and rewarding depend on that load. The pager's height is set from the
 * selected page's content height so the pager fits inside an outer ScrollView, and scrolling that
 * view fades in the header background.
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
import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.homepage.singervideo.AlbumListDetailView;
import com.britenia.zanplayer.business.homepage.singervideo.SingerInfoView;
import com.britenia.zanplayer.business.homepage.singervideo.SingerSongListView;
import com.britenia.zanplayer.business.homepage.singervideo.SingerVideoListView;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.business.mainpage.MainPageCallback;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.business.remote.ArtistInfoLoader;
import com.britenia.zanplayer.utils.AppUtils2;
import com.britenia.zanplayer.utils.ScreenUtils;
import com.britenia.zanplayer.utils.ToastUtils;
import com.britenia.zanplayer.view.TXImageView;
import com.britenia.zanplayer.widget.TopTabView;
import com.zms.android.R;

import app.config.UrlConfig;
import app.favorites.FavoriteSingerManager;
import app.common.core.ui.DisplayConstants;
import app.display.AppBootstrap;
import com.britenia.zanplayer.utils.AppUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FragmentHomeSinger extends Fragment {
	/**
	 * Set by the one-argument constructor; otherwise onCreate takes it from the hosting activity
	 * if the activity implements the interface, and it can stay null.
	 */
	private MainPageCallback mainPageCallback = null;
	private String singerId;
	private String singerName;
	private int listMode;
	private PagerAdapter pagerAdapter;
	private ViewPager viewPager;
	/**
	 * Index 0 to 3 of the selected page, updated by tab clicks and onPageSelected; onStart and the
	 * scroll-settled handler use it to place the underline.
	 */
	private int currentTab;
	/**
	 * Filled in the same order as the pager pages, so index i is the tab for page i and every
	 * handler indexes it directly by page number.
	 */
	private List<TopTabView> tabViews = new ArrayList<>();
	private SingerSongListView songListPage;
	private AlbumListDetailView albumListPage;
	private SingerVideoListView videoListPage;
	private SingerInfoView singerDetailPage;
	private ColumnItem currentSinger;

	private ScrollView listScrollView;
	private LinearLayout baseLayout;
	private TXImageView albumImage;
	private TextView singerNameText;
	private TextView followersText;
	private Button sustainButton;
	private Button favButton;
	private Button unfavButton;

	private LoginHelper loginHelper;
	private FavoriteSingerManager favoriteManager;
	private ImageView tabUnderline = null;
	/**
	 * Replaced as a whole each time the song page reports a newly loaded task list.
	 */
	private ArrayList<PlayerTask> playerTasks = new ArrayList<>();

	public FragmentHomeSinger()
	{

	}

	/**
	 * Lets a page report that its content height changed so that the fragment can resize the
	 * pager.
	 */
	public interface OnContentChangedListener {
		void onContentChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is only adopted when the constructor supplied no callback, so an explicitly
		// passed callback takes precedence.
		if (mainPageCallback == null && getActivity() instanceof MainPageCallback) {
			mainPageCallback = (MainPageCallback) getActivity();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View rootView = inflater.inflate(
				R.layout.fragment_home_singer, container, false);

		if (rootView.findViewById(R.id.ll_base) != null)
		{
			// Top padding equal to the status bar height keeps the header content below the status
			// bar.
			rootView.findViewById(R.id.ll_base).setPadding(0, AppUtils.getStatusBarHeight(getActivity()), 0, 0);
		}

		initHeaderViews(rootView);

		tabUnderline = rootView.findViewById(R.id.imageview_tabunderline);

		viewPager = rootView.findViewById(R.id.view_container);
		// Each page reads singerId only here, so a later call to setSingerInfo does not change the
		// pages of an existing view.
		songListPage = new SingerSongListView(
				getActivity(), singerId);
		albumListPage = new AlbumListDetailView(getActivity(), singerId, mainPageCallback,
				new OnContentChangedListener() {
					@Override
					public void onContentChanged() {
						// Resizes only while the album page is showing; otherwise onPageSelected
						// sets the height when that page is chosen.
						if (viewPager.getCurrentItem() == 1) {
							adjustPagerHeight(1);
						}
					}
				});
		videoListPage = new SingerVideoListView(getActivity(), singerId, listMode, mainPageCallback);
		singerDetailPage = new SingerInfoView(getActivity(), singerId);
		if (singerName != null) {
			singerDetailPage.setName(singerName);
		}

		songListPage.setRequestCallbackListener(playerTasks -> onSongsLoaded(playerTasks));

		// The same four view instances live for the whole view; the adapter only attaches and
		// detaches them, which is why isViewFromObject can compare by identity.
		final List<View> pages = new ArrayList<>();
		pages.add(songListPage);
		pages.add(albumListPage);
		pages.add(videoListPage);
		pages.add(singerDetailPage);
		pagerAdapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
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
		favoriteManager = FavoriteSingerManager.getInstance(getActivity());

		// With four pages, a limit of 3 keeps every page attached whichever one is selected, so no
		// page is torn down while swiping.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				adjustPagerHeight(position);
				currentTab = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// When a swipe settles, the underline snaps to its exact slot: for a tab width of
				// 270px on tab 2 with 10dp equal to 30px, leftMargin is 2*270+30 = 570 and width
				// is 270-60 = 210.
				if (state == ViewPager.SCROLL_STATE_IDLE
						&& currentTab >= 0 && currentTab <= 3)
				{
					resetTabIcons();
					tabViews.get(currentTab).setIconAlpha(1.0f);
					viewPager.setCurrentItem(currentTab, true);

					int tabWidth = tabViews.get(currentTab).getMeasuredWidth();
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tabUnderline
							.getLayoutParams();
					lp.leftMargin = currentTab * tabWidth + AppUtils2.dpToPx(getActivity(), 10);
					lp.width = tabWidth - AppUtils2.dpToPx(getActivity(), 20);
					tabUnderline.setLayoutParams(lp);
				}
			}

			@Override
			public void onPageScrolled(int currentItem, float offset, int offsetPixels) {
				if (currentItem < 0 || currentItem >= tabViews.size())
				{
					return;
				}

				// During a drag, offset runs from 0 to 1 toward the next page and the two icons
				// crossfade; at offset 0.25 the current tab gets alpha 0.75 and the next one 0.25,
				// and the bound check skips the fade past the last tab.
				if (offset > 0) {
					tabViews.get(currentItem).setIconAlpha(1.0f - offset);
					int nextPage = currentItem + 1;
					if (nextPage >= 0 && nextPage <= tabViews.size() - 1)
					{
						tabViews.get(nextPage).setIconAlpha(offset);
					}
				}

				if (offset > 0)
				{
					int tabWidth = tabViews.get(currentItem).getMeasuredWidth();
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tabUnderline
							.getLayoutParams();
					// The underline follows the finger: with tab width 270, currentItem 1 and
					// offset 0.5, leftMargin is 405 plus 10dp.
					lp.leftMargin = (int)(tabWidth * (currentItem + offset)) + AppUtils2.dpToPx(getActivity(), 10);
					lp.width = tabWidth - AppUtils2.dpToPx(getActivity(), 20);
					tabUnderline.setLayoutParams(lp);
				}
			}

		});

		TopTabView songListTab = rootView.findViewById(R.id.tab_songlist);
		TopTabView albumListTab = rootView.findViewById(R.id.tab_albumlist);
		TopTabView videoListTab = rootView.findViewById(R.id.tab_videolist);
		TopTabView singerDetailTab = rootView.findViewById(R.id.tab_singerdetail);
		// Must match the order of the pages list, because tab index and page index are used
		// interchangeably.
		tabViews.add(songListTab);
		tabViews.add(albumListTab);
		tabViews.add(videoListTab);
		tabViews.add(singerDetailTab);

		// Measuring with UNSPECIFIED gives the tab its natural width before layout, so the
		// underline has a width from the start; onStart later replaces it with a quarter of the
		// screen width.
		songListTab.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
				.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		FrameLayout.LayoutParams tabLineLp = (FrameLayout.LayoutParams) tabUnderline
				.getLayoutParams();
		tabLineLp.width = songListTab.getMeasuredWidth() - AppUtils2.dpToPx(getActivity(), 20);
		tabUnderline.setLayoutParams(tabLineLp);

		songListTab.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// Each tab click clears every icon, highlights its own, scrolls there and sets
				// currentTab directly, because ViewPager does not call onPageSelected when that
				// page is already selected.
				resetTabIcons();
				tabViews.get(0).setIconAlpha(1.0f);
				viewPager.setCurrentItem(0, true);
				currentTab = 0;
			}
		});
		albumListTab.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				resetTabIcons();
				tabViews.get(1).setIconAlpha(1.0f);
				viewPager.setCurrentItem(1, true);
				currentTab = 1;
			}
		});
		videoListTab.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				resetTabIcons();
				tabViews.get(2).setIconAlpha(1.0f);
				viewPager.setCurrentItem(2, true);
				currentTab = 2;
			}
		});
		singerDetailTab.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				resetTabIcons();
				tabViews.get(3).setIconAlpha(1.0f);
				viewPager.setCurrentItem(3, true);
				currentTab = 3;
			}
		});

		// The view opens on the song page with its tab highlighted; currentTab already defaults to
		// 0.
		viewPager.setCurrentItem(0, true);
		songListTab.setIconAlpha(1.0f);

		singerColumnLoader = new ArtistInfoLoader(getActivity());
		singerColumnLoader.setListener(new ArtistInfoLoader.ArtistInfoListener() {
			@Override
			public void onArtistLoaded(ColumnItem columnItem) {
				// Fills the header, the detail page and the share fields from the loaded singer; a
				// null result leaves them all unchanged.
				pagerAdapter.notifyDataSetChanged();

				currentSinger = columnItem;
				if (currentSinger != null) {
					videoListPage.updateMoreVisibility(currentSinger.hasMore);
					albumImage.loadImageWithOptions(currentSinger.artistImage, ImageView.ScaleType.CENTER_CROP, R.drawable.album_bg_default, true);
					singerNameText.setText(currentSinger.artistName);
					// The reward button is only made visible here, when the sustain flag is set,
					// and nothing here hides it again.
					if (currentSinger.sustain) {
						sustainButton.setVisibility(View.VISIBLE);
					}
					String followersStr = currentSinger.followers + " 人关注";
					followersText.setText(followersStr);

					singerDetailPage.setData(currentSinger);

					// Until this assignment shareUrl stays null, and the share button does
					// nothing.
					shareUrl = "https://" + UrlConfig.WWW_HOST + "/artist/" + currentSinger.id + ".html";
					shareSingerName = currentSinger.artistName;
					shareImageUrl = currentSinger.artistImage;
				}
			}
		});

		singerColumnLoader.loadArtistInfo(singerId);

		sustainButton = rootView.findViewById(R.id.button_sustain);
		sustainButton.setOnClickListener(v -> giveReward(v));

		unfavButton = rootView.findViewById(R.id.button_unfav);
		unfavButton.setOnClickListener(v -> onFollowClick(v));

		favButton = rootView.findViewById(R.id.button_fav);
		favButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// favButton is the one shown while the singer is followed, so its click unfollows;
				// without a login session it shows a toast and opens the login page instead.
				if (loginHelper != null && loginHelper.hasBduss()) {
					favoriteManager.removeFavorite(currentSinger, true);
					updateFavButtons(false);
					ToastUtils.show(getActivity(), "取消关注成功");
				}
				else
				{
					ToastUtils.show(getActivity(), "取消关注失败，请先登录");
					mainPageCallback.openLogin();
				}
			}
		});

		if (favoriteManager != null)
		{
			// A non-null result from isFavorite counts as followed and picks which of the two
			// buttons is visible.
			updateFavButtons(favoriteManager.isFavorite(singerId) != null);
		}

		listScrollView = rootView.findViewById(R.id.sv_list);
		baseLayout = (LinearLayout)rootView.findViewById(R.id.ll_base);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Fade the header background in as the list scrolls past the threshold
			listScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener()
			{
				@Override
				public void onScrollChange(View v, int scrollX, int scrollY,
										   int oldScrollX, int oldScrollY) {
					float alpha = 0;
					if (oldScrollY > DisplayConstants.SCROLL_THRESHOLD)
					{
						// Header alpha is (oldScrollY - SCROLL_THRESHOLD) * SCROLL_FACTOR /
						// (SCROLL_THRESHOLD * density), clamped to [0, 1] below. It stays 0
						// up to the threshold. It reads oldScrollY, so it trails the current
						// position by one scroll event.
						alpha = (oldScrollY - DisplayConstants.SCROLL_THRESHOLD) * DisplayConstants.SCROLL_FACTOR / (DisplayConstants.SCROLL_THRESHOLD * AppBootstrap.density);
					}

					if (alpha > 1) {
						alpha = 1;
					} else if (alpha < 0) {
						alpha = 0;
					}

					// Alpha is scaled to 0 to 255 and written as two hex digits, padded so small
					// values keep two digits: 0.5 gives 127, which is "7f", and 0.03 gives 7,
					// which is "07". The digits are then placed in front of a fixed RGB value to
					// form an ARGB colour string.
					String alphaStr = Integer.toHexString((int) (alpha * 255));
					if (alphaStr.length() == 1) {
						alphaStr = "0" + alphaStr;
					}
					String s = "#" + alphaStr + "0088ff";

					baseLayout.setBackgroundColor(Color
							.parseColor(s));
				}
			});
		}
		else
		{
			// setOnScrollChangeListener needs API 23, so older devices get a six-digit colour at
			// once, which Color.parseColor treats as fully opaque.
			baseLayout.setBackgroundColor(Color
					.parseColor("#0088ff"));
		}

		return rootView;
	}

	private void initHeaderViews(View rootView) {
		ImageButton backBtn = rootView.findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mainPageCallback != null) {
					mainPageCallback.goBack();
				}
			}
		});

		albumImage = rootView.findViewById(R.id.tximage_album);
		singerNameText = rootView.findViewById(R.id.textview_singername);
		followersText = rootView.findViewById(R.id.textview_followers);

		shareButton = rootView.findViewById(R.id.button_share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Does nothing until the singer info has loaded and set shareUrl.
				if (shareUrl != null) {
					UMWeb web = new UMWeb(shareUrl);
					web.setTitle("分享歌手：" + shareSingerName);
					web.setThumb(new UMImage(getActivity(), shareImageUrl));
					web.setDescription("快来悦音坊听听" + shareSingerName + "的歌曲吧");

					ShareBoardConfig config = new ShareBoardConfig();
					config.setCancelButtonVisibility(false);
					config.setIndicatorVisibility(false);
					config.setMenuItemBackgroundShape(ShareBoardConfig.BG_SHAPE_CIRCULAR);
					config.setTitleText("分享到");

					// Opens a share board with six targets; shareListener reports each outcome
					// with a toast.
					ShareAction shareAction = new ShareAction(getActivity())
							.setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QZONE,
									SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN_FAVORITE)
							.withMedia(web)
							.setCallback(shareListener);

					shareAction.open(config);
				}
			}
		});
	}

	private void giveReward(View view) {
		// Opens the reward page using the loaded singer's id, parsed as an integer, and name; the
		// button only becomes visible after that load.
		ZanplayerApplication.getInstance().openSustainPage("ar", Integer.valueOf(currentSinger.id),
				"♥赞赏支持" + currentSinger.artistName + "♥", "");
	}
	
	private void onFollowClick(View view) {
		// The login check comes first; without a session nothing is stored, and the user is sent
		// to log in.
		if (loginHelper == null || !loginHelper.hasBduss()) {
			ToastUtils.show(getActivity(), "关注失败，请先登录");
			mainPageCallback.openLogin();
			return;
		}

		favoriteManager.addFavorite(currentSinger, true);

		// After a follow, the unfollow button (favButton) is shown in place of the follow button.
		updateFavButtons(true);
		ToastUtils.show(getActivity(), "关注成功");
	}

	private void onSongsLoaded(ArrayList<PlayerTask> playerTasks) {
		// The song page reports its loaded tasks here; the pager is resized to the new song
		// content before the cached task list is replaced.
		adjustPagerHeight(0);

		this.playerTasks.clear();
		this.playerTasks.addAll(playerTasks);
	}

	private void resetTabIcons(){
		for (int i = 0; i < tabViews.size(); ++i) {
			tabViews.get(i).setIconAlpha(0.0f);
		}
	}

	private void updateFavButtons(boolean fav) {
		if (fav) {
			favButton.setVisibility(View.VISIBLE);
			unfavButton.setVisibility(View.GONE);
		}
		else
		{
			favButton.setVisibility(View.GONE);
			unfavButton.setVisibility(View.VISIBLE);
		}
	}

	private void adjustPagerHeight(int tab)
	{
		// Callbacks such as song loading can arrive after the fragment has left its activity; the
		// method then returns without resizing.
		if (getActivity() == null || getActivity().getWindow() == null) return;

		// The height is the visible window height minus the status bar (when the frame starts at
		// 0), minus 470dp for the header and tabs, raised to at least the page's content height,
		// with 180px added for the song page. For example, 2000 minus 75 is 1925, and minus 1410
		// (470dp at density 3) leaves 515; a song contentHeight of 900 then gives 1080. Short
		// pages therefore still fill the screen, and long ones make the outer ScrollView scroll.
		Rect r = new Rect();
		getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		int contentHeight = r.height();
		if (r.top == 0) {
			contentHeight = r.height() - getStatusBarHeight();
		}
		contentHeight = contentHeight - ScreenUtils.dipToPxFloat(getActivity(), 470);
		if (tab == 0) {
			contentHeight = Math.max(contentHeight, songListPage.contentHeight + 180);
		} else if (tab == 1) {
			contentHeight = Math.max(contentHeight, albumListPage.contentHeight);
		} else if (tab == 2) {
			contentHeight = Math.max(contentHeight, videoListPage.contentHeight);
		} else if (tab == 3) {
			contentHeight = Math.max(contentHeight, singerDetailPage.contentHeight);
		}

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
		lp.height = contentHeight;
		viewPager.setLayoutParams(lp);
	}

	// Reads the system status bar height via reflection, falling back to 38px
	public int getStatusBarHeight() {
		int statusBarHeight=38;
		try {
			// The internal dimension id is read by reflection and then resolved through the
			// resources; a size of zero is also replaced by 38.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object o = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(o).toString());
			statusBarHeight = getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusBarHeight==0?38:statusBarHeight;
	}

	private String shareUrl;
	private String shareSingerName;
	private String shareImageUrl;
	private Button shareButton;
	private ArtistInfoLoader singerColumnLoader;

	/**
	 * Every outcome except start shows a toast that includes the platform value; onStart does
	 * nothing.
	 */
	private UMShareListener shareListener = new UMShareListener() {
		@Override
		public void onStart(SHARE_MEDIA share_media) {

		}

		@Override
		public void onResult(SHARE_MEDIA platform) {
			Log.d("plat", "platform" + platform);
			Toast.makeText(getActivity(), platform + " 分享成功", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			Toast.makeText(getActivity(), platform + " 分享失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			Toast.makeText(getActivity(), platform + " 分享已取消", Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onStart() {
		super.onStart();

		DisplayMetrics outMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// Assumes the four tabs share the screen width equally; on a 1080px-wide screen each tab
		// is 270px, and the underline is placed under currentTab each time the fragment starts.
		final int tabWidth = outMetrics.widthPixels / 4;
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tabUnderline
				.getLayoutParams();
		lp.width = tabWidth - AppUtils2.dpToPx(getActivity(), 20);
		lp.leftMargin = currentTab * tabWidth + AppUtils2.dpToPx(getActivity(), 10);
		tabUnderline.setLayoutParams(lp);
	}

	/**
	 * Must be called before onCreateView; the id is read when the pages and the loader request are
	 * built, and the name is shown on the detail page before the loader returns.
	 */
	public void setSingerInfo(String singerId, String singerName)
	{
		this.singerId = singerId;
		this.singerName = singerName;
	}

	/**
	 * Supplies the callback directly, so onCreate does not fall back to the activity.
	 */
	public FragmentHomeSinger(MainPageCallback mainPageCallback){
		this.mainPageCallback = mainPageCallback;
	}
}
