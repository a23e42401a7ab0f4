// Stand-in for the JsBridge library, which is not served: the answer a Java handler sends back to the page.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {

    void onCallBack(String data);
}
