/*
 * Gets progress through ProgressListener, then either the trimmed file's path or an error text.
 */
package com.veltaza.feedc.utils.videotrimmer.trimer;

public interface VideoProcessingListener extends  ProgressManager.ProgressListener {
    void onCompressionAndTrimmingComplete(String outputFile);
    void showError(String error);
}
