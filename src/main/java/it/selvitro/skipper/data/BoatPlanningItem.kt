/*
 * Holds one serializable planning entry for a boat and derives a one-line route text from its
 * pickup and dropoff fields.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Every property with a default may be absent from the decoded data and then takes that default.
 */
@Serializable
data class BoatPlanningItem(
    val id: String,
    val kind: String,
    val boatId: String? = null,
    val refCode: String? = null,
    val title: String,
    val guestName: String? = null,
    val charterFormat: String? = null,
    val charterFormatLabel: String? = null,
    val seatsTaken: Int = 0,
    val seatsMax: Int = 0,
    val departureKey: String? = null,
    val bookingIds: List<String> = emptyList(),
    val slotTime: String? = null,
    val startSlot: Int = 0,
    val durationSlots: Int = 1,
    val conflict: Boolean = false,
    val row: Int = 0,
    val status: String? = null,
    val boatName: String? = null,
    val externalLabel: String? = null,
    val pickup: String? = null,
    val dropoff: String? = null,
    val guestPhone: String? = null,
    val guestWaQuickUrl: String? = null,
) {
    /**
     * Recomputed on each read, so it always follows the current pickup and dropoff.
     */
    val routeLine: String?
        get() {
            // A null or empty pickup yields null, whatever dropoff holds.
            val p = pickup?.takeIf { it.isNotEmpty() } ?: return null
            val d = dropoff?.takeIf { it.isNotEmpty() && it != p }
            // With pickup "A" and dropoff "B" this gives "A → B". With dropoff null, empty or "A",
            // it gives "A".
            return if (d != null) "$p → $d" else p
        }
}
