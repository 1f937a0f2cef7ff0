/*
 * Gson adapter that reads a Double from either a JSON number or a numeric string, and turns
 * anything else into null instead of failing the whole parse.
 */
package com.veltaza.feedc.network.parser

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class DoubleTypeAdapter : TypeAdapter<Double>() {
    override fun write(
        out: JsonWriter?,
        value: Double?
    ) {
        out?.value(value)
    }

    override fun read(reader: JsonReader?): Double? {
        when (reader?.peek()) {
            JsonToken.NUMBER, JsonToken.STRING -> {
                return try {
                    // nextString returns number tokens as text too, so 3.5 and "3.5" both read as
                    // 3.5, while text such as "abc" gives null.
                    reader.nextString().toDouble()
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
