package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization, every property with a default value is optional, so input needs
 * only id and status. Missing lists decode as empty, missing text fields as null, and a missing
 * canAnswer as false.
 */
@Serializable
data class SkipperRecap(
    val id: String,
    val serviceDate: String? = null,
    val status: String,
    val canAnswer: Boolean = false,
    val title: String? = null,
    val subtitle: String? = null,
    val footnote: String? = null,
    val statusLabel: String? = null,
    val sentAt: String? = null,
    val acknowledgedAt: String? = null,
    val problems: List<SkipperRecapProblem> = emptyList(),
    val supersededBy: String? = null,
    val services: List<SkipperRecapService> = emptyList(),
)
