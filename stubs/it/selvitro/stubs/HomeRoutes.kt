/*
 * Backend stand-in: the home summary and the charter confirmation by link (see StubBackend).
 * The home is computed for the signed-in operator from the outings that the planning computes
 * (dayOutings: departures, private bookings, own external services) from today on, those handed
 * to another operator today (outsourced), the profile's business_name, the settings' homePort,
 * the fleet's "boats" ("maintenance": true keeps a boat in the yard) and the operator's "requests"
 * still without a hostResponse. "Today" and "now" are the backend's clock in Rome. A charter
 * confirmation is a "charterConfirms" row with its token: GET shows it, PATCH confirms or declines
 * it once; the id travels under the parameter name the client sends.
 */
package it.selvitro.stubs

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.serialization.json.JsonArray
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
        val boats = own("boats", operatorId)
        // Every outing from today on, with its day, in order of day and time.
        val outings = listOf("departures", "bookings", "extServices").flatMap { t -> own(t, operatorId).mapNotNull { it["date"].str() } }
            .filter { it >= today }.distinct().sorted()
            .flatMap { day -> dayOutings(operatorId, day).sortedBy { it.start }.map { day to it } }
        val todays = outings.filter { it.first == today }.map { it.second }
        val next = outings.firstOrNull { (day, o) -> day > today || o.time >= nowHHmm }
        val outsourced = outsourced(operatorId, today)
        fun service(o: Outing, day: String? = null) = buildJsonObject {
            val boat = boats.firstOrNull { it.id == o.boatId }
            put("id", o.row.id)
            put("kind", o.kind)
            put("title", o.title)
            day?.let { put("date", it) }
            put("slotTime", o.time)
            put("boatName", boat?.get("name").str())
            put("seatsTaken", o.guests)
            if (o.kind == "departure") put("seatsMax", seatsOf(boat))
            put("charterFormatLabel", o.formatLabel)
        }
        ok(buildJsonObject {
            put("businessName", table("profiles").firstOrNull { it.id == operatorId }?.get("business_name").str())
            put("homeBase", table("settings").firstOrNull { it.id == operatorId }?.get("homePort").str())
            put("date", today)
            put("todayCount", todays.size)
            put("openRequestsCount", own("requests", operatorId).count { it["hostResponse"].str() == null })
            put("unassignedCount", outings.count { it.second.boatId == null })
            put("boatsCount", boats.size)
            next?.let { (day, o) ->
                put("nextDeparture", service(o, day))
                put("nextScope", if (day == today) "today" else "upcoming")
            }
            put("todayDepartures", JsonArray(todays.map { service(it) }))
            put("fleet", JsonArray(boats.map { b ->
                val status = when {
                    b["maintenance"]?.jsonPrimitive?.booleanOrNull == true -> "maintenance"
                    todays.any { it.boatId == b.id } -> "at_sea"
                    else -> "in_port"
                }
                buildJsonObject {
                    put("boatId", b.id)
                    put("name", b["name"].str())
                    put("imageUrl", (b["images"] as? JsonArray)?.firstOrNull().str())
                    put("maxGuests", b["max_guests"] ?: JsonPrimitive(0))
                    put("todayStatus", status)
                    put("netPriceFullDay", b["net_price_full_day"] ?: JsonPrimitive(null as Double?))
                    put("netPriceHalfDay", b["net_price_half_day"] ?: JsonPrimitive(null as Double?))
                    put("netPriceSunset", b["net_price_sunset"] ?: JsonPrimitive(null as Double?))
                }
            }))
            // As the planning counts them: own external services and those handed out.
            put("externalCount", todays.count { it.kind == "external" } + outsourced.size)
            put("outsourced", outsourced)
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
