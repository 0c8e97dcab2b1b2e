/*
 * A supplier or external operator of the skipper. kind is "supplier" or "operator", and
 * isSupplier is worked out from it on every access.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class Counterpart(
    val id: String,
    val kind: String,
    val name: String,
    val contact: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val iban: String? = null,
    val paymentTermsDays: Int? = null,
    val notes: String? = null,
    val archived: Boolean = false,
) {
    val isSupplier: Boolean get() = kind == "supplier"
}
