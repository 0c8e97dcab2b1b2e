package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/** Esito di una pubblicazione. */
@Serializable
data class PublishResponse(
    val ok: Boolean = false,
    val status: String? = null,
    val published: Boolean? = null,
    val warning: String? = null,
)
