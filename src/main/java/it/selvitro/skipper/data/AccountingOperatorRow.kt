package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Riga per operatore.
 */
@Serializable
data class AccountingOperatorRow(
    val id: String,
    val name: String = "",
    val count: Int = 0,
    val due: Double = 0.0,
    val open: Int = 0,
    val openDue: Double = 0.0,
)
