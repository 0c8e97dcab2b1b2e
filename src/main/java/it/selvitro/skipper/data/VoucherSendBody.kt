/*
 * Serializable body listing voucher delivery channels plus an optional email.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

/**
 * Email may be omitted; it then defaults to null.
 */
@Serializable
data class VoucherSendBody(
    val channels: List<String>,
    val email: String? = null,
)
