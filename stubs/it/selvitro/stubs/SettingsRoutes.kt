/*
 * Backend stand-in: settings, profile and password, direct booking, counterparts, the client book
 * with its contact log, the day's weather and the fuel estimate (see StubBackend). Per-operator
 * rows carry "operatorId"; "settings", "profiles" and "directBooking" rows have the operator's id
 * as their id. A client's sheet lists the bookings and external services whose guest it is. The
 * weather is computed from the date alone; the fuel estimate from the ports' distance (or the
 * miles typed), the boat's litres per mile (the fleet's "boats" rows) and the diesel price
 * (Settings, else the departure port's).
 */
package it.selvitro.stubs

import java.time.Instant
import java.time.LocalDate
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal fun StubBackend.settingsRoutes() {
    fun JsonElement?.bool(): Boolean? = (this as? JsonPrimitive)?.booleanOrNull
    fun mine(name: String, operatorId: String) = table(name).filter { it["operatorId"].str() == operatorId }
    /** The operator's row of [name] (id = operator id), made empty on first use. */
    fun own(name: String, operatorId: String): JsonObject =
        table(name).firstOrNull { it.id == operatorId } ?: buildJsonObject { put("id", operatorId) }.also { table(name) += it }
    fun save(name: String, row: JsonObject) = table(name).replaceAll { if (it.id == row.id) row else it }
    /** The operator's rows of [name] by name, the archived ones only with [all]. */
    fun listed(name: String, operatorId: String, all: Boolean) = buildJsonArray {
        mine(name, operatorId).filter { all || it["archived"].bool() != true }
            .sortedBy { it["name"].str()!!.lowercase() }.forEach { add(JsonObject(it - "operatorId")) }
    }
    fun digits(s: String?) = s?.filter(Char::isDigit)?.takeLast(9).orEmpty()

    // --- Settings: the typed port resolves to the first port whose name contains it ---

    fun settingsOf(operatorId: String): JsonObject {
        val row = own("settings", operatorId)
        val typed = row["homePort"].str()?.trim()?.lowercase()
        val resolved = typed?.let { t -> table("ports").firstOrNull { it["name"].str()!!.lowercase().contains(t) } }
        return buildJsonObject {
            put("homePort", row["homePort"] ?: JsonNull)
            put("homePortResolved", resolved?.get("name") ?: JsonNull)
            put("fuelPricePerLiter", row["fuelPricePerLiter"] ?: JsonNull)
        }
    }

    route("GET", "api/skipper-app/settings") { call -> ok(settingsOf(operatorOf(call))) }

    route("PATCH", "api/skipper-app/settings") { call ->
        val operatorId = operatorOf(call)
        val body = call.json()
        val price = body["fuelPricePerLiter"]
        if (price != null && (price.num() ?: 0.0) <= 0.0) return@route error(422, "prezzo_non_valido", "Prezzo del gasolio non valido.")
        // Keys left out of the body keep their value.
        save("settings", JsonObject(own("settings", operatorId) + body.filterKeys { it == "homePort" || it == "fuelPricePerLiter" }))
        ok(buildJsonObject { put("ok", true) })
    }

    // --- Profile and password ---

    val profileKeys = listOf("business_name", "phone", "contact_email", "bio", "vat_number", "company_city", "iban")

    route("GET", "api/skipper-app/profile") { call ->
        val row = own("profiles", operatorOf(call))
        ok(buildJsonObject { profileKeys.forEach { put(it, row[it].str().orEmpty()) } })
    }

    route("PATCH", "api/skipper-app/profile") { call ->
        val operatorId = operatorOf(call)
        val body = call.json()
        val row = own("profiles", operatorId)
        val password = table("operators").first { it.id == operatorId }["password"].str()
        val email = body["contact_email"].str()?.trim().orEmpty()
        if (email != row["contact_email"].str().orEmpty()) {
            if (!email.contains("@")) return@route error(422, "email_non_valida", "Email non valida.")
            if (body["password_confirm"].str() != password) {
                return@route error(422, "password_errata", "Per cambiare l'email serve la password attuale corretta.")
            }
        }
        save("profiles", JsonObject(row + body.filterKeys { it in profileKeys }))
        ok(buildJsonObject { put("ok", true) })
    }

    route("POST", "api/skipper-app/profile/password") { call ->
        val operatorId = operatorOf(call)
        val body = call.json()
        val row = table("operators").first { it.id == operatorId }
        if (body["currentPassword"].str() != row["password"].str()) {
            return@route error(422, "password_errata", "La password attuale non è corretta.")
        }
        val next = body["newPassword"].str().orEmpty()
        if (next.length < 8) return@route error(422, "password_debole", "La nuova password deve avere almeno 8 caratteri.")
        save("operators", row.with("password" to JsonPrimitive(next)))
        ok(buildJsonObject { put("ok", true) })
    }

    // --- Direct booking: the PATCH touches only the verticals it names, the reply is the state ---

    fun directOf(operatorId: String) = own("directBooking", operatorId).let { row ->
        buildJsonObject {
            put("enabled", row["enabled"] ?: JsonObject(emptyMap()))
            put("serverNow", Instant.ofEpochMilli(now()).toString())
        }
    }

    route("GET", "api/skipper-app/direct-booking") { call -> ok(directOf(operatorOf(call))) }

    route("PATCH", "api/skipper-app/direct-booking") { call ->
        val operatorId = operatorOf(call)
        val changes = call.json()["enabled"]?.jsonObject ?: return@route error(422, "enabled_mancante")
        if (changes.keys.any { it != "boat" && it != "tour" }) return@route error(422, "verticale_sconosciuta")
        val row = own("directBooking", operatorId)
        val enabled = (row["enabled"] as? JsonObject ?: JsonObject(emptyMap())) + changes.filterValues { it != JsonNull }
        save("directBooking", row.with("enabled" to JsonObject(enabled)))
        ok(directOf(operatorId))
    }

    // --- Counterparts ---

    val counterpartKeys = listOf("name", "contact", "phone", "email", "iban", "paymentTermsDays", "notes")

    fun counterpart(row: JsonObject) = buildJsonObject {
        put("ok", true)
        put("counterpart", JsonObject(row - "operatorId"))
    }

    route("GET", "api/skipper-app/counterparts") { call ->
        ok(buildJsonObject { put("counterparts", listed("counterparts", operatorOf(call), call.query["archived"] == "1")) })
    }

    route("POST", "api/skipper-app/counterparts") { call ->
        val operatorId = operatorOf(call)
        val body = call.json()
        val kind = body["kind"].str()
        if (kind != "supplier" && kind != "operator") return@route error(422, "tipo_non_valido")
        if (body["name"].str().isNullOrBlank()) return@route error(422, "nome_mancante", "Il nome serve.")
        val row = buildJsonObject {
            put("id", newId("cp"))
            put("operatorId", operatorId)
            put("kind", kind)
            counterpartKeys.forEach { put(it, body[it] ?: JsonNull) }
            put("archived", false)
        }
        table("counterparts") += row
        ok(counterpart(row))
    }

    fun ownCounterpart(call: StubBackend.Call): JsonObject {
        val operatorId = operatorOf(call)
        return table("counterparts").firstOrNull { it.id == call.params[0] && it["operatorId"].str() == operatorId }
            ?: throw StubBackend.Halt(error(404, "scheda_non_trovata"))
    }

    route("PATCH", "api/skipper-app/counterparts/([^/]+)") { call ->
        val body = call.json()
        if (body["name"]?.str().isNullOrBlank() && body.containsKey("name")) return@route error(422, "nome_mancante", "Il nome serve.")
        val row = JsonObject(ownCounterpart(call) + body.filterKeys { it in counterpartKeys })
        save("counterparts", row)
        ok(counterpart(row))
    }

    route("POST", "api/skipper-app/counterparts/([^/]+)/(archive|restore)") { call ->
        val row = ownCounterpart(call).with("archived" to JsonPrimitive(call.params[1] == "archive"))
        save("counterparts", row)
        ok(counterpart(row))
    }

    // --- Clients: the book, the sheet by contact (services and contact log) ---

    val clientKeys = listOf("name", "phone", "email", "notes", "photoUrl", "archived", "locale")

    route("GET", "api/skipper-app/clients") { call ->
        ok(buildJsonObject { put("clients", listed("clients", operatorOf(call), call.query["all"] == "1")) })
    }

    route("POST", "api/skipper-app/clients") { call ->
        val operatorId = operatorOf(call)
        val body = call.json()
        if (body["name"].str().isNullOrBlank()) return@route error(422, "nome_mancante", "Il nome serve.")
        val id = newId("cl")
        table("clients") += buildJsonObject {
            put("id", id)
            put("operatorId", operatorId)
            clientKeys.forEach { put(it, body[it] ?: JsonNull) }
        }
        ok(buildJsonObject { put("ok", true); put("id", id) })
    }

    route("PATCH", "api/skipper-app/clients/([^/]+)") { call ->
        val operatorId = operatorOf(call)
        val row = table("clients").firstOrNull { it.id == call.params[0] && it["operatorId"].str() == operatorId }
            ?: return@route error(404, "cliente_non_trovato")
        val body = call.json()
        if (body["name"].str().isNullOrBlank()) return@route error(422, "nome_mancante", "Il nome serve.")
        save("clients", JsonObject(row + body.filterKeys { it in clientKeys }))
        ok(buildJsonObject { put("ok", true) })
    }

    /** Whether [row]'s phone (last nine digits) or email matches the query's. */
    fun StubBackend.Call.sameContact(row: JsonObject): Boolean {
        val phone = digits(query["phone"])
        val email = query["email"]?.trim()?.lowercase()
        return (phone.isNotEmpty() && digits(row["phone"].str()) == phone) ||
            (!email.isNullOrEmpty() && row["email"].str()?.trim()?.lowercase() == email)
    }

    /**
     * The operator's bookings and external services as the sheet's rows, each with its guest's
     * name, phone and email to match on; a past one is "done", a cancelled or declined one "cancelled".
     */
    fun clientServices(operatorId: String, today: String) =
        (mine("bookings", operatorId).map { "booking" to it } + mine("extServices", operatorId).map { "ext" to it }).map { (table, r) ->
            val date = r["date"].str().orEmpty()
            buildJsonObject {
                put("id", r.id); put("table", table); put("source", if (table == "booking") "bk" else "own")
                put("refCode", r["refCode"].str()); put("date", date)
                put("time", r["time"].str() ?: (r["service"] as? JsonObject)?.get("time").str())
                put("title", outingTitle(if (table == "booking") "charter" else "external", r))
                put("status", when { r["status"].str() in setOf("cancelled", "declined") -> "cancelled"; date < today -> "done"; else -> "upcoming" })
                put("netAmount", r["priceTotal"].num() ?: r["price"].num() ?: 0.0)
                put("name", r["guestName"].str()); put("phone", r["guestPhone"].str()); put("email", r["guestEmail"].str())
            }
        }

    route("GET", "api/skipper-app/clients/by-contact") { call ->
        val operatorId = operatorOf(call)
        if (call.query["phone"].isNullOrEmpty() && call.query["email"].isNullOrEmpty()) return@route error(422, "contatto_mancante")
        val today = LocalDate.ofInstant(Instant.ofEpochMilli(now()), java.time.ZoneId.of("Europe/Rome")).toString()
        val rubrica = mine("clients", operatorId).firstOrNull { call.sameContact(it) }
        val services = clientServices(operatorId, today).filter { call.sameContact(it) }.sortedBy { it["date"].str() }
        if (rubrica == null && services.isEmpty()) return@route error(404, "cliente_non_trovato")
        val (upcoming, past) = services.partition { it["date"].str()!! >= today && it["status"].str() != "cancelled" }
        val log = mine("contactLog", operatorId).filter { call.sameContact(it) }
        fun lastAt(channel: String) = log.lastOrNull { it["channel"].str() == channel }?.get("at") ?: JsonNull
        val first = rubrica ?: services.last()
        ok(buildJsonObject {
            put("client", buildJsonObject {
                put("name", first["name"].str() ?: "Cliente")
                put("phone", first["phone"] ?: JsonNull)
                put("email", first["email"] ?: JsonNull)
                put("locale", rubrica?.get("locale")?.takeIf { it != JsonNull } ?: JsonPrimitive("en"))
                put("notes", rubrica?.get("notes") ?: JsonNull)
                put("inRubrica", rubrica != null)
                put("rubricaId", rubrica?.get("id") ?: JsonNull)
                put("contactKey", digits(first["phone"].str()).ifEmpty { first["email"].str().orEmpty() })
            })
            put("stats", buildJsonObject {
                put("services", services.count { it["status"].str() != "cancelled" })
                put("revenueNet", services.filter { it["status"].str() != "cancelled" }.sumOf { it["netAmount"].num() ?: 0.0 })
                put("cancellations", services.count { it["status"].str() == "cancelled" })
            })
            upcoming.firstOrNull()?.let { put("next", JsonObject(it.filterKeys { k -> k in serviceKeys })) }
            put("history", buildJsonArray { past.reversed().forEach { add(JsonObject(it.filterKeys { k -> k in serviceKeys })) } })
            put("lastContact", buildJsonObject {
                put("whatsappAt", lastAt("whatsapp"))
                put("callAt", lastAt("call"))
                put("emailAt", lastAt("email"))
            })
        })
    }

    route("POST", "api/skipper-app/contact-log") { call ->
        val operatorId = operatorOf(call)
        val body = call.json()
        val channel = body["channel"].str()
        if (channel !in listOf("call", "email", "whatsapp")) return@route error(422, "canale_non_valido")
        val at = Instant.ofEpochMilli(now()).toString()
        table("contactLog") += JsonObject(body + mapOf("operatorId" to JsonPrimitive(operatorId), "at" to JsonPrimitive(at)))
        ok(buildJsonObject { put("ok", true); put("at", at) })
    }

    // --- Weather: the same date always gives the same sea ---

    route("GET", "api/skipper-app/weather") { call ->
        val operatorId = operatorOf(call)
        val date = runCatching { LocalDate.parse(call.query["date"]) }.getOrNull() ?: return@route error(422, "data_non_valida")
        val day = date.toEpochDay()
        val base = 6 + (day * 7 % 11).toDouble() // 6..16 kn, from the date alone
        val hours = (0..23).map { h ->
            val wind = ((base + 5 * sin((h - 6) * Math.PI / 12)).coerceAtLeast(1.0) * 10).roundToInt() / 10.0
            Triple(h, wind, (wind * 0.08 * 10).roundToInt() / 10.0)
        }
        val windMax = hours.maxOf { it.second }
        val waveMax = hours.maxOf { it.third }
        ok(buildJsonObject {
            put("date", date.toString())
            put("spotName", settingsOf(operatorId)["homePortResolved"] ?: JsonNull)
            put("hours", buildJsonArray {
                hours.forEach { (h, wind, wave) ->
                    add(buildJsonObject {
                        put("time", "%02d:00".format(h))
                        put("weatherCode", listOf(0, 1, 2, 3, 61)[((day + h / 6) % 5).toInt()])
                        put("windKn", wind)
                        put("gustKn", (wind * 1.3 * 10).roundToInt() / 10.0)
                        put("windDeg", ((day * 37 + h * 5) % 360).toInt())
                        put("waveM", wave)
                    })
                }
            })
            put("summary", buildJsonObject {
                put("windMaxKn", windMax)
                put("gustMaxKn", (windMax * 1.3 * 10).roundToInt() / 10.0)
                put("waveMaxM", waveMax)
                put("assessment", if (waveMax < 0.5 && windMax < 12) "buono" else if (waveMax < 1.25) "moderato" else "sconsigliato")
            })
        })
    }

    // --- Fuel: great-circle miles between the ports, litres per mile of the boat, price per litre ---

    route("GET", "api/skipper-app/fuel/ports") { call ->
        operatorOf(call)
        ok(buildJsonObject {
            put("ports", buildJsonArray { table("ports").forEach { p -> add(buildJsonObject { put("id", p.id); put("name", p["name"]!!) }) } })
        })
    }

    route("GET", "api/skipper-app/fuel/estimate") { call ->
        val operatorId = operatorOf(call)
        fun port(key: String) = table("ports").firstOrNull { it.id == call.query[key] } ?: throw StubBackend.Halt(error(404, "porto_non_trovato"))
        val from = port("from")
        val to = port("to")
        val boat = mine("boats", operatorId).firstOrNull { it.id == call.query["boatId"] } ?: return@route error(404, "barca_non_trovata")
        val typed = call.query["nm"]?.toDoubleOrNull()
        val oneWay = typed ?: run {
            val (la1, lo1, la2, lo2) = listOf(from["lat"], from["lon"], to["lat"], to["lon"]).map { Math.toRadians(it.num()!!) }
            val h = sin((la2 - la1) / 2).let { it * it } + cos(la1) * cos(la2) * sin((lo2 - lo1) / 2).let { it * it }
            (2 * 3440.065 * asin(sqrt(h)) * 10).roundToInt() / 10.0
        }
        val total = oneWay * (if (call.query["roundTrip"] == "1") 2 else 1)
        val lpnm = boat["fuelLpnm"].num()
        val price = settingsOf(operatorId)["fuelPricePerLiter"].num() ?: from["dieselPrice"].num()
        val liters = lpnm?.let { (total * it * 10).roundToInt() / 10.0 }
        ok(buildJsonObject {
            put("oneWayNm", oneWay)
            put("nmEstimated", typed == null)
            put("totalNm", total)
            put("litersPerNm", lpnm)
            put("pricePerLiter", price)
            put("liters", liters)
            put("cost", if (liters != null && price != null) (liters * price * 100).roundToInt() / 100.0 else null)
            put("missing", if (lpnm == null) "consumo" else if (price == null) "prezzo" else null)
        })
    }
}

/** The fields of a client's service that the sheet shows. */
private val serviceKeys = setOf("id", "table", "source", "refCode", "date", "time", "title", "status", "cancelledByClient", "netAmount")
