package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Una uscita (outing) del calendario, con guest, posti e i dati
 * di importo netto, riferimento e pickup.
 */
@Serializable
data class CalendarOuting(
    val id: String,
    val kind: String,
    val boatId: String? = null,
    val boatName: String? = null,
    val time: String? = null,
    val title: String,
    val format: String? = null,
    val formatLabel: String? = null,
    val guests: Int = 0,
    val seats: CalendarSeats? = null,
    val guest: CalendarGuest? = null,
    val status: String,
    val statusLabel: String,
    val amountNet: Double = 0.0,
    val ref: String? = null,
    val pickup: String? = null,
)
