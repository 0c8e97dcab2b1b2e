/*
 * Backend stand-in: external services with their ledger, collections and settlements; the voucher
 * of a service with its versions, sends and PDF; the month's accounting. Rows: "extServices" (the
 * form's fields as stored, plus collected and the settlement times), "vouchers" (one per service,
 * made on first read), "counterparts" (read only; SettingsRoutes serves them). Everything shown
 * (names, ledger, margin, totals) is worked out from those rows on each call.
 */
package it.selvitro.stubs

import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.math.max

private val TEXT_KEYS = listOf(
    "kind", "date", "time", "charterFormat", "boatProductId", "externalOperatorId", "routeFrom", "routeTo",
    "guestName", "guestPhone", "guestEmail", "guestLocale", "supplierId", "supplierDueDate", "notes", "itinerary",
)
private val NUMBER_KEYS = listOf("externalOperatorCost", "price", "balanceAmount", "clientPrice")
private val FORMAT_LABELS = mapOf(
    "full_day" to "Giornata intera", "half_day" to "Mezza giornata", "half_day_am" to "Mezza giornata mattina",
    "half_day_pm" to "Mezza giornata pomeriggio", "sunset" to "Tramonto",
)
private val KIND_LABELS = mapOf("tour" to "Tour", "charter" to "Privata", "transfer" to "Transfer")
private val VOUCHER_EDITABLE = listOf("time", "pickup", "dropoff", "itinerary", "pax", "crewName", "noteToClient", "locale")

private fun Double.money() = Math.round(this * 100) / 100.0

/** The label of an external service's charter format, the code itself when unknown. */
internal fun formatLabel(row: JsonObject): String? = row["charterFormat"].str()?.let { FORMAT_LABELS[it] ?: it }

internal fun StubBackend.externalRoutes() {
    fun halt(status: Int, code: String, message: String? = null): Nothing = throw StubBackend.Halt(error(status, code, message))

    fun serviceRow(call: StubBackend.Call): JsonObject {
        val operatorId = operatorOf(call)
        return own("extServices", operatorId).firstOrNull { it.id == call.params[0] }
            ?: halt(404, "non_trovato", "Servizio non trovato.")
    }

    fun replace(name: String, row: JsonObject) {
        val rows = table(name)
        rows[rows.indexOfFirst { it.id == row.id }] = row
    }

    fun counterpart(id: String?) = id?.let { table("counterparts").firstOrNull { c -> c.id == it } }
    fun boat(id: String?) = id?.let { table("boats").firstOrNull { b -> b.id == it } }

    /** What the guest still owes on board, the service's ledger and its margin. */
    class Ledger(row: JsonObject) {
        val price = row["price"].num() ?: 0.0
        val collected = row["collected"].num() ?: 0.0
        val dueOnBoard = row["balanceAmount"].num() ?: if (row["supplierId"].str() == null) price else 0.0
        val settled = row["supplierSettledAt"].str() != null
        val avere = if (settled) 0.0 else max(0.0, price - collected).money()
        val dare = if (settled) 0.0 else max(0.0, collected - price).money()
        val riscosso = dueOnBoard > 0 && collected >= dueOnBoard
        val incassato = avere == 0.0 && dare == 0.0
        val operatorCost = row["externalOperatorCost"].num() ?: 0.0
        val margin = (price - operatorCost).money()
    }

    fun title(row: JsonObject): String {
        val kind = row["kind"].str() ?: "charter"
        val tour = table("products").firstOrNull { it.id == row["boatProductId"].str() }?.get("name").str()
        val base = when {
            kind == "charter" && formatLabel(row) != null -> "Privata · ${formatLabel(row)}"
            tour != null -> tour
            else -> KIND_LABELS[kind] ?: "Servizio"
        }
        val boatName = boat(row["boatId"].str())?.get("name").str()
        val operatorName = counterpart(row["externalOperatorId"].str())?.get("name").str()
        return when {
            boatName != null -> "$base · $boatName"
            operatorName != null -> "$base · fuori · $operatorName"
            else -> base
        }
    }

    fun serviceJson(row: JsonObject): JsonObject {
        val l = Ledger(row)
        val end = row["time"].str()?.let { t ->
            row["durationMin"].int()?.let { d ->
                val m = t.take(2).toInt() * 60 + t.drop(3).toInt() + d
                "%02d:%02d".format((m / 60) % 24, m % 60)
            }
        }
        return JsonObject(row - setOf("operatorId", "collected") + buildJsonObject {
            put("channel", if (row["supplierId"].str() != null) "supplier" else "direct")
            put("boatName", boat(row["boatId"].str())?.get("name").str())
            put("charterFormatLabel", formatLabel(row))
            put("tourName", table("products").firstOrNull { it.id == row["boatProductId"].str() }?.get("name").str())
            put("externalOperatorName", counterpart(row["externalOperatorId"].str())?.get("name").str())
            put("supplierName", counterpart(row["supplierId"].str())?.get("name").str())
            put("endTime", end)
            put("margin", l.margin)
            put("ledger", buildJsonObject {
                put("incasso", l.collected)
                put("avere", l.avere)
                put("dare", l.dare)
                put("riscosso", l.riscosso)
                put("incassato", l.incassato)
            })
        })
    }

    /**
     * The form's fields applied to [row]: "fleetId" is the boat, blank text and 0 guests are
     * nothing. Checks what a save needs and the counterparts it names; answers a warning when the
     * boat is already out that day or the guests exceed its seats.
     */
    fun applyForm(row: JsonObject, fields: JsonObject, operatorId: String): Pair<JsonObject, String?> {
        val changes = mutableMapOf<String, JsonElement>()
        for (k in TEXT_KEYS) if (k in fields) changes[k] = fields[k].str()?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { JsonPrimitive(it) } ?: JsonNull
        for (k in NUMBER_KEYS) if (k in fields) changes[k] = fields[k].num()?.let { JsonPrimitive(it) } ?: JsonNull
        if ("fleetId" in fields) changes["boatId"] = fields["fleetId"].str()?.let { JsonPrimitive(it) } ?: JsonNull
        if ("durationMin" in fields) changes["durationMin"] = fields["durationMin"].int()?.let { JsonPrimitive(it) } ?: JsonNull
        if ("pax" in fields) changes["pax"] = fields["pax"].int()?.takeIf { it > 0 }?.let { JsonPrimitive(it) } ?: JsonNull
        val out = row.with(*changes.toList().toTypedArray())

        val date = out["date"].str()?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: halt(422, "data_non_valida", "Data non valida.")
        if ((out["price"].num() ?: -1.0) < 0) halt(422, "prezzo_mancante", "Inserisci un prezzo.")
        fun check(key: String, kind: String) = out[key].str()?.let { id ->
            if (own("counterparts", operatorId).none { it.id == id && it["kind"].str() == kind }) {
                halt(422, "controparte_sconosciuta", "Anagrafica non trovata.")
            }
        }
        check("supplierId", "supplier")
        check("externalOperatorId", "operator")

        val boatId = out["boatId"].str()
        val warnings = mutableListOf<String>()
        if (boatId != null && own("extServices", operatorId).any { it.id != out.id && it["boatId"].str() == boatId && it["date"].str() == "$date" }) {
            warnings += "La barca ha già un servizio il ${date.dayOfMonth} ${date.month.getDisplayName(TextStyle.FULL, Locale.ITALIAN)}: controlla gli orari."
        }
        val seats = boat(boatId)?.get("max_guests").int()
        val pax = out["pax"].int()
        if (seats != null && pax != null && pax > seats) warnings += "$pax ospiti: la barca ne porta $seats."
        return out to warnings.takeIf { it.isNotEmpty() }?.joinToString(" ")
    }

    fun saved(row: JsonObject, warning: String?) = ok(buildJsonObject {
        put("ok", true)
        put("service", serviceJson(row))
        put("warning", warning)
    })

    route("POST", "api/skipper-app/external") { call ->
        val operatorId = operatorOf(call)
        val start = buildJsonObject {
            put("id", newId("ext"))
            put("operatorId", operatorId)
            put("kind", "charter")
            put("collected", 0.0)
        }
        val (row, warning) = applyForm(start, call.json(), operatorId)
        table("extServices") += row
        saved(row, warning)
    }

    route("GET", "api/skipper-app/external/([^/]+)") { call ->
        ok(buildJsonObject { put("ok", true); put("service", serviceJson(serviceRow(call))) })
    }

    route("PATCH", "api/skipper-app/external/([^/]+)") { call ->
        val (row, warning) = applyForm(serviceRow(call), call.json(), operatorOf(call))
        replace("extServices", row)
        saved(row, warning)
    }

    route("DELETE", "api/skipper-app/external/([^/]+)") { call ->
        val row = serviceRow(call)
        table("extServices").removeAll { it.id == row.id }
        table("vouchers").removeAll { it.id == row.id }
        ok(buildJsonObject { put("ok", true) })
    }

    // No amount: whatever is still to collect (on board when the service has a balance, else the price).
    route("POST", "api/skipper-app/external/([^/]+)/collect") { call ->
        val row = serviceRow(call)
        val l = Ledger(row)
        val amount = call.json()["amount"].num()
            ?: (if (l.dueOnBoard > 0) l.dueOnBoard - l.collected else l.price - l.collected)
        if (amount <= 0) halt(422, "niente_da_incassare", "Niente da incassare.")
        val out = row.with("collected" to JsonPrimitive((l.collected + amount).money()))
        replace("extServices", out)
        saved(out, null)
    }

    route("POST", "api/skipper-app/external/([^/]+)/settle") { call ->
        val row = serviceRow(call)
        val key = when (call.json()["party"].str()) {
            "supplier" -> "supplierSettledAt".takeIf { row["supplierId"].str() != null }
            "operator" -> "externalOperatorSettledAt".takeIf { row["externalOperatorId"].str() != null }
            else -> null
        } ?: halt(422, "parte_non_valida", "Nessuna partita da saldare.")
        val out = row.with(key to JsonPrimitive(Instant.ofEpochMilli(now()).toString()))
        replace("extServices", out)
        saved(out, null)
    }

    route("GET", "api/skipper-app/accounting") { call ->
        val operatorId = operatorOf(call)
        val year = call.query["year"]?.toIntOrNull() ?: halt(422, "anno_mancante")
        val month = call.query["month"]
        val filter = call.query["filter"] ?: "all"
        val services = own("extServices", operatorId).filter { it["date"].str().orEmpty().startsWith("$year-") }
            .filter {
                when (filter) {
                    "all" -> true
                    "selvitro" -> false // only external services here
                    "direct" -> it["supplierId"].str() == null
                    else -> it["supplierId"].str() == filter
                }
            }
            .sortedWith(compareBy({ it["date"].str() }, { it["time"].str() }))

        fun label(key: String) = LocalDate.parse("$key-01").month.getDisplayName(TextStyle.FULL, Locale.ITALIAN)
            .replaceFirstChar { it.uppercase() } + " " + key.take(4)

        fun totals(key: String, rows: List<JsonObject>) = buildJsonObject {
            val ls = rows.map(::Ledger)
            put("month", key)
            put("label", label(key))
            put("count", rows.size)
            put("extCount", rows.size)
            put("price", ls.sumOf { it.price }.money())
            put("collected", ls.sumOf { it.collected }.money())
            put("avere", ls.sumOf { it.avere }.money())
            put("dare", ls.sumOf { it.dare }.money())
            put("externalOperatorCost", ls.sumOf { it.operatorCost }.money())
            put("margin", ls.sumOf { it.margin }.money())
        }

        fun detail(key: String): JsonObject {
            val rows = services.filter { it["date"].str().orEmpty().startsWith(key) }
            val bySupplier = rows.filter { it["supplierId"].str() != null }.groupBy { it["supplierId"].str()!! }
            val byOperator = rows.filter { it["externalOperatorId"].str() != null }.groupBy { it["externalOperatorId"].str()!! }
            return JsonObject(totals(key, rows) + buildJsonObject {
                put("services", JsonArray(rows.map { row ->
                    val l = Ledger(row)
                    buildJsonObject {
                        put("id", row.id)
                        put("source", "external")
                        put("date", row["date"].str())
                        put("time", row["time"].str())
                        put("title", title(row))
                        put("counterpart", counterpart(row["supplierId"].str())?.get("name").str() ?: "Diretto")
                        put("pax", row["pax"].int())
                        put("price", l.price)
                        put("collected", l.collected)
                        put("avere", l.avere)
                        put("dare", l.dare)
                        put("externalOperatorCost", l.operatorCost)
                        put("margin", l.margin)
                        put("collectedFlag", l.incassato)
                        put("supplierSettled", l.settled)
                        put("externalOperatorSettled", row["externalOperatorSettledAt"].str() != null)
                    }
                }))
                put("bySupplier", JsonArray(bySupplier.map { (id, rs) ->
                    val ls = rs.map(::Ledger)
                    val open = ls.filter { !it.settled && (it.avere > 0 || it.dare > 0) }
                    buildJsonObject {
                        put("id", id)
                        put("name", counterpart(id)?.get("name").str())
                        put("count", rs.size)
                        put("avere", ls.sumOf { it.avere }.money())
                        put("dare", ls.sumOf { it.dare }.money())
                        put("open", open.size)
                        put("openAmount", open.sumOf { it.avere + it.dare }.money())
                    }
                }))
                put("byExternalOperator", JsonArray(byOperator.map { (id, rs) ->
                    val open = rs.filter { it["externalOperatorSettledAt"].str() == null }
                    buildJsonObject {
                        put("id", id)
                        put("name", counterpart(id)?.get("name").str())
                        put("count", rs.size)
                        put("due", rs.sumOf { Ledger(it).operatorCost }.money())
                        put("open", open.size)
                        put("openDue", open.sumOf { Ledger(it).operatorCost }.money())
                    }
                }))
            })
        }

        ok(buildJsonObject {
            put("year", year)
            put("filter", filter)
            put("counterparts", JsonArray(own("counterparts", operatorId).map { JsonObject(it - "operatorId") }))
            put("months", JsonArray((1..12).map { m ->
                val key = "$year-%02d".format(m)
                totals(key, services.filter { it["date"].str().orEmpty().startsWith(key) })
            }))
            if (month != null) put("month", detail(month))
        })
    }

    // --- Voucher ---

    /** The service's voucher, made from the service on first read (version 1). */
    fun voucherRow(call: StubBackend.Call): Pair<JsonObject, JsonObject> {
        val service = serviceRow(call)
        table("vouchers").firstOrNull { it.id == service.id }?.let { return service to it }
        val fields = buildJsonObject {
            put("date", service["date"].str())
            put("time", service["time"].str())
            put("pickup", service["routeFrom"].str())
            put("dropoff", service["routeTo"].str())
            put("itinerary", service["itinerary"].str())
            put("pax", service["pax"].int() ?: 1)
            put("childSeat", false)
            put("locale", service["guestLocale"].str() ?: "it")
        }
        val row = buildJsonObject {
            put("id", service.id)
            put("version", 1)
            put("refCode", "SV-" + service.id.substringAfter('_').uppercase().take(8))
            put("fields", fields)
            put("baseline", fields)
            put("sends", JsonArray(emptyList()))
            put("versions", buildJsonArray {
                add(buildJsonObject { put("version", 1); put("createdAt", Instant.ofEpochMilli(now()).toString()) })
            })
        }
        table("vouchers") += row
        return service to row
    }

    fun pdfUrl(id: String) = "${baseUrl}api/skipper-app/services/$id/voucher.pdf"

    fun voucherState(service: JsonObject, v: JsonObject) = buildJsonObject {
        put("voucher", buildJsonObject {
            put("id", v.id)
            put("version", v["version"]!!)
            put("refCode", v["refCode"]!!)
            put("title", "Voucher · ${title(service)}")
            put("editable", JsonArray(VOUCHER_EDITABLE.map { JsonPrimitive(it) }))
            put("readonlyReason", buildJsonObject { put("date", "La data si cambia dal servizio.") })
            put("fields", v["fields"]!!)
            put("baseline", v["baseline"]!!)
            put("client", buildJsonObject {
                put("name", service["guestName"].str())
                put("phone", service["guestPhone"].str())
                put("email", service["guestEmail"].str())
            })
            val l = Ledger(service)
            put("amounts", buildJsonObject {
                put("show", service["balanceAmount"].num() != null)
                put("total", l.price)
                put("paid", l.collected)
                put("dueOnBoard", max(0.0, l.dueOnBoard - l.collected).money())
            })
        })
        put("sends", v["sends"]!!)
        put("versions", v["versions"]!!)
        put("pdfUrl", pdfUrl(v.id))
    }

    route("GET", "api/skipper-app/services/([^/]+)/voucher") { call ->
        val (service, v) = voucherRow(call)
        ok(voucherState(service, v))
    }

    // A save on another base version than the current one is refused: 409 versione_superata.
    route("PATCH", "api/skipper-app/services/([^/]+)/voucher") { call ->
        val (service, v) = voucherRow(call)
        val body = call.json()
        val version = v["version"].int()!!
        if (body["baseVersion"].int() != version) halt(409, "versione_superata")
        val patch = body["fields"]?.jsonObject ?: JsonObject(emptyMap())
        patch.keys.firstOrNull { it !in VOUCHER_EDITABLE }?.let { halt(423, "campo_bloccato", "Il campo $it si cambia dal servizio.") }
        val old = v["fields"]!!.jsonObject
        val changed = patch.keys.filter { old[it] != patch[it] }
        if (changed.isEmpty()) return@route ok(voucherState(service, v))
        val out = v.with(
            "version" to JsonPrimitive(version + 1),
            "fields" to JsonObject(old + patch),
            "versions" to JsonArray(listOf(buildJsonObject {
                put("version", version + 1)
                put("createdAt", Instant.ofEpochMilli(now()).toString())
                put("changed", JsonArray(changed.map { JsonPrimitive(it) }))
            }) + v["versions"]!!.jsonArray),
        )
        replace("vouchers", out)
        ok(voucherState(service, out))
    }

    route("POST", "api/skipper-app/services/([^/]+)/voucher/send") { call ->
        val (service, v) = voucherRow(call)
        val body = call.json()
        val channels = (body["channels"] as? JsonArray)?.map { it.str() }.orEmpty()
        if (channels.isEmpty()) halt(422, "nessun_canale", "Scegli dove inviarlo.")
        val email = body["email"].str()?.trim().orEmpty()
        if ("email" in channels && email.isEmpty()) halt(422, "email_mancante")
        val phone = service["guestPhone"].str()
        val version = v["version"].int()!!
        val sentAt = Instant.ofEpochMilli(now()).toString()
        val sends = channels.map { ch ->
            buildJsonObject {
                put("version", version)
                put("channel", ch)
                put("to", if (ch == "email") email else phone)
                put("sentAt", sentAt)
            }
        }
        replace("vouchers", v.with("sends" to JsonArray(sends + v["sends"]!!.jsonArray)))
        ok(buildJsonObject {
            put("version", version)
            put("pdfUrl", pdfUrl(v.id))
            if ("email" in channels) put("email", buildJsonObject { put("sent", true); put("to", email) })
            if ("whatsapp" in channels) put("whatsapp", buildJsonObject {
                val text = "Voucher ${v["refCode"].str()}: ${pdfUrl(v.id)}"
                val digits = phone.orEmpty().filter { it.isDigit() }
                put("text", text)
                put("pdfUrl", pdfUrl(v.id))
                put("waUrl", if (digits.length >= 8) "https://wa.me/$digits?text=" + URLEncoder.encode(text, "UTF-8") else null)
            })
        })
    }

    // The voucher's current version as a one-page PDF, written by hand (Helvetica, WinAnsi).
    route("GET", "api/skipper-app/services/([^/]+)/voucher\\.pdf") { call ->
        val (service, v) = voucherRow(call)
        val f = v["fields"]!!.jsonObject
        val lines = listOf(
            "Voucher · ${title(service)}",
            "Rif. ${v["refCode"].str()} · versione ${v["version"].int()}",
            "Cliente: ${service["guestName"].str() ?: "-"}",
        ) + listOf("date" to "Data", "time" to "Ora", "pickup" to "Imbarco", "dropoff" to "Rientro", "pax" to "Passeggeri",
            "itinerary" to "Itinerario", "crewName" to "Skipper", "noteToClient" to "Nota")
            .mapNotNull { (k, label) -> f[k]?.takeIf { it != JsonNull }?.jsonPrimitive?.content?.let { "$label: $it" } }
        StubBackend.Reply(200, voucherPdf(lines), "application/pdf")
    }
}

/** A minimal PDF 1.4: one A4 page with [lines] of text; every byte is ASCII, so offsets are char counts. */
private fun voucherPdf(lines: List<String>): String {
    fun pdfText(s: String) = buildString {
        for (c in s) when {
            c == '(' || c == ')' || c == '\\' -> append('\\').append(c)
            c.code in 32..126 -> append(c)
            c.code in 160..255 -> append("\\%03o".format(c.code))
            else -> append('?')
        }
    }
    val content = buildString {
        append("BT /F1 12 Tf 16 TL 50 790 Td\n")
        lines.forEach { append("(").append(pdfText(it)).append(") Tj T*\n") }
        append("ET")
    }
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        "<< /Length ${content.length} >>\nstream\n$content\nendstream",
    )
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, body ->
        out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") }
    }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString()
}
