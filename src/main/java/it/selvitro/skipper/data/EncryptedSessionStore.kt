/*
 * Persists a session's access token, refresh token, expiry and email in encrypted shared
 * preferences. read rebuilds the session from the stored keys, write stores all four fields
 * together, and clear wipes the whole preferences file.
 */
package it.selvitro.skipper.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Implementazione basata su `EncryptedSharedPreferences` (master key
 * AES-256-GCM tramite Android Keystore).
 */
class EncryptedSessionStore(context: Context) : SessionStore {

    /**
     * Runs during construction, so creating the store already performs the keystore key and
     * encrypted file setup.
     */
    private val prefs: SharedPreferences = run {
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "it.selvitro.skipper.auth",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    override fun read(): SkipperStoredSession? {
        // A missing access or refresh token yields null, so a partly stored session counts as no
        // session.
        val access = prefs.getString(KEY_ACCESS, null) ?: return null
        val refresh = prefs.getString(KEY_REFRESH, null) ?: return null
        // An absent expiry reads as 0.
        val expires = prefs.getLong(KEY_EXPIRES, 0L)
        val email = prefs.getString(KEY_EMAIL, null)
        return SkipperStoredSession(access, refresh, expires, email)
    }

    override fun write(session: SkipperStoredSession) {
        // apply makes the values visible to later reads right away and writes them to disk
        // asynchronously.
        prefs.edit()
            .putString(KEY_ACCESS, session.accessToken)
            .putString(KEY_REFRESH, session.refreshToken)
            .putLong(KEY_EXPIRES, session.expiresAtMs)
            .putString(KEY_EMAIL, session.email)
            .apply()
    }

    override fun clear() {
        // Removes every key in this file, including any not written by this class.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_ACCESS = "accessToken"
        const val KEY_REFRESH = "refreshToken"
        const val KEY_EXPIRES = "expiresAtMs"
        const val KEY_EMAIL = "email"
    }
}
