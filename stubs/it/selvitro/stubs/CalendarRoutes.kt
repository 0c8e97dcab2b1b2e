/*
 * Backend stand-in: the calendar (see StubBackend). A month's grid, days and outings come from the
 * operator's "boats" (the fleet's rows, seats from max_guests; all of them are offered as the
 * filter), the planning's outings on the boats asked for, and with every boat asked for those
 * without a boat too (dayOutings: departures as "seat", private bookings as "charter", own
 * external services as "external"), the "requests" without a reply (as "request", on the boat
 * they name) and "calendarClosures" ({id, operatorId, boatId, from, to}, closed ranges per boat,
 * inclusive). A day is closed when every boat asked for is closed on it; a closed day and a free
 * one to come carry a note saying so. Closing and reopening rewrite a boat's ranges. Bookings are
 * read by id, their balance is collected once, and their chat thread is opened on first ask, as a
 * "chatThreads" row of kind booking that the messages routes serve.
 */
package it.selvitro.stubs

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private val ROME = ZoneId.of("Europe/Rome")
private val IT = Locale.ITALIAN
private const val MAX_RANGE = 400

internal fun StubBackend.calendarRoutes() {
    fun today(): LocalDate = Instant.ofEpochMilli(now()).atZone(ROME).toLocalDate()
    fun day(text: String?): LocalDate = text?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        ?: throw StubBackend.Halt(error(422, "data_non_valida", "Date non valide."))

    fun boatsOf(op: String) = table("boats").filter { it["operatorId"].str() == op }

    /** The operator's boats that a "boats" value names: "all", "id1,id2" or a JSON array. */
    fun selected(op: String, ids: List<String>?): List<JsonObject> =
        boatsOf(op).filter { ids == null || it.id in ids }
    fun idsOf(query: String?): List<String>? = query?.takeIf { it != "all" }?.split(',')?.filter { it.isNotEmpty() }

    fun closed(boatId: String): Set<LocalDate> = table("calendarClosures")
        .filter { it["boatId"].str() == boatId }
        .flatMap { r -> generateSequence(day(r["from"].str())) { it.plusDays(1) }.takeWhile { it <= day(r["to"].str()) }.toList() }
        .toSet()

    /** Rewrites the boat's closures as the runs of consecutive days in [days]. */
    fun writeClosed(op: String, boatId: String, days: Set<LocalDate>) {
        val rows = table("calendarClosures")
        rows.removeAll { it["boatId"].str() == boatId }
        var start: LocalDate? = null
        var prev: LocalDate? = null
        for (d in days.sorted() + listOf<LocalDate?>(null)) {
            if (d != null && prev != null && d == prev.plusDays(1)) { prev = d; continue }
            if (start != null) rows += buildJsonObject {
                put("id", newId("cl")); put("operatorId", op); put("boatId", boatId)
                put("from", start.toString()); put("to", prev.toString())
            }
            start = d; prev = d
        }
    }

    fun short(d: LocalDate) = "${d.dayOfMonth} ${d.month.getDisplayName(TextStyle.SHORT, IT).take(3)}"

    fun closureItems(op: String, boats: List<JsonObject>) = JsonArray(
        table("calendarClosures")
            .filter { r -> r["operatorId"].str() == op && boats.any { it.id == r["boatId"].str() } && day(r["to"].str()) >= today() }
            .sortedBy { it["from"].str() }
            .map { r ->
                val from = day(r["from"].str()); val to = day(r["to"].str())
                buildJsonObject {
                    put("boatId", r["boatId"].str()); put("boatName", boats.first { it.id == r["boatId"].str() }["name"].str())
                    put("from", from.toString()); put("to", to.toString())
                    put("days", ChronoUnit.DAYS.between(from, to) + 1)
                    put("label", if (from == to) "${short(from)} ${from.year}" else "${short(from)} – ${short(to)} ${to.year}")
                }
            },
    )

    fun bookingsOf(op: String) = table("bookings").filter { it["operatorId"].str() == op }

    /** A planning outing as the calendar shows it: a departure is a "seat", with its seats sold. */
    fun outing(o: Outing, boats: List<JsonObject>): JsonObject {
        val r = o.row
        val boat = boats.firstOrNull { it.id == o.boatId }
        val pending = r["status"].str() == "pending"
        return buildJsonObject {
            put("id", r.id); put("kind", if (o.kind == "departure") "seat" else o.kind); put("boatId", o.boatId)
            put("boatName", boat?.get("name").str())
            put("time", o.time); put("title", o.title)
            put("formatLabel", o.formatLabel)
            put("guests", o.guests)
            if (o.kind == "departure") {
                put("seats", buildJsonObject { put("sold", o.guests); put("total", seatsOf(boat)) })
                put("pickup", o.time)
            } else put("guest", buildJsonObject { put("name", r["guestName"].str()); put("phone", r["guestPhone"].str()) })
            put("status", if (pending) "awaiting_deposit" else r["status"].str() ?: "confirmed")
            put("statusLabel", if (pending) "In attesa di acconto" else "Confermata")
            put("amountNet", r["priceTotal"].num() ?: r["price"].num() ?: 0.0)
            put("ref", r["refCode"].str())
        }
    }

    /** A request still without a reply, on the boat it names. */
    fun request(r: JsonObject, boat: JsonObject) = buildJsonObject {
        put("id", r.id); put("kind", "request"); put("boatId", boat.id); put("boatName", boat["name"].str())
        put("time", r["departureTime"].str()?.take(5)); put("title", "Richiesta")
        put("formatLabel", r["charterFormatLabel"].str())
        put("guests", r["guests"].int() ?: 0)
        put("guest", buildJsonObject { put("name", r["guestName"].str()); put("phone", r["guestPhone"].str()) })
        put("status", "waiting"); put("statusLabel", "Da rispondere")
        put("amountNet", r["netDue"].num() ?: r["priceTotal"].num() ?: 0.0)
        put("ref", r["refCode"].str())
    }

    route("GET", "api/skipper-app/calendar") { call ->
        val op = operatorOf(call)
        val month = runCatching { YearMonth.parse(call.query["month"]) }.getOrNull()
            ?: return@route error(422, "mese_non_valido", "Mese non valido.")
        val ids = idsOf(call.query["boats"])
        val boats = selected(op, ids)
        val first = month.atDay(1)
        val start = first.minusDays((first.dayOfWeek.value - 1).toLong())
        val grid = (0L until 42L).map { start.plusDays(it) }
        val closedSets = boats.associate { it.id to closed(it.id) }
        val open = own("requests", op).filter { it["hostResponse"].str() == null }
        // Each day's outings on the boats asked for (with every boat, those without one too): the
        // planning's, then the requests waiting for a reply.
        val outings = grid.map { it.toString() }.associateWith { d ->
            (dayOutings(op, d).filter { o -> if (o.boatId == null) ids == null else boats.any { it.id == o.boatId } }.map { outing(it, boats) } +
                open.filter { it["date"].str() == d }.mapNotNull { r -> boats.firstOrNull { it["name"].str() == r["boatName"].str() }?.let { request(r, it) } })
                .sortedBy { it["time"].str() }
        }
        fun waits(o: JsonObject) = o["status"].str() in setOf("awaiting_deposit", "waiting")
        ok(buildJsonObject {
            put("month", month.toString())
            put("monthLabel", month.month.getDisplayName(TextStyle.FULL_STANDALONE, IT).replaceFirstChar { it.titlecase(IT) } + " ${month.year}")
            put("today", today().toString())
            put("grid", JsonArray(grid.map { JsonPrimitive(it.toString()) }))
            put("boats", JsonArray(boatsOf(op).map { b -> buildJsonObject { put("id", b.id); put("name", b["name"].str()); put("seats", b["max_guests"].int() ?: 0) } }))
            put("days", buildJsonObject {
                for (d in grid) {
                    val list = outings.getValue(d.toString())
                    val waiting = list.count(::waits)
                    val isClosed = boats.isNotEmpty() && boats.all { d in closedSets.getValue(it.id) }
                    val note = when {
                        isClosed -> "Giornata chiusa: non si vende."
                        list.isEmpty() && d >= today() -> "Giornata libera."
                        else -> null
                    }
                    put(d.toString(), buildJsonObject {
                        put("state", when { isClosed -> "closed"; list.size > waiting -> "booked"; waiting > 0 -> "waiting"; else -> "free" })
                        put("outings", list.size); put("waiting", waiting); put("closed", isClosed)
                        put("dots", JsonArray(list.map { JsonPrimitive(if (waits(it)) "waiting" else "booked") }))
                        note?.let { put("note", it) }
                    })
                }
            })
            put("outings", buildJsonObject { for ((d, list) in outings) if (list.isNotEmpty()) put(d, JsonArray(list)) })
        })
    }

    /** Closes or reopens [days] for every boat of [op]. */
    fun toggleDays(call: StubBackend.Call, close: Boolean): StubBackend.Reply {
        val op = operatorOf(call)
        val days = call.json()["days"]?.jsonArray?.map { day(it.jsonPrimitive.content) }.orEmpty()
        if (days.isEmpty()) return error(422, "giorni_mancanti", "Nessun giorno indicato.")
        if (days.any { it < today() }) return error(422, "giorno_passato", "Un giorno passato non si può cambiare.")
        val boats = boatsOf(op)
        for (b in boats) writeClosed(op, b.id, if (close) closed(b.id) + days else closed(b.id) - days.toSet())
        val n = days.size
        return ok(buildJsonObject {
            put("ok", true); put("days", n); put("boats", boats.size)
            put("closures", closureItems(op, boats))
            put("message", if (close) (if (n == 1) "Giornata chiusa" else "$n giornate chiuse") else (if (n == 1) "Giornata riaperta" else "$n giornate riaperte"))
        })
    }
    route("POST", "api/skipper-app/calendar/close-days") { toggleDays(it, true) }
    route("POST", "api/skipper-app/calendar/open-days") { toggleDays(it, false) }

    route("GET", "api/skipper-app/closures") { call ->
        val op = operatorOf(call)
        val boats = selected(op, idsOf(call.query["boats"]))
        val t = today()
        ok(buildJsonObject {
            put("today", t.toString())
            put("boats", JsonArray(boats.map { b -> buildJsonObject { put("id", b.id); put("name", b["name"].str()) } }))
            put("shortcuts", buildJsonArray {
                add(buildJsonObject { put("key", "7d"); put("label", "7 giorni"); put("to", t.plusDays(6).toString()) })
                add(buildJsonObject { put("key", "month"); put("label", "Fine mese"); put("to", YearMonth.from(t).atEndOfMonth().toString()) })
                add(buildJsonObject { put("key", "30d"); put("label", "30 giorni"); put("to", t.plusDays(29).toString()) })
            })
            put("closures", closureItems(op, boats))
            val fromText = call.query["from"]
            val toText = call.query["to"]
            if (fromText != null && toText != null) {
                val from = day(fromText); val to = day(toText)
                val range = generateSequence(from) { it.plusDays(1) }.takeWhile { it <= to }.toList()
                val closedSets = boats.associate { it.id to closed(it.id) }
                put("newDays", range.count { d -> boats.any { d !in closedSets.getValue(it.id) } })
                put("months", JsonArray(range.map { YearMonth.from(it) }.distinct().map { m ->
                    buildJsonObject {
                        put("month", m.toString()); put("label", m.month.getDisplayName(TextStyle.SHORT, IT).take(3))
                        put("fill", if (from <= m.atDay(1) && to >= m.atEndOfMonth()) "full" else "part")
                    }
                }))
                val booked = bookingsOf(op).filter { b ->
                    b["status"].str() != "cancelled" && boats.any { it.id == b["boatId"].str() } && b["date"].str()?.let { it >= fromText && it <= toText } == true
                }
                put("confirmed", JsonArray(booked.map { buildJsonObject { put("id", it.id) } }))
                put("pending", booked.count { it["status"].str() == "pending" })
                put("notice", buildJsonObject {
                    if (booked.isEmpty()) { put("tone", "ok"); put("text", "Nessuna prenotazione nel periodo.") }
                    else { put("tone", "warn"); put("text", "${booked.size} prenotazioni nel periodo restano valide.") }
                })
            }
        })
    }

    /** Closes or reopens the boats of the body from "from" to "to", inclusive. */
    fun toggleBoats(call: StubBackend.Call, close: Boolean): StubBackend.Reply {
        val op = operatorOf(call)
        val body = call.json()
        val ids = (body["boats"] as? JsonArray)?.map { it.jsonPrimitive.content }
        val boats = selected(op, ids)
        val from = day(body["from"].str()); val to = day(body["to"].str())
        if (boats.isEmpty()) return error(422, "barca_mancante", "Scegli almeno una barca.")
        if (close && from < today()) return error(422, "data_passata", "«Dal» non può essere prima di oggi.")
        if (to < from) return error(422, "periodo_non_valido", "«Al» viene prima di «Dal».")
        if (ChronoUnit.DAYS.between(from, to) + 1 > MAX_RANGE) return error(422, "periodo_troppo_lungo", "Al massimo $MAX_RANGE giorni alla volta.")
        val range = generateSequence(from) { it.plusDays(1) }.takeWhile { it <= to }.toSet()
        var changed = 0
        for (b in boats) {
            val before = closed(b.id)
            val after = if (close) before + range else before - range
            changed += if (close) (after - before).size else (before - after).size
            writeClosed(op, b.id, after)
        }
        val who = if (boats.size == 1) boats[0]["name"].str() else "${boats.size} barche"
        val n = range.size
        return ok(buildJsonObject {
            put("ok", true); put("days", changed); put("boats", boats.size)
            put("closures", closureItems(op, boats))
            put("message", if (close) "$who: chiusa per ${if (n == 1) "1 giorno" else "$n giorni"}" else "$who: riaperta per ${if (n == 1) "1 giorno" else "$n giorni"}")
        })
    }
    route("POST", "api/skipper-app/closures") { toggleBoats(it, true) }
    route("POST", "api/skipper-app/closures/reopen") { toggleBoats(it, false) }

    fun booking(call: StubBackend.Call): JsonObject {
        val op = operatorOf(call)
        return bookingsOf(op).firstOrNull { it.id == call.params[0] }
            ?: throw StubBackend.Halt(error(404, "prenotazione_non_trovata", "Prenotazione non trovata."))
    }
    fun save(row: JsonObject): JsonObject {
        val rows = table("bookings")
        rows[rows.indexOfFirst { it.id == row.id }] = row
        return row
    }

    route("GET", "api/skipper-app/bookings/([^/]+)") { call -> ok(buildJsonObject { put("booking", booking(call)) }) }

    route("POST", "api/skipper-app/bookings/([^/]+)/collect") { call ->
        val b = booking(call)
        val already = b["balanceCollected"]?.jsonPrimitive?.content == "true"
        val row = if (already) b else save(b.with(
            "balanceCollected" to JsonPrimitive(true),
            "balanceCollectedAt" to JsonPrimitive(Instant.ofEpochMilli(now()).toString()),
        ))
        ok(buildJsonObject { put("ok", true); put("alreadyCollected", already); put("booking", row) })
    }

    route("POST", "api/skipper-app/bookings/([^/]+)/chat") { call ->
        val b = booking(call)
        val chat = b["chat"] as? JsonObject
        if (chat?.get("available")?.jsonPrimitive?.content != "true" || b["source"].str() == "external") {
            return@route error(409, "chat_non_disponibile", "La chat non è disponibile per questa prenotazione.")
        }
        val thread = chat["threadId"].str() ?: newId("thr").also { id ->
            save(b.with("chat" to chat.with("threadId" to JsonPrimitive(id))))
        }
        if (table("chatThreads").none { it.id == thread }) table("chatThreads") += buildJsonObject {
            val service = b["service"] as? JsonObject
            put("id", thread); put("operatorId", b["operatorId"].str()); put("kind", "booking")
            put("booking", buildJsonObject {
                put("ref", b["refCode"].str()); put("customerName", b["guestName"].str())
                put("productName", service?.get("title").str()); put("date", b["date"].str())
                put("time", service?.get("time").str()); put("guests", b["guests"].int())
            })
        }
        ok(buildJsonObject { put("threadId", thread) })
    }
}
