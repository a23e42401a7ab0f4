/*
 * Serves a fixed list of fragments to a pager and styles a row of tab buttons so the chosen one
 * stands out. Index i in the button list and in the fragment list refer to the same tab. A click
 * is mapped from the button's view id to its index, the buttons are restyled, and
 * MainActivity.selectTab receives the index. Both constructors style tab 0 first, then attach this
 * adapter as each button's click listener.
 */
package com.britenia.zanplayer.business.mainpage;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.britenia.zanplayer.main.MainActivity;
import com.zms.android.R;

import java.util.ArrayList;
import java.util.List;

public class MainTabAdapter extends FragmentPagerAdapter implements View.OnClickListener {
    private List<Fragment> fragments;
    private List<RelativeLayout> tabButtons = new ArrayList<>();
    private MainActivity activity;
    /**
     * Color resource ids, resolved through the activity's resources in selectTab; the second
     * constructor can replace them and the text size.
     */
    private int selectedColor = R.color.white;
    private int normalColor = R.color.title_nav_normal_color;
    private int tabTextSize = 19;

    public MainTabAdapter(MainActivity activity, List<Fragment> fragments, List<RelativeLayout> rl_buttons) {
        super(activity.getSupportFragmentManager());
        this.fragments = fragments;
        this.tabButtons = rl_buttons;
        this.activity = activity;
        // Needs activity and tabButtons assigned above; it only restyles the buttons and does not
        // call activity.selectTab.
        selectTab(0);
        for (int i = 0; i < rl_buttons.size(); i++) {
            rl_buttons.get(i).setOnClickListener(this);
        }
    }

    public MainTabAdapter(MainActivity activity, List<Fragment> fragments,
                   List<RelativeLayout> rl_buttons, int selectedColor, int normalColor, int textSize) {
        super(activity.getSupportFragmentManager());
        this.fragments = fragments;
        this.tabButtons = rl_buttons;
        this.activity = activity;
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;
        this.tabTextSize = textSize;
        selectTab(0);
        for (int i = 0; i < rl_buttons.size(); i++) {
            rl_buttons.get(i).setOnClickListener(this);
        }
    }

    /**
     * Linear search by view id; an id matching no button gives 0, so such a click selects the
     * first tab.
     */
    private int indexOfTab(int tabId) {
        for (int i = 0; i < tabButtons.size(); i++) {
            if (tabButtons.get(i).getId() == tabId) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public Fragment getItem(int arg0) {
        return fragments.get(arg0);
    }

    private int currentIndex;

    public Fragment getCurrentFragment() {
        return fragments.get(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public int getCount() {
        // A null fragment list counts as zero pages.
        return fragments != null ? fragments.size() : 0;
    }

    public void selectTab(final int index) {
        Animation over_anim = AnimationUtils.loadAnimation(activity, R.anim.scale);
        over_anim.setFillAfter(true);
        final Animation over_anim_2 = AnimationUtils.loadAnimation(activity, R.anim.scale_small);
        over_anim_2.setFillAfter(true);
        for (int i = 0; i < tabButtons.size(); i++) {
            // Each button must contain a TextView tagged "tv", or the calls below fail on null.
            // With the default size 19 the chosen tab gets 21 and the rest 19, in scaled pixels as
            // TextView.setTextSize(float) uses; an index outside the list leaves every tab normal.
            TextView tv_text = tabButtons.get(i).findViewWithTag("tv");
            if (i == index) {
                tv_text.setTextColor(activity.getResources().getColor(selectedColor));
                tv_text.setTextSize(tabTextSize + 2);
            } else {
                tv_text.setTextColor(activity.getResources().getColor(normalColor));
                tv_text.setTextSize(tabTextSize);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int index = indexOfTab(v.getId());
        selectTab(index);
        activity.selectTab(index);
    }

}
