/*
 * Declares a serializable row type decoded from snake_case keys.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; other missing keys take the defaults below.
 */
@Serializable
data class OutsourcedRow(
    val id: String,
    val title: String = "Servizio",
    @SerialName("slot_time") val slotTime: String? = null,
    @SerialName("guest_name") val guestName: String? = null,
    val guests: Int = 0,
    @SerialName("external_operator") val externalOperator: String = "",
    val counterpart: String? = null,
)
