/*
 * A lazily created shared instance hands out increasing Long ids, starting at Long.MIN_VALUE.
 */
package com.veltaza.feedc.screens.feed.halper

class UniqueIntIdHelper {

    companion object {
        private var sInstance: UniqueIntIdHelper? = null
        fun getInstance(): UniqueIntIdHelper {
            if (sInstance == null)
                sInstance = UniqueIntIdHelper()
            return sInstance!!
        }
    }

    private var nextId = Long.MIN_VALUE

    init {
        init()
    }

    val id: Long get() {
        // At nextId = -1 this check fails, so ids run from Long.MIN_VALUE to -2 and then restart.
        if (nextId + 1 < 0) {
            return nextId++
        }
        init() //recall init if limit is reached
        return id
    }

    private fun init() {
        nextId = Long.MIN_VALUE
    }
}
