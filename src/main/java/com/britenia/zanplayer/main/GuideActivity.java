/*
 * First-run guide that pages through three full-screen images and records that the guide was seen.
 * onCreate checks two preferences, a first-launch flag and the stored guide version, and when this
 * guide version was already seen it starts FlickerActivity and finishes. It then builds two plain
 * pages plus a last page with a finish button, gives each page its image, adds one indicator dot
 * per image and attaches GuidePagerAdapter, while onPageSelected keeps exactly one dot enabled.
 * The finish button writes both preferences and opens MainActivity.
 */
package com.britenia.zanplayer.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.utils.AppUtils2;
import com.britenia.zanplayer.utils.PrefUtils;
import com.britenia.zanplayer.utils.log.LogUtils;
import com.zms.android.R;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements OnPageChangeListener {

    /**
     * Compared with the stored guide_version: the skip needs the stored value to be at least this,
     * so raising it shows the guide again to users who saw an older one.
     */
    public static final int GUIDE_VERSION = 3;
    public static final String VERSION_KEY = "guide_version";

    private static final int[] guideImageIds = new int[]{
            R.drawable.guide_1,
            R.drawable.guide_2,
            R.drawable.guide_3};

    private ViewPager guidePager;
    private GuidePagerAdapter pagerAdapter;
    private List<View> pageList;
    /**
     * One page per image except the last, which is the separate finish page, so with three images
     * this holds two views.
     */
    private View[] pageViews = new View[guideImageIds.length - 1];
    private LinearLayout dotGroup;
    private ImageView[] dotViews = new ImageView[guideImageIds.length];
    private View finishPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); //全屏
        setContentView(R.layout.activity_guide);
        // The guide is skipped only when both hold: the first-launch flag (default true) is false,
        // and the stored version (default 0) is at least GUIDE_VERSION. Example: stored 2 against
        // GUIDE_VERSION 3 shows the guide again.
        if (!PrefUtils.getBoolean(ZanplayerApplication.getApp(), "is_first_launch", true) &&
                GUIDE_VERSION <= PrefUtils.getInt(GuideActivity.this, VERSION_KEY, 0)) {  //非第一次启动且已看过当前版本引导页, 直接进入FlickerActivity
            LogUtils.info("It's not the first time to launch");
            Intent it = new Intent();
            it.setClass(this, FlickerActivity.class);
            startActivity(it);
            finish();
        }
        LayoutInflater inflater = getLayoutInflater();
        pageList = new ArrayList<View>();
        for (int i = 0; i < pageViews.length; i++) {
            pageViews[i] = inflater.inflate(R.layout.viewpaper_normal, null);
            pageList.add(pageViews[i]);
        }
        finishPage = inflater.inflate(R.layout.viewpaper_with_button, null);
        Button finishBtn = (Button) finishPage.findViewById(R.id.buttonFinishGuide);
        finishBtn.setOnClickListener(new OnClickListener() { //引导结束进入主页
            public void onClick(View v) {
                // Both preferences are written before leaving, so the next launch passes the skip
                // check in onCreate.
                PrefUtils.putBoolean(
                        ZanplayerApplication.getApp(), "is_first_launch", false);
                PrefUtils.putInt(GuideActivity.this, VERSION_KEY, GUIDE_VERSION);
                Intent it = new Intent();
                it.setClass(GuideActivity.this, MainActivity.class);
                startActivity(it);
                finish();
            }
        });
        pageList.add(finishPage);
        // pageList has as many entries as guideImageIds, so page i takes image i; adding or
        // removing an image keeps this in step because pageViews is sized from the same array.
        for (int i = 0; i < pageList.size(); i++) {
            ImageView imageView = (ImageView) pageList.get(i).findViewById(R.id.imageViewGuidePaper);
            imageView.setImageResource(guideImageIds[i]);
        }


        //添加指示条的点
        dotGroup = (LinearLayout) findViewById(R.id.dotGroup);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < guideImageIds.length; i++) {
            ImageView dotView = new ImageView(this);
            dotView.setImageDrawable(getResources().getDrawable(R.drawable.guide_dot));
            if (i != 0) {
                params.leftMargin = AppUtils2.dpToPx(this, 9.0F);
            }
            dotView.setLayoutParams(params);
            // Dots start disabled and the one for page 0 is enabled below; onPageSelected moves
            // the enabled state as pages change.
            dotView.setEnabled(false);
            dotGroup.addView(dotView);
            dotViews[i] = dotView;
        }
        dotViews[0].setEnabled(true);

        //设置适配器
        guidePager = (ViewPager) findViewById(R.id.guidePages);
        pagerAdapter = new GuidePagerAdapter(pageList);
        guidePager.setAdapter(pagerAdapter);
        guidePager.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        //设置点的位置
        dotViews[arg0].setEnabled(true);
        for (int i = 0; i < dotViews.length; i++) {
            if (i != arg0) {
                dotViews[i].setEnabled(false);
            }
        }
    }

    private class GuidePagerAdapter extends PagerAdapter {

        /**
         * Holds the prebuilt page views; instantiateItem adds the view at a position to the pager
         * and returns that same view as the key, which is why isViewFromObject compares by
         * identity.
         */
        private List<View> pages;

        public GuidePagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(pages.get(arg1));
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(pages.get(arg1));
            return pages.get(arg1);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }
}
