// Stand-in for the Umeng remote config SDK, which is not served: the settings that the app passes in.
package com.umeng.cconfig;

public class RemoteConfigSettings {

    private RemoteConfigSettings() {
    }

    public static class Builder {

        public Builder setAutoUpdateModeEnabled(boolean enabled) {
            return this;
        }

        public RemoteConfigSettings build() {
            return new RemoteConfigSettings();
        }
    }
}
