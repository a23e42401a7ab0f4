/*
 * A search header row inflated from a layout, offering a search box and, in the default style, a
 * "more" area beside it. The uiType given at construction sets the margins and centering of the
 * search content and whether the more area shows, and it also decides the tip text in setTipText.
 * Clicks on either area are forwarded to an OnSearchViewClickListener, with a view marked selected
 * only while the callback runs.
 */
package com.britenia.zanplayer.view.pulltorefesh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britenia.zanplayer.utils.ScreenUtils;
import com.zms.android.R;

public class ChannelSearchAllView extends RelativeLayout {
    public interface OnSearchViewClickListener {
        void onSearchClick();

        void onMoreClick();
    }

    /**
     * UI_TYPE_DEFAULT shows the more area; UI_TYPE_SEARCH_ONLY hides it and centers the search
     * content.
     */
    public static final int UI_TYPE_DEFAULT = 1;
    public static final int UI_TYPE_SEARCH_ONLY = 2;

    private OnSearchViewClickListener searchViewClickListener;
    private View totalLayout;
    private View searchLayout;
    private View interNav;
    private LinearLayout searchContent;
    private TextView arrowTitle;
    private Context context;
    private int uiType;

    public ChannelSearchAllView(Context context) {
        super(context, null);
        init(context, null, UI_TYPE_DEFAULT);
    }

    public ChannelSearchAllView(Context context, int uiType) {
        super(context, null);
        init(context, null, uiType);
    }

    /**
     * Uses the default style, as the one-argument constructor does.
     */
    public ChannelSearchAllView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null, UI_TYPE_DEFAULT);
    }

    private void init(Context context, AttributeSet attrs, int uiType) {
        this.context = context;
        this.uiType = uiType;

        // Attaching to this view makes the layout's children children of this RelativeLayout, so
        // the margin rules below act on the inflated views directly.
        View v = LayoutInflater.from(context).inflate(R.layout.fragment_head_search, this, true);
        interNav = v.findViewById(R.id.inter_nav);
        searchLayout = v.findViewById(R.id.searchlayout);
        searchContent = (LinearLayout) v.findViewById(R.id.search_content);
        totalLayout = v.findViewById(R.id.totalLayout);
        arrowTitle = (TextView) v.findViewById(R.id.channel_arrow_title);

        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) searchContent.getLayoutParams();
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) searchLayout.getLayoutParams();
        // Search-only: the search content is centered with no left margin, and the search box gets
        // a 13dp right margin since the more area is gone. Default: an 11dp left margin with
        // vertical centering, no right margin, and the more area visible.
        if (uiType == UI_TYPE_SEARCH_ONLY) {
            if (lp1 != null) {
                lp1.leftMargin = 0;
                lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
            }
            if (lp2 != null)
                lp2.rightMargin = ScreenUtils.dipToPxFloat(context, 13.0F);
            totalLayout.setVisibility(View.GONE);
        } else {
            if (lp1 != null) {
                lp1.leftMargin = ScreenUtils.dipToPxFloat(context, 11.0F);
                lp1.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            if (lp2 != null)
                lp2.rightMargin = 0;
            totalLayout.setVisibility(View.VISIBLE);
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) interNav.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        setBackgroundResource(R.color.color_comm_bg);
        setListeners();
    }

    private void setListeners() {
        // Selection is set and cleared around the callback, so the selected look lasts only while
        // the listener runs; with no listener the click does nothing.
        searchLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchViewClickListener != null) {
                    v.setSelected(true);
                    searchViewClickListener.onSearchClick();
                    v.setSelected(false);
                }
            }
        });
        totalLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchViewClickListener != null) {
                    // Selection goes to the arrow child inside the more area, not to the clicked
                    // area itself.
                    View toCut = v.findViewById(R.id.more_right);
                    toCut.setSelected(true);
                    searchViewClickListener.onMoreClick();
                    toCut.setSelected(false);
                }
            }
        });
    }

    /**
     * Each call appends another 2-pixel bar aligned to the bottom edge, drawn over the content.
     */
    public void addDivider() {
        View divider = new View(getContext());
        divider.setBackgroundResource(R.drawable.devider_catergory);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2);
        params.addRule(ALIGN_PARENT_BOTTOM);
        divider.setLayoutParams(params);
        addView(divider, params);
    }

    @Override
    public RelativeLayout.LayoutParams generateDefaultLayoutParams() {
        return new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dipToPxFloat(context, 50.0F));
    }

    public void clearInterNavPadding() {
        interNav.setPadding(0, 0, 0, 0);
    }

    public OnSearchViewClickListener getOnSearchViewClickListener() {
        return searchViewClickListener;
    }

    public void setOnSearchViewClickListener(OnSearchViewClickListener searchViewClickListener) {
        this.searchViewClickListener = searchViewClickListener;
    }

    /**
     * In search-only style tipText is ignored and only the search label shows; otherwise the
     * search label and tipText fill the two slots of a formatted string resource.
     */
    public void setTipText(String tipText) {
        if (uiType == UI_TYPE_SEARCH_ONLY) {
            arrowTitle.setText(getResources().getString(R.string.search_btn_txt));
        } else {
            arrowTitle.setText(getResources().getString(R.string.fragment_more_video,
                            getResources().getString(R.string.search_btn_txt), tipText));
        }

    }
}
