/*
 * Holds one booking as a kotlinx.serialization data class, so a decoded payload fills it and
 * derived flags can be read afterwards. Fields fall into core booking data, owner reference values
 * and guest outreach data with nested service and chat objects, and two computed properties turn
 * the nullable collection and source fields into plain booleans.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/** A departure-shaped booking — SPARSE: only `id` is required, every other
 *  field falls back to its default when absent. */
@Serializable
data class DepartureBooking(
    val id: String,
    val refCode: String? = null,
    val guestName: String? = null,
    val guestPhone: String? = null,
    val guests: Int = 0,
    val status: String? = null,
    val priceTotal: Double = 0.0,
    val depositPaid: Boolean = false,
    // ── owner REFERENCE (read-only) ──
    val guestEmail: String? = null,
    val netDue: Double? = null,
    val balanceCollected: Boolean? = null,
    val balanceCollectedAt: String? = null,
    val channel: String? = null,
    val notes: String? = null,
    val createdAt: String? = null,
    val source: String? = null,
    // ── guest OUTREACH (locale + WhatsApp quick link) ──
    val guestLocale: String? = null,
    val guestWaQuickUrl: String? = null,
    val service: BkBookingService? = null,
    val chat: BkBookingChat? = null
) {
    /**
     * A null balanceCollected counts as not collected, so missing data reads false. It is
     * recomputed on each access and, having no backing field, is not serialized.
     */
    val isCollected: Boolean get() = balanceCollected == true
    /** True when the booking's source is 'external'. */
    val isExternal: Boolean get() = source == "external"
}
