// Stand-in for the Dolby Surround 0.7 framework of some devices, which no machine here has: no service to bind, so nothing connects.
package android.media.dolby;

import android.content.Context;

/**
 * With no Dolby service, binding never connects, no event is sent, setters do nothing and getters
 * report nothing: off, no profiles.
 */
public class DolbySurroundClient {

    public void setEventListener(IDsClientEvents listener) {
    }

    public void bindToRemoteRunningService(Context context) {
    }

    public void unBindFromRemoteRunningService(Context context) {
    }

    public boolean getDolbySurroundOn() {
        return false;
    }

    public void setDolbySurroundOn(boolean on) {
    }

    public int getProfileCount() {
        return 0;
    }

    public String[] getProfileNames() {
        return new String[0];
    }

    public int getSelectedProfile() {
        return 0;
    }

    public void setSelectedProfile(int profile) {
    }

    public boolean isProfileModified(int profile) {
        return false;
    }

    public void resetProfile(int profile) {
    }

    public void setProfileName(int profile, String name) {
    }

    public DsClientSettings getProfileSettings(int profile) {
        return null;
    }

    public void setProfileSettings(int profile, DsClientSettings settings) {
    }

    public int getIeqPreset(int profile) {
        return 0;
    }

    public void setIeqPreset(int profile, int preset) {
    }
}
