package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Risposta dell'invio admin: `ok` e il `threadId` su cui scrivere. Tutti i campi sono opzionali.
 */
@Serializable
data class SkipperAdminSendResponse(
    val ok: Boolean? = null,
    val threadId: String? = null,
)
