/*
 * Serializable inbox row whose `kind` string selects admin, booking or customer behaviour; `key`
 * and `target` are recomputed from `kind` and `id` on every access.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/** Una riga della casella. Union discriminata per [kind]. */
@Serializable
data class SkipperInboxItem(
    val kind: String,                 // "admin" | "booking" | "customer"
    val id: String? = null,
    val title: String,
    val subtitle: String? = null,
    val lastMessagePreview: String? = null,
    val lastMessageAt: String? = null,
    val unread: Int = 0,
    val ref: String? = null,
    val date: String? = null,
    val time: String? = null,
    val closed: Boolean = false,
) {
    val isAdmin get() = kind == "admin"
    val isBooking get() = kind == "booking"

    /** Chiave stabile della riga. */
    val key: String get() = when {
        isAdmin -> "admin"
        // A null `id` becomes empty here, so every booking row without an id gets the same key
        // "b:".
        isBooking -> "b:${id.orEmpty()}"
        else -> "c:${id.orEmpty()}"
    }

    /** Target della chat; null se non apribile. */
    val target: SkipperChatTarget? get() = when {
        // Admin rows are always openable, even when `id` is null or blank.
        isAdmin -> SkipperChatTarget.Admin(id)
        !id.isNullOrBlank() && isBooking -> SkipperChatTarget.Booking(id)
        // Unrecognised kinds fall through to a "c:" key but have a null target.
        !id.isNullOrBlank() && kind == "customer" -> SkipperChatTarget.Customer(id)
        else -> null
    }
}
