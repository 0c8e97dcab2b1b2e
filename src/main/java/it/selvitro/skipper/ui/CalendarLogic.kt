package it.selvitro.skipper.ui

import it.selvitro.skipper.data.CalendarOuting

/** Dove porta il tocco su un'uscita del calendario. */
enum class OutingRoute { Booking, Departure, Requests, External }

/**
 * Rotta da aprire al tocco su un'uscita ([OutingRoute]); un kind sconosciuto torna `null`.
 */
fun routeOf(o: CalendarOuting): OutingRoute? = when (o.kind) {
    "charter" -> OutingRoute.Booking
    "seat" -> OutingRoute.Departure
    "request" -> OutingRoute.Requests
    "external" -> OutingRoute.External
    else -> null
}
