// Stand-in for the JsBridge library, which is not served: a WebView whose page calls Java handlers by name.
package com.github.lzyzsd.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Each loaded page gets window.WebViewJavascriptBridge, whose callHandler(name, data, callback)
 * runs the Java handler registered under name on the main thread. What the handler passes to
 * onCallBack goes to callback. A page may wait for the WebViewJavascriptBridgeReady event.
 */
public class BridgeWebView extends WebView {

    static final String NATIVE_NAME = "WebViewJavascriptBridgeNative";

    private static final String BRIDGE_JS = "(function() {"
            + "if (window.WebViewJavascriptBridge) return;"
            + "var callbacks = {}, nextId = 0;"
            + "window.WebViewJavascriptBridge = {"
            + "init: function() {},"
            + "callHandler: function(name, data, callback) {"
            + "if (typeof data === 'function') { callback = data; data = null; }"
            + "var id = '';"
            + "if (callback) { id = 'cb_' + (++nextId); callbacks[id] = callback; }"
            + "if (data != null && typeof data !== 'string') data = JSON.stringify(data);"
            + "window." + NATIVE_NAME + ".send(name, data, id);"
            + "},"
            + "_reply: function(id, data) {"
            + "var callback = callbacks[id]; delete callbacks[id];"
            + "if (callback) callback(data);"
            + "}"
            + "};"
            + "var event = document.createEvent('Events');"
            + "event.initEvent('WebViewJavascriptBridgeReady');"
            + "document.dispatchEvent(event);"
            + "})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<String, BridgeHandler>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new NativeBridge(), NATIVE_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                evaluateJavascript(BRIDGE_JS, null);
            }
        });
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    /**
     * Called by the page's script on the WebView's own thread, so the handler is run on the main
     * thread. A name without a handler is ignored.
     */
    public class NativeBridge {

        @JavascriptInterface
        public void send(final String handlerName, final String data, final String callbackId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BridgeHandler handler = handlers.get(handlerName);
                    if (handler != null) {
                        handler.handler(data, new Reply(callbackId));
                    }
                }
            });
        }
    }

    /**
     * Hands the handler's answer to the page callback that asked for it; a call without a
     * callback gets no answer.
     */
    private class Reply implements CallBackFunction {

        private final String callbackId;

        Reply(String callbackId) {
            this.callbackId = callbackId;
        }

        @Override
        public void onCallBack(final String data) {
            if (callbackId == null || callbackId.isEmpty()) {
                return;
            }
            final String script = "WebViewJavascriptBridge._reply(" + JSONObject.quote(callbackId) + ", "
                    + (data == null ? "null" : JSONObject.quote(data)) + ");";
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(script, null);
                }
            });
        }
    }
}
