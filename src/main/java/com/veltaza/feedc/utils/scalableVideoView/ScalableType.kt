package com.veltaza.feedc.utils.scalableVideoView

/**
 * How ScalableVideoView fits the video into itself. FIT_CENTER shows the whole video, centred,
 * keeping its aspect ratio (bars fill the rest).
 */
enum class ScalableType {
    FIT_CENTER
}
