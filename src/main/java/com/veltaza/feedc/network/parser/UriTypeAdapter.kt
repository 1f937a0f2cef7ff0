/*
 * Lets Gson read and write android.net.Uri as a JSON string.
 */
package com.veltaza.feedc.network.parser

import android.net.Uri

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class UriTypeAdapter : TypeAdapter<Uri>() {
    override fun read(reader: JsonReader?): Uri? {
        return try {
            Uri.parse(reader?.nextString())
        } catch (error: Throwable) {
            // A value that cannot be read as a string is skipped, which keeps the reader on the
            // next token, and is returned as null.
            reader?.skipValue()
            null
        }
    }

    override fun write(writer: JsonWriter?, value: Uri?) {
        // A null value is written as a JSON null.
        if (value != null) {
            writer?.value(value.toString())
        } else {
            writer?.nullValue()
        }
    }
}
