/*
 * A three-dot loading indicator that slides in and out vertically and pulses its dots in turn.
 * show and hide run the slide animations on the whole view. startLoading posts DotsRunnable to a
 * Handler, which animates dot1, dot2 and dot3 in rotation every 350 ms while running is true.
 * stopLoading clears the flag, the dot animations and any pending post. The view starts invisible,
 * and hide leaves it moved out of sight rather than changing its visibility.
 */
package com.britenia.zanplayer.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zms.android.R;

public class LoadingView extends FrameLayout {

    /**
     * Takes dotIndex modulo 3 to pick the dot, so indexes 0, 1, 2, 3 animate dot1, dot2, dot3,
     * dot1. It reschedules itself only while running is set, so clearing the flag ends the cycle
     * after the current run.
     */
    final class DotsRunnable implements Runnable {
        public void cancel() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {

            dotIndex = dotIndex % 3;
            int dotCount = dotIndex;
            switch (dotCount) {

                case 1:
                    dot2.clearAnimation();
                    dot2.startAnimation(dot2Anim);
                    break;

                case 2:
                    dot3.clearAnimation();
                    dot3.startAnimation(dot3Anim);
                    break;

                case 0:
                    dot1.clearAnimation();
                    dot1.startAnimation(dot1Anim);
                    break;
            }

            if (running) {
                // Posts the next step, then advances dotIndex; the index is brought back into
                // range at the start of each run.
                handler.postDelayed(this, 350);
                dotIndex++;
            }
        }
    }

    private ImageView dot1;
    private ImageView dot2;
    private ImageView dot3;
    private DotsRunnable dotsRunnable;
    private int dotIndex = 0;
    private boolean running = false;

    private Animation slideInAnim;
    private Animation slideOutAnim;
    private Animation dot1Anim;
    private Animation dot2Anim;
    private Animation dot3Anim;
    private Context context;
    /**
     * A Handler built with no arguments uses the looper of the thread that constructs the view, so
     * the runnable runs on that thread.
     */
    private final Handler handler = new Handler();

    public LoadingView(Context context) {
        super(context);
        initView(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * Inflates the dot layout into this frame; the view stays hidden until show is called.
     */
    private void initView(Context context, AttributeSet attrs) {
        this.context = context;

        View view = LayoutInflater.from(context).inflate(
                R.layout.loading_animation_view, this, true);

        dot1 = (ImageView)view.findViewById(R.id.loading_img1);
        dot2 = (ImageView)view.findViewById(R.id.loading_img2);
        dot3 = (ImageView)view.findViewById(R.id.loading_img3);

        setVisibility(View.INVISIBLE);
        createAnimations();
    }

    private void createAnimations() {

        LinearInterpolator interpolator = new LinearInterpolator();

        // Slides in from one view height above its place to its final position over 300 ms. Fill
        // before keeps the start offset applied until the animation begins.
        slideInAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,
                0,
                Animation.RELATIVE_TO_SELF,
                0,
                Animation.RELATIVE_TO_SELF,
                -1,
                Animation.RELATIVE_TO_SELF,
                0
                );
        slideInAnim.setInterpolator(interpolator);
        slideInAnim.setDuration(300);
        slideInAnim.setFillBefore(true);
        slideInAnim.setFillAfter(false);
        slideInAnim.setFillEnabled(true);

        // Slides up by one view height over 300 ms and, with fill after, stays there. This is how
        // hide keeps the view out of sight while it stays VISIBLE.
        slideOutAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,
                0,
                Animation.RELATIVE_TO_SELF,
                0,
                Animation.RELATIVE_TO_SELF,
                0,
                Animation.RELATIVE_TO_SELF,
                -1);
        slideOutAnim.setInterpolator(interpolator);
        slideOutAnim.setDuration(300);
        slideOutAnim.setFillAfter(true);

        dot1Anim = loadDotAnimation();
        dot2Anim = loadDotAnimation();
        dot3Anim = loadDotAnimation();
    }

    /**
     * Loads a separate Animation for each dot so each can run its own copy at its own time.
     */
    private Animation loadDotAnimation() {
        return AnimationUtils
                .loadAnimation(context, R.anim.loading_item_animation);
    }

    /**
     * Clears the running flag and any stale dot animations before sliding in; the dots stay still
     * until startLoading.
     */
    public void show() {
        running = false;
        setVisibility(View.VISIBLE);
        clearAnimation();
        dot1.clearAnimation();
        dot2.clearAnimation();
        dot3.clearAnimation();
        startAnimation(slideInAnim);
    }

    public void hide() {
        running = false;
        clearAnimation();
        startAnimation(slideOutAnim);
    }

    /**
     * Cancels a pending post before posting again, so repeated calls do not stack runnables; the
     * same runnable instance is reused.
     */
    public void startLoading() {
        running = true;
        dotIndex = 0;
        clearAnimation();

        if (dotsRunnable != null) {
            dotsRunnable.cancel();
        }

        if (dotsRunnable == null) {
            dotsRunnable = new DotsRunnable();
        }

        handler.post(dotsRunnable);
    }

    /**
     * Clears running and the dot animations and removes any queued step.
     */
    public void stopLoading() {
        running = false;

        dot1.clearAnimation();
        dot2.clearAnimation();
        dot3.clearAnimation();

        if (dotsRunnable != null) {
            dotsRunnable.cancel();
        }
    }
}
