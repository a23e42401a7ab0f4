// Stand-in for the Umeng remote config SDK, which is not served: the listener for fetched and activated values.
package com.umeng.cconfig.listener;

public interface OnConfigStatusChangedListener {

    void onFetchComplete();

    void onActiveComplete();
}
