package com.veltaza.feedc.live

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.EditText
import com.google.android.exoplayer2.Player
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.veltaza.feedc.R
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.repository.StreamsRepository
import com.veltaza.feedc.screens.livestream.newrecord.RecordStreamActivity
import com.veltaza.feedc.screens.livestream.newrecord.RecordStreamFragment
import com.veltaza.feedc.screens.livestream.watch.WatchStreamActivity
import com.veltaza.feedc.screens.livestream.watch.WatchStreamFragment
import com.veltaza.feedc.search.openTab
import com.veltaza.feedc.testing.TestApp
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.transports.WebSocket
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

// The steps this area's tests share.

/** The signed-in user starts a phone stream on the server; the reply as the viewers see it (stream/get.php). */
fun goLive(title: String): JsonObject {
    val id = TestApp.json(StreamsRepository.requestNewStream(title, emptyList())!!.blockingGet())["stream_id"].asLong
    return seen(id)
}

/** The stream as the signed-in user sees it now on the server. */
fun seen(stream: JsonObject): JsonObject = seen(stream["id"].asLong)

fun seen(id: Long): JsonObject = TestApp.json(StreamsRepository.getStream(id)!!.blockingGet())["stream"].asJsonObject

/** The media URL a holder's player was given. */
fun Any.playing(): String? = (javaClass.getDeclaredField("player").apply { isAccessible = true }.get(this) as? Player)
    ?.currentMediaItem?.playbackProperties?.uri?.toString()

/** The device is on Wi-Fi (not metered), where streams play by themselves. */
fun onWifi() = shadowOf(TestApp.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(
    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))

/** The signed-in user's phone on the socket (as the app's SocketManager signs in), to drop it later. */
fun onSocket(): Socket = IO.socket("http://127.0.0.1:${TestApp.server.socketPort()}", IO.Options().apply {
    query = "user_id=" + SharedPreferenceManager.userId + "&token=" + SharedPreferenceManager.getToken()
    transports = arrayOf(WebSocket.NAME) // no polling-to-websocket upgrade, during which an event can be lost
}).connect()

/** A media segment sent to the stream's ingest, as the streaming device does. */
fun ingest(stream: JsonObject) {
    val put = Request.Builder().url(TestApp.url + "live/" + stream["stream_key"].asString)
        .put(RequestBody.create(MediaType.parse("video/mp2t"), ByteArray(188))).build()
    OkHttpClient().newCall(put).execute().use { check(it.isSuccessful) }
}

/** The signed-in user, camera and microphone allowed, opens "Go live" from the main screen, titles the stream and taps Start. */
fun startLive(title: String): RecordStreamFragment {
    shadowOf(TestApp.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    NavigationManager.getInstance(openTab(0)).navigateToStartLiveStream()
    val record = TestApp.next<RecordStreamActivity>().supportFragmentManager.fragments.filterIsInstance<RecordStreamFragment>().single()
    record.requireView().findViewById<EditText>(R.id.stream_title)!!.setText(title)
    record.requireView().findViewById<View>(R.id.start_stream)!!.performClick()
    TestApp.waitUntil(what = "the stream started") { record.isStreaming() && record.presenter?.stream?.id != null }
    TestApp.awaitAppSocketOnWebsocket()
    return record
}

/** Stop, then "End" on the confirmation. */
fun stop(record: RecordStreamFragment) {
    record.requireView().findViewById<View>(R.id.stop_stream)!!.performClick()
    record.requireView().findViewById<View>(R.id.confirm_stop)!!.performClick()
}

/** What the server answers to a GET of [url]. */
fun get(url: String): String = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body()!!.string() }

/**
 * From the main screen, the stream [id] opened among the streams listed in the country (as the Home widget does; one
 * gone since is still on the list).
 */
fun watch(id: Long): WatchStreamFragment {
    val streams = JsonUtils.GSON.fromJson<ArrayList<Stream>>(TestApp.json(StreamsRepository.requestStreams("GB")!!.blockingGet())["streams"],
        object : TypeToken<ArrayList<Stream>>() {}.type).apply { if (none { it.id == id }) add(Stream().apply { this.id = id }) }
    NavigationManager.getInstance(openTab(0)).navigateToLiveStream(streams, streams.indexOfFirst { it.id == id })
    return TestApp.next<WatchStreamActivity>().supportFragmentManager.fragments
        .filterIsInstance<WatchStreamFragment>().single { it.presenter?.stream?.id == id }.also { TestApp.awaitAppSocketOnWebsocket() }
}
