/*
 * Builds a patch for a single vertical: of sets only the field that matches v to on and leaves the
 * other null, so a sparse serializer leaves it out; for example, of(Tour, false) gives boat = null
 * and tour = false.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

// Modifica della vendita diretta per una sola verticale.
@Serializable
data class DirectBookingPatch(val enabled: DirectBookingEnabledPatch) {
    companion object {
        fun of(v: DirectVertical, on: Boolean) = DirectBookingPatch(
            DirectBookingEnabledPatch(
                boat = on.takeIf { v == DirectVertical.Boat },
                tour = on.takeIf { v == DirectVertical.Tour },
            ),
        )
    }
}
