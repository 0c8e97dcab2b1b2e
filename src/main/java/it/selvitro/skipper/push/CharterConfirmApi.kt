/*
 * Builds and sends the HTTP calls behind a charter confirmation link: a GET that fetches the
 * charter summary and a PATCH that confirms or declines it. Both request builders are public, so a
 * caller can get a Request without sending it. load and act run the request synchronously on the
 * shared client and decode the body with one lenient Json instance. Status 200 returns the decoded
 * object, 403 and 404 throw the nested exceptions, and any other code throws an IOException.
 */
package it.selvitro.skipper.push

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client del flusso di conferma della crociera nell'app Skipper.
 *
 * `GET` carica il riepilogo della crociera, `PATCH` conferma o scarta.
 * [client] iniettabile.
 */
class CharterConfirmApi(
    private val baseUrl: String,
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * Keys in a reply that the target class lacks are skipped, so extra server fields do not make
     * decoding throw.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun infoRequest(link: SkipperCharterLink): Request {
        val base = "${baseUrl.trimEnd(*charArrayOf())}/api/skipper-app/charters"
        val url = base.toHttpUrl().newBuilder()
            .addQueryParameter("", link.id)
            .addQueryParameter("token", link.token)
            .build()
        // no-store tells caches not to keep this reply, whose URL carries the link token in its
        // query string.
        return Request.Builder()
            .url(url)
            .header("Cache-Control", "no-store")
            .build()
    }

    fun actionRequest(link: SkipperCharterLink, confirm: Boolean): Request {
        val url = "${baseUrl.trimEnd(*charArrayOf())}/api/skipper-app/charters"
        val body = buildJsonObject {
            put("", link.id)
            put("token", link.token)
            put("action", if (confirm) "confirm" else "decline")
        }.toString().toRequestBody("application/json".toMediaType())
        // Here the id and token travel in the JSON body, while the GET puts them in the query
        // string.
        return Request.Builder().url(url).patch(body).build()
    }

    /** Riepilogo della crociera. */
    fun load(link: SkipperCharterLink): CharterConfirmInfo {
        val response = client.newCall(infoRequest(link)).execute()
        // use closes the response on every branch, including the ones that throw.
        return response.use {
            when (it.code) {
                200 -> json.decodeFromString(CharterConfirmInfo.serializer(), it.body?.string().orEmpty())
                403 -> throw InvalidLink()
                404 -> throw NotFound()
                else -> throw IOException("HTTP ${it.code}")
            }
        }
    }

    /** Conferma (`true`) o scarta (`false`). */
    fun act(link: SkipperCharterLink, confirm: Boolean): CharterConfirmResult {
        val response = client.newCall(actionRequest(link, confirm)).execute()
        return response.use {
            when (it.code) {
                200 -> json.decodeFromString(CharterConfirmResult.serializer(), it.body?.string().orEmpty())
                403 -> throw InvalidLink()
                404 -> throw NotFound()
                else -> throw IOException("HTTP ${it.code}")
            }
        }
    }

    class InvalidLink : Exception()
    class NotFound : Exception()
}
