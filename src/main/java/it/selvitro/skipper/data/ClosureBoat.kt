/*
 * A boat that closures can apply to.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ClosureBoat(val id: String, val name: String)
