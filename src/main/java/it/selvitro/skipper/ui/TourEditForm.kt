/*
 * Builds an editable TourForm from a stored tour product and its per-boat prices, and turns stored
 * codes into Italian display labels.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.BoatProductDetail
import it.selvitro.skipper.data.BoatProductPrice

// Tipi di servizio selezionabili: id -> etichetta.
val SERVICE_TYPES = listOf(
    "private" to "Barca privata",
    "shared" to "Tour condiviso",
    "transfer" to "Water transfer",
)

/**
 * Unknown or null ids fall back to the private-boat label, which is also the form's default type.
 */
fun serviceTypeLabel(id: String?): String = SERVICE_TYPES.find { it.first == id }?.second ?: "Barca privata"
/**
 * Anything other than exactly published, null included, reads as draft.
 */
fun productStatusLabel(status: String?): String = if (status == "published") "Pubblicato" else "Bozza"

fun tourFormFrom(detail: BoatProductDetail?, prices: List<BoatProductPrice>, boatIds: List<String>): TourForm {
    // Without a detail, the form starts empty with one blank price row per boat.
    if (detail == null) return TourForm(prices = boatIds.map { PriceRowForm(boatId = it) })
    val existing = prices.filter { it.boatId != null }.map {
        PriceRowForm(
            boatId = it.boatId!!,
            departurePoint = it.departurePoint ?: "",
            netPrice = decimalInputText(it.netPrice),
            duration = it.duration ?: "",
            distanceNm = decimalInputText(it.distanceNm),
        )
    }
    // Boats lacking a stored price get blank rows after the stored ones: boats A, B, C with a
    // price only for B yield rows B, A, C.
    val missing = boatIds.filter { bid -> existing.none { it.boatId == bid } }
    return TourForm(
        name = detail.name ?: "",
        serviceType = detail.serviceType ?: "private",
        destination = detail.destination ?: "",
        departurePoint = detail.departurePoint ?: "",
        description = detail.description ?: "",
        itinerary = detail.itinerary ?: "",
        dayPlan = detail.dayPlan ?: "",
        prices = existing + missing.map { PriceRowForm(boatId = it) },
    )
}
