/*
 * Builds the recommend tab: a banner carousel at the top, a row of five category shortcuts, then
 * six ColumnTemplateView modules loaded with fixed number pairs. Banner data is fetched through a
 * Retrofit SongApi on RxJava's io scheduler and delivered on the main thread to
 * BannerView.setImages. The subscription is kept in bannerDisposable and disposed in
 * onDestroyView. Banner clicks are dispatched by their type code, and category clicks open a
 * filter page through activityCallback. As on the other tabs, a NetworkStatusReceiver registered
 * in onResume releases all six modules on a network change.
 */
package com.britenia.zanplayer.business.mainpage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.britenia.zanplayer.api.model.BannerItemModel;
import com.britenia.zanplayer.api.model.BannerListModel;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.column.BannerView;
import com.britenia.zanplayer.business.column.ColumnItem;
import com.britenia.zanplayer.business.column.ColumnTemplateView;
import com.britenia.zanplayer.business.search.H5WebActivity;
import com.britenia.zanplayer.main.MainActivity;
import com.britenia.zanplayer.utils.NetworkStatusReceiver;
import com.britenia.zanplayer.utils.log.LogUtils;
import com.zms.android.R;

import app.config.SongApi;
import app.network.ssl.RetrofitFactory;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * "推荐" 分页
 */
public class FragmentPageRecommend extends BaseFragment implements NetworkStatusReceiver.Listener, View.OnClickListener {

    private NetworkStatusReceiver networkReceiver;

    private int pageType = 1;

    // Banner 的 type 字段取值
    private final int BANNER_TYPE_H5 = 2201;
    private final int BANNER_TYPE_ALBUM = 2202;
    private final int BANNER_TYPE_SINGER = 2203;
    private final int BANNER_TYPE_VIDEO = 2204;
    private final int BANNER_TYPE_RADIO = 2205;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_recommend, container, false);
        LinearLayout layoutContainer = (LinearLayout)view.findViewById(R.id.framelayout_container);

        // 1.Banner
        banner = new BannerView(getActivity());
        // The banner gets these FrameLayout params while its parent is a LinearLayout.
        // ViewGroup.addView converts params that fail its check through generateLayoutParams,
        // keeping the width and height values.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutContainer.addView(banner, params);
        // Must run after banner is assigned, since it sets the click listener and starts the
        // banner request.
        setupBanner();

        // 2.分类
        addCategoryView(inflater, container, layoutContainer);

        // The six modules follow the banner and the category row, in the order they are added.
        moduleFirst = new ColumnTemplateView(getActivity());
        moduleFirst.loadModule(getActivity(), activityCallback, 20, 4);
        layoutContainer.addView(moduleFirst);

        moduleSecond = new ColumnTemplateView(getActivity());
        moduleSecond.loadModule(getActivity(), activityCallback, 1, 1);
        layoutContainer.addView(moduleSecond);

        moduleThird = new ColumnTemplateView(getActivity());
        moduleThird.loadModule(getActivity(), activityCallback, 6, 2);
        layoutContainer.addView(moduleThird);

        moduleFourth = new ColumnTemplateView(getActivity());
        moduleFourth.loadModule(getActivity(), activityCallback, 3, 1);
        layoutContainer.addView(moduleFourth);


        moduleFifth = new ColumnTemplateView(getActivity());
        moduleFifth.loadModule(getActivity(), activityCallback, 15, 6);
        layoutContainer.addView(moduleFifth);

        moduleSixth = new ColumnTemplateView(getActivity());
        moduleSixth.loadModule(getActivity(), activityCallback, 10, 3);
        layoutContainer.addView(moduleSixth);

        return view;
    }

    ColumnTemplateView moduleFirst;
    ColumnTemplateView moduleSecond;
    ColumnTemplateView moduleThird;
    ColumnTemplateView moduleFourth;
    ColumnTemplateView moduleFifth;
    ColumnTemplateView moduleSixth;

    @Override
    public void onResume() {
        super.onResume();

        networkReceiver = new NetworkStatusReceiver(this);
        NetworkStatusReceiver.register(getActivity(), networkReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();

        NetworkStatusReceiver.unregister(getActivity(), networkReceiver);
        networkReceiver = null;
    }

    @Override
    public void onDestroyView() {
        // Disposing stops a pending banner response from calling setImages after the view is gone.
        // Nulling the field avoids a second dispose.
        if (bannerDisposable != null) {
            bannerDisposable.dispose();
            bannerDisposable = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onNetworkChanged(String networkInfo) {
        // Depends on onCreateView having set all six fields before the receiver was registered in
        // onResume.
        moduleFirst.release();
        moduleSecond.release();
        moduleThird.release();
        moduleFourth.release();
        moduleFifth.release();
        moduleSixth.release();
    }

    @Override
    public void onUnknownNetwork() {
    }

    private LinearLayout singerLayout;
    private LinearLayout albumLayout;
    private LinearLayout videoLayout;
    private LinearLayout spiritualLayout;
    private LinearLayout boxLayout;

    private void addCategoryView(LayoutInflater inflater, ViewGroup container, LinearLayout layoutContainer) {
        // Inflated against container only for layout parameters, without attaching it. The view is
        // then added to layoutContainer with full width and wrapped height.
        View view = inflater.inflate(R.layout.recommend_category, container, false);
        layoutContainer.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        singerLayout = (LinearLayout) view.findViewById(R.id.ll_singer);
        albumLayout = (LinearLayout) view.findViewById(R.id.ll_album);
        videoLayout = (LinearLayout) view.findViewById(R.id.ll_ll_video);
        spiritualLayout = (LinearLayout) view.findViewById(R.id.ll_spiratual);
        boxLayout = (LinearLayout) view.findViewById(R.id.ll_box);
        singerLayout.setOnClickListener(this);
        albumLayout.setOnClickListener(this);
        videoLayout.setOnClickListener(this);
        spiritualLayout.setOnClickListener(this);
        boxLayout.setOnClickListener(this);
    }

    private BannerView banner;

    private Disposable bannerDisposable;

    // Banner点击监听事件，根据banner的type字段跳转
    public void setupBanner() {
        banner.setOnBannerItemClickListener(new BannerView.OnBannerItemClickListener() {
            @Override
            public void onBannerItemClick(BannerItemModel item) {
                // Clicks are ignored when the fragment is detached or the item is null.
                if (getActivity() == null || item == null) return;

                ColumnItem columnItem = new ColumnItem();
                int type = item.getType();

                // Compared against the type constants in a fixed order. A type matching none of
                // them does nothing. For example, 2204 opens the video page with the banner link
                // as videoId.
                if (type == BANNER_TYPE_H5) {
                    H5WebActivity.start(getActivity(), item.getLink(), item.getName(), item.getPicUrl());
                } else if (type == BANNER_TYPE_SINGER) {
                    columnItem.artistId = item.getLink();
                    columnItem.artistName = item.getName();
                    // activityCallback is not null-checked here, unlike on the mine tab.
                    activityCallback.openPage(MainActivity.TYPE_SINGER, columnItem);
                } else if (type == BANNER_TYPE_VIDEO) {
                    columnItem.videoId = item.getLink();
                    columnItem.videoTitle = item.getName();
                    activityCallback.openPage(MainActivity.TYPE_VIDEO, columnItem);
                } else if (type == BANNER_TYPE_ALBUM) {
                    columnItem.albumId = item.getLink();
                    columnItem.albumTitle = item.getName();
                    activityCallback.openPage(MainActivity.TYPE_ALBUM, columnItem);
                } else if (type == BANNER_TYPE_RADIO) {
                    // The radio page ignores the item's link and name.
                    activityCallback.openRadio();
                }
            }
        });
        // Runs once per view creation and assigns a new subscription to bannerDisposable each
        // time.
        loadBanners();
    }

    private void loadBanners() {
        LogUtils.debug("getBannerListData...");

        SongApi songApi = RetrofitFactory.create(SongApi.class);
        bannerDisposable = songApi.getBanners()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BannerListModel>() {
                    @Override
                    public void accept(BannerListModel bannerListModel) throws Exception {
                        // Hands the list from the response to the banner unchanged.
                        banner.setImages(bannerListModel.getItems());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Errors are only logged, and the banner keeps whatever images it already
                        // had.
                        LogUtils.debug("exception..." + throwable.toString());
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // Each category entry calls openFilter with a fixed type and parameter string. ll_spiratual
        // shares TYPE_ALBUM with ll_album and differs only by its parameter string.
        switch (view.getId()) {
            case R.id.ll_singer:
                activityCallback.openFilter(MainActivity.TYPE_SINGER, "");
                break;
            case R.id.ll_album:
                activityCallback.openFilter(MainActivity.TYPE_ALBUM, "");
                break;
            case R.id.ll_spiratual:
                activityCallback.openFilter(MainActivity.TYPE_ALBUM, "type=0&lang=0&genre=409&initial=0&sort=0");
                break;
            case R.id.ll_ll_video:
                activityCallback.openFilter(MainActivity.TYPE_VIDEO, "");
                break;
            case R.id.ll_box:
                // The box entry passes its parameter string to openFilter; the singer, album and
                // video entries pass an empty string.
                activityCallback.openFilter(MainActivity.TYPE_BOX, "isshow=1");
                break;
        }
    }
}
