package com.zalsalin.dap;

import android.content.Context;

/**
 * One Dolby Audio Processing session for a player, kept by a DolbyClientManager. Every call but
 * getDolbyAudioProcessing() and release() throws IllegalStateException until the listener has
 * heard onDolbyAudioProcessingClientConnected.
 */
public class DolbyAudioProcessing {

    /**
     * Device profile names map to these by their upper-cased name. DOLBY_PRIVATE_PROFILE stands for
     * a profile the device selected that has no name here.
     */
    public enum PROFILE {
        MOVIE,
        MUSIC,
        GAME,
        VOICE,
        DOLBY_PRIVATE_PROFILE
    }

    private DolbyClientManager manager = null;

    private DolbyAudioProcessing(DolbyClientManager manager) {
        this.manager = manager;
    }

    /**
     * Starts a session that applies profile once connected. Returns null on a device without Dolby
     * Audio Processing.
     */
    public static DolbyAudioProcessing getDolbyAudioProcessing(Context context, PROFILE profile, DolbyAudioProcessingListener listener) {
        DolbyClientManager manager = new DolbyClientManager(context, profile, listener);
        if (!manager.isAvailable()) {
            return null;
        }
        return new DolbyAudioProcessing(manager);
    }

    /**
     * The profile selected now.
     */
    public PROFILE getSelectedProfile() {
        return manager.getProfile2();
    }

    /**
     * Whether processing is on.
     */
    public boolean isEnabled() {
        return manager.isDolbySurroundEnabled2();
    }

    /**
     * Puts the system settings back and ends the session.
     */
    public void release() {
        manager.releaseDolbySurround2();
    }

    /**
     * Restarts a suspended session: saves the system settings again and reapplies this app's.
     */
    public void restartSession() {
        manager.saveSystemConfiguration2(true);
    }

    public void setEnabled(boolean enable) {
        manager.setDolbySurroundEnabled2(enable);
    }

    public void setProfile(PROFILE profile) {
        manager.setProfile2(profile);
    }

    /**
     * Suspends the session: the system settings are put back until restartSession() is called.
     */
    public void suspendSession() {
        manager.restoreSystemConfiguration(true);
    }
}
