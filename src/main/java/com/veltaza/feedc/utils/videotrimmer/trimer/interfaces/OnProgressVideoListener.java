package com.veltaza.feedc.utils.videotrimmer.trimer.interfaces;

/**
 * Listener class for the change in time
 */
public interface OnProgressVideoListener {

    /**
     * Listener to trigger the change in time
     * @param time     : current play back time
     * @param totalTime: total time of the video
     * @param scale    : scale between 0 to 1 which notifies
     *                 when the time changes
     */
    void updateProgress(int time, int totalTime, float scale);

}
