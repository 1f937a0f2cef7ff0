/*
 * Counts bytes in a ForwardingSink that sits under an Okio buffer, so the wrapped body writes
 * unchanged while each chunk that reaches the connection is reported.
 */
package com.veltaza.feedc.network.uploading

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio

/**
 * Wraps a request body and reports how many of its bytes have been written to the connection.
 */
class ProgressableRequestBody(private val body: RequestBody, private val listener: Listener) : RequestBody() {

    interface Listener {
        fun onRequestProgress(bytesWritten: Long, byteTotalSize: Long)
    }

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        val countingSink = object : ForwardingSink(sink) {
            var bytesWritten = 0L

            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                bytesWritten += byteCount
                // The count is cumulative, and a new writeTo call starts again from zero; total is
                // -1 when the wrapped body's length is unknown.
                listener.onRequestProgress(bytesWritten, total)
            }
        }
        val bufferedSink = Okio.buffer(countingSink)
        body.writeTo(bufferedSink)
        // Without this flush, the last buffered bytes would neither reach the connection nor be
        // counted.
        bufferedSink.flush()
    }
}
