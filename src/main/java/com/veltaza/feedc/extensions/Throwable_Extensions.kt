/*
 * Reports whether a throwable is an unknown-host, connect or socket-timeout exception, including
 * subclasses of these.
 */
package com.veltaza.feedc.extensions

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

fun Throwable.isInternetConnectionError(): Boolean {
    return this is UnknownHostException ||
            this is ConnectException ||
            this is SocketTimeoutException
}
