/*
 * Backend stand-in: open charter requests and their replies, and the gare (see StubBackend).
 * Requests are the seed's "requests" rows of the signed-in operator; a reply is stored in the row
 * as hostResponse. Gare are the "gare" rows: a row's deadlineMinutes becomes a responseDeadline
 * that many minutes after the backend starts. A gara is open for an operator until they decline
 * it ("garaDeclines") or send an offer ("garaOffers", which "mine" lists). An offer above the
 * gara's maxNet is refused with above_max; one under half the boat's listino with price_too_low
 * and that minNet, unless the body confirms the low price.
 */
package it.selvitro.stubs

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal fun StubBackend.requestsRoutes() {
    val gare = table("gare")
    gare.replaceAll { row ->
        val minutes = row["deadlineMinutes"].str()?.toLong() ?: return@replaceAll row
        row.with("responseDeadline" to JsonPrimitive(Instant.ofEpochMilli(now() + minutes * 60_000).toString()))
    }

    fun refusal(code: String, vararg limits: Pair<String, Double>) = StubBackend.Reply(422, buildJsonObject {
        put("error", code)
        limits.forEach { (k, v) -> put(k, v) }
    }.toString())

    fun ownRequest(call: StubBackend.Call): Int {
        val operatorId = operatorOf(call)
        return table("requests").indexOfFirst { it.id == call.params[0] && it["operatorId"].str() == operatorId }
            .takeIf { it >= 0 } ?: throw StubBackend.Halt(error(404, "not_found"))
    }

    fun isOpenFor(job: JsonObject, operatorId: String) =
        table("garaDeclines").none { it["jobId"].str() == job["jobId"].str() && it["operatorId"].str() == operatorId } &&
            table("garaOffers").none { it["jobId"].str() == job["jobId"].str() && it["operatorId"].str() == operatorId }

    route("GET", "api/skipper-app/requests") { call ->
        val operatorId = operatorOf(call)
        ok(buildJsonObject {
            put("requests", JsonArray(table("requests").filter { it["operatorId"].str() == operatorId }))
        })
    }

    route("POST", "api/skipper-app/requests/([^/]+)/reply") { call ->
        val index = ownRequest(call)
        val message = call.json()["message"].str()?.trim()?.takeIf { it.isNotEmpty() }
            ?: return@route error(422, "messaggio_mancante", "Scrivi la risposta.")
        table("requests")[index] = table("requests")[index].with("hostResponse" to JsonPrimitive(message))
        ok(buildJsonObject {
            put("ok", true)
            put("hostResponse", message)
        })
    }

    route("GET", "api/skipper-app/gare") { call ->
        val operatorId = operatorOf(call)
        ok(buildJsonObject {
            put("open", JsonArray(gare.filter { isOpenFor(it, operatorId) }))
            put("mine", buildJsonArray {
                table("garaOffers").filter { it["operatorId"].str() == operatorId }.forEach { add(it) }
            })
            put("serverNow", Instant.ofEpochMilli(now()).toString())
        })
    }

    route("POST", "api/skipper-app/gare/([^/]+)/offers") { call ->
        val operatorId = operatorOf(call)
        val job = gare.firstOrNull { it["jobId"].str() == call.params[0] } ?: return@route error(404, "not_found")
        if (!isOpenFor(job, operatorId)) return@route error(409, "closed")
        val body = call.json()
        val boat = job["candidates"]?.jsonArray?.map { it.jsonObject }
            ?.firstOrNull { it["inventoryId"].str() == body["inventoryId"].str() }
            ?: return@route error(422, "not_eligible")
        val net = body["net"]?.jsonPrimitive?.doubleOrNull?.takeIf { it >= 1 } ?: return@route error(422, "invalid_params")
        val maxNet = job["maxNet"]?.jsonPrimitive?.doubleOrNull
        if (maxNet != null && net > maxNet) return@route refusal("above_max", "maxNet" to maxNet)
        val minNet = boat["listNet"]?.jsonPrimitive?.doubleOrNull?.let { it / 2 }
        val confirmed = body["confirmLowPrice"]?.jsonPrimitive?.booleanOrNull == true
        if (minNet != null && net < minNet && !confirmed) return@route refusal("price_too_low", "minNet" to minNet)
        val offerId = newId("off")
        table("garaOffers") += buildJsonObject {
            put("id", offerId)
            put("offerId", offerId)
            put("jobId", job["jobId"].str())
            put("operatorId", operatorId)
            put("inventoryId", boat["inventoryId"].str())
            put("net", net)
            put("status", "pending")
            put("origin", job["origin"].str())
            maxNet?.let { put("maxNet", it) }
            put("summary", listOfNotNull(job["partnerName"].str() ?: "Gara da cliente", boat["name"].str()).joinToString(" · "))
        }
        ok(buildJsonObject {
            put("ok", true)
            put("offerId", offerId)
        })
    }

    route("POST", "api/skipper-app/gare/([^/]+)/decline") { call ->
        val operatorId = operatorOf(call)
        val job = gare.firstOrNull { it["jobId"].str() == call.params[0] } ?: return@route error(404, "not_found")
        if (!isOpenFor(job, operatorId)) return@route error(409, "closed")
        table("garaDeclines") += buildJsonObject {
            put("id", newId("dec"))
            put("jobId", job["jobId"].str())
            put("operatorId", operatorId)
        }
        ok(buildJsonObject { put("ok", true) })
    }
}
