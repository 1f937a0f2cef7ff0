/*
 * Callbacks that pass the RangeSeekBarView with an index and a float value: one on creation, then
 * one each for a seek's start, its moves and its stop.
 */
package com.veltaza.feedc.utils.videotrimmer.trimer.interfaces;

import com.veltaza.feedc.utils.videotrimmer.trimer.view.RangeSeekBarView;

/**
 * Listen to progress changes of the Range seek bar
 */
public interface OnRangeSeekBarListener {

    void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value);

}
