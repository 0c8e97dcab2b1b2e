/*
 * Holds three amounts and two flags; absent fields deserialize as zero or false.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ExtLedger(
    val incasso: Double = 0.0,
    val avere: Double = 0.0,
    val dare: Double = 0.0,
    val riscosso: Boolean = false,
    val incassato: Boolean = false
)
