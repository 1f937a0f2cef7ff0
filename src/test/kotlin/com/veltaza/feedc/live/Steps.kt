package com.veltaza.feedc.live

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.google.android.exoplayer2.Player
import com.google.gson.JsonObject
import com.veltaza.feedc.repository.StreamsRepository
import com.veltaza.feedc.testing.TestApp
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

// The steps this area's tests share.

/** The signed-in user starts a phone stream on the server; the reply as the viewers see it (stream/get.php). */
fun goLive(title: String): JsonObject {
    val id = TestApp.json(StreamsRepository.requestNewStream(title, emptyList())!!.blockingGet())["stream_id"].asLong
    return seen(JsonObject().apply { addProperty("id", id) })
}

/** The stream as the signed-in user sees it now on the server. */
fun seen(stream: JsonObject): JsonObject =
    TestApp.json(StreamsRepository.getStream(stream["id"].asLong)!!.blockingGet())["stream"].asJsonObject

/** The media URL a holder's player was given. */
fun Any.playing(): String? = (javaClass.getDeclaredField("player").apply { isAccessible = true }.get(this) as? Player)
    ?.currentMediaItem?.playbackProperties?.uri?.toString()

/** The device is on Wi-Fi (not metered), where streams play by themselves. */
fun onWifi() = shadowOf(TestApp.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(
    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
