/*
 * Gson adapter that reads a String from a JSON string unchanged or from a JSON number written as a
 * whole number, and yields null for booleans, objects and arrays after skipping them.
 */
package com.veltaza.feedc.network.parser

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class StringTypeAdapter : TypeAdapter<String>() {
    override fun write(
        out: JsonWriter?,
        value: String?
    ) {
        out?.value(value)
    }

    override fun read(reader: JsonReader?): String? {
        return when (reader?.peek()) {
            JsonToken.NUMBER -> {
                try {
                    // Number tokens lose any fraction: "12.0" and "12.7" both become "12" and
                    // "1e3" becomes "1000", because toLongOrNull fails and the Double is truncated
                    // toward zero.
                    reader.nextString().let { it.toLongOrNull()?.toString() ?: it.toDoubleOrNull()?.toLong()?.toString() }
                } catch (e: Throwable) {
                    null
                }
            }

            JsonToken.STRING -> {
                reader.nextString()
            }

            else -> {
                reader?.skipValue()
                null
            }
        }
    }
}
