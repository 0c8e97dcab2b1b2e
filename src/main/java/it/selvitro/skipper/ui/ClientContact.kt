/*
 * Turns a client's raw phone number or email into WhatsApp, tel: and mailto: targets, returning
 * null when the input is too short or has no '@'. It also records contact attempts in the
 * background without blocking the caller.
 */
package it.selvitro.skipper.ui

import it.selvitro.skipper.data.SkipperApi
import it.selvitro.skipper.data.logContact
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Helper per le azioni contatto sul cliente. */
object ClientContact {

    /** URL WhatsApp: `quick` se presente, altrimenti wa.me/<digits> se >=8 cifre, null altrimenti. */
    fun whatsAppUrl(quick: String?, phone: String?): String? {
        // A non-empty quick link wins even when a phone number is also given.
        if (!quick.isNullOrEmpty()) return quick
        // For example, "+39 333-12" becomes "3933312", which has seven digits, so the result is
        // null.
        val digits = phone?.filter { it.isDigit() }.orEmpty()
        return if (digits.length >= 8) "https://wa.me/$digits" else null
    }

    /** tel: URI con solo cifre (e '+' iniziale); null se meno di 6 cifre. */
    fun telUri(phone: String?): String? {
        if (phone == null) return null
        val digits = phone.count { it.isDigit() }
        // Only digits are counted, so "+1 (55) 5" yields four and returns null.
        if (digits < 6) return null
        val sb = StringBuilder()
        // A '+' is kept only at index 0, so a leading space causes it to be dropped.
        phone.forEachIndexed { idx, ch ->
            if (ch.isDigit() || (ch == '+' && idx == 0)) sb.append(ch)
        }
        return "tel:$sb"
    }

    /** mailto: URI pulito; null se non contiene '@'. */
    fun mailUri(email: String?): String? {
        val e = email?.trim() ?: return null
        return if (e.contains("@")) "mailto:$e" else null
    }

    /**
     * SupervisorJob keeps one failed log launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Fire-and-forget (errori ignorati), scope Dispatchers.IO. */
    fun log(api: SkipperApi, phone: String?, email: String?, channel: String, serviceId: String?) {
        scope.launch {
            // runCatching swallows any exception, so the caller never sees a logging failure.
            runCatching { api.logContact(phone, email, channel, serviceId) }
        }
    }
}
