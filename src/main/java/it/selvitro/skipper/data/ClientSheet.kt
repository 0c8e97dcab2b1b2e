/*
 * Serializable snapshot of one client, nesting contact details, totals, next and past service
 * items and last-contact times in one tree.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Decoding needs client, stats and lastContact; every other field falls back to its default when
 * missing.
 */
@Serializable
data class ClientSheet(
    val client: Client,
    val stats: Stats,
    val next: ClientServiceItem? = null,
    val history: List<ClientServiceItem> = emptyList(),
    val lastContact: LastContact,
    val lastWhatsappText: String = "",
    val whatsappUrl: String? = null,
) {
    /**
     * Only name is required; locale defaults to "en".
     */
    @Serializable
    data class Client(
        val name: String,
        val phone: String? = null,
        val email: String? = null,
        val locale: String = "en",
        val notes: String? = null,
        val inRubrica: Boolean = false,
        val rubricaId: String? = null,
        val contactKey: String = "",
    )

    @Serializable
    data class Stats(
        val services: Int,
        val revenueNet: Double,
        val cancellations: Int,
        val rating: Rating? = null,
    )

    /**
     * Both fields are required whenever a rating is present.
     */
    @Serializable
    data class Rating(val count: Int, val average: Double)

    /**
     * Timestamps stay plain strings; nothing here parses them.
     */
    @Serializable
    data class LastContact(
        val whatsappAt: String? = null,
        val callAt: String? = null,
        val emailAt: String? = null,
        val emailOpenedAt: String? = null,
    )
}
