/*
 * Serializable list of counterparts, where an absent counterparts field decodes as an empty list.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class CounterpartsResponse(val counterparts: List<Counterpart> = emptyList())
