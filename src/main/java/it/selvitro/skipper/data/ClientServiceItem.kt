/*
 * Holds one client service as a kotlinx-serializable value, with an optional nested voucher record
 * that tracks sends and opening.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Un servizio del cliente; source ne indica l'origine ("own" per quelli propri).
 */
@Serializable
data class ClientServiceItem(
    val id: String,
    val table: String,
    val source: String,
    val refCode: String? = null,
    val date: String? = null,
    val time: String? = null,
    val title: String,
    val status: String,
    val cancelledByClient: Boolean = false,
    val netAmount: Double = 0.0,
    val voucher: Voucher? = null,
) {
    /**
     * Computed on each access with a case-sensitive exact match, and having no backing field it is
     * never written or read during serialization.
     */
    val isOwn: Boolean get() = source == "own"

    /**
     * Only version is required when decoding; the send time, channel and open time default to null
     * when absent.
     */
    @Serializable
    data class Voucher(
        val version: Int,
        val lastSentAt: String? = null,
        val lastChannel: String? = null,
        val openedAt: String? = null,
    )
}
