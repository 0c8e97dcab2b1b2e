package it.selvitro.skipper.ui

/** Bozza editabile di una riga del listino. */
data class PriceRowForm(
    val boatId: String,
    val departurePoint: String = "",
    val netPrice: String = "",
    val duration: String = "",
    val distanceNm: String = "",
)
