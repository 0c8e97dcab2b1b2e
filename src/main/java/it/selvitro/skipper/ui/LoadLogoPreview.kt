/*
 * Reads the picked photo as a JPEG capped at ONBOARDING_LOGO_MAX_SIDE, shows its decoded preview
 * and stores its data URL in the onboarding state, or sets logoError on any exception.
 */
package it.selvitro.skipper.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

suspend fun loadLogoPreview(
    photo: PickedPhoto,
    logoError: MutableState<String?>,
    logoPreview: MutableState<ImageBitmap?>,
    state: MutableState<OnboardingState>,
) {
    // Clearing first means a successful retry hides the old error.
    logoError.value = null
    try {
        // Qualità JPEG 85, lato lungo massimo del logo.
        val jpeg = photo.readJpeg(ONBOARDING_LOGO_MAX_SIDE, 85) ?: throw IllegalStateException()
        logoPreview.value = decodeJpegPreview(jpeg.base64)
        state.value = state.value.copy(logoDataUrl = jpeg.dataUrl)
    } catch (e: Exception) {
        logoError.value = "Immagine non leggibile. Scegline un'altra."
    }
}
