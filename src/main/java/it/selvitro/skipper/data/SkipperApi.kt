/*
 * Builds the JSON request bodies for field maps, boat saves and listino saves, and decides
 * whether a bearer token may go to a given URL. fieldsJson and boatInputJson each build a
 * JsonObject and serialize it with bkJson. listinoBodyJson instead uses a local Json that writes
 * defaults and explicit nulls, and pairs the cells with the fixed duration list. sendsBearerTo
 * compares a target's scheme and host with a base URL. The SkipperApi class at the bottom sends
 * the requests: the per-area calls are extension functions in the other data files, and members
 * that need no more than request/operatorRequest go into its commented sections.
 */
package it.selvitro.skipper.data

import it.selvitro.core.model.OkResponse
import it.selvitro.core.model.bkJson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import kotlinx.serialization.json.JsonArray

/**
 * Shared Json for onboard bodies (encodeDefaults=true + explicitNulls=true), so a null is
 * serialized as JSON `null` instead of being omitted.
 */
val OnboardJson: Json = Json { encodeDefaults = true; explicitNulls = true }

/** Builds the `fields` JSON object from [fields]; each value becomes a JSON string/number/boolean/null. */
fun fieldsJson(fields: Map<String, Any?>): String {
    val o = buildJsonObject {
        // Output keys follow the map's iteration order. Types without their own branch, such as
        // Long or Float, become JSON strings: 5L is sent as "5".
        for ((k, v) in fields) when (v) {
            // A null value keeps its key and is written as JSON null rather than being dropped.
            null -> put(k, JsonNull)
            is String -> put(k, JsonPrimitive(v))
            is Int -> put(k, JsonPrimitive(v))
            is Double -> put(k, JsonPrimitive(v))
            is Boolean -> put(k, JsonPrimitive(v))
            else -> put(k, JsonPrimitive(v.toString())) // defensive — fields should be scalars
        }
    }
    return bkJson.encodeToString(JsonObject.serializer(), o)
}

/**
 * Marshals the boat save [body] to JSON, appending `"submit": true` when [submit] is set.
 */
fun boatInputJson(body: BoatInputBody, submit: Boolean): String {
    // Encode to a JsonObject first, then re-emit the elements verbatim with the optional submit flag.
    val elem = bkJson.encodeToJsonElement(BoatInputBody.serializer(), body).jsonObject
    val o = buildJsonObject {
        // Keys are copied in the order the serializer produced them, so submit is always the last
        // key.
        elem.forEach { (k, v) -> put(k, v) }
        // When submit is false, the key is left out entirely rather than sent as false.
        if (submit) {
            put("submit", JsonPrimitive(true))
        }
    }
    return bkJson.encodeToString(JsonObject.serializer(), o)
}

/** The known duration slots, sent alongside the listino cells. */
val LISTINO_KNOWN_DURATIONS = listOf("full", "half", "sunset", "h1", "h2", "h3", "h4")

/** encodeDefaults + explicitNulls, so absent values are sent as explicit nulls. */
private val ListinoJson = Json { encodeDefaults = true; explicitNulls = true }

/** Builds the listino save body from [cells] and [LISTINO_KNOWN_DURATIONS]. */
fun listinoBodyJson(cells: List<ListinoCell>): String =
    ListinoJson.encodeToString(ListinoPutBody.serializer(), ListinoPutBody(cells, LISTINO_KNOWN_DURATIONS))

/**
 * Whether the bearer may be sent to [target]: only when it shares [base]'s scheme and host,
 * ignoring a leading `www.` on either host.
 */
fun sendsBearerTo(target: HttpUrl, base: HttpUrl): Boolean {
    fun root(host: String) = host.removePrefix("www.")
    // Apart from that prefix, hosts must match exactly: "api.x.it" against "x.it" gives false, and
    // so do http against https.
    return target.scheme == base.scheme && root(target.host) == root(base.host)
}

/**
 * Client HTTP del backend Skipper, sulla sessione di [auth]. Il bearer va solo all'host di
 * [baseUrl] ([sendsBearerTo]); gli esiti HTTP diventano [SkipperApiException] ([request]) o
 * [OperatorApiFault] ([operatorRequest]).
 */
class SkipperApi(private val auth: SkipperAuthStore) {

    // ---- Transport: shared by the extension functions in data/ ----

    /** No trailing "/": paths are appended as "$baseUrl/api/…". */
    val baseUrl: String = auth.baseUrl

    /** Adds no header of its own, so onboardRequest and downloadPdfFile decide on the bearer. */
    internal val client: OkHttpClient = auth.client

    internal val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

    internal val onboardJson: Json get() = OnboardJson

    private val base: HttpUrl = "$baseUrl/".toHttpUrl()

    /**
     * Chiamata JSON con mappatura degli errori: rete → [SkipperApiException.Offline], 401 →
     * Unauthorized (e logout), 400/422 → Validation, 403 → Forbidden, 404 → NotFound, 429 →
     * RateLimited, un `missing` non vuoto → NotReady, altro → Server col `text` del backend;
     * 2xx non leggibile → Decoding. [url] è relativo a [baseUrl] (o assoluto).
     */
    suspend fun <T> request(
        url: String,
        deserializer: DeserializationStrategy<T>,
        method: String = "GET",
        query: Map<String, String> = emptyMap(),
        body: String? = null,
    ): T {
        val (code, raw) = send(url, method, query, body)
        if (code in 200..299) return decode(deserializer, raw)
        val payload = runCatching { bkJson.decodeFromString(SkipperErrorPayload.serializer(), raw) }.getOrNull()
        val text = payload?.text
        throw when {
            code == 401 -> unauthorized()
            payload != null && payload.missing.isNotEmpty() -> SkipperApiException.NotReady(text ?: "Mancano alcuni dati.", payload.missing)
            code == 400 || code == 422 -> SkipperApiException.Validation(text ?: "Dati non validi.")
            code == 403 -> SkipperApiException.Forbidden()
            code == 404 -> SkipperApiException.NotFound(text)
            code == 429 -> SkipperApiException.RateLimited()
            else -> SkipperApiException.Server(code, text)
        }
    }

    /**
     * Come [request], ma un non-2xx diverso da 401 diventa [OperatorApiFault] con status, `error`
     * come code, `message` e gli eventuali limiti netti del backend.
     */
    suspend fun <T> operatorRequest(
        path: String,
        serializer: KSerializer<T>,
        method: String = "GET",
        query: Map<String, String> = emptyMap(),
        body: String? = null,
    ): T {
        val (code, raw) = send(path, method, query, body)
        if (code in 200..299) return decode(serializer, raw)
        if (code == 401) throw unauthorized()
        val payload = runCatching { bkJson.decodeFromString(OperatorErrorPayload.serializer(), raw) }.getOrNull()
        throw OperatorApiFault(code, payload?.error, payload?.message, minNet = payload?.minNet, maxNet = payload?.maxNet)
    }

    /** Runs the call on IO and returns status and body text; the bearer only where sendsBearerTo allows. */
    private suspend fun send(url: String, method: String, query: Map<String, String>, body: String?): Pair<Int, String> {
        val target = requireNotNull(base.resolve(url)) { "URL non valido: $url" }.newBuilder()
            .apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }
            .build()
        // POST, PUT and PATCH need a body in OkHttp, so a call without one sends an empty object.
        val payload = body ?: "{}".takeIf { method in setOf("POST", "PUT", "PATCH") }
        val builder = Request.Builder()
            .url(target)
            .header("User-Agent", "SelviTroSkipper/1.0 Android")
            .method(method, payload?.toRequestBody(jsonMediaType))
        if (sendsBearerTo(target, base)) builder.header("Authorization", "Bearer ${bearer()}")
        return withContext(Dispatchers.IO) {
            try {
                client.newCall(builder.build()).execute().use { it.code to it.body?.string().orEmpty() }
            } catch (e: IOException) {
                throw SkipperApiException.Offline()
            }
        }
    }

    /** The store's auth failures, in the terms the API's callers catch. */
    private suspend fun bearer(): String = try {
        auth.accessToken()
    } catch (e: AuthException) {
        throw when (e) {
            is AuthException.ServerUnavailable -> SkipperApiException.Server(e.code, null)
            is AuthException.TooManyAttempts -> SkipperApiException.RateLimited()
            else -> SkipperApiException.Unauthorized()
        }
    }

    /** The server refused the token, so the session is dropped and the app returns to sign-in. */
    private fun unauthorized(): SkipperApiException {
        auth.logout()
        return SkipperApiException.Unauthorized()
    }

    private fun <T> decode(deserializer: DeserializationStrategy<T>, raw: String): T = try {
        bkJson.decodeFromString(deserializer, raw)
    } catch (e: Exception) {
        throw SkipperApiException.Decoding()
    }

    @Serializable
    private data class OperatorErrorPayload(
        val error: String? = null,
        val message: String? = null,
        val minNet: Double? = null,
        val maxNet: Double? = null,
    )

    // ---- Push ----

    /** Registra il token FCM del dispositivo per l'account. */
    suspend fun registerPushToken(token: String, platform: String = "android") {
        request(
            url = "api/skipper-app/push-token",
            deserializer = OkResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(JsonObject.serializer(), buildJsonObject {
                put("token", token)
                put("platform", platform)
            }),
        )
    }

    // --- Calendar ---

    /** Il mese [month] (YYYY-MM) del calendario per le barche di [selection]. */
    suspend fun calendar(month: String, selection: BoatSelection): CalendarMonthResponse =
        request(
            url = "api/skipper-app/calendar",
            deserializer = CalendarMonthResponse.serializer(),
            query = mapOf("month" to month, "boats" to selection.queryValue()),
        )

    /** Chiude i giorni [days] (YYYY-MM-DD) per tutte le barche. */
    suspend fun closeDays(days: List<String>): ClosuresMutation = daysMutation("close", days)

    /** Riapre i giorni [days] (YYYY-MM-DD) per tutte le barche. */
    suspend fun openDays(days: List<String>): ClosuresMutation = daysMutation("open", days)

    private suspend fun daysMutation(action: String, days: List<String>): ClosuresMutation =
        request(
            url = "api/skipper-app/calendar/$action-days",
            deserializer = ClosuresMutation.serializer(),
            method = "POST",
            body = bkJson.encodeToString(JsonObject.serializer(), buildJsonObject {
                put("days", JsonArray(days.map(::JsonPrimitive)))
            }),
        )

    /** Chiusure di [selection]; con [from] e [to] anche l'anteprima del periodo. */
    suspend fun closures(selection: BoatSelection, from: String? = null, to: String? = null): ClosuresSummary =
        request(
            url = "api/skipper-app/closures",
            deserializer = ClosuresSummary.serializer(),
            query = buildMap {
                put("boats", selection.queryValue())
                from?.let { put("from", it) }
                to?.let { put("to", it) }
            },
        )

    /** Chiude le barche di [selection] da [from] a [to], estremi inclusi. */
    suspend fun closeBoats(selection: BoatSelection, from: String, to: String): ClosuresMutation =
        boatsMutation("api/skipper-app/closures", selection, from, to)

    /** Riapre le barche di [selection] da [from] a [to], estremi inclusi. */
    suspend fun reopenBoats(selection: BoatSelection, from: String, to: String): ClosuresMutation =
        boatsMutation("api/skipper-app/closures/reopen", selection, from, to)

    private suspend fun boatsMutation(url: String, selection: BoatSelection, from: String, to: String): ClosuresMutation =
        request(
            url = url,
            deserializer = ClosuresMutation.serializer(),
            method = "POST",
            body = bkJson.encodeToString(JsonObject.serializer(), buildJsonObject {
                put("boats", selection.toJson())
                put("from", from)
                put("to", to)
            }),
        )

    /** Una prenotazione per id. */
    suspend fun booking(bookingId: String): BkBookingResponse =
        request(url = "api/skipper-app/bookings/$bookingId", deserializer = BkBookingResponse.serializer())

    /** Segna il saldo della prenotazione come incassato a bordo. */
    suspend fun collectBooking(bookingId: String): BkCollectResponse =
        request(url = "api/skipper-app/bookings/$bookingId/collect", deserializer = BkCollectResponse.serializer(), method = "POST")

    /** Apre (o ritrova) la conversazione col cliente della prenotazione. */
    suspend fun openBookingChat(bookingId: String): BkBookingChatOpen =
        request(url = "api/skipper-app/bookings/$bookingId/chat", deserializer = BkBookingChatOpen.serializer(), method = "POST")

    /** Vende posti sulla partenza [departureKey]; [fields] come li manda il modulo posti. */
    suspend fun createSeats(departureKey: String, fields: Map<String, Any?>): SeatCreateResponse =
        request(
            url = "api/skipper-app/departures/$departureKey/seats",
            deserializer = SeatCreateResponse.serializer(),
            method = "POST",
            body = fieldsJson(fields),
        )

    /** Fornitori e operatori esterni; gli archiviati solo con [includeArchived]. */
    suspend fun counterparts(includeArchived: Boolean = false): CounterpartsResponse =
        request(
            url = "api/skipper-app/counterparts",
            deserializer = CounterpartsResponse.serializer(),
            query = if (includeArchived) mapOf("archived" to "1") else emptyMap(),
        )

    // --- External services ---

    /** Nuovo servizio esterno dai campi del form; la risposta porta l'eventuale avviso. */
    suspend fun createExtService(fields: Map<String, Any?>): ExtServiceResponse =
        request("api/skipper-app/external", ExtServiceResponse.serializer(), "POST", body = fieldsJson(fields))

    suspend fun updateExtService(id: String, fields: Map<String, Any?>): ExtServiceResponse =
        request("api/skipper-app/external/$id", ExtServiceResponse.serializer(), "PATCH", body = fieldsJson(fields))

    /** Il servizio esterno con la sua partita (ledger). */
    suspend fun extService(id: String): ExtServiceResponse =
        request("api/skipper-app/external/$id", ExtServiceResponse.serializer())

    suspend fun deleteExtService(id: String) {
        request("api/skipper-app/external/$id", OkResponse.serializer(), "DELETE")
    }

    /** Registra un incasso; [amount] null = tutto quanto resta da incassare a bordo. */
    suspend fun collectExtService(id: String, amount: Double?) {
        request(
            "api/skipper-app/external/$id/collect", OkResponse.serializer(), "POST",
            body = fieldsJson(mapOf("amount" to amount)),
        )
    }

    /** Salda la partita di [party]: "supplier" (fornitore) o "operator" (operatore esterno). */
    suspend fun settle(id: String, party: String) {
        request(
            "api/skipper-app/external/$id/settle", OkResponse.serializer(), "POST",
            body = fieldsJson(mapOf("party" to party)),
        )
    }

    /** Contabilità dell'anno, col dettaglio di [month] ("yyyy-MM") se scelto. */
    suspend fun accounting(year: Int, month: String?, filter: String): SkipperAccounting =
        request(
            "api/skipper-app/accounting", SkipperAccounting.serializer(),
            query = buildMap {
                put("year", "$year")
                if (month != null) put("month", month)
                put("filter", filter)
            },
        )

    /**
     * Scarica il PDF a [url] (relativo a [baseUrl] o assoluto) in `<dir>/<fileName>` con
     * [downloadPdfFile]; il bearer va solo dove [sendsBearerTo] lo consente.
     */
    suspend fun downloadPdf(url: String, dir: File, fileName: String): File {
        val target = requireNotNull(base.resolve(url)) { "URL non valido: $url" }
        val token = if (sendsBearerTo(target, base)) bearer() else null
        return withContext(Dispatchers.IO) { downloadPdfFile(target, token, dir, fileName) }
    }

    // --- Settings ---

    /** Base operativa e prezzo del gasolio dell'operatore. */
    suspend fun settings(): SkipperSettings =
        request("api/skipper-app/settings", SkipperSettings.serializer())

    /** Solo i campi non null cambiano (bkJson lascia fuori i null). */
    suspend fun patchSettings(body: SettingsPatchBody) {
        request(
            "api/skipper-app/settings", OkResponse.serializer(), "PATCH",
            body = bkJson.encodeToString(SettingsPatchBody.serializer(), body),
        )
    }

    /** Il profilo com'è ora, nella stessa forma che l'editor rimanda con [updateProfile]. */
    suspend fun profile(): SkipperProfileUpdate =
        request("api/skipper-app/profile", SkipperProfileUpdate.serializer())

    /** Il cambio dell'email chiede la password attuale (`password_confirm`). */
    suspend fun updateProfile(body: SkipperProfileUpdate) {
        request(
            "api/skipper-app/profile", OkResponse.serializer(), "PATCH",
            body = bkJson.encodeToString(SkipperProfileUpdate.serializer(), body),
        )
    }

    suspend fun changePassword(body: ChangePasswordBody) {
        request(
            "api/skipper-app/profile/password", OkResponse.serializer(), "POST",
            body = bkJson.encodeToString(ChangePasswordBody.serializer(), body),
        )
    }

    /** Vendita immediata per verticale. */
    suspend fun directBooking(): DirectBookingSettings =
        request("api/skipper-app/direct-booking", DirectBookingSettings.serializer())

    /** Cambia una verticale; la risposta è lo stato salvato sul server. */
    suspend fun patchDirectBooking(patch: DirectBookingPatch): DirectBookingSettings =
        request(
            "api/skipper-app/direct-booking", DirectBookingSettings.serializer(), "PATCH",
            body = bkJson.encodeToString(DirectBookingPatch.serializer(), patch),
        )

    /** Nuova scheda dai campi del form (kind compreso). */
    suspend fun createCounterpart(fields: Map<String, Any?>): CounterpartResponse =
        request("api/skipper-app/counterparts", CounterpartResponse.serializer(), "POST", body = fieldsJson(fields))

    suspend fun updateCounterpart(id: String, fields: Map<String, Any?>): CounterpartResponse =
        request("api/skipper-app/counterparts/$id", CounterpartResponse.serializer(), "PATCH", body = fieldsJson(fields))

    /** Archivia la scheda, o la ripristina se [restore]. */
    suspend fun archiveCounterpart(id: String, restore: Boolean): CounterpartResponse =
        request(
            "api/skipper-app/counterparts/$id/${if (restore) "restore" else "archive"}",
            CounterpartResponse.serializer(), "POST",
        )

    /** Meteo marino del giorno [date] (yyyy-MM-dd) sulla base operativa. */
    suspend fun weather(date: String): WeatherDay =
        request("api/skipper-app/weather", WeatherDay.serializer(), query = mapOf("date" to date))

    suspend fun fuelPorts(): FuelPortsResponse =
        request("api/skipper-app/fuel/ports", FuelPortsResponse.serializer())

    /** Stima del carburante; [nm] è la sola andata scritta a mano, null = distanza del server. */
    suspend fun fuelEstimate(from: String, to: String, boatId: String, nm: Double?, roundTrip: Boolean): FuelEstimate =
        request(
            "api/skipper-app/fuel/estimate", FuelEstimate.serializer(),
            query = buildMap {
                put("from", from)
                put("to", to)
                put("boatId", boatId)
                if (nm != null) put("nm", nm.toString())
                put("roundTrip", if (roundTrip) "1" else "0")
            },
        )

    /** Consumo della barca in litri per miglio. */
    suspend fun setFuelLpnm(boatId: String, lpnm: Double) {
        patchFleet(boatId, FleetPatchBody(fuelLpnm = lpnm))
    }

    // --- Fleet ---

    /** Le barche dell'operatore, con fasce orarie e netti per fascia. */
    suspend fun fleet(): FleetResponse = request("api/skipper-app/fleet", FleetResponse.serializer())

    /** Modalità di vendita della barca: "private", "shared" o "hybrid". */
    suspend fun setBookingMode(boatId: String, mode: String) {
        patchFleet(boatId, FleetPatchBody(bookingMode = mode))
    }

    /** Nuovi orari delle fasce della barca (format → inizio e fine). */
    suspend fun patchSlots(boatId: String, slots: Map<String, CharterSlotWindow>) {
        patchFleet(boatId, FleetPatchBody(charterSlots = slots))
    }

    // Only the fields set in body are sent (bkJson leaves nulls out).
    private suspend fun patchFleet(boatId: String, body: FleetPatchBody) {
        request(
            url = "api/skipper-app/fleet/$boatId",
            deserializer = OkResponse.serializer(),
            method = "PATCH",
            body = bkJson.encodeToString(FleetPatchBody.serializer(), body),
        )
    }

    /** Scheda della barca e ciò che le manca per andare in revisione. */
    suspend fun boatDetail(boatId: String): BoatDetailResponse =
        request("api/skipper-app/boats/$boatId", BoatDetailResponse.serializer())

    /** Crea la barca ([boatId] null) o la aggiorna; con [submit] la manda in revisione. */
    suspend fun saveBoat(boatId: String?, body: BoatInputBody, submit: Boolean): BoatSaveResponse = request(
        url = if (boatId == null) "api/skipper-app/boats" else "api/skipper-app/boats/$boatId",
        deserializer = BoatSaveResponse.serializer(),
        method = if (boatId == null) "POST" else "PUT",
        body = boatInputJson(body, submit),
    )

    /** Carica una foto (JPEG in base64) e restituisce l'indirizzo a cui la si trova. */
    suspend fun uploadMedia(body: MediaUploadBody): MediaUploadResponse = request(
        url = "api/skipper-app/media",
        deserializer = MediaUploadResponse.serializer(),
        method = "POST",
        body = bkJson.encodeToString(MediaUploadBody.serializer(), body),
    )

    /** Listino della barca: imbarchi, destinazioni e celle. */
    suspend fun listino(boatId: String): ListinoResponse =
        request("api/skipper-app/boats/$boatId/listino", ListinoResponse.serializer())

    /** Salva le celle del listino; restituisce quanti prezzi sono in vendita. */
    suspend fun saveListino(boatId: String, cells: List<ListinoCell>): Int = request(
        url = "api/skipper-app/boats/$boatId/listino",
        deserializer = ListinoSaveResponse.serializer(),
        method = "PUT",
        body = listinoBodyJson(cells),
    ).onSale

    /** Propone un imbarco o una destinazione nuovi ([kind] "departure" o "destination"). */
    suspend fun proposeCatalogItem(kind: String, name: String, meeting: String?, fromDepartureId: String?): ProposeResponse =
        request(
            url = "api/skipper-app/catalog/proposals",
            deserializer = ProposeResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(ProposeBody.serializer(), ProposeBody(kind, name, meeting, fromDepartureId)),
        )

    /** I servizi (tour) dell'operatore. */
    suspend fun products(): BoatProductsResponse =
        request("api/skipper-app/products", BoatProductsResponse.serializer())

    /** Un servizio con i suoi prezzi e le barche della flotta; [id] "new" per un servizio nuovo. */
    suspend fun productDetail(id: String): BoatProductDetailResponse =
        request("api/skipper-app/products/$id", BoatProductDetailResponse.serializer())

    suspend fun createProduct(body: BoatProductInputBody): BoatSaveResponse = request(
        url = "api/skipper-app/products",
        deserializer = BoatSaveResponse.serializer(),
        method = "POST",
        body = bkJson.encodeToString(BoatProductInputBody.serializer(), body),
    )

    suspend fun saveProduct(id: String, body: BoatProductInputBody): BoatSaveResponse = request(
        url = "api/skipper-app/products/$id",
        deserializer = BoatSaveResponse.serializer(),
        method = "PUT",
        body = bkJson.encodeToString(BoatProductInputBody.serializer(), body),
    )

    /** Mette online o toglie dal pubblico; se manca qualcosa → [SkipperApiException.NotReady]. */
    suspend fun publishProduct(id: String, publish: Boolean) {
        request(
            url = "api/skipper-app/products/$id/publish",
            deserializer = PublishResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(PublishBody.serializer(), PublishBody(publish)),
        )
    }

    // --- Planning ---

    /** Il planning del giorno [date] (yyyy-MM-dd): barche, uscite per fascia, affidate fuori. */
    suspend fun planning(date: String): PlanningDayResponse =
        request("api/skipper-app/planning", PlanningDayResponse.serializer(), query = mapOf("date" to date))

    /** Sposta l'uscita [id] sulla barca [boatId]; 423 se non si può spostare, 409 se è cambiata nel frattempo. */
    suspend fun assignBoat(kind: String, id: String, boatId: String, fromBoatId: String?) {
        request(
            "api/skipper-app/planning/assign", OkResponse.serializer(), "POST",
            body = bkJson.encodeToString(AssignBoatBody.serializer(), AssignBoatBody(kind, id, boatId, fromBoatId)),
        )
    }

    /** Accetta la richiesta di noleggio [id]. */
    suspend fun confirmCharter(id: String): CharterDecisionResponse =
        request("api/skipper-app/charters/$id/confirm", CharterDecisionResponse.serializer(), "POST")

    /** Rifiuta la richiesta di noleggio [id]. */
    suspend fun declineCharter(id: String): CharterDecisionResponse =
        request("api/skipper-app/charters/$id/decline", CharterDecisionResponse.serializer(), "POST")

    /** Le uscite del giorno [date] e quelle affidate fuori. */
    suspend fun services(date: String): BoatServicesResponse =
        request("api/skipper-app/services", BoatServicesResponse.serializer(), query = mapOf("date" to date))

    /** Le uscite condivise dei prossimi [days] giorni. */
    suspend fun upcomingDepartures(days: Int): UpcomingDeparturesResponse =
        request("api/skipper-app/departures", UpcomingDeparturesResponse.serializer(), query = mapOf("days" to "$days"))

    /** L'uscita condivisa [departureKey] con le sue prenotazioni. */
    suspend fun departure(departureKey: String): DepartureDetail =
        request("api/skipper-app/departures/$departureKey", DepartureDetail.serializer())

    // --- Requests ---

    /** Richieste aperte dell'operatore, non ancora confermate. */
    internal suspend fun requests(): RequestsResponse =
        request(url = "api/skipper-app/requests", deserializer = RequestsResponse.serializer())

    /** Risposta dell'operatore a una richiesta; il server rimanda quella salvata. */
    internal suspend fun replyToRequest(id: String, message: String): ReplyResponse =
        request(
            url = "api/skipper-app/requests/$id/reply",
            deserializer = ReplyResponse.serializer(),
            method = "POST",
            body = bkJson.encodeToString(JsonObject.serializer(), buildJsonObject { put("message", message) }),
        )

    /** Gare aperte, proposte già mandate e ora del server. */
    suspend fun gare(): GareResponse =
        request(url = "api/skipper-app/gare", deserializer = GareResponse.serializer())

    /**
     * Proposta di [net] netti con la barca [inventoryId]. Un rifiuto è un [OperatorApiFault] col
     * `code` e gli eventuali limiti netti; [confirmLowPrice] conferma un netto molto basso.
     */
    suspend fun sendGaraOffer(jobId: String, inventoryId: String, net: Double, confirmLowPrice: Boolean = false): GaraOfferResponse =
        operatorRequest(
            "api/skipper-app/gare/$jobId/offers", GaraOfferResponse.serializer(), "POST",
            body = bkJson.encodeToString(JsonObject.serializer(), buildJsonObject {
                put("inventoryId", inventoryId)
                put("net", net)
                if (confirmLowPrice) put("confirmLowPrice", true)
            }),
        )

    /** Non disponibile per la gara: sparisce dalla lista dell'operatore. */
    suspend fun declineGara(jobId: String) {
        operatorRequest("api/skipper-app/gare/$jobId/decline", OkResponse.serializer(), "POST")
    }

    // --- Start ---

    /** Account abilitato? Se non ancora (iscrizione in verifica) → [SkipperApiException.Forbidden]. */
    suspend fun checkAccount() {
        request(url = "api/skipper-app/account", deserializer = OkResponse.serializer())
    }

    // --- Home ---

    /** Riepilogo della home: conteggi, prossimo servizio, uscite di oggi, flotta. */
    suspend fun home(): SkipperHomeData =
        request(url = "api/skipper-app/home", deserializer = SkipperHomeData.serializer())
}
