package com.veltaza.feedc.utils.videotrimmer.trimer.interfaces;

import com.veltaza.feedc.utils.videotrimmer.utils.Progress;

/**
 * Listener to get the result of the trimmed file
 */
public interface OnTrimVideoListener {

    void cancelAction();
    void onError(String message);
    void getResult(String uri);
    void onTrimStarted();
    /**
     * Same signature as the method in ProgressListener, so one class can implement both interfaces
     * with a single method.
     */
    void onCompressionProgressChange(Progress progress);

}
