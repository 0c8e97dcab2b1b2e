/*
 * Planning, services of the day and shared departures. The day's outings are computed from the
 * state: shared departures ("departures"), private charters ("bookings" without a departureKey),
 * external services ("extServices"; with an external operator they are "affidate fuori") and the
 * seats sold on a departure (extServices of kind "seats"); the home and the calendar read the same
 * outings (dayOutings). An external service without its own time or length takes its boat's
 * window for its format (the boat's charter_slots). Slots are half hours; outings that overlap on
 * one boat are stacked in rows and flagged as a conflict.
 */
package it.selvitro.stubs

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private fun slotOf(hhmm: String?): Int? = hhmm?.split(":")?.takeIf { it.size == 2 }?.let { (h, m) -> (h.toInt() * 60 + m.toInt()) / 30 }
private fun hhmm(slot: Int) = "%02d:%02d".format(slot / 2, slot % 2 * 30)

/** One outing of a day, where it comes from and the slots it takes. */
internal class Outing(val kind: String, val row: JsonObject, val boatId: String?, val start: Int, val slots: Int, val guests: Int) {
    val end get() = start + slots
    val time get() = hhmm(start)
    val title get() = outingTitle(kind, row)
    val formatLabel get() = (row["service"] as? JsonObject)?.get("formatLabel").str() ?: formatLabel(row)
    fun overlaps(o: Outing) = start < o.end && o.start < end
}

/** The title of a departure, booking ("charter") or external service row. */
internal fun outingTitle(kind: String, row: JsonObject) =
    row["title"].str() ?: (row["service"] as? JsonObject)?.get("title").str() ?: if (kind == "external") "Servizio esterno" else "Uscita privata"

internal fun StubBackend.own(name: String, operatorId: String) = table(name).filter { it["operatorId"].str() == operatorId }
private fun StubBackend.boat(id: String?) = table("boats").firstOrNull { it.id == id }
internal fun seatsOf(boat: JsonObject?) = boat?.get("maxGuests").int() ?: boat?.get("max_guests").int() ?: 0
private fun StubBackend.sold(operatorId: String, key: String) =
    own("bookings", operatorId).filter { it["departureKey"].str() == key && it["status"].str() != "cancelled" }.sumOf { it["guests"].int() ?: 0 } +
        own("extServices", operatorId).filter { it["departureKey"].str() == key }.sumOf { it["pax"].int() ?: 0 }

/**
 * The operator's outings on [date], boats' ones and those without a boat: the one set of outings
 * that the planning, the services of the day, the home and the calendar show.
 */
internal fun StubBackend.dayOutings(operatorId: String, date: String): List<Outing> = buildList {
    own("departures", operatorId).filter { it["date"].str() == date }.forEach {
        add(Outing("departure", it, it["boatId"].str(), slotOf(it["time"].str()) ?: 18, (it["durationMin"].int() ?: 240) / 30, sold(operatorId, it.id)))
    }
    own("bookings", operatorId).filter {
        it["date"].str() == date && it["departureKey"].str() == null && it["status"].str() !in setOf("cancelled", "declined")
    }.forEach {
        val time = (it["service"] as? JsonObject)?.get("time").str()
        add(Outing("charter", it, it["boatId"].str(), slotOf(time) ?: 18, (it["durationMin"].int() ?: 240) / 30, it["guests"].int() ?: 0))
    }
    own("extServices", operatorId).filter { it["date"].str() == date && it["kind"].str() != "seats" && it["externalOperatorId"].str() == null }.forEach {
        // Without its own time and length, an outing takes its boat's window for its format.
        val window = ((boat(it["boatId"].str())?.get("charter_slots") as? JsonObject)?.get(it["charterFormat"].str() ?: "") as? JsonObject)
        val from = slotOf(window?.get("start").str())
        val to = slotOf(window?.get("end").str())
        val slots = it["durationMin"].int()?.let { d -> d / 30 } ?: if (from != null && to != null) to - from else 240 / 30
        add(Outing("external", it, it["boatId"].str(), slotOf(it["time"].str()) ?: from ?: 18, slots, it["pax"].int() ?: 0))
    }
}

/** The operator's external services on [date] handed to another operator. */
internal fun StubBackend.outsourced(operatorId: String, date: String) = JsonArray(
    own("extServices", operatorId).filter { it["date"].str() == date && it["externalOperatorId"].str() != null }.map {
        buildJsonObject {
            put("id", it.id)
            put("title", it["title"].str() ?: "Servizio")
            put("slot_time", it["time"].str())
            put("guest_name", it["guestName"].str())
            put("guests", it["pax"].int() ?: 0)
            put("external_operator", own("counterparts", operatorId).firstOrNull { c -> c.id == it["externalOperatorId"].str() }?.get("name").str() ?: "")
        }
    },
)

internal fun StubBackend.planningRoutes() {
    fun departureRow(call: StubBackend.Call, operatorId: String) =
        own("departures", operatorId).firstOrNull { it.id == call.params[0] } ?: throw StubBackend.Halt(error(404, "non_trovato", "Partenza non trovata."))

    fun itemJson(o: Outing, rowIndex: Int, conflict: Boolean) = buildJsonObject {
        val r = o.row
        put("id", if (o.kind == "departure") "dep:${r.id}" else r.id)
        put("kind", o.kind)
        put("boatId", o.boatId)
        put("boatName", boat(o.boatId)?.get("name").str())
        put("refCode", r["refCode"].str())
        put("title", o.title)
        put("guestName", r["guestName"].str())
        put("guestPhone", r["guestPhone"].str())
        if (o.kind == "departure") {
            put("departureKey", r.id)
            put("seatsTaken", o.guests)
            put("seatsMax", seatsOf(boat(o.boatId)))
        } else put("seatsTaken", o.guests)
        put("slotTime", o.time)
        put("startSlot", o.start)
        put("durationSlots", o.slots)
        put("row", rowIndex)
        put("conflict", conflict)
        put("status", r["status"].str() ?: "confirmed")
    }

    /** Items of the day with rows stacked per boat: an outing goes to the first row it fits. */
    fun items(list: List<Outing>): List<JsonObject> {
        val rows = HashMap<Outing, Int>()
        list.sortedBy { it.start }.groupBy { it.boatId }.values.forEach { lane ->
            lane.forEach { o -> rows[o] = generateSequence(0) { it + 1 }.first { r -> lane.none { it !== o && rows[it] == r && it.overlaps(o) } } }
        }
        return list.sortedBy { it.start }.map { o ->
            itemJson(o, rows.getValue(o), o.boatId != null && list.any { it !== o && it.boatId == o.boatId && it.overlaps(o) })
        }
    }

    fun dateOf(call: StubBackend.Call) =
        call.query["date"]?.takeIf { runCatching { LocalDate.parse(it) }.isSuccess } ?: throw StubBackend.Halt(error(422, "data_non_valida", "Data non valida."))

    route("GET", "api/skipper-app/planning") { call ->
        val operatorId = operatorOf(call)
        val date = dateOf(call)
        val list = dayOutings(operatorId, date)
        ok(buildJsonObject {
            put("date", date)
            put("lanes", JsonArray(own("boats", operatorId).map { b ->
                buildJsonObject {
                    put("boatId", b.id)
                    put("name", b["name"].str())
                    put("maxGuests", seatsOf(b))
                    put("status", b["status"].str())
                }
            }))
            put("items", JsonArray(items(list)))
            put("unassignedCount", list.count { it.boatId == null })
            put("outsourced", outsourced(operatorId, date))
        })
    }

    route("POST", "api/skipper-app/planning/assign") { call ->
        val operatorId = operatorOf(call)
        val body = call.json()
        val kind = body["kind"].str()
        val table = when (kind) { "departure" -> "departures"; "charter" -> "bookings"; else -> "extServices" }
        val rows = table(table)
        val index = rows.indexOfFirst { it.id == body["id"].str() && it["operatorId"].str() == operatorId }
        if (index < 0) return@route error(404, "non_trovato", "Uscita non trovata.")
        val row = rows[index]
        val target = own("boats", operatorId).firstOrNull { it.id == body["boatId"].str() }
            ?: return@route error(422, "barca_sconosciuta", "Barca non trovata.")
        // Someone moved it meanwhile: the client reloads.
        if (row["boatId"].str() != body["fromBoatId"].str()) return@route error(409, "uscita_cambiata", "L'uscita è stata spostata nel frattempo.")
        val moving = dayOutings(operatorId, row["date"].str()!!).first { it.row.id == row.id && it.kind == kind }
        if (moving.guests > seatsOf(target)) {
            return@route error(422, "capienza", "${target["name"].str()} porta ${seatsOf(target)} persone: ne servono ${moving.guests}.")
        }
        dayOutings(operatorId, row["date"].str()!!).firstOrNull { it.row.id != row.id && it.boatId == target.id && it.overlaps(moving) }?.let { busy ->
            return@route error(423, "barca_occupata", "${target["name"].str()} è già impegnata dalle ${hhmm(busy.start)} alle ${hhmm(busy.end)}.")
        }
        rows[index] = row.with("boatId" to JsonPrimitive(target.id))
        ok(buildJsonObject { put("ok", true) })
    }

    for (action in listOf("confirm", "decline")) {
        route("POST", "api/skipper-app/charters/([^/]+)/$action") { call ->
            val operatorId = operatorOf(call)
            val rows = table("bookings")
            val index = rows.indexOfFirst { it.id == call.params[0] && it["operatorId"].str() == operatorId }
            if (index < 0) return@route error(404, "non_trovato", "Richiesta non trovata.")
            if (rows[index]["status"].str() != "pending") return@route error(409, "gia_gestita", "Richiesta già gestita.")
            val outcome = if (action == "confirm") "confirmed" else "declined"
            rows[index] = rows[index].with("status" to JsonPrimitive(outcome))
            ok(buildJsonObject { put("ok", true); put("outcome", outcome) })
        }
    }

    route("GET", "api/skipper-app/services") { call ->
        val operatorId = operatorOf(call)
        val date = dateOf(call)
        ok(buildJsonObject {
            put("date", date)
            put("services", JsonArray(items(dayOutings(operatorId, date))))
            put("outsourced", outsourced(operatorId, date))
        })
    }

    route("GET", "api/skipper-app/departures") { call ->
        val operatorId = operatorOf(call)
        val days = call.query["days"]?.toIntOrNull() ?: 7
        val today = LocalDate.now(ZoneId.of("Europe/Rome"))
        ok(buildJsonObject {
            put("days", days)
            put("departures", JsonArray(own("departures", operatorId).filter {
                val d = LocalDate.parse(it["date"].str())
                !d.isBefore(today) && d.isBefore(today.plusDays(days.toLong()))
            }.sortedBy { "${it["date"].str()} ${it["time"].str()}" }.map { d ->
                val max = seatsOf(boat(d["boatId"].str()))
                val taken = sold(operatorId, d.id)
                buildJsonObject {
                    put("departureKey", d.id)
                    put("title", d["title"].str())
                    put("date", d["date"].str())
                    put("departureTime", d["time"].str())
                    put("boatId", d["boatId"].str())
                    put("boatName", boat(d["boatId"].str())?.get("name").str())
                    put("seatsTaken", taken)
                    put("seatsMax", max)
                    put("seatsFree", (max - taken).coerceAtLeast(0))
                    put("bookingsCount", own("bookings", operatorId).count { it["departureKey"].str() == d.id } +
                        own("extServices", operatorId).count { it["departureKey"].str() == d.id })
                }
            }))
        })
    }

    route("GET", "api/skipper-app/departures/([^/]+)") { call ->
        val operatorId = operatorOf(call)
        val d = departureRow(call, operatorId)
        val b = boat(d["boatId"].str())
        ok(buildJsonObject {
            put("key", d.id)
            put("title", d["title"].str())
            put("date", d["date"].str())
            put("departureTime", d["time"].str())
            put("durationMin", d["durationMin"].int())
            put("boat", buildJsonObject {
                put("name", b?.get("name").str() ?: "—")
                put("maxGuests", seatsOf(b))
            })
            put("seatsTaken", sold(operatorId, d.id))
            put("seatsMax", seatsOf(b))
            put("netPricePerSeat", d["netPricePerSeat"].num())
            put("grossPricePerSeat", d["grossPricePerSeat"].num())
            put("bookings", JsonArray(
                own("bookings", operatorId).filter { it["departureKey"].str() == d.id }.map { JsonObject(it - "operatorId") } +
                    own("extServices", operatorId).filter { it["departureKey"].str() == d.id }.map { s ->
                        buildJsonObject {
                            put("id", s.id)
                            put("guestName", s["guestName"].str())
                            put("guestPhone", s["guestPhone"].str())
                            put("guests", s["pax"].int() ?: 0)
                            put("status", "confirmed")
                            put("priceTotal", s["price"].num() ?: 0.0)
                            put("source", "external")
                        }
                    },
            ))
        })
    }

    route("POST", "api/skipper-app/departures/([^/]+)/seats") { call ->
        val operatorId = operatorOf(call)
        val d = departureRow(call, operatorId)
        val f = call.json()
        val guests = f["guests"].int() ?: 0
        val free = seatsOf(boat(d["boatId"].str())) - sold(operatorId, d.id)
        if (f["guestName"].str().isNullOrBlank()) return@route error(422, "nome_mancante", "Inserisci il nome dell'ospite.")
        if (guests < 1 || guests > free) return@route error(422, "posti_esauriti", if (free == 1) "Resta 1 posto." else "Restano $free posti.")
        val supplierId = f["supplierId"].str()?.takeIf { it.isNotEmpty() }
        val supplier = supplierId?.let { id -> own("counterparts", operatorId).firstOrNull { it.id == id } ?: return@route error(422, "controparte_sconosciuta", "Anagrafica non trovata.") }
        val row = buildJsonObject {
            put("id", newId("ext"))
            put("operatorId", operatorId)
            put("kind", "seats")
            put("departureKey", d.id)
            put("date", d["date"].str())
            put("time", d["time"].str())
            put("boatId", d["boatId"].str())
            put("supplierId", supplierId)
            put("pax", guests)
            for (k in listOf("guestName", "guestPhone", "guestEmail", "notes")) put(k, f[k].str())
            put("price", f["price"].num() ?: 0.0)
            put("balanceAmount", f["balanceAmount"] ?: JsonNull)
            put("collected", 0.0)
        }
        table("extServices") += row
        ok(buildJsonObject {
            put("ok", true)
            put("id", row.id)
            put("seatsFree", free - guests)
            put("service", JsonObject(row - setOf("operatorId", "collected", "departureKey") + buildJsonObject {
                put("channel", if (supplier != null) "supplier" else "direct")
                put("supplierName", supplier?.get("name").str())
                put("boatName", boat(d["boatId"].str())?.get("name").str())
            }))
        })
    }
}
