/*
 * Renders the edge indicator of a pull-to-refresh list in one of two forms, chosen by constructor.
 * The three-label constructor builds a text, arrow and progress bar view whose label and arrow
 * rotation follow the pull, release and refreshing states; the two-argument one builds a loading
 * animation plus an optional banner image. Each show and set method branches on isModeSupported
 * between the label views and the loading view. setThemeUrl reports the banner appearing or
 * vanishing to an OnSizeChangeListener.
 */
package com.britenia.zanplayer.view.pulltorefesh;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.britenia.zanplayer.utils.ScreenUtils;
import com.britenia.zanplayer.view.LoadingView;
import com.britenia.zanplayer.view.TXImageView;
import com.zms.android.R;

public class PullToRefreshHeader extends FrameLayout {
    public static final int MODE_HEADER = 0;
    public static final int MODE_FOOTER = 1;

    public interface OnSizeChangeListener {
        public void onSizeChanged(boolean isShow);
    }

    private OnSizeChangeListener sizeChangeListener;
    /**
     * The mode value chosen by the caller; particular values pick the starting look in the
     * three-label constructor and decide isModeSupported for the loading-view form.
     */
    private final int mode;
    /**
     * Fixed per constructor: MODE_HEADER for the three-label form, MODE_FOOTER for the
     * loading-view form; it is the first test in isModeSupported.
     */
    private final int viewType;
    private int screenWidth;
    private TXImageView portraitView;
    private LoadingView loadingView;
    private TextView labelView;
    private ImageView arrowImage;
    private ProgressBar progressBar;
    private String currentThemeUrl;

    private Animation flipUpAnimation;
    private Animation flipDownAnimation;

    private String pullLabel;
    private String releaseLabel;
    private String refreshingLabel;

    private String atLastPageLabel;
    private String clickRetryLabel;

    /**
     * Loading-view form: only the banner image and loading view are looked up, and the screen
     * width is recorded for sizing the banner; the label, arrow, progress bar and animations are
     * not set here.
     */
    public PullToRefreshHeader(Context context, final int mode) {
        super(context);
        this.viewType = MODE_FOOTER;
        this.mode = mode;
        screenWidth = ScreenUtils.getScreenWidth(context);

        View rootView = LayoutInflater.from(context).inflate(R.layout.pulldown_refresh_view, this, true);
        portraitView = (TXImageView) rootView.findViewById(R.id.portrait_view);
        loadingView = (LoadingView) rootView.findViewById(R.id.view_4_loading);
    }

    public PullToRefreshHeader(Context context, final int mode, String releaseLabel, String pullLabel,
            String refreshingLabel) {
        super(context);
        this.viewType = MODE_HEADER;
        this.mode = mode;

        View rootView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, true);
        rootView.findViewById(R.id.pull_to_refresh_area);
        labelView = (TextView) rootView.findViewById(R.id.pull_to_refresh_text);
        arrowImage = (ImageView) rootView.findViewById(R.id.pull_to_refresh_image);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pull_to_refresh_progress);

        final LinearInterpolator interpolator = new LinearInterpolator();
        // Turns the arrow half a turn about its center; flipDown turns it back, and fillAfter
        // holds the final angle between state changes.
        flipUpAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipUpAnimation.setInterpolator(interpolator);
        flipUpAnimation.setDuration(300L);
        flipUpAnimation.setFillAfter(true);

        flipDownAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setInterpolator(interpolator);
        flipDownAnimation.setDuration(300L);
        flipDownAnimation.setFillAfter(true);

        this.releaseLabel = releaseLabel;
        this.pullLabel = pullLabel;
        this.refreshingLabel = refreshingLabel;

        atLastPageLabel = context.getResources().getString(R.string.at_last_page);
        clickRetryLabel = context.getResources().getString(R.string.click_retry);

        // Mode 33 starts with the pull label and an upward arrow; modes 20 and 36 start with only
        // the progress bar visible; any other mode gets a downward arrow and keeps the layout's
        // own label text.
        if (mode == 33) {
            labelView.setText(pullLabel);
            arrowImage.setImageResource(R.drawable.pulltorefresh_up_arrow);
        } else if (mode == 20 || mode == 36) {
            labelView.setVisibility(View.GONE);
            arrowImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            arrowImage.setImageResource(R.drawable.pulltorefresh_down_arrow);
        }
    }

    /**
     * True for every three-label instance, and for a loading-view instance only when its mode is
     * 33, 36 or 20; the state and styling methods use this to choose which views to drive.
     */
    private boolean isModeSupported() {
        if (viewType == MODE_HEADER) {
            return true;
        }
        if (mode == 33 || mode == 36 || mode == 20) {
            return true;
        }
        return false;
    }

    public void showPullLabel() {
        if (isModeSupported()) {
            labelView.setText(pullLabel);
            arrowImage.clearAnimation();
            arrowImage.startAnimation(flipDownAnimation);
        } else {
            loadingView.hide();
        }
    }

    /**
     * Hides the label and the arrow, stopping any running rotation first, and leaves only the
     * progress bar; showNormalState reverses this.
     */
    public void showLoading() {
        if (isModeSupported()) {
            labelView.setVisibility(View.GONE);
            arrowImage.clearAnimation();
            arrowImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            loadingView.startLoading();
        }
    }

    public void showReleaseState() {
        if (isModeSupported()) {
            labelView.setText(releaseLabel);
            arrowImage.clearAnimation();
            arrowImage.startAnimation(flipUpAnimation);
        } else {
            loadingView.show();
        }
    }

    /**
     * Restores the label, arrow and pull text after the loading, retry or last-page states, which
     * hide the arrow; the arrow keeps whatever angle its last rotation left.
     */
    public void showNormalState() {
        if (isModeSupported()) {
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(pullLabel);
            arrowImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            loadingView.stopLoading();
            loadingView.hide();
        }
    }

    /**
     * Unlike the pull states, retry and last-page have no branch for the loading-view form, so
     * there they change nothing.
     */
    public void showRetry() {
        if (isModeSupported()) {
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(clickRetryLabel);
            arrowImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    public void showAtLastPage() {
        if (isModeSupported()) {
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(atLastPageLabel);
            arrowImage.clearAnimation();
            arrowImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the loading view when the label form is not in use and one exists, else this view
     * itself.
     */
    public View getMeasureView() {
        if (isModeSupported()) {
            return this;
        } else if (loadingView != null) {
            return loadingView;
        }
        return this;
    }

    /**
     * Acts only when the URL changes: empty to empty, or the same non-empty URL again, does
     * nothing. Going from empty to a URL loads the image into a banner screenWidth wide and a
     * third as tall, e.g. 1080 by 360, shows it and reports onSizeChanged(true); going back to
     * empty hides it and reports false. Swapping one URL for another reloads the image with no
     * visibility change or callback. The show, hide and callback steps run only when a listener is
     * set.
     */
    public void setThemeUrl(String themeUrl) {
        boolean isthemeUrlEmpty = TextUtils.isEmpty(currentThemeUrl);
        boolean istargetUrlEmpty = TextUtils.isEmpty(themeUrl);
        if (isthemeUrlEmpty != istargetUrlEmpty
                || (!isthemeUrlEmpty && !istargetUrlEmpty && !themeUrl.equals(currentThemeUrl))) {
            currentThemeUrl = themeUrl;
            if (!TextUtils.isEmpty(currentThemeUrl)) {
                LayoutParams lp = new LayoutParams(screenWidth, screenWidth / 3);
                portraitView.setLayoutParams(lp);
                portraitView.loadImage(currentThemeUrl, R.drawable.default_bg_transparent, true);
                if ((isthemeUrlEmpty != istargetUrlEmpty) && sizeChangeListener != null) {
                    portraitView.setVisibility(View.VISIBLE);
                    sizeChangeListener.onSizeChanged(true);
                }
            } else {
                if ((isthemeUrlEmpty != istargetUrlEmpty) && sizeChangeListener != null) {
                    portraitView.setVisibility(View.GONE);
                    sizeChangeListener.onSizeChanged(false);
                }
            }
        }
    }

    /**
     * Requires layout params, as when the view is already in a parent; the new height applies on
     * the next layout pass.
     */
    public void setHeight(int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.height = height;
        requestLayout();
    }

    public void setInternalText(String lable) {
        if (isModeSupported()) {
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(lable);
            arrowImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setOnSizeChangeListener(OnSizeChangeListener sizeChangeListener) {
        this.sizeChangeListener = sizeChangeListener;
    }

    public void setPullLabel(String pullLabel) {
        this.pullLabel = pullLabel;
    }

    public void setRefreshingLabel(String refreshingLabel) {
        this.refreshingLabel = refreshingLabel;
    }

    public void setReleaseImg(int releaseImg) {
        if (isModeSupported()) {
            arrowImage.setImageResource(releaseImg);
        }
    }

    public void setReleaseLabel(String releaseLabel) {
        this.releaseLabel = releaseLabel;
    }

    public void setTextColor(int color) {
        if (isModeSupported()) {
            labelView.setTextColor(color);
        }
    }

    public void setTextSize(float size) {
        if (isModeSupported()) {
            labelView.setTextSize(size);
        }
    }

    /**
     * Passes the visibility to the loading view and banner first, so hiding the header hides them
     * too; the null checks cover the three-label form, which never sets them.
     */
    @Override
    public void setVisibility(int visibility) {
        if (loadingView != null) {
            loadingView.setVisibility(visibility);
        }
        if (portraitView != null) {
            portraitView.setVisibility(visibility);
        }
        super.setVisibility(visibility);
    }

    public void setWidth(int width) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = width;
        requestLayout();
    }

}
