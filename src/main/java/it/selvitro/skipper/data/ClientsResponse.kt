/*
 * Serializable list of the operator's clients, where an absent clients field decodes as an empty
 * list.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ClientsResponse(val clients: List<ClientRow> = emptyList())
