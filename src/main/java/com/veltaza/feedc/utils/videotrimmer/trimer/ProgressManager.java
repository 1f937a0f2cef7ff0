/*
 * Reports coarse trimming progress to one listener, which it holds through a weak reference so the
 * manager does not keep it alive. A trim start reports 50 of 100 and a finish reports 100 of 100.
 * Once the listener has been collected, nothing is reported.
 */
package com.veltaza.feedc.utils.videotrimmer.trimer;

import com.veltaza.feedc.utils.videotrimmer.utils.Progress;

import java.lang.ref.WeakReference;

public class ProgressManager {

    public interface ProgressListener {
        void onCompressionProgressChange(Progress progress);
    }

    private WeakReference<ProgressListener> progressListener;

    public ProgressManager(ProgressListener progressListener) {
        this.progressListener = new WeakReference<>(progressListener);
    }

    public void onSingleTrimmingStart() {
        if (progressListener.get() != null) {
            progressListener.get().onCompressionProgressChange(new Progress(50L, 100L));
        }
    }

    public void onSingleTrimmingFinish() {
        if (progressListener.get() != null) {
            progressListener.get().onCompressionProgressChange(new Progress(100L, 100L));
        }
    }
}
