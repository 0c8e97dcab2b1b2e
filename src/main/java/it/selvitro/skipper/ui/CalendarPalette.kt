/*
 * Maps calendar day kinds and booking statuses to colours, with each background being its base
 * colour at low alpha. accent and tag treat "awaiting_deposit" and "waiting" alike, and tag gives
 * unknown statuses muted text on the field background.
 */
package it.selvitro.skipper.ui

import androidx.compose.ui.graphics.Color
import it.selvitro.core.design.BkColor

internal object CalendarPalette {
    val free = BkColor.ok             // libero
    val freeBg = free.copy(alpha = 0.11f)
    val booked = BkColor.azure        // occupato
    val bookedBg = booked.copy(alpha = 0.12f)
    val wait = BkColor.amber          // in attesa
    val waitBg = wait.copy(alpha = 0.14f)
    val closed = Color(0xFFDFE5EE)    // chiuso
    val past = BkColor.card2          // giorni passati
    /**
     * Only "free" and "waiting" get their own dot colour; any other kind, including unknown ones,
     * falls back to booked.
     */
    fun dot(kind: String): Color = when (kind) { "free" -> free; "waiting" -> wait; else -> booked }

    /** Colore d'accento di uno stato: attesa usa [wait], il resto [booked]. */
    fun accent(status: String): Color = when (status) {
        "awaiting_deposit", "waiting" -> wait
        else -> booked
    }

    /** Coppia (testo, sfondo) del tag di uno stato; gli stati sconosciuti restano neutri. */
    fun tag(status: String): Pair<Color, Color> = when (status) {
        "awaiting_deposit", "waiting" -> SkipperColor.amberText to waitBg
        "confirmed" -> booked to bookedBg
        else -> BkColor.muted to BkColor.fieldBg
    }
}
