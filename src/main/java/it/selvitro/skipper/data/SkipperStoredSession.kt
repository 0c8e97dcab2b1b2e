/*
 * The signed-in session as SessionStore keeps it: both tokens, the access token's expiry as epoch
 * milliseconds, and the email used to sign in.
 */
package it.selvitro.skipper.data

data class SkipperStoredSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtMs: Long,
    val email: String?,
)
