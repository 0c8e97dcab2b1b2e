/*
 * Backend stand-in: the fleet and the catalogue (see StubBackend). Boats are the seed's "boats"
 * rows, kept in the card's wire shape (the snake_case keys of BoatInputBody) plus the operator,
 * the status, the charter slots ({format: {start, end}}) and the price-list cells ("listino"); the
 * fleet rows and their formats are computed from them, and so is what a boat lacks for review.
 * Uploaded photos are kept in "media" and served back at the url the upload answers. Products
 * (tours) are the "products" rows with their prices; publishing one without a net on every row or
 * without a boat online answers 409 with the missing list. Departures and destinations are the
 * "catalogDepartures" and "catalogDestinations" rows; proposing a new name adds a pending row
 * owned by the operator, proposing an approved one answers it as existing.
 */
package it.selvitro.stubs

import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private val FORMATS = linkedMapOf("full_day" to "Giornata intera", "half_day" to "Mezza giornata", "sunset" to "Tramonto")
private val NET_KEYS = mapOf("full_day" to "net_price_full_day", "half_day" to "net_price_half_day", "sunset" to "net_price_sunset")
/** Keys of a boat row that the card (BoatInputBody) does not carry: a save keeps them. */
private val BOAT_OWN_KEYS = setOf("id", "operatorId", "status", "charter_slots", "listino", "fuelLpnm")
private val BOOKING_MODES = setOf("private", "shared", "hybrid")

private fun JsonElement?.list(): List<JsonElement> = (this as? JsonArray).orEmpty()
private fun minutes(hhmm: String?): Int? = hhmm?.let { Regex("""^(\d{1,2}):(\d{2})$""").matchEntire(it) }
    ?.destructured?.let { (h, m) -> if (h.toInt() < 24 && m.toInt() < 60) h.toInt() * 60 + m.toInt() else null }

internal fun StubBackend.fleetRoutes() {
    val boats = table("boats")
    val products = table("products")

    fun ownIndex(rows: List<JsonObject>, call: StubBackend.Call): Int {
        val operatorId = operatorOf(call)
        return rows.indexOfFirst { it.id == call.params[0] && it["operatorId"].str() == operatorId }
            .takeIf { it >= 0 } ?: throw StubBackend.Halt(error(404, "non_trovato"))
    }

    /** What the card still lacks to go to review. */
    fun lacks(boat: JsonObject): List<String> = buildList {
        if (boat["images"].list().isEmpty()) add("Almeno una foto")
        if (boat["description"].str().isNullOrBlank()) add("La descrizione")
        if (boat["departure_port"].str().isNullOrBlank()) add("Il porto di partenza")
        if (NET_KEYS.values.all { boat[it].num() == null }) add("Un netto: giornata, mezza o tramonto")
        if (boat["registration_number"].str().isNullOrBlank()) add("Il numero di registrazione")
    }

    fun fleetRow(boat: JsonObject) = buildJsonObject {
        put("boatId", boat.id)
        put("name", boat["name"].str())
        put("maxGuests", boat["max_guests"].num()?.toInt() ?: 0)
        put("status", boat["status"].str())
        boat["images"].list().firstOrNull()?.let { put("imageUrl", it) }
        put("bookingMode", boat["booking_mode"].str() ?: "private")
        boat["net_price_per_seat"].num()?.let { put("netPricePerSeat", it) }
        put("minSeatsPerBooking", boat["min_seats_per_booking"].num()?.toInt() ?: 1)
        boat["fuelLpnm"].num()?.let { put("fuelLpnm", it) }
        val slots = (boat["charter_slots"] as? JsonObject).orEmpty()
        putJsonArray("formats") {
            FORMATS.forEach { (format, label) ->
                val window = slots[format]?.jsonObject ?: return@forEach
                addJsonObject {
                    put("format", format)
                    put("label", label)
                    put("start", window["start"].str())
                    put("end", window["end"].str())
                    boat[NET_KEYS.getValue(format)].num()?.let { put("price", it); put("netPrice", it) }
                }
            }
        }
    }

    route("GET", "api/skipper-app/fleet") { call ->
        val operatorId = operatorOf(call)
        ok(buildJsonObject {
            putJsonArray("boats") { boats.filter { it["operatorId"].str() == operatorId }.forEach { add(fleetRow(it)) } }
        })
    }

    route("PATCH", "api/skipper-app/fleet/([^/]+)") { call ->
        val index = ownIndex(boats, call)
        val body = call.json()
        var boat = boats[index]
        body["bookingMode"].str()?.let { mode ->
            if (mode !in BOOKING_MODES) return@route error(422, "modalita_non_valida")
            boat = boat.with("booking_mode" to JsonPrimitive(mode))
        }
        body["fuelLpnm"]?.let { boat = boat.with("fuelLpnm" to it) }
        (body["charterSlots"] as? JsonObject)?.let { slots ->
            for ((format, window) in slots) {
                val start = minutes(window.jsonObject["start"].str())
                val end = minutes(window.jsonObject["end"].str())
                if (format !in FORMATS || start == null || end == null || end <= start) {
                    return@route error(422, "fascia_non_valida", "${FORMATS[format] ?: format}: orario non valido.")
                }
            }
            boat = boat.with("charter_slots" to JsonObject((boat["charter_slots"] as? JsonObject).orEmpty() + slots))
        }
        boats[index] = boat
        ok(buildJsonObject { put("ok", true) })
    }

    route("GET", "api/skipper-app/boats/([^/]+)") { call ->
        val boat = boats[ownIndex(boats, call)]
        val missing = lacks(boat)
        ok(buildJsonObject {
            put("boat", JsonObject(boat.filterKeys { it !in BOAT_OWN_KEYS - setOf("id", "status") }))
            putJsonObject("readiness") {
                put("ready", missing.isEmpty())
                putJsonArray("missing") { missing.forEach { add(it) } }
            }
        })
    }

    /** Creates ([index] null) or replaces a boat's card; submit sends a complete card to review. */
    fun saveBoat(call: StubBackend.Call, index: Int?): StubBackend.Reply {
        val operatorId = operatorOf(call)
        val body = call.json()
        if (body["name"].str().isNullOrBlank()) return error(422, "nome_mancante", "Il nome della barca serve sempre.")
        if ((body["max_guests"].num() ?: 0.0) < 1) return error(422, "posti_mancanti", "Indica quanti posti ha la barca.")
        val base = index?.let { boats[it] } ?: buildJsonObject {
            put("id", newId("boat"))
            put("operatorId", operatorId)
            put("status", "draft")
            putJsonObject("charter_slots") {
                putJsonObject("full_day") { put("start", "09:00"); put("end", "17:00") }
                putJsonObject("half_day") { put("start", "09:00"); put("end", "13:00") }
                putJsonObject("sunset") { put("start", "18:00"); put("end", "20:30") }
            }
            putJsonArray("listino") {}
        }
        var boat = JsonObject(base.filterKeys { it in BOAT_OWN_KEYS } + (body - "submit"))
        val missing = lacks(boat)
        val submit = (body["submit"] as? JsonPrimitive)?.booleanOrNull == true
        if (submit && missing.isEmpty() && boat["status"].str() == "draft") boat = boat.with("status" to JsonPrimitive("pending_review"))
        if (index == null) boats += boat else boats[index] = boat
        return ok(buildJsonObject {
            put("ok", true)
            put("id", boat.id)
            put("status", boat["status"].str())
            put("published", boat["status"].str() == "published")
            putJsonArray("missing") { missing.forEach { add(it) } }
        })
    }
    route("POST", "api/skipper-app/boats") { call -> saveBoat(call, null) }
    route("PUT", "api/skipper-app/boats/([^/]+)") { call -> saveBoat(call, ownIndex(boats, call)) }

    route("POST", "api/skipper-app/media") { call ->
        val operatorId = operatorOf(call)
        val data = call.json()["imageBase64"].str()
        val bytes = data?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
        // Only a JPEG is taken: it starts with FF D8.
        if (bytes == null || bytes.size < 3 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) {
            return@route error(422, "immagine_non_valida", "Immagine non leggibile.")
        }
        val id = newId("img")
        table("media") += buildJsonObject { put("id", id); put("operatorId", operatorId); put("imageBase64", data) }
        ok(buildJsonObject { put("ok", true); put("url", "${baseUrl}api/skipper-app/media/$id.jpg") })
    }

    route("GET", "api/skipper-app/media/([^/]+)\\.jpg") { call ->
        val row = table("media").firstOrNull { it.id == call.params[0] } ?: return@route error(404, "non_trovata")
        StubBackend.Reply(200, "", "image/jpeg", Base64.getDecoder().decode(row["imageBase64"].str()))
    }

    // --- Listino and catalogue ---

    /** Approved items and the operator's own proposals, as CatalogItem. */
    fun catalog(name: String, operatorId: String) = table(name)
        .filter { it["status"].str() == "approved" || it["ownerId"].str() == operatorId }
        .map { row ->
            buildJsonObject {
                listOf("id", "slug", "name", "status", "rejectionReason", "zone").forEach { k -> row[k]?.let { put(k, it) } }
                put("mine", row["ownerId"].str() == operatorId)
            }
        }

    route("GET", "api/skipper-app/boats/([^/]+)/listino") { call ->
        val boat = boats[ownIndex(boats, call)]
        val operatorId = boat["operatorId"].str()!!
        ok(buildJsonObject {
            putJsonArray("departures") { catalog("catalogDepartures", operatorId).forEach { add(it) } }
            putJsonArray("destinations") { catalog("catalogDestinations", operatorId).forEach { add(it) } }
            put("cells", boat["listino"] ?: JsonArray(emptyList()))
        })
    }

    route("PUT", "api/skipper-app/boats/([^/]+)/listino") { call ->
        val index = ownIndex(boats, call)
        val body = call.json()
        val durations = body["durations"].list().map { it.str() }
        val departures = table("catalogDepartures").associateBy { it.id }
        val destinations = table("catalogDestinations").associateBy { it.id }
        val cells = body["cells"].list().map { it.jsonObject }
        for (cell in cells) {
            val destination = cell["destinationId"].str()
            if (cell["departureId"].str() !in departures || (destination != null && destination !in destinations) ||
                cell["durationKey"].str() !in durations || (cell["net"].num() ?: 0.0) < 0
            ) return@route error(422, "cella_non_valida")
        }
        boats[index] = boats[index].with("listino" to JsonArray(cells))
        // On sale: an active, priced cell whose departure and destination are approved.
        val onSale = cells.count { cell ->
            (cell["active"] as? JsonPrimitive)?.booleanOrNull == true && (cell["net"].num() ?: 0.0) > 0 &&
                departures[cell["departureId"].str()]?.get("status").str() == "approved" &&
                (cell["destinationId"].str()?.let { destinations[it]?.get("status").str() == "approved" } ?: true)
        }
        ok(buildJsonObject { put("ok", true); put("onSale", onSale) })
    }

    route("POST", "api/skipper-app/catalog/proposals") { call ->
        val operatorId = operatorOf(call)
        val body = call.json()
        val rows = when (body["kind"].str()) {
            "departure" -> table("catalogDepartures")
            "destination" -> table("catalogDestinations")
            else -> return@route error(422, "tipo_non_valido")
        }
        val name = body["name"].str()?.trim()
        if (name.isNullOrEmpty()) return@route error(422, "nome_mancante")
        val known = rows.firstOrNull {
            it["name"].str().equals(name, ignoreCase = true) &&
                (it["status"].str() == "approved" || it["ownerId"].str() == operatorId)
        }
        if (known != null) {
            return@route ok(buildJsonObject { put("id", known.id); put("status", known["status"].str()); put("existing", true) })
        }
        val id = newId(body["kind"].str()!!.take(3))
        rows += buildJsonObject {
            put("id", id)
            put("slug", name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-'))
            put("name", name)
            put("status", "pending")
            put("ownerId", operatorId)
            body["meetingPoint"]?.let { put("meetingPoint", it) }
            body["fromDepartureId"]?.let { put("fromDepartureId", it) }
        }
        ok(buildJsonObject { put("id", id); put("status", "pending"); put("existing", false) })
    }

    // --- Products (tours) ---

    fun boatsOf(operatorId: String) = boats.filter { it["operatorId"].str() == operatorId }

    /** What a product lacks to go online. */
    fun productLacks(product: JsonObject): List<String> {
        val prices = product["prices"].list().map { it.jsonObject }
        val byId = boats.associateBy { it.id }
        return buildList {
            if (prices.isEmpty()) add("Almeno un prezzo per barca")
            prices.filter { it["net_price"].num() == null }.forEach {
                add("${byId[it["boat_id"].str()]?.get("name").str() ?: "Barca"}: manca il netto")
            }
            if (prices.none { byId[it["boat_id"].str()]?.get("status").str() == "published" }) add("Almeno una barca online")
        }
    }

    route("GET", "api/skipper-app/products") { call ->
        val operatorId = operatorOf(call)
        ok(buildJsonObject {
            putJsonArray("products") {
                products.filter { it["operatorId"].str() == operatorId }.forEach { row ->
                    addJsonObject {
                        listOf("id", "name", "destination", "status").forEach { k -> row[k]?.let { put(k, it) } }
                        put("price_count", row["prices"].list().size)
                    }
                }
            }
        })
    }

    route("GET", "api/skipper-app/products/([^/]+)") { call ->
        val operatorId = operatorOf(call)
        val row = if (call.params[0] == "new") null else products[ownIndex(products, call)]
        ok(buildJsonObject {
            row?.let { put("product", JsonObject(it - "prices" - "operatorId")) }
            put("prices", row?.get("prices") ?: JsonArray(emptyList()))
            putJsonArray("boats") { boatsOf(operatorId).forEach { b -> addJsonObject { put("id", b.id); put("name", b["name"].str()) } } }
        })
    }

    /** Creates ([index] null) or replaces a product; submit keeps it online only while it is complete. */
    fun saveProduct(call: StubBackend.Call, index: Int?): StubBackend.Reply {
        val operatorId = operatorOf(call)
        val body = call.json()
        if (body["name"].str().isNullOrBlank()) return error(422, "nome_mancante", "Il nome del servizio serve sempre.")
        val own = boatsOf(operatorId).map { it.id }.toSet()
        if (body["prices"].list().any { it.jsonObject["boat_id"].str() !in own }) return error(422, "barca_non_valida")
        var product = JsonObject(
            mapOf("id" to JsonPrimitive(index?.let { products[it].id } ?: newId("prod")), "operatorId" to JsonPrimitive(operatorId)) +
                (body - "submit"),
        )
        val missing = productLacks(product)
        val online = (body["submit"] as? JsonPrimitive)?.booleanOrNull == true && missing.isEmpty()
        product = product.with("status" to JsonPrimitive(if (online) "published" else "draft"))
        if (index == null) products += product else products[index] = product
        return ok(buildJsonObject {
            put("ok", true)
            put("id", product.id)
            put("status", product["status"].str())
            put("published", online)
            putJsonArray("missing") { missing.forEach { add(it) } }
        })
    }
    route("POST", "api/skipper-app/products") { call -> saveProduct(call, null) }
    route("PUT", "api/skipper-app/products/([^/]+)") { call -> saveProduct(call, ownIndex(products, call)) }

    route("POST", "api/skipper-app/products/([^/]+)/publish") { call ->
        val index = ownIndex(products, call)
        val publish = (call.json()["publish"] as? JsonPrimitive)?.booleanOrNull == true
        if (publish) {
            val missing = productLacks(products[index])
            if (missing.isNotEmpty()) {
                return@route StubBackend.Reply(409, buildJsonObject {
                    put("error", "non_pronto")
                    put("message", "Il servizio non si può ancora pubblicare.")
                    putJsonArray("missing") { missing.forEach { add(it) } }
                }.toString())
            }
        }
        val status = if (publish) "published" else "draft"
        products[index] = products[index].with("status" to JsonPrimitive(status))
        ok(buildJsonObject { put("ok", true); put("status", status); put("published", publish) })
    }
}
