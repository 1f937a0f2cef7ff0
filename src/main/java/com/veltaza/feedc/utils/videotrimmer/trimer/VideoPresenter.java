/*
 * Copies a video from a Uri into a working file, cuts that copy into an output file and reports to
 * a view. trimVideoSample signals 50% progress, copies on an IO thread, deletes the source if it
 * is app-owned, then calls trimVideo, which runs the muxer on an IO thread. Results come back on
 * the main thread. Success signals 100%, removes the working copy and hands the output path to the
 * view. Any failure deletes both files and shows a no-space message or a generic error.
 */
package com.veltaza.feedc.utils.videotrimmer.trimer;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.system.ErrnoException;
import android.system.OsConstants;

import com.veltaza.feedc.utils.FileUtils;
import com.veltaza.feedc.utils.videotrimmer.trimer.interfaces.OnTrimVideoListener;
import com.veltaza.feedc.utils.videotrimmer.utils.TrimVideoUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;

public class VideoPresenter {
    private static final String TAG = "VideoPresenter";
    /**
     * Fixed error texts, set in the constructor and passed to the view through showError.
     */
    private String noSpaceLeftOnDevice;
    private String videoCompressingError;
    private String videoTrimmingError;
    private ProgressManager progressManager;
    private Context context;

    private VideoProcessingListener view;


    public VideoPresenter(VideoProcessingListener inLinePlayVideoProcessingListener, Context context) {
        noSpaceLeftOnDevice = "No space left on device";
        videoCompressingError = "Video compressing error";
        videoTrimmingError = "Video trimming error";
        this.view = inLinePlayVideoProcessingListener;
        this.context = context;
        // The view doubles as the progress listener, since VideoProcessingListener extends
        // ProgressListener, and ProgressManager holds it only weakly.
        progressManager = new ProgressManager(view);

    }



    /**
     * Treats a file as app-owned when its absolute path contains the package string; only such
     * sources are deleted after copying.
     */
    private boolean isFeedcFile(File videoFile){
        return videoFile.getAbsolutePath().contains("com.veltaza.feedc");
    }

    /**
     * On API 21 and up only the cause is checked, for an ErrnoException with errno ENOSPC; on
     * older versions the throwable itself must be an IOException whose message mentions ENOSPC.
     */
    private boolean isNoSpaceOnDevice(Throwable e) {
        boolean isNoSpace = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!(e.getCause() instanceof ErrnoException))
                return isNoSpace;
            isNoSpace = ((ErrnoException) e.getCause()).errno == OsConstants.ENOSPC;
        } else if (e instanceof IOException && e.getMessage().contains("ENOSPC")) {
            isNoSpace = true;
        }
        return isNoSpace;
    }

    private void showError(String error) {
        if (view != null) {
            view.showError(error);
        }
    }

    private void trimVideo(String originFilePath, String trimmedFilePath, int startInMs, int endInMs, OnTrimVideoListener trimVideoListener) {
        Completable.fromAction(() -> {
            TrimVideoUtils.genVideoUsingMuxer(originFilePath, trimmedFilePath, startInMs, endInMs, true, true, trimVideoListener);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        progressManager.onSingleTrimmingFinish();
                        // The working copy is no longer needed once the output exists, so it is
                        // deleted after progress reaches 100% and before the view gets the path.
                        new File(originFilePath).delete();
                        if (view != null) {
                            view.onCompressionAndTrimmingComplete(trimmedFilePath);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Both the working copy and any partial output are removed, so a failed
                        // trim leaves neither file behind.
                        new File(originFilePath).delete();
                        new File(trimmedFilePath).delete();
                        if (isNoSpaceOnDevice(e)) {
                            showError(noSpaceLeftOnDevice);
                        } else {
                            showError(videoCompressingError);
                        }
                    }
                });
    }

    public void trimVideoSample(String originFilePath, String trimmedFilePath, int startInMs, int endInMs, OnTrimVideoListener trimVideoListener, Uri videoUri) {
        // Progress is set to 50% before the copy starts; the next update is the 100% sent when
        // trimVideo completes.
        progressManager.onSingleTrimmingStart();
        Single.fromCallable(() -> FileUtils.INSTANCE.copy(context, videoUri, new File(originFilePath)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<File>() {
                    @Override
                    public void onSuccess(File file) {
                        // The source is deleted only after the copy has succeeded, and trimming
                        // then reads from the copy at originFilePath, not from the Uri.
                        File uriFile = new File(videoUri.getPath());
                        if(isFeedcFile(uriFile)){
                            uriFile.delete();
                        }
                            trimVideo(originFilePath, trimmedFilePath, startInMs, endInMs, trimVideoListener);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The app-owned source is kept when the copy fails, so the video isn't
                        // lost. A copy failure reports videoTrimmingError, while a failure inside
                        // trimVideo reports videoCompressingError.
                        new File(originFilePath).delete();
                        new File(trimmedFilePath).delete();
                        if (isNoSpaceOnDevice(e)) {
                            showError(noSpaceLeftOnDevice);
                        } else {
                            showError(videoTrimmingError);
                        }
                    }
                });
    }

}
