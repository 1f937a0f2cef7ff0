/*
 * Sends java.util.logging records to Android's Log. publish filters each record, shortens the
 * logger name into a tag and maps the level. reset makes a given handler the root logger's only
 * handler.
 */
package com.veltaza.feedc.utils

import android.annotation.SuppressLint
import android.util.Log

import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.LogRecord

class AndroidLoggingHandler : Handler() {

    override fun flush() {}

    @SuppressLint("SwitchIntDef")
    override fun publish(record: LogRecord) {
        if (!super.isLoggable(record)) {
            return
        }
        // A null logger name gives an empty tag, and a name over 30 characters keeps only its last
        // 30. For example, a 40-character name keeps characters 10 to 39.
        var name = record.loggerName ?: ""
        val maxLength = 30
        name =
                if (name.length > maxLength)
                    name.substring(name.length - maxLength)
                else
                    name
        // A RuntimeException from Log is swallowed rather than passed to the caller. A throwable
        // is logged as a second entry at the same level.
        try {
            val level = getAndroidLevel(record.level)
            Log.println(level, name, record.message)
            if (record.thrown != null) {
                Log.println(level, name, Log.getStackTraceString(record.thrown))
            }
        } catch (ignored: RuntimeException) {
        }

    }

    override fun close() {
    }

    companion object {
        fun reset(rootHandler: Handler) {
            val rootLogger = LogManager.getLogManager().getLogger("")
            val handlers = rootLogger.handlers
            for (handler in handlers) {
                rootLogger.removeHandler(handler)
            }
            rootLogger.addHandler(rootHandler)
        }

        /**
         * SEVERE and above map to ERROR, WARNING to WARN and INFO to INFO, while CONFIG, FINE and
         * lower all become DEBUG.
         */
        internal fun getAndroidLevel(level: Level): Int {
            val value = level.intValue()
            return when {
                value >= Level.SEVERE.intValue() -> Log.ERROR
                value >= Level.WARNING.intValue() -> Log.WARN
                value >= Level.INFO.intValue() -> Log.INFO
                else -> Log.DEBUG
            }
        }
    }

}
