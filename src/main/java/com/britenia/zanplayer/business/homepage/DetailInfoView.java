package com.britenia.zanplayer.business.homepage;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zms.android.R;

/**
 * The text page the album, box and singer pages share: a name, a subtitle, an info line and an
 * intro.
 */
public class DetailInfoView extends LinearLayout {

    private TextView nameText;
    private TextView subtitleText;
    private TextView infoText;
    private TextView introText;

    public DetailInfoView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_detail_info, this);
        nameText = (TextView) findViewById(R.id.textview_detail_name);
        subtitleText = (TextView) findViewById(R.id.textview_detail_subtitle);
        infoText = (TextView) findViewById(R.id.textview_detail_info);
        introText = (TextView) findViewById(R.id.textview_detail_intro);
    }

    public void setName(String name) {
        nameText.setText(name);
    }

    /**
     * Fills the page and returns its height at the screen's width, which the page that holds it
     * reads to size its ViewPager.
     */
    protected int fill(String name, String subtitle, String info, String intro) {
        nameText.setText(name);
        subtitleText.setText(subtitle);
        infoText.setText(info);
        introText.setText(intro);
        int width = getResources().getDisplayMetrics().widthPixels;
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return getMeasuredHeight();
    }
}
