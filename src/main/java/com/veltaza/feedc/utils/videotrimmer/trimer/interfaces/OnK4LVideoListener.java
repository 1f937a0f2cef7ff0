package com.veltaza.feedc.utils.videotrimmer.trimer.interfaces;

/**
 * Listener class for video preparation
 */
public interface OnK4LVideoListener {

    /**
     * Listener to trigger when the current video has been prepared
     */
    void onVideoPrepared();

}
