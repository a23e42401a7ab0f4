package com.zalsalin.dap;

/**
 * Connected fires only after initialisation succeeds. Profile-selected and enabled fire only while
 * the app has no resumed activity. Nothing fires after release.
 */
public interface DolbyAudioProcessingListener {
    /**
     * @description Called once a connection has been established with the Dolby interface.
     */
    void onDolbyAudioProcessingClientConnected();

    /**
     * @description Called once a connection with the Dolby interface has been lost.
     */
    void onDolbyAudioProcessingClientDisconnected();

    /**
     * @description Called when a profile has been selected.
     * @param profile The selected profile
     */
    void onDolbyAudioProcessingProfileSelected(DolbyAudioProcessing.PROFILE profile);

    /**
     * @description Called when the Dolby Audio Processing enabled state changes.
     * @param enabled True if Dolby Audio Processing is enabled
     */
    void onDolbyAudioProcessingEnabled(boolean enabled);
}
