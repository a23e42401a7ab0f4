// Stand-in for the Umeng share SDK, which is not served: a shared web page.
package com.umeng.socialize.media;

public class UMWeb extends ShareMedia {

    public UMWeb(String url) {
        super(url);
    }
}
