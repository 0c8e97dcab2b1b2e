package it.selvitro.skipper.ui

import it.selvitro.skipper.data.CalendarOuting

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
