/*
 * Gson adapter that reads a Float from either a JSON number or a numeric string, and turns
 * anything else into null instead of failing the whole parse.
 */
package com.veltaza.feedc.network.parser

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class FloatTypeAdapter : TypeAdapter<Float>() {
    override fun write(
        out: JsonWriter?,
        value: Float?
    ) {
        out?.value(value)
    }

    override fun read(reader: JsonReader?): Float? {
        when (reader?.peek()) {
            JsonToken.NUMBER, JsonToken.STRING -> {
                return try {
                    // Number tokens also arrive as text here, and toFloat rounds to Float
                    // precision, so "0.1" reads as the nearest Float; unparsable text such as
                    // "abc" gives null.
                    reader.nextString().toFloat()
                } catch (e: Throwable) {
                    null
                }
            }

            else -> {
                // Booleans, objects and arrays are consumed so the reader moves on to the next
                // field.
                reader?.skipValue()
                return null
            }
        }
    }
}
