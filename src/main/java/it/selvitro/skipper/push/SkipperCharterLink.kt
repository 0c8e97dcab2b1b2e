/*
 * A charter-confirm link: the request id and the token that authorises answering it. from reads
 * one out of an intent's data string, and open holds it in pending until the UI shows the confirm
 * screen and calls consume. Like SkipperPushRoute.pending, it lives in memory only, and a newer
 * link replaces one that was never consumed.
 */
package it.selvitro.skipper.push

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Link di conferma charter: `https://charter.example/app/skipper/charter?id=…&token=…`
 * (anche `www.`). Il token è la credenziale: niente bearer.
 */
data class SkipperCharterLink(val id: String, val token: String) {
    companion object {
        /** Null unless the string is such a link with a non-blank id and token. */
        fun from(dataString: String?): SkipperCharterLink? {
            // HttpUrl lowercases scheme and host, and gives null for anything that is not http(s).
            val url = dataString?.toHttpUrlOrNull() ?: return null
            if (url.scheme != "https" || (url.host != "charter.example" && url.host != "www.charter.example")) {
                return null
            }
            if (url.pathSegments.filter { it.isNotEmpty() } != listOf("app", "skipper", "charter")) return null
            val id = url.queryParameter("id")?.takeIf { it.isNotBlank() } ?: return null
            val token = url.queryParameter("token")?.takeIf { it.isNotBlank() } ?: return null
            return SkipperCharterLink(id, token)
        }

        private val _pending = MutableStateFlow<SkipperCharterLink?>(null)

        /** Link in attesa di essere mostrato; `null` = nessuno. */
        val pending: StateFlow<SkipperCharterLink?> = _pending.asStateFlow()

        fun open(link: SkipperCharterLink) {
            _pending.value = link
        }

        fun consume() {
            _pending.value = null
        }
    }
}
