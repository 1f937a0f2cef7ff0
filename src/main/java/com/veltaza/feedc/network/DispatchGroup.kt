package com.veltaza.feedc.network

/**
 * Counts pending work like a GCD dispatch group: every enter() needs one leave(). When the count
 * drops back to zero the completion runs once, on the thread that made the last leave().
 */
class DispatchGroup(private val completion: Runnable) {
    private var count = 0

    @Synchronized
    fun enter() {
        count++
    }

    fun leave() {
        val done = synchronized(this) {
            if (count > 0) count--
            count == 0
        }
        if (done) completion.run()
    }
}
