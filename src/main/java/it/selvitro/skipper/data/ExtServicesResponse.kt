/*
 * Holds the services list from a serialized response.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * An absent services field decodes to an empty list.
 */
@Serializable
data class ExtServicesResponse(
  val services: List<ExtService> = emptyList()
)
