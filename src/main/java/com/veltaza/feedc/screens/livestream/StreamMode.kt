package com.veltaza.feedc.screens.livestream

/**
 * Type of stream screen mode, work with [OnModeClickListener]
 */
enum class StreamMode {
    /**
     * Show only stream fragment.
     */
    STREAM,

    /**
     * Show only camera fragment.
     */
    CAMERA,

    /**
     * Show only library fragment.
     */
    LIBRARY,

    /**
     * Show all fragments.
     */
    ALL
}
