/*
 * Signs the operator in and out and keeps the session in a SessionStore. login exchanges email and
 * password for a token pair, logout forgets it, and accessToken hands SkipperApi a token that has
 * not expired, refreshing it first when it has. state says whether a session is held; it starts
 * from what the store already holds.
 */
package it.selvitro.skipper.data

import it.selvitro.core.model.bkJson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sessione dell'operatore: accesso, uscita e rinnovo del token. Gli errori di accesso sono
 * [AuthException], col testo da mostrare.
 */
class SkipperAuthStore(
    private val store: SessionStore,
    internal val baseUrl: String = SkipperConfig.apiBase,
    internal val client: OkHttpClient = OkHttpClient(),
) {
    private val _state = MutableStateFlow(if (store.read() != null) AuthState.LoggedIn else AuthState.LoggedOut)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /**
     * One refresh at a time: a call that waited here reads the session the first one stored, so a
     * refresh token is never spent twice.
     */
    private val refreshLock = Mutex()

    /**
     * Credenziali errate → [AuthException.InvalidCredentials]; 429 →
     * [AuthException.TooManyAttempts]; altri errori HTTP → [AuthException.ServerUnavailable];
     * rete → [SkipperApiException.Offline].
     */
    suspend fun login(email: String, password: String) {
        val tokens = post(LOGIN_PATH, LoginBody.serializer(), LoginBody(email, password)) { code ->
            when (code) {
                400, 401 -> AuthException.InvalidCredentials()
                429 -> AuthException.TooManyAttempts()
                else -> AuthException.ServerUnavailable(code)
            }
        }
        store.write(tokens.toSession(email))
        _state.value = AuthState.LoggedIn
    }

    /** Dimentica la sessione; lo stato torna [AuthState.LoggedOut]. */
    fun logout() {
        store.clear()
        _state.value = AuthState.LoggedOut
    }

    /**
     * Token di accesso valido. Scaduto → rinnovato col refresh token; nessuna sessione →
     * [AuthException.NotAuthenticated]; refresh rifiutato → [AuthException.SessionExpired] e
     * logout.
     */
    suspend fun accessToken(): String = refreshLock.withLock { validToken() }

    private suspend fun validToken(): String {
        val session = store.read() ?: throw AuthException.NotAuthenticated()
        if (System.currentTimeMillis() < session.expiresAtMs) return session.accessToken
        val tokens = post(REFRESH_PATH, RefreshBody.serializer(), RefreshBody(session.refreshToken)) { code ->
            when (code) {
                // The refresh token itself was refused, so the session is over.
                400, 401, 403 -> AuthException.SessionExpired().also { logout() }
                429 -> AuthException.TooManyAttempts()
                else -> AuthException.ServerUnavailable(code)
            }
        }
        val renewed = tokens.toSession(session.email)
        store.write(renewed)
        return renewed.accessToken
    }

    /** POST without a bearer; a non-2xx status becomes the AuthException that [failure] picks. */
    private suspend fun <B> post(path: String, serializer: KSerializer<B>, body: B, failure: (Int) -> AuthException): TokenResponse {
        val request = Request.Builder()
            .url("$baseUrl/$path".toHttpUrl())
            .header("User-Agent", "SelviTroSkipper/1.0 Android")
            .post(bkJson.encodeToString(serializer, body).toRequestBody("application/json".toMediaType()))
            .build()
        val (code, raw) = withContext(Dispatchers.IO) {
            try {
                client.newCall(request).execute().use { it.code to it.body?.string().orEmpty() }
            } catch (e: IOException) {
                throw SkipperApiException.Offline()
            }
        }
        if (code !in 200..299) throw failure(code)
        return try {
            bkJson.decodeFromString(TokenResponse.serializer(), raw)
        } catch (e: Exception) {
            throw AuthException.ServerUnavailable(code)
        }
    }

    @Serializable
    private data class LoginBody(val email: String, val password: String)

    @Serializable
    private data class RefreshBody(val refreshToken: String)

    /** expiresIn is in seconds from now. */
    @Serializable
    private data class TokenResponse(val accessToken: String, val refreshToken: String, val expiresIn: Long) {
        fun toSession(email: String?) =
            SkipperStoredSession(accessToken, refreshToken, System.currentTimeMillis() + expiresIn * 1000, email)
    }

    private companion object {
        const val LOGIN_PATH = "api/skipper-app/auth/login"
        const val REFRESH_PATH = "api/skipper-app/auth/refresh"
    }
}
