package com.britenia.zanplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.zms.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Share the app from the drawer: the share board opens as the screen shows, and its outcome (the
 * share stand-in cancels on the first platform) is told.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAppActivityTest {

    @Test
    public void shareAppOpensTheShareBoardAndTellsItsOutcome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_share).performClick();
        ShareAppActivity share = Robolectric.buildActivity(ShareAppActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(share.getString(R.string.share_app),
                ((TextView) share.findViewById(R.id.textview_title)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WEIXIN 分享已取消", ShadowToast.getTextOfLatestToast());

        share.findViewById(R.id.btn_back).performClick();
        assertTrue(share.isFinishing());
    }
}
