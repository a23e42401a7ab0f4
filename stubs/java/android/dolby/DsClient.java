// Stand-in for the Dolby Surround 1.3+ framework of some devices, which no machine here has: no service to bind, so nothing connects.
package android.dolby;

import android.content.Context;

/**
 * With no Dolby service, binding never connects, no event is sent, setters do nothing and getters
 * report nothing: off, no profiles, no bands.
 */
public class DsClient {

    public void setEventListener(IDsClientEvents listener) {
    }

    public void bindDsService(Context context) {
    }

    public void unBindDsService(Context context) {
    }

    public String getDsVersion() {
        return null;
    }

    public String getDsApVersion() {
        return null;
    }

    public boolean getDsOn() {
        return false;
    }

    public void setDsOn(boolean on) {
    }

    public void setNonPersistentMode(boolean enabled) {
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

    public int getBandCount() {
        return 0;
    }

    public int[] getBandFrequencies() {
        return new int[0];
    }

    public float[] getGeq(int modeIndex, int profile) {
        return new float[0];
    }

    public void setGeq(int modeIndex, int profile, float[] gains) {
    }

    public int[] getDsApParam(String name) {
        return new int[0];
    }

    public void setDsApParam(String name, int[] values) {
    }
}
