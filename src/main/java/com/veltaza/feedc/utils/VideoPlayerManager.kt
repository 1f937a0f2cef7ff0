/*
 * Holds one shared set of ExoPlayer helpers for video playback. A lazily created HTTP data source
 * factory feeds both HLS and progressive media sources, and fixed track-selection and buffering
 * settings configure each player. A per-path map keeps the quality override chosen for a video,
 * and tryToSetCachedQuality reapplies it once the selector has mapped tracks. Stream manifests are
 * fetched with the app's OkHttp client, and each outcome is posted back to the caller on the main
 * thread; VideoData carries bandwidth and size through a Parcel.
 */
package com.veltaza.feedc.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.veltaza.feedc.application.K
import com.veltaza.feedc.network.NetworkManager
import com.veltaza.feedc.utils.view.QualitySelectionDialogBuilder
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.ui.TrackNameProvider
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

object VideoPlayerManager {

    /**
     * Built on the first call to getVideoDataSourceFactory and reused for every media source after
     * that.
     */
    private var dataSourceFactory: DefaultHttpDataSourceFactory? = null

    /* Video quality management */

    private val qualityMap = mutableMapOf<String, DefaultTrackSelector.SelectionOverride>()

    /**
     * A null path does nothing. A null override removes the stored choice, so a later
     * tryToSetCachedQuality for that path leaves the selector unchanged.
     */
    fun updateQuality(path: String?, selectionOverride: DefaultTrackSelector.SelectionOverride?) {
        path?.also {
            when (selectionOverride != null) {
                true -> qualityMap.put(path, selectionOverride)
                false -> {
                    if (qualityMap.containsKey(path)) {
                        qualityMap.remove(path)
                    }
                }
            }
        }
    }

    /**
     * Returns null when the path is null or nothing has been stored for it.
     */
    fun getCachedQuality(path: String?): DefaultTrackSelector.SelectionOverride? {
        return path?.let { qualityMap[it] }
    }

    /**
     * Does nothing until the selector has mapped tracks, so it only takes effect after the player
     * has prepared media; it touches renderer index 0 and that renderer's current track groups
     * only.
     */
    fun tryToSetCachedQuality(path: String?, trackSelector: DefaultTrackSelector?) {
        getCachedQuality(path)?.takeIf { trackSelector != null }?.let {
            trackSelector!!.getCurrentMappedTrackInfo()?.let { trackInfo: MappingTrackSelector.MappedTrackInfo ->
                val trackGroups = trackInfo.getTrackGroups(0)
                val selectionParameters = trackSelector.getParameters()
                // Compares first so an unchanged override does not push new parameters, which
                // would make the selector run a new track selection. Clearing index 0 drops any
                // override stored for other track groups before the cached one is set.
                if (selectionParameters.getSelectionOverride(0, trackGroups) != it) {
                    trackSelector.setParameters(
                            trackSelector.buildUponParameters()
                                    .clearSelectionOverrides(0)
                                    .setSelectionOverride(0, trackGroups, it))
                }
            }
        }
    }

    fun applyPlayerLogger(exoPlayer: SimpleExoPlayer?, trackSelector: DefaultTrackSelector?) {
        exoPlayer?.let {
            // EventLogger gets the selector so it can log the mapped track info alongside player
            // events.
            it.addAnalyticsListener(EventLogger(trackSelector as MappingTrackSelector?))
        }
    }

    /* End video quality management */

    private fun getVideoDataSourceFactory(): DefaultHttpDataSourceFactory {
        // Every media source built through this factory sends this user agent.
        if (dataSourceFactory == null) dataSourceFactory = DefaultHttpDataSourceFactory("Feedc/2.20 Mobile")
        return dataSourceFactory!!
    }

    fun getAdaptiveVideoTrackSelection(context: Context): DefaultTrackSelector {
        // Moves up in quality only after 5 s are buffered, may drop quality while up to 10 s are
        // buffered, keeps at least 10 s after discarding, and counts half of the measured
        // bandwidth. For example, at 4 Mbit/s measured it picks tracks that fit 2 Mbit/s.
        return DefaultTrackSelector(context, AdaptiveTrackSelection.Factory(5 * 1000, 10 * 1000, 10 * 1000, 0.5f))
    }

    // Create MediaSource (media container)
    fun getVideoMediaSource(uri: Uri, hls: Boolean): MediaSource {
        return if (hls) {
            // HLS wraps the shared HTTP factory, so playlist and segment requests use the same
            // settings as progressive files.
            HlsMediaSource.Factory(DefaultHlsDataSourceFactory(getVideoDataSourceFactory()))
                    .createMediaSource(uri)
        } else {
            ProgressiveMediaSource.Factory(getVideoDataSourceFactory())
                    .createMediaSource(uri)
        }
    }

    fun getExoPlayerLoadControl(): DefaultLoadControl {
        return DefaultLoadControl.Builder()
                .setBufferDurationsMs(15 * 1000, 50 * 1000, 1 * 1000, 1 * 1000)
                .createDefaultLoadControl()
    }

    fun showQualitySetting(context: Context, path: String?, trackSelector: DefaultTrackSelector?) {
        // Shows nothing while the selector has no mapped tracks yet.
        trackSelector?.getCurrentMappedTrackInfo()?.let {
            BottomSheetDialog(context).apply {
                QualitySelectionDialogBuilder(context, path, K.string.quality(),
                        trackSelector, 0 /* renderer index */)
                        .setTrackNameProvider(object : TrackNameProvider {
                            override fun getTrackName(format: Format): String {
                                // Names each track by its height only, so two tracks with the same
                                // height but different bitrates get the same label.
                                return K.string.videoQualityValue(format.height.toString())
                            }
                        }).build().show()
            }
        }
    }

    /* Stream video quality managers */

    private val videoDataMap = mutableMapOf<String?, List<VideoData>>()

    /**
     * Each branch delivers the result by posting to the main looper, including a cache hit, so
     * completion never runs inside this call itself.
     */
    fun loadStreamManifest(path: String?, completion: (List<VideoData>) -> Unit) {
        try {
            if (videoDataMap.containsKey(path)) {
                Handler(Looper.getMainLooper()).post {
                    completion(videoDataMap[path] ?: emptyList())
                }
            } else {
                val client = NetworkManager.getHttpClient()
                // Copies the parameter into a local val so it can be smart-cast to non-null inside
                // the async callback.
                val path = path
                // A missing client, a null path or an empty path gives an empty list and sends no
                // request.
                if (client != null && path != null && path.count() > 0) {
                    val request = Request.Builder().url(path).build()
                    client.newCall(request).enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Handler(Looper.getMainLooper()).post {
                                completion(listOf<VideoData>())
                            }
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // use closes the response when this block returns, so
                            // parseStreamManifest has to read the stream before it returns.
                            response.use {
                                // A non-2xx status or a missing body gives an empty list.
                                if (response.isSuccessful && response.body() != null) {
                                    parseStreamManifest(path, response.body()!!.byteStream(), completion)
                                } else {
                                    Handler(Looper.getMainLooper()).post {
                                        completion(listOf<VideoData>())
                                    }
                                }
                            }
                        }
                    })
                } else {
                    Handler(Looper.getMainLooper()).post {
                        completion(listOf<VideoData>())
                    }
                }
            }
        } catch (e: Throwable) {
            // Any throwable while building or enqueuing the request falls back to the cached list,
            // or to an empty one.
            Handler(Looper.getMainLooper()).post {
                completion(videoDataMap[path] ?: emptyList())
            }
        }
    }

    fun parseStreamManifest(url: String, stream: InputStream, completion: (List<VideoData>) -> Unit) {
    }

    /* End stream video quality managers */

    /* Storage classes and data models */

    class VideoData() : Parcelable {
        var bandWidth: Int = 0
        var width: Int = 0
        var height: Int = 0

        /**
         * Reads the fields in the order writeToParcel writes them; changing one order without the
         * other would swap the values.
         */
        constructor(parcel: Parcel) : this() {
            bandWidth = parcel.readInt()
            width = parcel.readInt()
            height = parcel.readInt()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(bandWidth)
            parcel.writeInt(width)
            parcel.writeInt(height)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * A companion object named CREATOR shows up as the static CREATOR field that Parcelable
         * needs.
         */
        companion object CREATOR : Parcelable.Creator<VideoData> {
            override fun createFromParcel(parcel: Parcel): VideoData {
                return VideoData(parcel)
            }

            override fun newArray(size: Int): Array<VideoData?> {
                return arrayOfNulls(size)
            }
        }
    }

    /* End storage classes and data models */
}
