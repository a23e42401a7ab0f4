// Stand-in for the JsBridge library, which is not served: a Java handler that the page calls by name.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
