/*
 * Extension helpers for ExoPlayer views. Three thumbnail helpers look up the child with id
 * thumbnail_image and show, hide or return it. seekOffset moves playback by a relative offset
 * through a DefaultControlDispatcher.
 */
package com.veltaza.feedc.extensions

import android.view.View
import android.widget.ImageView
import com.veltaza.feedc.R
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView

fun PlayerView.showThumbnail() {
    findViewById<View>(R.id.thumbnail_image)?.visible()
}

fun PlayerView.hideThumbnail() {
    findViewById<View>(R.id.thumbnail_image)?.gone()
}

/**
 * Returns null both when no thumbnail child exists and when that child is not an ImageView.
 */
fun PlayerView.getThumbnailImageView() = findViewById<View>(R.id.thumbnail_image) as? ImageView

val PlayerView.thumbnailImageView: ImageView?
    @JvmName("thumbnailImage") get() = getThumbnailImageView()

fun PlayerControlView.seekOffset(dispather: DefaultControlDispatcher, offset: Long) {
    if (player != null) {
        val position = (player?.currentPosition ?: 0L) + offset
        val duration = player?.duration ?: 0L
        // Clamps to 0..duration when the duration is known, and otherwise only to 0; e.g. 5000 +
        // (-10000) seeks to 0, and 58000 + 10000 with duration 60000 seeks to 60000.
        val updatedPosition =
            Math.max(if (duration != C.TIME_UNSET) Math.min(position, duration) else position, 0L)
        dispather.dispatchSeekTo(player!!, player!!.currentWindowIndex, updatedPosition)
    }
}
