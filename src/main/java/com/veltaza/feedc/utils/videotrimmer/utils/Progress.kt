package com.veltaza.feedc.utils.videotrimmer.utils

/**
 * How far a piece of video work has got: value out of maxValue.
 */
class Progress(val value: Long, val maxValue: Long)
