package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Una barca della flotta mostrata nella Home.
 */
@Serializable
data class HomeFleetBoat(
    val boatId: String,
    val name: String,
    val imageUrl: String? = null,
    val maxGuests: Int = 0,
    /**
     * Stato di OGGI per la barca; `in_port` è il valore predefinito.
     */
    val todayStatus: String = "in_port",
    /**
     * Prezzi netti per giornata intera, mezza giornata e tramonto; null se assenti.
     */
    val netPriceFullDay: Double? = null,
    val netPriceHalfDay: Double? = null,
    val netPriceSunset: Double? = null,
)
