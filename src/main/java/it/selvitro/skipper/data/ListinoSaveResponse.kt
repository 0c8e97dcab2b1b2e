/*
 * Deserializable save result; absent fields decode as ok false and onSale zero.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class ListinoSaveResponse(val ok: Boolean = false, val onSale: Int = 0)
