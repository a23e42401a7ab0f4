// Stand-in for the Umeng share SDK, which is not served: no share board opens and the listener is told the share was cancelled.
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.ShareMedia;
import com.umeng.socialize.shareboard.ShareBoardConfig;

public class ShareAction {

    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private UMShareListener callback;

    public ShareAction(Activity activity) {
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        displayList = platforms;
        return this;
    }

    public ShareAction withText(String text) {
        return this;
    }

    public ShareAction withMedia(ShareMedia media) {
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        callback = listener;
        return this;
    }

    /**
     * No platform can be reached, so the share ends at once as cancelled on the first listed
     * platform (null when none is listed).
     */
    public void open(ShareBoardConfig config) {
        if (callback != null) {
            callback.onCancel(displayList.length > 0 ? displayList[0] : null);
        }
    }
}
