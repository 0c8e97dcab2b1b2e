package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Un problema segnalato nel riepilogo.
 *
 * - [serviceId]: il servizio a cui si riferisce il problema (può essere null).
 * - [note]: la nota che descrive il problema (può essere null).
 * - [at]: il momento del report (può essere null).
 */
@Serializable
data class SkipperRecapProblem(
    val serviceId: String? = null,
    val note: String? = null,
    val at: String? = null
)
