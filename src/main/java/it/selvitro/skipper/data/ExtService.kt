/*
 * Holds one booked service, whose kind defaults to charter, as an immutable record that
 * kotlinx.serialization can encode and decode, grouping schedule, boat, tour operator, sales
 * channel, guest contact, pricing, ledger and notes in one object.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * When decoded, id and date have no default, so input lacking either fails. Every other property
 * falls back to its default, so the nullable fields may be absent and kind, channel, price, margin
 * and ledger get fixed starting values. All properties are val, so changing a value means copy()
 * with named arguments.
 */
@Serializable
data class ExtService(
    val id: String,
    val kind: String = "charter",
    val date: String,
    val time: String? = null,
    val endTime: String? = null,
    val durationMin: Int? = null,

    // Charter format
    val charterFormat: String? = null,
    val charterFormatLabel: String? = null,

    // Boat
    val boatId: String? = null,
    val boatName: String? = null,
    val boatProductId: String? = null,

    // Tour name + external operator
    val tourName: String? = null,
    val externalOperatorId: String? = null,
    val externalOperatorName: String? = null,
    val externalOperatorCost: Double? = null,
    val externalOperatorSettledAt: String? = null,

    // Channel
    val channel: String = "direct",
    val supplierId: String? = null,
    val supplierName: String? = null,
    val supplierDueDate: String? = null,
    val supplierSettledAt: String? = null,

    // Optional itinerary
    val routeFrom: String? = null,
    val routeTo: String? = null,

    // Pax + guest
    val pax: Int? = null,
    val guestName: String? = null,
    val guestPhone: String? = null,
    val guestEmail: String? = null,

    // Pricing
    val price: Double = 0.0,
    val balanceAmount: Double? = null,
    val margin: Double = 0.0,

    // Ledger
    val ledger: ExtLedger = ExtLedger(),
    val notes: String? = null,

    // Additional optional fields, all defaulting to null
    val clientPrice: Double? = null,
    val itinerary: String? = null,
    val guestLocale: String? = null,
    val guestWaQuickUrl: String? = null
)
