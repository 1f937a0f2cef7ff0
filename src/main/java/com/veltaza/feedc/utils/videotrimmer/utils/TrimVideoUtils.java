package com.veltaza.feedc.utils.videotrimmer.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import com.veltaza.feedc.utils.videotrimmer.trimer.interfaces.OnTrimVideoListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Cuts a piece out of an mp4 without re-encoding: the samples between start and end are copied
 * from the source with MediaExtractor into a new file written by MediaMuxer. The cut starts at the
 * key frame at or before start, so it may begin slightly early.
 */
public class TrimVideoUtils {

    private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

    /**
     * Writes the part of srcPath between startMs and endMs to dstPath, with its audio and/or video
     * tracks. The copying reports its share of the work to the listener (from 50 to 100 out of
     * 100, the first half being the copy of the source) on the main thread.
     */
    public static void genVideoUsingMuxer(String srcPath, String dstPath, int startMs, int endMs,
                                          boolean useAudio, boolean useVideo,
                                          final OnTrimVideoListener listener) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(srcPath);
            int trackCount = extractor.getTrackCount();
            muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            Map<Integer, Integer> trackIndexMap = new HashMap<>();
            int bufferSize = -1;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                boolean selectTrack = (mime != null && mime.startsWith("audio/") && useAudio)
                        || (mime != null && mime.startsWith("video/") && useVideo);
                if (selectTrack) {
                    extractor.selectTrack(i);
                    trackIndexMap.put(i, muxer.addTrack(format));
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }
            if (bufferSize < 0) bufferSize = DEFAULT_BUFFER_SIZE;

            // Keep the source's rotation, so portrait videos stay portrait.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(srcPath);
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                if (rotation != null) muxer.setOrientationHint(Integer.parseInt(rotation));
            } catch (RuntimeException ignored) {
            } finally {
                retriever.release();
            }

            long startUs = startMs * 1000L;
            long endUs = endMs * 1000L;
            if (startMs > 0) extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            muxer.start();
            long lastReportedPercent = -1;
            while (true) {
                bufferInfo.offset = 0;
                bufferInfo.size = extractor.readSampleData(buffer, 0);
                if (bufferInfo.size < 0) break;
                bufferInfo.presentationTimeUs = extractor.getSampleTime();
                if (endMs > 0 && bufferInfo.presentationTimeUs > endUs) break;
                bufferInfo.flags = extractor.getSampleFlags();
                Integer muxerTrack = trackIndexMap.get(extractor.getSampleTrackIndex());
                if (muxerTrack != null) muxer.writeSampleData(muxerTrack, buffer, bufferInfo);

                if (listener != null && endUs > startUs) {
                    long percent = 50 + 50 * Math.max(0, bufferInfo.presentationTimeUs - startUs) / (endUs - startUs);
                    if (percent != lastReportedPercent && percent < 100) {
                        lastReportedPercent = percent;
                        reportProgress(listener, percent);
                    }
                }
                extractor.advance();
            }
            muxer.stop();
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }

    private static void reportProgress(final OnTrimVideoListener listener, final long percent) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCompressionProgressChange(new Progress(percent, 100L));
            }
        });
    }
}
