/*
 * Holds the boat editor's form state as an immutable data class and maps it to a BoatInputBody
 * request body. toInput does not run validate itself, so callers check validate first. An invalid
 * form still converts: a blank name is sent as an empty string, and an unreadable guest count is
 * sent as 1. Free-text fields are trimmed and become null when empty. Number fields go through
 * parseIntInput or parseDecimalInput.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.BoatInputBody

/** The boat form, as typed: every field is kept as the raw input string and
 *  only parsed by [toInput]. [validate] requires just the name and at least one
 *  guest place.
 *  [routes]: optional, one entry per bookable route; entries without a
 *  destination are dropped. [bookingMode]: defaults to "private".
 *  [netPricePerSeat]/[minSeatsPerBooking]: stringhe raw dei campi del prezzo a
 *  posto, inviate da toInput() qualunque sia il bookingMode. */
data class BoatForm(
    val name: String = "",
    val maxGuests: String = "",
    val category: String? = null,
    val model: String = "",
    val year: String = "",
    val lengthM: String = "",
    val cabins: String = "",
    val bathrooms: String = "",
    val speedKnots: String = "",
    val fuelIncluded: Boolean = true,
    val weatherRefund: Boolean = true,
    val departurePort: String = "",
    val locationSlug: String? = null,
    val description: String = "",
    val images: List<String> = emptyList(),
    val icalUrl: String = "",
    val netFullDay: String = "",
    val netHalfDay: String = "",
    val netSunset: String = "",
    val registrationNumber: String = "",
    val maxPaxCertified: String = "",
    val insurancePolicyNumber: String = "",
    val insuranceExpiry: String? = null,
    val cancellationFreeHours: String = "",
    val cancellationFeePercent: String = "",
    val securityDeposit: String = "",
    val includedItems: List<String> = emptyList(),
    val routes: List<RouteForm> = emptyList(),
    val bookingMode: String = "private",
    val netPricePerSeat: String = "",
    val minSeatsPerBooking: String = "",
) {
    /**
     * Checks run in order, so a blank name is reported before the guest count. A maxGuests that
     * parseIntInput cannot read counts as 0, so "" fails, "0" fails and "1" passes. No other field
     * is checked.
     */
    fun validate(): String? = when {
        name.isBlank() -> "Il nome della barca serve sempre."
        (parseIntInput(maxGuests) ?: 0) < 1 -> "Indica quanti posti ha la barca."
        else -> null
    }

    /**
     * category, locationSlug, images and bookingMode pass through unchanged. insuranceExpiry is
     * not trimmed; it becomes null only when blank. includedItems is trimmed before filtering, so
     * ["  life jackets ", " "] becomes ["life jackets"]. The price-per-seat fields are sent even
     * when bookingMode is "private".
     */
    fun toInput(): BoatInputBody = BoatInputBody(
        name = name.trim(),
        maxGuests = parseIntInput(maxGuests) ?: 1,
        category = category,
        model = model.trim().ifEmpty { null },
        year = parseIntInput(year),
        lengthM = parseDecimalInput(lengthM),
        cabins = parseIntInput(cabins),
        bathrooms = parseIntInput(bathrooms),
        speedKnots = parseIntInput(speedKnots),
        fuelIncluded = fuelIncluded,
        weatherRefund = weatherRefund,
        departurePort = departurePort.trim().ifEmpty { null },
        locationSlug = locationSlug,
        description = description.trim().ifEmpty { null },
        images = images,
        icalUrl = icalUrl.trim().ifEmpty { null },
        netPriceFullDay = parseDecimalInput(netFullDay),
        netPriceHalfDay = parseDecimalInput(netHalfDay),
        netPriceSunset = parseDecimalInput(netSunset),
        registrationNumber = registrationNumber.trim().ifEmpty { null },
        maxPaxCertified = parseIntInput(maxPaxCertified),
        insurancePolicyNumber = insurancePolicyNumber.trim().ifEmpty { null },
        insuranceExpiry = insuranceExpiry?.ifBlank { null },
        cancellationFreeHours = parseIntInput(cancellationFreeHours),
        cancellationFeePercent = parseIntInput(cancellationFeePercent),
        securityDeposit = parseDecimalInput(securityDeposit),
        includedItems = includedItems.map { it.trim() }.filter { it.isNotEmpty() },
        routes = routes.filter { it.destination.isNotBlank() }.map { it.toDto() },
        bookingMode = bookingMode,
        netPricePerSeat = parseDecimalInput(netPricePerSeat),
        minSeatsPerBooking = parseIntInput(minSeatsPerBooking),
    )
}
