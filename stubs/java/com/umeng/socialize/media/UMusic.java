// Stand-in for the Umeng share SDK, which is not served: a shared song, with the page it links to.
package com.umeng.socialize.media;

public class UMusic extends ShareMedia {

    public UMusic(String musicUrl) {
        super(musicUrl);
    }

    public void setmTargetUrl(String targetUrl) {
    }
}
