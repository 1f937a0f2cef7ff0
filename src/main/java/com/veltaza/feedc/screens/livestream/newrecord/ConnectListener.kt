/*
 * Socket listener that, each time it is called, passes the held stream's id to
 * SocketManager.streamConnect, so the stream and its id must be non-null.
 */
package com.veltaza.feedc.screens.livestream.newrecord

import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.network.SocketManager

import io.socket.emitter.Emitter

class ConnectListener(private val stream: Stream?) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        SocketManager.streamConnect(stream?.id!!)
    }
}
