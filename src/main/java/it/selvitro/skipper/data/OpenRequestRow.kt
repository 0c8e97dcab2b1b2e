package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Una richiesta aperta, non ancora confermata, distinta dalle prenotazioni
 * confermate.
 */
@Serializable
data class OpenRequestRow(
    val id: String,
    val refCode: String? = null,
    val kind: String = "charter",
    val charterFormat: String? = null,
    val charterFormatLabel: String? = null,
    val boatName: String? = null,
    val date: String,
    /** Orario di partenza, oppure null se non indicato. */
    val departureTime: String? = null,
    val guests: Int = 0,
    val guestName: String? = null,
    val guestPhone: String? = null,
    val priceTotal: Double = 0.0,
    /** Timestamp della richiesta. */
    val createdAt: String? = null,
    /** Il messaggio scritto dalla guest, se presente. */
    val message: String? = null,
    /** Netto dovuto, se noto. */
    val netDue: Double? = null,
    val depositPaid: Boolean? = null,
    /** La risposta dell'Host, se presente. */
    val hostResponse: String? = null,
    /** Link rapido per contattare la guest. */
    val guestWaQuickUrl: String? = null,
)
