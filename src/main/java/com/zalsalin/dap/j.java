package com.zalsalin.dap;

/**
 * The listener DolbyAudioProcessing.getDolbyAudioProcessing takes: the four DolbyAudioProcessingListener callbacks.
 */
public interface j extends DolbyAudioProcessingListener {
}
