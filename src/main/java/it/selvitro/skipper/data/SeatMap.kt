/*
 * Pure helpers that assign seats to bookings in booking order and pull departure keys out of seat
 * item ids.
 */
package it.selvitro.skipper.data

/**
 * Mapping posto → gruppo (=indice della prenotazione).
 *
 * I posti vengono assegnati in sequenza alle prenotazioni, tanti quanti i
 * passeggeri di ciascuna; posti oltre il totale restano null (liberi).
 *
 * @param guestsPerBooking passeggeri per idx di prenotazione
 * @return lista lunga seatsMax con l'idx della prenotazione oppure null
 */
fun seatGroups(guestsPerBooking: List<Int>, seatsMax: Int): List<Int?> {
    // A non-positive capacity returns an empty list instead of allocating a negative-size array.
    if (seatsMax <= 0) return emptyList()
    val map = arrayOfNulls<Int?>(seatsMax)
    var s = 0
    guestsPerBooking.forEachIndexed { idx, guests ->
        repeat(guests.coerceAtLeast(0)) {
            // Guests beyond capacity are dropped, so guests [2, 3] with seatsMax 4 give [0, 0, 1,
            // 1].
            if (s < seatsMax) { map[s] = idx; s++ }
        }
    }
    return map.toList()
}

/**
 * Chiave dell'uscita derivata dall'id posto "dep:<key>".
 *
 * @return la chiave oppure null se non è un posto di uscita
 */
fun departureKeyFromItemId(id: String, kind: String): String? =
    if (kind == "departure" && id.startsWith("dep:")) id.removePrefix("dep:").ifEmpty { null } else null
