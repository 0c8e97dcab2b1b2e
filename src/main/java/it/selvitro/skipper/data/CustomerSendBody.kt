/*
 * Serializable payload holding one string under the key body, visible only inside its module.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
internal data class CustomerSendBody(val body: String)
