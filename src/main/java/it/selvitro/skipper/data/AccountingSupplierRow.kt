package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Riga per fornitore.
 */
@Serializable
data class AccountingSupplierRow(
    val id: String,
    val name: String = "",
    val count: Int = 0,
    val avere: Double = 0.0,
    val dare: Double = 0.0,
    val open: Int = 0,
    val openAmount: Double = 0.0,
)
