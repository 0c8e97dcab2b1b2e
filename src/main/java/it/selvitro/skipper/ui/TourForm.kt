/*
 * Holds the tour edit form as plain text and converts it into the save request body. Price rows
 * without a departure point never reach the request, and the row helpers let the screen warn about
 * such rows beforehand.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.BoatProductInputBody
import it.selvitro.skipper.data.BoatProductPriceInput

/**
 * The defaults describe a new private-boat tour with no price rows.
 */
data class TourForm(
    val name: String = "",
    val serviceType: String = "private",
    val destination: String = "",
    val departurePoint: String = "",
    val description: String = "",
    val itinerary: String = "",
    val dayPlan: String = "",
    val prices: List<PriceRowForm> = emptyList(),
) {
    fun validate(): String? {
        // Name is the only required field, and a null result means the form is valid.
        if (name.isBlank()) return "Il nome del servizio serve sempre."
        return null
    }

    // Una riga è "salvabile" solo se ha un punto di partenza compilato.
    fun savableRows(): List<PriceRowForm> = prices.filter { it.departurePoint.isNotBlank() }

    // Righe non "salvabili" (partenza vuota): non verranno persistite al
    // prossimo salvataggio.
    fun droppedRows(): List<PriceRowForm> = prices.filter { it.departurePoint.isBlank() }

    // Righe salvabili il cui prezzo netto non è un numero valido.
    fun rowsWithoutNet(): List<PriceRowForm> = savableRows().filter { parseDecimalInput(it.netPrice) == null }

    /**
     * Text fields are trimmed, and blank optional ones become null. Prices include only savable
     * rows, with net price and distance parsed by parseDecimalInput, whose null result for invalid
     * text is what rowsWithoutNet checks.
     */
    fun toInput(submit: Boolean = false): BoatProductInputBody = BoatProductInputBody(
        name = name.trim(),
        destination = destination.trim().ifEmpty { null },
        serviceType = serviceType,
        departurePoint = departurePoint.trim().ifEmpty { null },
        description = description.trim().ifEmpty { null },
        itinerary = itinerary.trim().ifEmpty { null },
        dayPlan = dayPlan.trim().ifEmpty { null },
        prices = savableRows().map { p ->
            BoatProductPriceInput(
                boatId = p.boatId,
                departurePoint = p.departurePoint.trim(),
                netPrice = parseDecimalInput(p.netPrice),
                distanceNm = parseDecimalInput(p.distanceNm),
                duration = p.duration.trim().ifEmpty { null },
            )
        },
        submit = submit,
    )
}
