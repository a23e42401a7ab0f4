package com.zalsalin.dap;

/**
 * The listener DolbyAudioProcessing.a takes: the four DolbyAudioProcessingListener callbacks.
 */
public interface j extends DolbyAudioProcessingListener {
}
