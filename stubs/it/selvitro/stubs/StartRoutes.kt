/*
 * Backend stand-in: the operator's self-signup and the account check (see StubBackend). A signup
 * becomes a row of "operators" ({id, email, password, enabled, ...}); it is enabled at once only
 * when the seed's "onboarding" object says {"approve": true}. The account check answers 403 for a
 * row with enabled = false (seed rows without the key are enabled).
 */
package it.selvitro.stubs

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Registers two routes over the backend's shared tables. Signup answers at the first failing
 * check: blank required fields (422), terms not true (422), then an email already stored, compared
 * lowercased (409). The account check first needs a live bearer token (401); a token whose
 * operator has no row still gets ok.
 */
internal fun StubBackend.startRoutes() {
    route("POST", "api/boat/onboard") { call ->
        val body = call.json()
        val account = body["account"]!!.jsonObject
        val company = body["company"]!!.jsonObject
        val email = account["email"].str()?.trim()?.lowercase().orEmpty()
        val missing = listOf("firstName", "lastName", "email", "phone", "password").filter { account[it].str().isNullOrBlank() } +
            listOf("tradeName", "vatNumber").filter { company[it].str().isNullOrBlank() } +
            listOf("boat_types").filter { body[it]!!.jsonArray.isEmpty() } +
            listOf("country").filter { body[it].str().isNullOrBlank() }
        if (missing.isNotEmpty()) return@route error(422, "dati_mancanti", "Dati mancanti: ${missing.joinToString()}.")
        if (body["terms_accepted"]?.jsonPrimitive?.booleanOrNull != true) return@route error(422, "termini_non_accettati")
        if (table("operators").any { it["email"].str()?.lowercase() == email }) {
            return@route error(409, "email_registrata", "Esiste già un account con questa email.")
        }
        val approved = singles["onboarding"]?.get("approve")?.jsonPrimitive?.booleanOrNull == true
        val id = newId("op")
        table("operators") += buildJsonObject {
            put("id", id)
            put("email", email)
            put("password", account["password"].str())
            put("enabled", approved)
            put("account", account)
            put("company", company)
            put("boatTypes", body["boat_types"]!!)
            put("country", body["country"]!!)
            put("logo", body["logo"] ?: JsonNull)
            put("inviteToken", body["invite_token"] ?: JsonPrimitive(""))
        }
        ok(buildJsonObject {
            put("ok", true)
            put("approved", approved)
            put("submission_id", id)
        })
    }

    route("GET", "api/skipper-app/account") { call ->
        val operatorId = operatorOf(call)
        val row = table("operators").firstOrNull { it.id == operatorId }
        if (row?.get("enabled")?.jsonPrimitive?.booleanOrNull == false) {
            return@route error(403, "account_non_abilitato", "Account in verifica.")
        }
        ok(buildJsonObject { put("ok", true) })
    }
}
