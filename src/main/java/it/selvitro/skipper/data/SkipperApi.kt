/*
 * Builds the JSON request bodies for onboard fields, booking saves and listino saves, and decides
 * whether a bearer token may go to a given URL. fieldsJson and boatInputJson each build a
 * JsonObject and serialize it with bkJson. listinoBodyJson instead uses a local Json that writes
 * defaults and explicit nulls, and pairs the cells with the fixed duration list. sendsBearerTo
 * compares a target's scheme and host with a base URL.
 */
package it.selvitro.skipper.data

import it.selvitro.core.model.bkJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl

/**
 * Shared Json for onboard bodies (encodeDefaults=true + explicitNulls=true), so a null is
 * serialized as JSON `null` instead of being omitted.
 */
val OnboardJson: Json = Json { encodeDefaults = true; explicitNulls = true }

/** Builds the `fields` JSON object from [fields]; each value becomes a JSON string/number/boolean/null. */
fun fieldsJson(fields: Map<String, Any?>): String {
    val o = buildJsonObject {
        // Output keys follow the map's iteration order. Types without their own branch, such as
        // Long or Float, become JSON strings: 5L is sent as "5".
        for ((k, v) in fields) when (v) {
            // A null value keeps its key and is written as JSON null rather than being dropped.
            null -> put(k, JsonNull)
            is String -> put(k, JsonPrimitive(v))
            is Int -> put(k, JsonPrimitive(v))
            is Double -> put(k, JsonPrimitive(v))
            is Boolean -> put(k, JsonPrimitive(v))
            else -> put(k, JsonPrimitive(v.toString())) // defensive — fields should be scalars
        }
    }
    return bkJson.encodeToString(JsonObject.serializer(), o)
}

/**
 * Marshals the booking save [body] to JSON, appending `"submit": true` when [submit] is set.
 */
fun boatInputJson(body: BoatInputBody, submit: Boolean): String {
    // Encode to a JsonObject first, then re-emit the elements verbatim with the optional submit flag.
    val elem = bkJson.encodeToJsonElement(BoatInputBody.serializer(), body).jsonObject
    val o = buildJsonObject {
        // Keys are copied in the order the serializer produced them, so submit is always the last
        // key.
        elem.forEach { (k, v) -> put(k, v) }
        // When submit is false, the key is left out entirely rather than sent as false.
        if (submit) {
            put("submit", JsonPrimitive(true))
        }
    }
    return bkJson.encodeToString(JsonObject.serializer(), o)
}

/** The known duration slots, sent alongside the listino cells. */
val LISTINO_KNOWN_DURATIONS = listOf("full", "half", "sunset", "h1", "h2", "h3", "h4")

/** encodeDefaults + explicitNulls, so absent values are sent as explicit nulls. */
private val ListinoJson = Json { encodeDefaults = true; explicitNulls = true }

/** Builds the listino save body from [cells] and [LISTINO_KNOWN_DURATIONS]. */
fun listinoBodyJson(cells: List<ListinoCell>): String =
    ListinoJson.encodeToString(ListinoPutBody.serializer(), ListinoPutBody(cells, LISTINO_KNOWN_DURATIONS))

/**
 * Whether the bearer may be sent to [target]: only when it shares [base]'s scheme and host,
 * ignoring a leading `www.` on either host.
 */
fun sendsBearerTo(target: HttpUrl, base: HttpUrl): Boolean {
    fun root(host: String) = host.removePrefix("www.")
    // Apart from that prefix, hosts must match exactly: "api.x.it" against "x.it" gives false, and
    // so do http against https.
    return target.scheme == base.scheme && root(target.host) == root(base.host)
}
