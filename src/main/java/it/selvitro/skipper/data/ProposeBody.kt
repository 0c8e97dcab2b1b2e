/*
 * Serializable body that requires kind and name; meetingPoint and fromDepartureId may be omitted
 * and then stay null.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ProposeBody(
    val kind: String,
    val name: String,
    val meetingPoint: String? = null,
    val fromDepartureId: String? = null,
)
