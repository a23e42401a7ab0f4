// Stand-in for the Umeng share SDK, which is not served: what a shared web page and a shared song have in common.
package com.umeng.socialize.media;

/**
 * Nothing is ever sent, so the content is not kept.
 */
public abstract class ShareMedia {

    protected ShareMedia(String url) {
    }

    public void setTitle(String title) {
    }

    public void setDescription(String description) {
    }

    public void setThumb(UMImage thumb) {
    }
}
