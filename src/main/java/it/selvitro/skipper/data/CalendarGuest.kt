/*
 * The guest of a calendar outing; every field may be missing.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class CalendarGuest(
    val name: String? = null,
    val phone: String? = null,
    val whatsappUrl: String? = null,
)
