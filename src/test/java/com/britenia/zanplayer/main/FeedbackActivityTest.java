/*
 * Drives FeedbackActivity's send button through its two required-field checks and then a
 * successful send. The email is checked first: with only content filled, the toast asks for an
 * email. With the email set and the content emptied, the toast asks for content and the activity
 * stays open.
 */
package com.britenia.zanplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.britenia.zanplayer.HostApplication;
import com.zms.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Feedback as the help page opens it: both fields are required, then the stand-in takes it. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void feedbackNeedsEmailAndTextThenIsSent() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        TextView email = activity.findViewById(R.id.et_email);
        TextView content = activity.findViewById(R.id.et_content);
        content.setText("播放很流畅");
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals("请留下联系邮箱", ShadowToast.getTextOfLatestToast());
        email.setText("listener@example.com");
        content.setText("");
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        // A failed check leaves the activity open, so the same screen can be filled in and sent
        // again.
        assertFalse(activity.isFinishing());

        content.setText("播放很流畅");
        activity.findViewById(R.id.btn_send).performClick();
        // The send completes asynchronously, so the test polls until the activity finishes and
        // reads the success toast only after that.
        HostApplication.waitFor(activity::isFinishing);
        assertEquals("反馈提交成功，感谢您的宝贵意见", ShadowToast.getTextOfLatestToast());
    }
}
