/*
 * Serializable body carrying one required boolean, publish, with no default value.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class PublishBody(val publish: Boolean)
