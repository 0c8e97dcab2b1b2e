/*
 * Serializable list of OpenRequestRow entries; a missing requests field decodes as an empty list.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
internal data class RequestsResponse(
    val requests: List<OpenRequestRow> = emptyList(),
)
