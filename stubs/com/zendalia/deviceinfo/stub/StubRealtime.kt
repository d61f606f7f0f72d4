/*
 * Stand-in for the shop's backend, for tests and local runs: the realtime websocket at
 * /api/v1/session/realtime/socket. It answers the client's commands (session.subscribe, session.unsubscribe,
 * session.keepalive, task.start, task.update, location.report, telemetry.report) with command.result or
 * command.error, and sends each stored change of a store to that store's sockets as a numbered event.
 */
package com.zendalia.deviceinfo.stub

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import okhttp3.Headers
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

class StubRealtime(private val stub: BackendStub) {
    private class Client(val socket: WebSocket, val session: Session, var businessKey: String? = null)

    private val clients = mutableListOf<Client>()

    internal fun upgrade(headers: Headers): MockResponse {
        val session = headers["Authorization"]?.removePrefix("Bearer ")?.trim()?.let { stub.sessions[it] }?.takeIf { it.supportPhone == null }
            ?: return MockResponse().setResponseCode(401).setHeader("Content-Type", "application/json")
                .setBody(stub.error(stub.newKey(), "UNAUTHORIZED", "请先登录").toString())
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(stub) {
                clients += Client(webSocket, session)
                val storeId = session.storeId ?: return@synchronized
                webSocket.send(frame("session.ready", null, rec("accessVersion" to stub.accessVersion(storeId))))
            }

            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(stub) {
                val client = clients.firstOrNull { it.socket === webSocket } ?: return@synchronized
                command(client, text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
        })
    }

    private fun drop(webSocket: WebSocket) = synchronized(stub) { clients.removeAll { it.socket === webSocket }; Unit }

    internal fun closeAll() = synchronized(stub) {
        clients.forEach { it.socket.close(1001, "server stopping") }
        clients.clear()
    }

    private val eventIds = HashMap<String, Long>()
    private var held: MutableList<Triple<String, String, Rec>>? = null

    /** Holds the events of a write until it is known to have succeeded; failed writes send none. */
    internal fun hold() { held = mutableListOf() }

    internal fun release(send: Boolean) {
        val events = held
        held = null
        if (send) events?.forEach { (storeId, type, payload) -> publish(storeId, type, payload) }
    }

    /** Numbers a change of [storeId] and sends it to the store's sockets. */
    internal fun publish(storeId: String, type: String, payload: Rec) {
        held?.let { it += Triple(storeId, type, payload); return }
        val eventId = (eventIds[storeId] ?: 0L) + 1
        eventIds[storeId] = eventId
        val text = toJson(rec("type" to type, "eventId" to eventId, "payload" to payload)).toString()
        clients.filter { it.session.storeId == storeId && stub.sessions.containsKey(it.session.token) }
            .forEach { it.socket.send(text) }
    }

    internal fun lastEventId(storeId: String): Long = eventIds[storeId] ?: 0L

    private fun frame(type: String, requestId: String?, payload: Rec) =
        toJson(rec("type" to type, "requestId" to requestId, "payload" to payload)).toString()

    private fun command(client: Client, text: String) {
        val message = runCatching { stub.json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val type = (message["type"] as? JsonPrimitive)?.contentOrNull ?: return
        val requestId = (message["requestId"] as? JsonPrimitive)?.contentOrNull ?: return
        val payload = message["payload"] as? JsonObject ?: JsonObject(emptyMap())
        val result = runCatching {
            if (!stub.sessions.containsKey(client.session.token)) throw StubError(401, "SESSION_EXPIRED", "登录已过期，请重新登录")
            stub.transaction { run(client, type, payload) }
        }
        if (type == "task.start" || type == "task.update") {
            val key = (payload["clientRequestId"] as? JsonPrimitive)?.contentOrNull ?: requestId
            stub.remember(key, client.session.userId, "SOCKET $type ${client.businessKey.orEmpty()}", result)
        }
        val reply = result.fold(
            { frame("command.result", requestId, it) },
            { e ->
                val failure = e as? StubError ?: StubError(500, "REALTIME_COMMAND_FAILED", e.message ?: "处理失败")
                toJson(rec(
                    "type" to "command.error", "requestId" to requestId,
                    "error" to rec("code" to failure.code, "message" to failure.message),
                )).toString()
            },
        )
        client.socket.send(reply)
    }

    private fun run(client: Client, type: String, payload: JsonObject): Rec {
        val call = StubCall(stub, "SOCKET", type, okhttp3.HttpUrl.Builder().scheme("http").host("127.0.0.1").build(),
            Headers.headersOf("Authorization", "Bearer ${client.session.token}"), payload.toString())
        val storeId = client.session.storeId
        return when (type) {
            "session.subscribe" -> {
                client.businessKey = call.optStr("businessProcessKey")?.takeIf { it.isNotBlank() }
                val known = (payload["lastEventId"] as? JsonPrimitive)?.longOrNull ?: 0L
                val current = storeId?.let(::lastEventId) ?: 0L
                if (known < current && storeId != null) {
                    // Events are not kept: a client that missed some is told to read the snapshot again.
                    client.socket.send(toJson(rec("type" to "sync.required", "eventId" to current,
                        "payload" to rec("storeId" to storeId))).toString())
                }
                rec("accessVersion" to storeId?.let(stub::accessVersion), "lastEventId" to current)
            }
            "session.unsubscribe" -> rec().also { client.businessKey = null }
            "session.keepalive" -> rec("serverTime" to stub.now())
            "task.start" -> stub.startTask(call)
            "task.update" -> stub.updateTask(call)
            "location.report" -> stub.reportLocations(call)
            "telemetry.report" -> stub.acceptTelemetry(call)
            else -> throw StubError(409, "UNSUPPORTED_COMMAND", "不支持的指令：$type")
        }
    }
}
