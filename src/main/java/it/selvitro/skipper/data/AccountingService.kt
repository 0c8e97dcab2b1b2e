/*
 * Holds one accounting record's amounts, counterpart and settlement flags as plain immutable data,
 * with no computation here.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only id and date are required; any absent field takes the default shown.
 */
@Serializable
data class AccountingService(
    val id: String,
    val source: String = "external",
    val date: String,
    val time: String? = null,
    val title: String = "",
    val counterpart: String = "",
    val pax: Int? = null,
    val price: Double = 0.0,
    val collected: Double = 0.0,
    val avere: Double = 0.0,
    val dare: Double = 0.0,
    val externalOperatorCost: Double = 0.0,
    val margin: Double = 0.0,
    val collectedFlag: Boolean = false,
    val supplierSettled: Boolean = false,
    val externalOperatorSettled: Boolean = false
)
