/*
 * Holds the voucher fields an operator edits, serializable with kotlinx.serialization, and lets
 * callers read or compare any field by its string name. jsonValue maps each name in KEYS to its
 * property, and same builds on it, so looping over KEYS finds every field that differs between two
 * instances.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Operator-edited voucher fields. `date`, `pax` and `locale` are required; every
 * other field is optional, with `childSeat` defaulting to false and the rest to null.
 */
@Serializable
data class OperatorVoucherFields(
    val date: String,
    val time: String? = null,
    val pickup: String? = null,
    val dropoff: String? = null,
    val itinerary: String? = null,
    val pax: Int,
    val childSeat: Boolean = false,
    val driverId: String? = null,
    val vehicleId: String? = null,
    val crewName: String? = null,
    val noteToClient: String? = null,
    val locale: String
) {
    /** The value of the field named [key], or null for unknown keys. */
    fun jsonValue(key: String): Any? = when (key) {
        "date" -> date
        "time" -> time
        "pickup" -> pickup
        "dropoff" -> dropoff
        "itinerary" -> itinerary
        "pax" -> pax
        "childSeat" -> childSeat
        "driverId" -> driverId
        "vehicleId" -> vehicleId
        "crewName" -> crewName
        "noteToClient" -> noteToClient
        "locale" -> locale
        else -> null
    }

    /** True if the field named [key] is equal in both objects (null on both sides
     * counts as equal). Keys not in [KEYS] are never compared and always count as equal. */
    fun same(key: String, other: OperatorVoucherFields): Boolean {
        if (key !in KEYS) return true
        // Values compare with equals on the boxed results: pax 2 against 2 is equal, while a null
        // time against an empty string is not.
        return jsonValue(key) == other.jsonValue(key)
    }

    companion object {
        /**
         * These names must match the branches of jsonValue. A name left out here makes same always
         * true for that field, and a listed name with no branch reads as null on both sides.
         */
        val KEYS = listOf(
            "date", "time", "pickup", "dropoff", "itinerary", "pax", "childSeat",
            "driverId", "vehicleId", "crewName", "noteToClient", "locale"
        )
    }
}
