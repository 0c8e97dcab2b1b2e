/*
 * Encodes a boat selection either as a query-string value or as a JSON element.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Specific boats are joined by commas, so ids 3 and 7 give "3,7".
 */
fun BoatSelection.queryValue(): String = when (this) {
    BoatSelection.All -> "all"
    is BoatSelection.Boats -> ids.joinToString(",")
}

fun BoatSelection.toJson(): JsonElement = when (this) {
    BoatSelection.All -> JsonPrimitive("all")
    is BoatSelection.Boats -> JsonArray(ids.map(::JsonPrimitive))
}
