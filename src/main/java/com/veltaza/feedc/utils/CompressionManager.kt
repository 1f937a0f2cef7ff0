/*
 * Prepares media files. The two image helpers copy a content Uri into a new internal image file,
 * and compressVideo transcodes a video attachment with a 720x1280 strategy and fixed audio
 * settings. Transcoder callbacks are delivered on the main thread through one handler shared by
 * every call.
 */
package com.veltaza.feedc.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

import com.veltaza.feedc.application.Constants
import com.veltaza.feedc.models.Attachment
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategies

import java.io.File

object CompressionManager {

    /**
     * These quality and size settings start from Constants, and callers can reassign them.
     */
    var avatarCompressValue: Int? = Constants.COMPRESS_AVATAR_QUALITY
    var imageCompressValue: Int? = Constants.COMPRESS_IMAGE_QUALITY

    var avatarSizeValue: Int? = Constants.PHOTO_USER_SIZE
    var imageSizeValue: Int? = Constants.PHOTO_IMAGE_SIZE

    private val UIHandler = Handler(Looper.getMainLooper())

    /**
     * Returns null for a null uri without creating a file. Otherwise it returns whatever
     * FileUtils.copy yields for the fresh internal file, with no resizing or quality change here.
     */
    fun compressAvatar(context: Context, uri: Uri?): File? {
        uri ?: return null

        val file = FileUtils.createInternalFile(context, FileUtils.FileType.IMAGE)

        return FileUtils.copy(context, uri, file)
    }

    /**
     * Follows the same copy path as compressAvatar.
     */
    fun compressPostImage(context: Context, uri: Uri?): File? {
        uri ?: return null

        val file = FileUtils.createInternalFile(context, FileUtils.FileType.IMAGE)

        return FileUtils.copy(context, uri, file)
    }

    @SuppressLint("RestrictedApi")
    fun compressVideo(context: Context, attachment: Attachment, outputFile: File, listener: TranscoderListener?) {

        // fileUri must be non-null, or the !! throws before any transcoding starts. Audio is fixed
        // at 66000 bps, two channels and 44100 Hz.
        val transcoder = Transcoder.into(outputFile.absolutePath)
                .addDataSource(context, attachment.fileUri!!)
                .setVideoTrackStrategy(DefaultVideoStrategies.for720x1280())
                .setAudioTrackStrategy(DefaultAudioStrategy.builder()
                        .bitRate(66000)
                        .channels(2)
                        .sampleRate(44100)
                        .build())
                .setListenerHandler(UIHandler)

        if (listener != null) {
            transcoder.setListener(listener)
        }

        transcoder.transcode()
    }


}
