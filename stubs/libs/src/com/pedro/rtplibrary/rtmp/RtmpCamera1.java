// Stand-in for pedro's rtmp-rtsp-stream-client RtmpCamera1: camera preview plus RTMP publishing.
// No camera or encoder here: it keeps the preview, lantern and stream state, and startStream
// answers the connection checker, on a background thread as the real one does, with success for a
// well-formed rtmp:// or rtmps:// URL and failure otherwise.
package com.pedro.rtplibrary.rtmp;

import android.net.Uri;

import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.rtplibrary.view.LightOpenGlView;

import net.ossrs.rtmp.ConnectCheckerRtmp;

public class RtmpCamera1 {
    private final LightOpenGlView glView;
    private final ConnectCheckerRtmp connectChecker;
    private CameraHelper.Facing facing = CameraHelper.Facing.BACK;
    private volatile boolean streaming;
    private boolean onPreview;
    private boolean lanternEnabled;
    private int reTries;
    private int previewOrientation;

    public RtmpCamera1(LightOpenGlView openGlView, ConnectCheckerRtmp connectChecker) {
        this.glView = openGlView;
        this.connectChecker = connectChecker;
    }

    public LightOpenGlView getGlInterface() {
        return glView;
    }

    public void startPreview(CameraHelper.Facing cameraFacing, int width, int height) {
        facing = cameraFacing;
        onPreview = true;
    }

    public void stopPreview() {
        onPreview = false;
        lanternEnabled = false;
    }

    public boolean isOnPreview() {
        return onPreview;
    }

    public void switchCamera() {
        facing = facing == CameraHelper.Facing.BACK ? CameraHelper.Facing.FRONT : CameraHelper.Facing.BACK;
    }

    public void enableLantern() {
        lanternEnabled = true;
    }

    public void disableLantern() {
        lanternEnabled = false;
    }

    public boolean isLanternEnabled() {
        return lanternEnabled;
    }

    public void setPreviewOrientation(int orientation) {
        previewOrientation = orientation;
    }

    public void setReTries(int reTries) {
        this.reTries = reTries;
    }

    public boolean prepareAudio(int bitrate, int sampleRate, boolean isStereo, boolean echoCanceler, boolean noiseSuppressor) {
        return true;
    }

    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation) {
        return true;
    }

    public void startStream(String url) {
        streaming = true;
        new Thread(() -> {
            if (isRtmpUrl(url)) {
                connectChecker.onConnectionSuccessRtmp();
            } else {
                streaming = false;
                connectChecker.onConnectionFailedRtmp("Endpoint malformed, should be: rtmp://ip:port/appname/streamname");
            }
        }, "rtmp-connect").start();
    }

    public void stopStream() {
        streaming = false;
    }

    public boolean isStreaming() {
        return streaming;
    }

    private static boolean isRtmpUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        return ("rtmp".equalsIgnoreCase(scheme) || "rtmps".equalsIgnoreCase(scheme))
                && host != null && !host.isEmpty() && path != null && path.length() > 1;
    }
}
