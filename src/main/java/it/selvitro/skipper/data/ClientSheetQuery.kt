/*
 * Builds a client-sheet lookup from raw contact fields, keeping the phone only when it has at
 * least eight digits and the email only when it contains '@'; the factory returns null when
 * neither survives.
 */
package it.selvitro.skipper.data

/**
 * Client-sheet lookup criteria: phone and/or email (name informational).
 */
data class ClientSheetQuery(
    val phone: String?,
    val email: String?,
    val name: String?,
) {
    companion object {
        /** Returns null if neither phone (at least 8 digits) nor email (contains '@') is
         *  usable. */
        fun of(phone: String?, email: String?, name: String?): ClientSheetQuery? {
            val p = phone?.trim()
            val e = email?.trim()
            // Counts only digits, so "+39 333-1234" gives 9 and passes.
            val digits = p?.count { it.isDigit() } ?: 0
            val okPhone = digits >= 8
            val okEmail = !e.isNullOrEmpty() && e.contains("@")
            if (!okPhone && !okEmail) return null
            // Kept values are trimmed but otherwise left as typed; name passes through unchecked.
            return ClientSheetQuery(
                phone = if (okPhone) p else null,
                email = if (okEmail) e else null,
                name = name,
            )
        }
    }
}
