/*
 * Manages one-time guide overlays laid over an activity's content frame, with progress kept in
 * preferences. show adds the overlay views and records the version and the shown flag, while
 * shouldShow and isSecondStep decide whether to show them again. updateSecondState and markShown
 * move the second-step flag from NONE through FIRST to SECOND. A static list of weak activity
 * references and a static last-touch time are shared across calls. The list keeps the second step
 * from being offered again to an activity instance that already showed the overlays, and the time
 * separates a recent tap from a later visit.
 */
package com.britenia.zanplayer.utils.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.britenia.zanplayer.utils.PrefUtils;
import com.britenia.zanplayer.utils.log.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class IndicatorUtils {
    public static final String KEY_VERSION = "indicator_version";
    public static final String KEY_SHOWN = "indicator_shown";
    public static final String KEY_SECOND = "indicator_second";

    /**
     * Values stored under KEY_SECOND: NONE until updateSecondState runs, FIRST while a second
     * showing is pending, and SECOND once it is done.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_FIRST = 1;
    public static final int STATE_SECOND = 2;

    /**
     * Weak references let finished activities be garbage-collected; show prunes the cleared
     * entries.
     */
    private static ArrayList<WeakReference<Context>> activities = new ArrayList<>();

    private static String TAG = "IndicatorUtils";

    /**
     * Set when the overlays appear and on each overlay tap; read by updateSecondState.
     */
    private static long lastTouchTime = 0;

    /**
     * True only for a version newer than the stored one while the shown flag is unset. For
     * example, stored 3, passed 4 and flag false gives true.
     */
    public static boolean shouldShow(Context context, int versionCode) {
        return (PrefUtils.getInt(context, KEY_VERSION, 0) < versionCode)
                && !PrefUtils.getBoolean(context, KEY_SHOWN, false);
    }

    /**
     * An activity that already showed the overlays is excluded by identity, so the second step
     * does not repeat in the same instance.
     */
    public static boolean isSecondStep(Context context) {
        for (WeakReference<Context> activity : activities) {
            if (context == activity.get()) {
                return false;
            }
        }

        return (PrefUtils.getInt(context, KEY_SECOND, STATE_NONE) == STATE_FIRST);
    }

    public static void markSecondShown(Context context) {
        PrefUtils.putInt(context, KEY_SECOND, STATE_SECOND);
    }

    /**
     * Writes the same version and shown flag as show, and also closes a pending second step.
     */
    public static void markShown(Context context, int versionCode) {
        PrefUtils.putInt(context, KEY_VERSION, versionCode);
        PrefUtils.putBoolean(context, KEY_SHOWN, true);
        if (PrefUtils.getInt(context, KEY_SECOND, STATE_NONE) == STATE_FIRST) {
            PrefUtils.putInt(context, KEY_SECOND, STATE_SECOND);
        }
    }

    /**
     * Views are stacked in argument order. The first is visible and the rest start invisible;
     * tapping one removes it and reveals the next non-null view. The overlays are shown when
     * either the first showing or a pending second step applies.
     */
    public static void show(int versionCode, Activity activity,
                            final View...indicatorViews
    ) {
        if (!shouldShow(activity, versionCode) && !isSecondStep(activity)) {
            LogUtils.warn("No need to show indicator!:Context:" + activity.toString());
            return;
        }

        lastTouchTime = System.currentTimeMillis();

        // The content root must be a FrameLayout so full-size children can overlay it; otherwise
        // nothing is added or recorded.
        View working = activity.findViewById(android.R.id.content);
        if (working == null || (!(working instanceof FrameLayout))) {
            //Not good state
            return;
        }
        final FrameLayout frame = (FrameLayout) working;

        for (int i = 0; i < indicatorViews.length; i++) {
            if (indicatorViews[i] == null) {
                continue;
            }

            final View child = indicatorViews[i];
            final int index = i;
            // Later overlays stay hidden until the one before them is tapped.
            if (i > 0) {
                child.setVisibility(View.INVISIBLE);
            }
            child.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));

            indicatorViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    frame.removeView(child);
                    // Null slots are skipped, so with views A, null, C, tapping A reveals C.
                    if (index < indicatorViews.length - 1) {
                        for (int next = index + 1; next < indicatorViews.length; next++) {
                            if (indicatorViews[next] != null) {
                                indicatorViews[next].setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }
                    // Refreshes the touch time so an updateSecondState call right after a tap sees
                    // it as recent.
                    lastTouchTime = System.currentTimeMillis();
                }
            });
            frame.addView(child);
        }

        //mark as shown
        PrefUtils.putInt(activity, KEY_VERSION, versionCode);
        PrefUtils.putBoolean(activity, KEY_SHOWN, true);

        // Records this activity once and drops references whose activity has already been
        // collected.
        boolean foundActivity = false;
        for (Iterator<WeakReference<Context>> iterator = activities.iterator();
             iterator.hasNext(); ) {
            Context activityChild = iterator.next().get();
            if (activityChild == null) {
                iterator.remove();
            } else if (activityChild == activity) {
                foundActivity = true;
            }
        }

        if (!foundActivity) {
            activities.add(new WeakReference<>((Context) activity));
            LogUtils.info(TAG, "addActivity");
        }
    }

    /**
     * Acts only while the flag is NONE. A call within 1000 ms of the last show or tap sets SECOND
     * directly; otherwise it sets FIRST, so the next show offers a second step. For example, a tap
     * at t and a call at t+400 ms gives SECOND.
     */
    public static void updateSecondState(Context context) {
        if (PrefUtils.getInt(context, KEY_SECOND, STATE_NONE) == STATE_NONE) {
            //If it is just clicked, update to second state
            if (System.currentTimeMillis() - lastTouchTime < 1000) {
                PrefUtils.putInt(context, KEY_SECOND, STATE_SECOND);

            } else {
                PrefUtils.putInt(context, KEY_SECOND, STATE_FIRST);
            }
        }
    }
}
