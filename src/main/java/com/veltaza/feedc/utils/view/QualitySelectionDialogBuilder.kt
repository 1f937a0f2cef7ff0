/*
 * Reads the renderer's mapped tracks from the track selector and lists the handled ones as dialog
 * choices. On a pick, it replaces that renderer's overrides with a single-track override. The
 * constructor takes every input except the optional name provider, which must be set before build
 * to change the labels.
 */
package com.veltaza.feedc.utils.view

import android.app.Dialog
import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.TrackNameProvider
import com.veltaza.feedc.utils.VideoPlayerManager

/**
 * Builds the video quality picker: one entry per playable track of the renderer, best first.
 * Picking one makes the player use that track and remembers the choice for the video at path,
 * so VideoPlayerManager can apply it again when the same video is played later.
 */
class QualitySelectionDialogBuilder(
    private val context: Context,
    private val path: String?,
    private val title: CharSequence,
    private val trackSelector: DefaultTrackSelector?,
    private val rendererIndex: Int
) {

    private var trackNameProvider: TrackNameProvider? = null

    fun setTrackNameProvider(trackNameProvider: TrackNameProvider?): QualitySelectionDialogBuilder {
        this.trackNameProvider = trackNameProvider
        return this
    }

    fun build(): Dialog {
        val builder = AlertDialog.Builder(context).setTitle(title)
        // Without a selector, or before any tracks are mapped, the dialog has only its title and
        // no choices.
        val trackInfo = trackSelector?.currentMappedTrackInfo ?: return builder.create()
        val trackGroups = trackInfo.getTrackGroups(rendererIndex)

        // (group, track) of every track the device can play, highest first.
        val tracks = mutableListOf<Pair<Int, Int>>()
        for (groupIndex in 0 until trackGroups.length) {
            val group = trackGroups.get(groupIndex)
            for (trackIndex in 0 until group.length) {
                if (trackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex) == C.FORMAT_HANDLED) {
                    tracks.add(Pair(groupIndex, trackIndex))
                }
            }
        }
        // Only height decides the order, and the sort is stable, so tracks of equal height keep
        // their group-then-track order.
        tracks.sortByDescending { trackGroups.get(it.first).getFormat(it.second).height }

        val names = tracks.map { (groupIndex, trackIndex) ->
            val format = trackGroups.get(groupIndex).getFormat(trackIndex)
            // Without a provider, or when it returns null, a format 720 pixels high is labelled
            // "720p".
            trackNameProvider?.getTrackName(format) ?: "${format.height}p"
        }.toTypedArray()

        val currentOverride = trackSelector.parameters.getSelectionOverride(rendererIndex, trackGroups)
        // This is -1, so no item is checked, when there is no override or its track is not in the
        // list.
        val checkedItem = tracks.indexOfFirst { (groupIndex, trackIndex) ->
            currentOverride != null && currentOverride.groupIndex == groupIndex && currentOverride.containsTrack(trackIndex)
        }

        builder.setSingleChoiceItems(names, checkedItem) { dialog, which ->
            val (groupIndex, trackIndex) = tracks[which]
            val override = DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex)
            // Clearing first drops any override on other groups of this renderer, so only the
            // picked track stays forced.
            trackSelector.setParameters(
                trackSelector.buildUponParameters()
                    .clearSelectionOverrides(rendererIndex)
                    .setSelectionOverride(rendererIndex, trackGroups, override)
            )
            VideoPlayerManager.updateQuality(path, override)
            dialog.dismiss()
        }
        return builder.create()
    }
}
