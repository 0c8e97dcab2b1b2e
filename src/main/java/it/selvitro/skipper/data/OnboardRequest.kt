/*
 * Posts the onboarding payload as JSON and turns the HTTP result into an OnboardResponse or a
 * typed SkipperApiException. The body is read once as a string and reused for both the success
 * decode and the error text.
 */
package it.selvitro.skipper.data

import it.selvitro.core.model.bkJson
import java.io.IOException
import kotlin.io.use
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * `POST /api/boat/onboard` — richiesta NON autenticata (nessun header Authorization).
 *
 * Errori: rete → [SkipperApiException.Offline]; 429 → [SkipperApiException.RateLimited];
 * altri non-2xx → [SkipperApiException.Server] con il `text` del backend; risposta 2xx non
 * leggibile → [SkipperApiException.Decoding]. Il payload è codificato con [onboardJson].
 */
internal suspend fun SkipperApi.onboardRequest(payload: OnboardPayload): OnboardResponse {
    val body = onboardJson
        .encodeToString(OnboardPayload.serializer(), payload)
        .toRequestBody(jsonMediaType)
    val request = Request.Builder()
        .url("$baseUrl/api/boat/onboard".toHttpUrl())
        .header("Content-Type", "application/json")
        .header("User-Agent", "SelviTroSkipper/1.0 Android")
        .post(body)
        .build()

    val resp = try {
        client.newCall(request).execute()
    } catch (e: IOException) {
        throw SkipperApiException.Offline()
    }

    return resp.use {
        // A missing body reads as an empty string. On a 2xx that fails decoding and surfaces as
        // Decoding.
        val raw = it.body?.string().orEmpty()
        // Parsed for every status but used only in the else branch. Unparseable JSON gives null,
        // so Server falls back to "Errore server (code)."
        val errText = runCatching { bkJson.decodeFromString(SkipperErrorPayload.serializer(), raw) }
            .getOrNull()?.text
        when (it.code) {
            in 200..299 -> try {
                bkJson.decodeFromString(OnboardResponse.serializer(), raw)
            } catch (e: Exception) {
                throw SkipperApiException.Decoding()
            }
            // This is checked before the generic branch, so a 429 never carries the backend text.
            429 -> throw SkipperApiException.RateLimited()
            else -> throw SkipperApiException.Server(it.code, errText)
        }
    }
}
