package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/** Stato di prontezza alla pubblicazione, con l'elenco di ciò che manca. */
@Serializable
data class PublishReadiness(
    val ready: Boolean = false,
    val missing: List<String> = emptyList(),
)
