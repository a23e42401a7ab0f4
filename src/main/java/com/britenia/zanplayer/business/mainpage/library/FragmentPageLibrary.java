/*
 * Hosts five sub-pages, albums, singer, song, video and box, in a ViewPager under a row of five
 * top tabs with a sliding underline. onCreateView reuses the sub-page fragments the activity's
 * fragment manager already holds when state is restored, otherwise creates them, then builds a
 * fixed five-page adapter, attaches a page-change listener and calls initTabs to hook up the tabs.
 * Tab clicks, swipe progress and the return to idle together keep currentPage, the one fully shown
 * tab icon and the underline's margin and width in step. A network receiver is registered from
 * onStart to onStop, though changes do nothing here.
 */
package com.britenia.zanplayer.business.mainpage.library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.mainpage.FragmentPageAlbums;
import com.britenia.zanplayer.business.mainpage.FragmentPageBox;
import com.britenia.zanplayer.business.mainpage.FragmentPageSinger;
import com.britenia.zanplayer.business.mainpage.FragmentPageSong;
import com.britenia.zanplayer.business.mainpage.FragmentPageVideo;
import com.britenia.zanplayer.utils.AppUtils2;
import com.britenia.zanplayer.utils.NetworkStatusReceiver;
import com.britenia.zanplayer.utils.log.LogUtils;
import com.britenia.zanplayer.widget.TopTabView;
import com.zms.android.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentPageLibrary extends BaseFragment implements NetworkStatusReceiver.Listener {

    private ViewPager viewPager;

    private FragmentPagerAdapter pagerAdapter;

    private FragmentManager fragmentManager = null;

    /**
     * The five sub-pages, either found in the activity's fragment manager on restore or created
     * fresh; the adapter returns them by position.
     */
    private FragmentPageAlbums albumsPage = null;
    private FragmentPageSong songPage = null;
    private FragmentPageSinger singerPage = null;
    private FragmentPageVideo videoPage = null;
    private FragmentPageBox boxPage = null;

    /**
     * Filled by initTabs in pager order, so index i is the tab for page i; the listeners below
     * rely on that.
     */
    private List<TopTabView> tabViews = new ArrayList<>();
    /**
     * Last page chosen by a tab click or reported by onPageSelected; the idle handler snaps the
     * highlight and underline to it.
     */
    private int currentPage;
    /**
     * While true, onPageScrolled leaves icon alpha and the underline alone.
     */
    private boolean scrollLocked = false;

    /**
     * Positioned only through its FrameLayout left margin and width.
     */
    private ImageView tabUnderline = null;

    private void initTabs(View view) {

        final TopTabView albumsTab = (TopTabView) view.findViewById(R.id.tab_albums);
        final TopTabView singerTab = (TopTabView) view.findViewById(R.id.tab_singer);
        final TopTabView songTab = (TopTabView) view.findViewById(R.id.tab_song);
        final TopTabView videoTab = (TopTabView) view.findViewById(R.id.tab_video);
        final TopTabView boxTab = (TopTabView) view.findViewById(R.id.tab_box);

        // The order of these adds is pager order 0 to 4, matching the adapter's getItem.
        tabViews.add(albumsTab);
        tabViews.add(singerTab);
        tabViews.add(songTab);
        tabViews.add(videoTab);
        tabViews.add(boxTab);

        albumsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab click clears every icon, shows its own, scrolls the pager smoothly and
                // sets currentPage, which the idle handler then uses to place the underline.
                resetTabAlpha();
                tabViews.get(0).setIconAlpha(1.0f);
                viewPager.setCurrentItem(0, true);
                currentPage = 0;

            }
        });

        singerTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabAlpha();
                tabViews.get(1).setIconAlpha(1.0f);
                viewPager.setCurrentItem(1, true);
                currentPage = 1;

            }
        });

        songTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabAlpha();
                tabViews.get(2).setIconAlpha(1.0f);
                viewPager.setCurrentItem(2, true);
                currentPage = 2;

            }
        });

        videoTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabAlpha();
                tabViews.get(3).setIconAlpha(1.0f);
                viewPager.setCurrentItem(3, true);
                currentPage = 3;

            }
        });

        boxTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTabAlpha();
                tabViews.get(4).setIconAlpha(1.0f);
                viewPager.setCurrentItem(4, true);
                currentPage = 4;

            }
        });

        // init tab
        viewPager.setCurrentItem(0, true);
        albumsTab.setIconAlpha(1.0f);

        // Posted because the tab's measured width is only known after layout. With a 200 px tab
        // and insets of 30 and 60 px from dpToPx, the underline starts at 30 px and is 140 px
        // wide, leaving 30 px on each side.
        albumsTab.post(new Runnable() {
            @Override
            public void run() {
                int w = albumsTab.getMeasuredWidth();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabUnderline.getLayoutParams();
                params.leftMargin = AppUtils2.dpToPx(getActivity(), 15.0f);
                params.width = w - AppUtils2.dpToPx(getActivity(), 30.0f);
                tabUnderline.setLayoutParams(params);
            }
        });
    }

    /**
     * Sets zero alpha on every tab icon so the caller can then raise exactly one.
     */
    private void resetTabAlpha() {
        for (int i = 0; i < tabViews.size(); i++) {
            tabViews.get(i).setIconAlpha(0.0f);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // get needed view
        View view = inflater.inflate(R.layout.fragment_page_library, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.fragment_container);
        // This manager is used both to look up restored sub-pages and to back the pager adapter.
        fragmentManager = getActivity().getSupportFragmentManager();
        albumsPage = null;
        songPage = null;
        singerPage = null;
        videoPage = null;
        boxPage = null;
        tabUnderline = view.findViewById(R.id.imageview_tabunderline);
        if (savedInstanceState != null) { // when resuming application, fragment manager already has this fragment's instance, get instance from manager
            LogUtils.error("when resuming application, fragment manager already has this fragment's instance, get instance from manager");
            for (Fragment fragment : fragmentManager.getFragments()) {
                if ((fragment instanceof FragmentPageAlbums)) {
                    albumsPage = (FragmentPageAlbums) fragment;
                    LogUtils.verbose("get FragmentPageAlbums instance");
                } else if ((fragment instanceof FragmentPageSong)) {
                    songPage = (FragmentPageSong) fragment;
                    LogUtils.verbose("get FragmentPageSong instance");
                } else if ((fragment instanceof FragmentPageSinger)) {
                    singerPage = (FragmentPageSinger) fragment;
                    LogUtils.verbose("get FragmentPageSinger instance");
                } else if ((fragment instanceof FragmentPageVideo)) {
                    videoPage = (FragmentPageVideo) fragment;
                    LogUtils.verbose("get FragmentPageRadio instance");
                } else if ((fragment instanceof FragmentPageBox)) {
                    boxPage = (FragmentPageBox) fragment;
                    LogUtils.verbose("get FragmentPageSong instance");
                }
            }
        }
        // If any of the five was not found, all five are replaced with new instances, so a partial
        // restore keeps none of the found ones.
        if (albumsPage == null || boxPage == null || singerPage == null || videoPage == null || songPage == null) {
            albumsPage = new FragmentPageAlbums();
            singerPage = new FragmentPageSinger();
            songPage = new FragmentPageSong();
            videoPage = new FragmentPageVideo();
            boxPage = new FragmentPageBox();
        }
        // Maps positions 0 to 4 to albums, singer, song, video and box; any other position yields
        // null, and getCount is fixed at 5.
        pagerAdapter = new FragmentPagerAdapter(fragmentManager) {

            @Override
            public Fragment getItem(int arg0) {
                switch (arg0) {
                    case 0:
                        return albumsPage;
                    case 1:
                        return singerPage;
                    case 2:
                        return songPage;
                    case 3:
                        return videoPage;
                    case 4:
                        return boxPage;

                    default:
                        break;
                }
                return null;
            }

            @Override
            public int getCount() {
                return 5;
            }
        };
        pagerAdapter.notifyDataSetChanged();
        // A limit of 5 on each side covers all five pages, so swiping does not tear any of them
        // down.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
                // Only once the pager is idle do the highlight and underline snap to currentPage.
                // Example: currentPage 2, 200 px tabs and insets of 30 and 60 px give leftMargin
                // 200 * 2 + 30 = 430 and width 140.
                if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
                    if (currentPage >= 0 && currentPage <= 5) {
                        resetTabAlpha();
                        tabViews.get(currentPage).setIconAlpha(1.0f);
                        viewPager.setCurrentItem(currentPage, true);
                        int pageWidth = tabViews.get(currentPage).getMeasuredWidth();
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabUnderline.getLayoutParams();
                        params.leftMargin = pageWidth * currentPage + AppUtils2.dpToPx(getActivity(), 15.0f);
                        params.width = pageWidth - AppUtils2.dpToPx(getActivity(), 30.0f);
                        tabUnderline.setLayoutParams(params);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                if (scrollLocked) {
                    return;
                }

                // arg0 is the page on the left and arg1 the fraction scrolled toward the next.
                // Example: arg0 1, arg1 0.25 with 200 px tabs sets the singer icon to 0.75, the
                // song icon to 0.25 and leftMargin (int)(200 * 1.25) + 30 = 280. Offsets of
                // exactly 0 or 1 are skipped, leaving final placement to the idle handler.
                if (arg0 >= 0 && arg0 < tabViews.size()
                        && arg1 > 0 && arg1 < 1.0d) {
                    TopTabView left = tabViews.get(arg0);
                    left.setIconAlpha(1 - arg1);

                    int right_index = arg0 + 1;
                    // The last page has no right neighbour, so only its own icon fades.
                    if (right_index >= 0 && right_index <= tabViews.size() - 1) {
                        TopTabView right = tabViews.get(right_index);
                        right.setIconAlpha(arg1);
                    }

                    //set tab underline
                    int pageWidth = left.getMeasuredWidth();
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabUnderline.getLayoutParams();
                    params.leftMargin = (int) (pageWidth * (arg0 + arg1)) + AppUtils2.dpToPx(getActivity(), 15.0f);
                    params.width = pageWidth - AppUtils2.dpToPx(getActivity(), 30.0f);
                    tabUnderline.setLayoutParams(params);
                }
            }

            @Override
            public void onPageSelected(int pos) {
                // Records the new page for the idle handler; for a swipe the pager reports it
                // before settling to idle.
                currentPage = pos;
            }
        });

        initTabs(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is made on each onStart. onStop unregisters that same instance and clears it, so
        // the two must stay paired.
        networkReceiver = new NetworkStatusReceiver(this);
        NetworkStatusReceiver.register(getActivity(), networkReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        NetworkStatusReceiver.unregister(getActivity(), networkReceiver);
        networkReceiver = null;
    }

    private NetworkStatusReceiver networkReceiver;

    @Override
    public void onUnknownNetwork() {

    }

    /**
     * Network changes are not acted on here; the singer, song and video pages each register their
     * own receiver and release their columns.
     */
    @Override
    public void onNetworkChanged(String networkType) {

    }
}
