/*
 * Wraps the server's reply to a recap answer; parsed re-decodes the raw recap through
 * SkipperRecapLogic.parse on every access.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Recap-answer response: [ok] plus the current [recap] state.
 */
@Serializable
data class SkipperRecapAnswerResponse(
    val ok: Boolean? = null,
    val recap: JsonElement? = null,
) {
    val parsed: SkipperRecap? get() = SkipperRecapLogic.parse(recap)
}
