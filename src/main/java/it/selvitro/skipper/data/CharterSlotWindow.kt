package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/** A time window given by its start and end. */
@Serializable
data class CharterSlotWindow(
    val start: String,
    val end: String,
)
