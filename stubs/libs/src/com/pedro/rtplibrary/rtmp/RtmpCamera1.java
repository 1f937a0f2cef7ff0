// Stand-in for pedro's rtmp-rtsp-stream-client RtmpCamera1: camera preview plus RTMP publishing.
// No camera or encoder here: it keeps the preview, lantern and stream state. startStream, on a
// background thread as the real one does, fails a URL that is not rtmp(s)://host/app/name, else
// publishes to that address the way the stand-in backend takes media (HTTP PUT of a segment to the
// same host, port and path): a placeholder segment at once, and one each SEGMENT_MS while streaming.
// The first answer decides connection success or failure; a later refusal ends the stream as lost.
// reTry publishes to the same address again after a delay while retries set by setReTries are left.
package com.pedro.rtplibrary.rtmp;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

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
    private String url;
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
        this.url = url;
        streaming = true;
        new Thread(() -> {
            if (!isRtmpUrl(url)) {
                streaming = false;
                connectChecker.onConnectionFailedRtmp("Endpoint malformed, should be: rtmp://ip:port/appname/streamname");
                return;
            }
            String ingest = url.replaceFirst("^(?i)rtmp", "http");
            boolean connected = false;
            while (streaming) {
                String refused = publishSegment(ingest);
                if (refused != null) {
                    streaming = false;
                    connectChecker.onConnectionFailedRtmp(refused);
                    return;
                }
                if (!connected) connectChecker.onConnectionSuccessRtmp();
                connected = true;
                try {
                    Thread.sleep(SEGMENT_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "rtmp-publish").start();
    }

    private static final long SEGMENT_MS = 2000;

    /** Sends one placeholder segment (an empty MPEG-TS packet); null when taken, else why not. */
    private static String publishSegment(String ingest) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(ingest).openConnection();
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "video/mp2t");
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            try (OutputStream out = c.getOutputStream()) {
                out.write(packet);
            }
            String answer;
            try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                answer = in.hasNext() ? in.next() : "";
            }
            return c.getResponseCode() / 100 == 2 && !answer.contains("\"complete\":0") ? null : "Refused: " + answer;
        } catch (IOException e) {
            return "Connection failed: " + e.getMessage();
        }
    }

    /**
     * Publishes to the last address again after delayMs, unless the stream was stopped meanwhile;
     * false, and nothing is tried, once the retries are spent or the address itself is malformed.
     */
    public boolean reTry(long delayMs, String reason) {
        if (reTries <= 0 || url == null || reason.startsWith("Endpoint malformed")) {
            return false;
        }
        reTries--;
        streaming = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (streaming) startStream(url);
        }, delayMs);
        return true;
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
