/*
 * Compares lists position by position and turns Kotlin maps and lists into Gson trees. The
 * conversion serializes each value with the shared JsonUtils.GSON instance and then parses the
 * JSON back as the wanted Gson type.
 */
package com.veltaza.feedc.extensions

import com.veltaza.feedc.network.parser.JsonUtils
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * Only the shared prefix is compared, so lists of different lengths still count as equal when the
 * shorter one is a prefix of the longer. For example, [1,2] against [1,2,3] gives true.
 */
fun List<Any>.equalsOrder(list: List<Any>): Boolean {
    var index = 0
    while (index < this.size && index < list.size) {
        if (this[index] != list[index]) {
            return false
        }
        ++index
    }
    return true
}

fun List<Any>.notEqualsOrder(list: List<Any>): Boolean {
    return !equalsOrder(list)
}

/**
 * Returns the indices where the lists differ within their common length. For example, [1,2,3]
 * against [1,5] gives [1], and trailing extra elements are never reported.
 */
fun List<Any>.getDiff(list: List<Any>): List<Int> {
    val diff = mutableListOf<Int>()
    var index = 0
    while (index < this.size && index < list.size) {
        if (this[index] != list[index]) {
            diff.add(index)
        }
        ++index
    }
    return diff
}

fun Map<*, *>.toGsonObject(): JsonObject {
    val gson = JsonUtils.GSON
    return gson.fromJson(gson.toJson(this), JsonObject::class.java)
}

fun List<*>.toGsonArray(): JsonArray {
    val result = JsonArray()
    val gson = JsonUtils.GSON
    // Each element is round-tripped through JSON into the Gson type that matches its Kotlin kind:
    // maps become objects, lists become arrays and any other value becomes a primitive.
    this.forEach { item ->
        when (item) {
            is Map<*, *> -> {
                result.add(gson.fromJson(gson.toJson(item), JsonObject::class.java))
            }
            is List<*> -> {
                result.add(gson.fromJson(gson.toJson(item), JsonArray::class.java))
            }
            null -> {
                // The cast always succeeds because item is null here, and it selects Gson's
                // toJson(JsonElement) overload.
                result.add(gson.fromJson(gson.toJson(item as JsonElement?), JsonNull::class.java))
            }
            else -> {
                result.add(gson.fromJson(gson.toJson(item), JsonPrimitive::class.java))
            }
        }
    }
    return result
}
