package it.selvitro.skipper.ui

import it.selvitro.skipper.data.GaraCandidate
import it.selvitro.skipper.data.GaraCard

/** Lega una gara offerta-bassa alla barca interessata. */
data class GaraLowPriceAsk(
    val card: GaraCard,
    val boat: GaraCandidate,
    val net: Double,
    /** Prezzo netto minimo; null se non noto. */
    val minNet: Double?,
)
