// Stand-in for the Umeng remote config SDK, which is not served: nothing is fetched, so no key has a value.
package com.umeng.cconfig;

import com.umeng.cconfig.listener.OnConfigStatusChangedListener;

public class UMRemoteConfig {

    private static UMRemoteConfig instance;

    private UMRemoteConfig() {
    }

    public static synchronized UMRemoteConfig getInstance() {
        if (instance == null) {
            instance = new UMRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(RemoteConfigSettings settings) {
    }

    /**
     * No fetch ever completes, so the listener is never called.
     */
    public void setOnNewConfigfecthed(OnConfigStatusChangedListener listener) {
    }

    public void activeFetchConfig() {
    }

    /**
     * @return null for every key
     */
    public String getConfigValue(String key) {
        return null;
    }
}
