/*
 * Backend stand-in: the inbox, the chat threads and the service recaps (see StubBackend).
 * "chatThreads" rows are the operator's threads ({id, operatorId, kind: admin | booking |
 * customer, title?, closed?, booking?, customerName?, boatName?, customerPhone?, readUpTo?,
 * otherReadUpTo?}); "chatMessages" rows their messages ({id, threadId, sender: operator | admin |
 * customer, senderName?, body, createdAt, kind?, recapId?}); "serviceRecaps" rows the recaps
 * ({id, operatorId, status, canAnswer, services, problems, …}), which a message shows through its
 * recapId. A thread's unread count is the other side's messages after the operator's readUpTo,
 * which reading the thread moves to its last message. The single "chat" may set
 * customersUnavailable, which leaves the customer chats out of the inbox.
 */
package it.selvitro.stubs

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal fun StubBackend.messagesRoutes() {
    fun instant(iso: String?) = iso?.let(Instant::parse)
    fun nowIso() = Instant.ofEpochMilli(now()).toString()
    fun flag(row: JsonObject?, key: String) = (row?.get(key) as? JsonPrimitive)?.boolean == true

    fun thread(call: StubBackend.Call, kinds: Set<String>): JsonObject {
        val operatorId = operatorOf(call)
        return table("chatThreads").firstOrNull { it.id == call.params[0] && it["operatorId"].str() == operatorId && it["kind"].str() in kinds }
            ?: throw StubBackend.Halt(error(404, "chat_non_trovata"))
    }
    fun messagesOf(threadId: String) =
        table("chatMessages").filter { it["threadId"].str() == threadId }.sortedBy { instant(it["createdAt"].str()) }
    fun unread(thread: JsonObject): Int {
        val readUpTo = instant(thread["readUpTo"].str())
        return messagesOf(thread.id).count { it["sender"].str() != "operator" && (readUpTo == null || instant(it["createdAt"].str())!!.isAfter(readUpTo)) }
    }
    fun update(thread: JsonObject, vararg changes: Pair<String, JsonElement>) {
        val rows = table("chatThreads")
        rows[rows.indexOfFirst { it.id == thread.id }] = thread.with(*changes)
    }
    // Reading a thread marks everything in it as read by the operator.
    fun markRead(thread: JsonObject) {
        messagesOf(thread.id).lastOrNull()?.let { update(thread, "readUpTo" to it["createdAt"]!!) }
    }
    fun recap(id: String?) = table("serviceRecaps").firstOrNull { it.id == id }
    fun message(m: JsonObject) = JsonObject(
        m.filterKeys { it in setOf("id", "sender", "senderName", "body", "createdAt", "kind") } +
            mapOf("mine" to JsonPrimitive(m["sender"].str() == "operator"), "recap" to (recap(m["recapId"].str()) ?: JsonNull)),
    )
    fun addMessage(threadId: String, body: String) = buildJsonObject {
        put("id", newId("msg"))
        put("threadId", threadId)
        put("sender", "operator")
        put("body", body)
        put("createdAt", nowIso())
    }.also { table("chatMessages") += it }
    fun text(call: StubBackend.Call) =
        call.json()["body"].str()?.trim()?.takeIf { it.isNotEmpty() } ?: throw StubBackend.Halt(error(422, "messaggio_vuoto"))

    route("GET", "api/skipper-app/messages") { call ->
        val operatorId = operatorOf(call)
        val customersUnavailable = flag(singles["chat"], "customersUnavailable")
        val threads = table("chatThreads").filter {
            it["operatorId"].str() == operatorId && (it["kind"].str() != "customer" || !customersUnavailable)
        }
        val rows = threads.map { t ->
            val last = messagesOf(t.id).lastOrNull()
            val booking = t["booking"] as? JsonObject
            buildJsonObject {
                put("kind", t["kind"].str())
                put("id", t.id)
                put("title", booking?.get("customerName").str() ?: t["customerName"].str() ?: t["title"].str() ?: "SelviTro")
                put("subtitle", booking?.get("productName").str() ?: t["boatName"].str())
                put("lastMessagePreview", last?.get("body").str())
                put("lastMessageAt", last?.get("createdAt").str())
                put("unread", unread(t))
                put("ref", booking?.get("ref").str())
                put("date", booking?.get("date").str())
                put("closed", flag(t, "closed"))
            }
        }
        // The support row comes first and is there even before its thread exists.
        val admin = rows.firstOrNull { it["kind"].str() == "admin" }
            ?: buildJsonObject { put("kind", "admin"); put("title", "SelviTro") }
        val others = rows.filter { it["kind"].str() != "admin" }.sortedByDescending { instant(it["lastMessageAt"].str()) ?: Instant.MIN }
        ok(buildJsonObject {
            put("items", JsonArray(listOf(admin) + others))
            put("unreadTotal", rows.sumOf { it["unread"]!!.jsonPrimitive.content.toInt() })
            put("customersUnavailable", customersUnavailable)
        })
    }

    route("GET", "api/skipper-app/chat/([^/]+)") { call ->
        val t = thread(call, setOf("admin", "booking"))
        markRead(t)
        ok(buildJsonObject {
            put("title", t["title"] ?: JsonNull)
            put("kind", t["kind"]!!)
            put("closed", flag(t, "closed"))
            put("booking", t["booking"] ?: JsonNull)
            put("otherReadUpTo", t["otherReadUpTo"] ?: JsonNull)
            put("messages", JsonArray(messagesOf(t.id).map(::message)))
        })
    }

    // Without a thread id, kind admin_operator opens the operator's support thread (or reuses it).
    route("POST", "api/skipper-app/chat") { call ->
        val operatorId = operatorOf(call)
        val body = call.json()
        val threadId = body["threadId"].str()
        val text = text(call)
        val t = if (threadId != null) {
            table("chatThreads").firstOrNull { it.id == threadId && it["operatorId"].str() == operatorId && it["kind"].str() != "customer" }
                ?: return@route error(404, "chat_non_trovata")
        } else {
            if (body["kind"].str() != "admin_operator") return@route error(422, "thread_mancante")
            table("chatThreads").firstOrNull { it["operatorId"].str() == operatorId && it["kind"].str() == "admin" }
                ?: buildJsonObject { put("id", newId("th")); put("operatorId", operatorId); put("kind", "admin"); put("title", "SelviTro") }
                    .also { table("chatThreads") += it }
        }
        if (flag(t, "closed")) return@route error(409, "chat_chiusa", "La chat è chiusa.")
        addMessage(t.id, text)
        markRead(t)
        ok(buildJsonObject { put("ok", true); put("threadId", t.id) })
    }

    route("GET", "api/skipper-app/conversations/([^/]+)") { call ->
        val t = thread(call, setOf("customer"))
        markRead(t)
        ok(buildJsonObject {
            put("id", t.id)
            put("boatName", t["boatName"] ?: JsonNull)
            put("customerName", t["customerName"] ?: JsonNull)
            put("customerPhone", t["customerPhone"] ?: JsonNull)
            put("messages", JsonArray(messagesOf(t.id).map(::message)))
        })
    }

    route("POST", "api/skipper-app/conversations/([^/]+)/messages") { call ->
        val t = thread(call, setOf("customer"))
        val m = addMessage(t.id, text(call))
        markRead(t)
        ok(buildJsonObject { put("message", message(m)) })
    }

    // ack acknowledges a pending recap; problem records {serviceId, note, at} on an open one.
    route("POST", "api/skipper-app/service-recap/([^/]+)") { call ->
        val operatorId = operatorOf(call)
        val r = recap(call.params[0])?.takeIf { it["operatorId"].str() == operatorId }
            ?: return@route error(404, "riepilogo_non_trovato")
        val body = call.json()
        val status = r["status"].str()
        if (status == "superseded") return@route error(409, "superseded")
        if (!flag(r, "canAnswer")) return@route error(410, "giorno_passato")
        val changed = when (body["action"].str()) {
            "ack" -> {
                if (status == "problem") return@route error(409, "problema_aperto")
                r.with("status" to JsonPrimitive("acknowledged"), "acknowledgedAt" to JsonPrimitive(nowIso()))
            }
            "problem" -> {
                val serviceId = body["serviceId"].str()
                val note = body["note"].str()?.trim().orEmpty()
                if (r["services"]!!.jsonArray.none { it.jsonObject.id == serviceId } || note.length !in 3..600) {
                    return@route error(422, "segnalazione_non_valida")
                }
                val problem = buildJsonObject { put("serviceId", serviceId); put("note", note); put("at", nowIso()) }
                r.with("status" to JsonPrimitive("problem"), "problems" to buildJsonArray {
                    (r["problems"] as? JsonArray)?.forEach { add(it) }
                    add(problem)
                })
            }
            else -> return@route error(422, "azione_sconosciuta")
        }
        val rows = table("serviceRecaps")
        rows[rows.indexOf(r)] = changed
        ok(buildJsonObject { put("ok", true); put("recap", changed) })
    }
}
