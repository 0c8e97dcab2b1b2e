/*
 * Serializable upload result: absent fields decode as not ok, with no URL.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class MediaUploadResponse(
    val ok: Boolean = false,
    val url: String? = null
)
