package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * One client row.
 */
@Serializable
data class ClientRow(
    val id: String,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val notes: String? = null,
    val photoUrl: String? = null,
    val archived: Boolean = false,
    /** Preferred locale of the client; null when unknown. */
    val locale: String? = null,
)
