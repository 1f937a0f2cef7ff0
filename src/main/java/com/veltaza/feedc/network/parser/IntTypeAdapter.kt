/*
 * Gson adapter that reads an Int from a JSON number or numeric string, accepts fractional text by
 * truncating it, and turns unparsable or non-scalar values into null.
 */
package com.veltaza.feedc.network.parser

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class IntTypeAdapter : TypeAdapter<Int>() {
    override fun write(
        out: JsonWriter?,
        value: Int?
    ) {
        out?.value(value)
    }

    override fun read(reader: JsonReader?): Int? {
        when (reader?.peek()) {
            JsonToken.NUMBER, JsonToken.STRING -> {
                val str = reader.nextString()
                return try {
                    str.toInt()
                } catch (e: Throwable) {
                    // Values such as "12.0" are truncated to an integer
                    try {
                        // Truncation goes toward zero, so "-3.9" gives -3, and out-of-range text
                        // such as "1e20" clamps to Int.MAX_VALUE rather than failing.
                        str.toDouble().toInt()
                    } catch (e: Throwable) {
                        null
                    }
                }
            }

            else -> {
                // Booleans, objects and arrays are consumed and read as null.
                reader?.skipValue()
                return null
            }
        }
    }
}
