package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

// Sparsa: solo i campi impostati vengono serializzati, quindi accendere o
// spegnere una verticale non tocca mai l'altra.
@Serializable
data class DirectBookingEnabledPatch(
    val boat: Boolean? = null,
    val tour: Boolean? = null,
)
