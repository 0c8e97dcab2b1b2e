/*
 * Exposes the skipper app's chat endpoints as suspend extensions on SkipperApi, each calling
 * request with a path, a response deserializer and, for sends, a JSON body encoded with bkJson.
 * Reads pass no method argument, while sends pass "POST". Booking sends reuse sendAdminMessage, so
 * admin and booking messages share the "api/skipper-app/chat" endpoint.
 */
package it.selvitro.skipper.data

import it.selvitro.core.model.bkJson

// ---- Admin chat ----
suspend fun SkipperApi.messagesInbox(): SkipperInboxResponse =
    request(
        url = "api/skipper-app/messages",
        deserializer = SkipperInboxResponse.serializer(),
        query = mapOf("v" to "2"),
    )

/**
 * adminChat and bookingChat call the same "chat/{threadId}" path but decode into different
 * response types; adminChat never adds an "after" query.
 */
suspend fun SkipperApi.adminChat(threadId: String): SkipperAdminChatResponse =
    request(
        url = "api/skipper-app/chat/$threadId",
        deserializer = SkipperAdminChatResponse.serializer(),
    )

// Without a thread id the message opens a new thread in "admin_operator" mode.
suspend fun SkipperApi.sendAdminMessage(
    threadId: String?,
    body: String,
): SkipperAdminSendResponse =
    request(
        url = "api/skipper-app/chat",
        deserializer = SkipperAdminSendResponse.serializer(),
        method = "POST",
        body = bkJson.encodeToString(
            AdminSendBody.serializer(),
            AdminSendBody(
                threadId = threadId,
                kind = if (threadId == null) "admin_operator" else null,
                body = body,
            ),
        ),
    )

// ---- Chat prenotazione ----
suspend fun SkipperApi.bookingChat(
    threadId: String,
    after: String? = null,
): SkipperBookingChatResponse =
    request(
        url = "api/skipper-app/chat/$threadId",
        deserializer = SkipperBookingChatResponse.serializer(),
        query = after?.let { mapOf("after" to it) } ?: emptyMap(),
    )

/**
 * threadId is non-null here, so kind is always null and no new thread is opened.
 */
suspend fun SkipperApi.sendBookingMessage(
    threadId: String,
    body: String,
): SkipperAdminSendResponse = sendAdminMessage(threadId, body)

// ---- Chat cliente ----
suspend fun SkipperApi.customerChat(id: String): SkipperCustomerChatResponse =
    request(
        url = "api/skipper-app/conversations/$id",
        deserializer = SkipperCustomerChatResponse.serializer(),
    )

/**
 * Customer messages post to "conversations/{id}/messages", a separate path from threads; the body
 * carries only the text.
 */
suspend fun SkipperApi.sendCustomerMessage(
    id: String,
    body: String,
): SkipperCustomerSendResponse =
    request(
        url = "api/skipper-app/conversations/$id/messages",
        deserializer = SkipperCustomerSendResponse.serializer(),
        method = "POST",
        body = bkJson.encodeToString(CustomerSendBody.serializer(), CustomerSendBody(body)),
    )
