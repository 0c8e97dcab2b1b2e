/*
 * Models one serialized chat message for decoding with kotlinx.serialization; recap stays untyped
 * JSON.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Omitted sender fields decode as null, and mine as false.
 */
@Serializable
data class SkipperAdminChatMessage(
    val id: String,
    val sender: String? = null,
    val senderName: String? = null,
    val body: String,
    val createdAt: String,
    val mine: Boolean = false,
    val recap: JsonElement? = null,
)
