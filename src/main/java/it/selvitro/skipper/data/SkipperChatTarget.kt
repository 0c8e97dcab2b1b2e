/*
 * A closed set of chats the app can open: the SelviTro support thread (a null thread opens a new
 * one), a booking thread, or a conversation with a customer.
 */
package it.selvitro.skipper.data

sealed interface SkipperChatTarget {
    data class Admin(val threadId: String?) : SkipperChatTarget

    data class Booking(val threadId: String) : SkipperChatTarget

    data class Customer(val conversationId: String) : SkipperChatTarget
}
