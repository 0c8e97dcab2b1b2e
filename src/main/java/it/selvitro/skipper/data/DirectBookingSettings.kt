/*
 * Holds per-vertical direct-booking switches as a raw JSON object keyed by DirectVertical.key, so
 * keys it does not know pass through unchanged. isOn reads a switch, the boat, tour and anyOff
 * properties build on it, and with and of produce new instances rather than mutating this one.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Toggle di prenotazione diretta per verticale, con spiegazione opzionale.
 *
 * Defaults: tutto OFF (senza `enabled` nessun verticale risulta attivo).
 */
@Serializable
data class DirectBookingSettings(
    val enabled: JsonObject? = null,
    val explanation: String? = null,
    /**
     * Ora lato server, se fornita. Nullable.
     */
    val serverNow: String? = null,
) {
    /**
     * For example, enabled {"boat": true, "tour": "true"} gives Boat on and Tour off.
     */
    fun isOn(v: DirectVertical): Boolean {
        // Conta solo un primitivo non stringa con valore booleano true;
        // stringhe o valori assenti valgono OFF.
        val raw = (enabled?.get(v.key) as? JsonPrimitive)
            ?.takeIf { !it.isString }
        return raw?.booleanOrNull == true
    }

    val boat: Boolean get() = isOn(DirectVertical.Boat)
    val tour: Boolean get() = isOn(DirectVertical.Tour)
    /**
     * True unless both verticals are on; boat on with tour missing gives true.
     */
    val anyOff: Boolean get() = !boat || !tour

    /**
     * Adding the pair to the map replaces an existing value for that key and keeps every other
     * key, explanation and serverNow; a null enabled starts from an empty object.
     */
    fun with(v: DirectVertical, on: Boolean): DirectBookingSettings =
        copy(enabled = JsonObject((enabled ?: JsonObject(emptyMap())) + (v.key to JsonPrimitive(on))))

    companion object {
        // Always writes both keys; serverNow stays null and explanation defaults to an empty
        // string, not null.
        fun of(boat: Boolean, tour: Boolean, explanation: String = ""): DirectBookingSettings =
            DirectBookingSettings(
                enabled = JsonObject(
                    mapOf(
                        DirectVertical.Boat.key to JsonPrimitive(boat),
                        DirectVertical.Tour.key to JsonPrimitive(tour),
                    ),
                ),
                explanation = explanation,
            )
    }
}
