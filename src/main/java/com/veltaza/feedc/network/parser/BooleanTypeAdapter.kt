/*
 * Reads booleans that may arrive as true/false, numbers or strings; every other token yields null.
 */
package com.veltaza.feedc.network.parser

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class BooleanTypeAdapter : TypeAdapter<Boolean>() {
    override fun write(
        out: JsonWriter?,
        value: Boolean?
    ) {
        out?.value(value)
    }

    override fun read(reader: JsonReader?): Boolean? {
        return when (reader?.peek()) {
            JsonToken.BOOLEAN -> reader.nextBoolean()

            // The core API sends flags as 0/1, sometimes quoted: any non-zero number is true.
            JsonToken.NUMBER, JsonToken.STRING -> {
                val str = reader.nextString()
                str.toDoubleOrNull()?.let { it != 0.0 } ?: str.equals("true", true)
            }

            else -> {
                // Consumes the value, null included, so the reader stays in step.
                reader?.skipValue()
                null
            }
        }
    }
}
