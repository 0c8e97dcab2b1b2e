/*
 * Models the decoded result of sending a voucher: a version, a PDF link, and optional email and
 * WhatsApp details that default to null when absent.
 */
package it.selvitro.skipper.data

import kotlinx.serialization.Serializable

@Serializable
data class VoucherSendResponse(
    val version: Int,
    val pdfUrl: String,
    val email: Email? = null,
    val whatsapp: WhatsApp? = null
) {
    /**
     * When sending fails, error may carry a message; it defaults to null when absent from the
     * payload.
     */
    @Serializable
    data class Email(val sent: Boolean, val to: String, val error: String? = null)

    @Serializable
    data class WhatsApp(val text: String, val pdfUrl: String, val waUrl: String? = null)
}
