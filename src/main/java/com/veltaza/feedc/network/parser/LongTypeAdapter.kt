/*
 * Gson adapter that reads a Long from a JSON number or numeric string, accepts fractional text by
 * truncating it, and turns unparsable or non-scalar values into null.
 */
package com.veltaza.feedc.network.parser

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class LongTypeAdapter : TypeAdapter<Long>() {
    override fun write(
        out: JsonWriter?,
        value: Long?
    ) {
        out?.value(value)
    }

    override fun read(reader: JsonReader?): Long? {
        when (reader?.peek()) {
            JsonToken.NUMBER, JsonToken.STRING -> {
                val str = reader.nextString()
                return try {
                    str.toLong()
                } catch (e: Throwable) {
                    try {
                        // A fractional value falls back to Double and truncates toward zero, so
                        // "12.7" gives 12; digits beyond Double precision are lost on this path.
                        str.toDouble().toLong()
                    } catch (e: Throwable) {
                        null
                    }
                }
            }

            else -> {
                reader?.skipValue()
                return null
            }
        }
    }
}
