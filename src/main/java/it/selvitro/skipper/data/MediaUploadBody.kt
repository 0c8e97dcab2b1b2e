/*
 * Serializable request body that carries a single image as a Base64 string.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class MediaUploadBody(val imageBase64: String)
