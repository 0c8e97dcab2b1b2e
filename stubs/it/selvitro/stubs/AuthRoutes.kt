/*
 * Backend stand-in: sign-in and token refresh (see StubBackend), and the device's push token.
 * Operators come from the seed's "operators" rows ({id, email, password}). Access tokens live
 * accessTtlMillis on the backend's clock and are refused after that; a refresh token is spent by
 * its refresh, which hands out a new pair. Five wrong passwords in a row for one email answer 429
 * for five minutes.
 */
package it.selvitro.stubs

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun StubBackend.authRoutes() {
    val failures = HashMap<String, Int>()
    val lockedUntil = HashMap<String, Long>()

    fun tokens(operatorId: String) = issueTokens(operatorId).let { (access, refresh) ->
        ok(buildJsonObject {
            put("accessToken", access)
            put("refreshToken", refresh)
            put("expiresIn", accessTtlMillis / 1000)
        })
    }

    route("POST", "api/skipper-app/auth/login") { call ->
        val body = call.json()
        val email = body["email"].str()?.trim()?.lowercase() ?: return@route error(400, "email_mancante")
        if ((lockedUntil[email] ?: 0L) > now()) return@route error(429, "troppi_tentativi")
        val operator = table("operators").firstOrNull { it["email"].str()?.lowercase() == email }
        if (operator == null || operator["password"].str() != body["password"].str()) {
            val count = (failures[email] ?: 0) + 1
            failures[email] = count
            if (count >= 5) {
                failures.remove(email)
                lockedUntil[email] = now() + 5 * 60_000L
            }
            return@route error(401, "credenziali_non_valide")
        }
        failures.remove(email)
        tokens(operator.id)
    }

    route("POST", "api/skipper-app/auth/refresh") { call ->
        val refresh = call.json()["refreshToken"].str()
        val operatorId = refresh?.let(refreshTokens::remove) ?: return@route error(401, "sessione_scaduta")
        tokens(operatorId)
    }

    route("POST", "api/skipper-app/push-token") { call ->
        val operatorId = operatorOf(call)
        val token = call.json()["token"].str() ?: return@route error(422, "token_mancante")
        val rows = table("pushTokens")
        rows.removeAll { it["token"].str() == token }
        rows += buildJsonObject {
            put("operatorId", operatorId)
            put("token", token)
            put("platform", call.json()["platform"].str())
        }
        ok(buildJsonObject { put("ok", true) })
    }
}
