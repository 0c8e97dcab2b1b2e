/*
 * Holds one year's accounting: counterparts, monthly summaries and an optional single month's
 * detail.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * When decoding, missing fields take defaults: filter "all", empty lists, null month.
 */
@Serializable
data class SkipperAccounting(
    val year: Int,
    val filter: String = "all",
    val counterparts: List<Counterpart> = emptyList(),
    val months: List<AccountingMonthSummary> = emptyList(),
    val month: AccountingMonth? = null,
)
