/*
 * Holds one chat message in a single shape for both the SelviTro chat and customer chats.
 * SkipperChatLogic builds these messages, uses id to remove duplicates and uses createdAt to order
 * them.
 */
package it.selvitro.skipper.data

/** Un messaggio della chat (che sia con SelviTro o con un cliente). */
data class SkipperChatMessage(
    val id: String,
    val body: String,
    val mine: Boolean,
    val senderName: String?,
    val createdAt: String,
    val style: Style,
    // Riepilogo strutturato (null sui messaggi normali o se non parsabile).
    val recap: SkipperRecap? = null,
) {
    enum class Style { Text, /** messaggio di sistema */
        Note,

        /** proposta */
        Proposal }
}
