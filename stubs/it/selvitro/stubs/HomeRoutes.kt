/*
 * Backend stand-in: the home summary and the charter confirmation by link (see StubBackend).
 * The home is computed for the signed-in operator from "homeOperators" (name, home base), the
 * fleet's "boats" ("maintenance": true keeps a boat in the yard), "homeOutings" (services: kind,
 * title, date, slotTime, boatId or none while unassigned, seats, and externalOperator when handed
 * to another operator) and the operator's "requests" still without a hostResponse. "Today"
 * and "now" are the backend's clock in Rome. A charter confirmation is a "charterConfirms" row
 * with its token: GET shows it, PATCH confirms or declines it once; the id travels under the
 * parameter name the client sends.
 */
package it.selvitro.stubs

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal fun StubBackend.homeRoutes() {
    route("GET", "api/skipper-app/home") { call ->
        val operatorId = operatorOf(call)
        val now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now()), ZoneId.of("Europe/Rome"))
        val today = now.toLocalDate().toString()
        val nowHHmm = "%02d:%02d".format(now.hour, now.minute)
        val profile = table("homeOperators").firstOrNull { it.id == operatorId }
        val boats = table("boats").filter { it["operatorId"].str() == operatorId }
        val outings = table("homeOutings").filter { it["operatorId"].str() == operatorId }
            .sortedBy { it["date"].str() + " " + it["slotTime"].str() }
        val todays = outings.filter { it["date"].str() == today }
        val next = outings.firstOrNull { o ->
            val date = o["date"].str().orEmpty()
            date > today || (date == today && o["slotTime"].str().orEmpty() >= nowHHmm)
        }
        fun boatName(o: JsonObject): JsonElement = boats.firstOrNull { it.id == o["boatId"].str() }?.get("name") ?: JsonNull
        fun service(o: JsonObject, vararg keys: String) = JsonObject(
            keys.mapNotNull { k -> o[k]?.let { k to it } }.toMap() + ("boatName" to boatName(o)),
        )
        val common = arrayOf("id", "kind", "title", "slotTime", "seatsTaken", "seatsMax", "charterFormatLabel")
        ok(buildJsonObject {
            put("businessName", profile?.get("businessName") ?: JsonNull)
            put("homeBase", profile?.get("homeBase") ?: JsonNull)
            put("date", today)
            put("todayCount", todays.size)
            put("openRequestsCount", table("requests").count { it["operatorId"].str() == operatorId && it["hostResponse"].str() == null })
            put("unassignedCount", outings.count { it["date"].str().orEmpty() >= today && it["boatId"].str() == null })
            put("boatsCount", boats.size)
            next?.let {
                put("nextDeparture", service(it, "date", *common))
                put("nextScope", if (it["date"].str() == today) "today" else "upcoming")
            }
            put("todayDepartures", JsonArray(todays.map { service(it, "externalLabel", *common) }))
            put("fleet", JsonArray(boats.map { b ->
                val status = when {
                    b["maintenance"]?.jsonPrimitive?.booleanOrNull == true -> "maintenance"
                    todays.any { it["boatId"].str() == b.id } -> "at_sea"
                    else -> "in_port"
                }
                buildJsonObject {
                    put("boatId", b.id)
                    put("name", b["name"].str())
                    put("imageUrl", (b["images"] as? JsonArray)?.firstOrNull().str())
                    put("maxGuests", b["max_guests"] ?: JsonPrimitive(0))
                    put("todayStatus", status)
                    put("netPriceFullDay", b["net_price_full_day"] ?: JsonNull)
                    put("netPriceHalfDay", b["net_price_half_day"] ?: JsonNull)
                    put("netPriceSunset", b["net_price_sunset"] ?: JsonNull)
                }
            }))
            put("externalCount", todays.count { it["kind"].str() == "external" })
            put("outsourced", JsonArray(todays.filter { it["externalOperator"].str() != null }.map { o ->
                buildJsonObject {
                    put("id", o.id)
                    put("title", o["title"].str())
                    put("slot_time", o["slotTime"].str())
                    put("guest_name", o["guestName"].str())
                    put("external_operator", o["externalOperator"].str())
                }
            }))
        })
    }

    /** The charter that [id] names, if [token] is its own: 404 without such a row, 403 for another token. */
    fun charter(id: String?, token: String?): Int {
        val at = table("charterConfirms").indexOfFirst { it.id == id }
        if (at < 0) throw StubBackend.Halt(error(404, "non_trovata"))
        if (table("charterConfirms")[at]["token"].str() != token) throw StubBackend.Halt(error(403, "link_non_valido"))
        return at
    }

    route("GET", "api/skipper-app/charters") { call ->
        val row = table("charterConfirms")[charter(call.query[""], call.query["token"])]
        ok(JsonObject(row - "token"))
    }

    route("PATCH", "api/skipper-app/charters") { call ->
        val body = call.json()
        val at = charter(body[""].str(), body["token"].str())
        val row = table("charterConfirms")[at]
        if (row["state"].str() != "pending") return@route ok(buildJsonObject { put("outcome", "already_handled") })
        val state = when (body["action"].str()) {
            "confirm" -> "confirmed"
            "decline" -> "declined"
            else -> return@route error(422, "azione_non_valida")
        }
        table("charterConfirms")[at] = row.with("state" to JsonPrimitive(state), "status" to JsonPrimitive(state))
        ok(buildJsonObject { put("outcome", state) })
    }
}
