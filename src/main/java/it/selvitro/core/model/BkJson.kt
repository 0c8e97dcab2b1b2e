/*
 * The shared Json of the app's API bodies. Unknown keys in a reply are skipped, defaults are
 * written (a client's archived = false is sent), and null properties are left out, so sparse
 * patches carry only the fields they set.
 */
package it.selvitro.core.model

import kotlinx.serialization.json.Json

val bkJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
}
