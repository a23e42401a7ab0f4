// Stand-in for the Umeng push SDK, which is not served: no push service is reached, so no message arrives.
package com.umeng.message;

import android.content.Context;

public class PushAgent {

    private static PushAgent instance;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void onAppStart() {
    }

    /**
     * Registration needs the push service, so the callback is never called.
     */
    public void enable(IUmengRegisterCallback callback) {
    }

    /**
     * No notification is ever shown, so the handler is never called.
     */
    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
    }
}
