/*
 * Serializable catalog entry whose status string drives the three boolean checks below.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/** Slug esistenti + contributi dell'utente (status pending/approved/rejected). */
@Serializable
data class CatalogItem(
    val id: String,
    val slug: String,
    val name: String,
    val status: String, // approved | pending | rejected
    val rejectionReason: String? = null,
    val mine: Boolean = false,
    val zone: String? = null,
) {
    /**
     * Exact, case-sensitive comparisons; any other status string leaves all three flags false.
     */
    val isApproved get() = status == "approved"
    val isPending get() = status == "pending"
    val isRejected get() = status == "rejected"
}
