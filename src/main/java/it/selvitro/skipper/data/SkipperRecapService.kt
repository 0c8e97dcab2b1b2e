/*
 * Holds one recap entry as a record that kotlinx.serialization can encode and decode.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only id must be present; any omitted field takes its default of null or an empty
 * list.
 */
@Serializable
data class SkipperRecapService(
    val id: String,
    val time: String? = null,
    val title: String? = null,
    val lines: List<String> = emptyList(),
    val net: Double? = null,
    val moneyLine: String? = null,
    val pickLabel: String? = null,
    val pickSub: String? = null,
)
