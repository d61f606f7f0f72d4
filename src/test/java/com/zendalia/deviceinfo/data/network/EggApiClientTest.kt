/*
 * Drives EggApiClient against a MockWebServer with an in-memory token store. The tests cover
 * decoding the data envelope, turning error envelopes and Retry-After into ApiException fields,
 * and refusing to send when no token is stored. They also cover settling a write whose reply was
 * lost. For that, OnlineRequestRecovery journals the write in an in-memory DAO, asks the
 * client-requests resolve endpoint for the outcome, and the client returns the recorded response
 * body as if it were the original reply.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineRequestRecovery
import com.zendalia.deviceinfo.data.OnlineRequestScope
import com.zendalia.deviceinfo.data.local.OnlineRequestDao
import com.zendalia.deviceinfo.data.local.OnlineRequestRecord
import com.zendalia.deviceinfo.data.security.AccessTokenStore
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class EggApiClientTest {
    private val server = MockWebServer()
    /**
     * JUnit makes a new instance per test, so each test starts with "token-1" stored.
     */
    private val tokens = MemoryTokens("token-1")
    private val api = EggApiClient(tokens, createDefaultEggApiHttpClient(), server.url("/").toString())

    @After
    fun stop() = server.shutdown()

    @Test
    fun successEnvelopeIsDecoded() = runBlocking {
        server.enqueue(json(200, """{"data":{"storeId":"s1","deliveryCount":2,"shipmentCount":1,"totalCount":3}}"""))
        val summary = api.storePendingCollectionSummary()
        assertEquals(StorePendingCollectionSummaryPayload("s1", 2, 1, 3), summary)
        // The path and the bearer header built from the token store are checked on the request the
        // server received.
        val request = server.takeRequest()
        assertEquals("/api/v1/store/pending-collections/summary", request.path)
        assertEquals("Bearer token-1", request.getHeader("Authorization"))
    }

    @Test
    fun errorEnvelopeBecomesApiException() = runBlocking {
        // Code and message come from the error object, requestId from the top level, and
        // statusCode from the HTTP status.
        server.enqueue(json(409, """{"error":{"code":"TASK_VERSION_CONFLICT","message":"任务已变化"},"requestId":"req-9"}"""))
        val error = failure { api.storeTask("task-1") }
        assertEquals("TASK_VERSION_CONFLICT", error.code)
        assertEquals("任务已变化", error.message)
        assertEquals(409, error.statusCode)
        assertEquals("req-9", error.requestId)
    }

    @Test
    fun retryAfterIsCarriedOnTheError() = runBlocking {
        server.enqueue(json(429, """{"error":{"code":"RATE_LIMITED","message":"稍后再试"},"requestId":"req-1"}""").setHeader("Retry-After", "7"))
        // Retry-After is read as seconds: "7" becomes 7_000 ms.
        assertEquals(7_000L, failure { api.storeTask("task-1") }.retryAfterMillis)
    }

    @Test
    fun missingTokenFailsBeforeSending() = runBlocking {
        // With no token the client raises UNAUTHORIZED/401 itself, and the zero request count
        // shows nothing reached the server.
        tokens.clear()
        val error = failure { api.storePendingCollectionSummary() }
        assertEquals("UNAUTHORIZED", error.code)
        assertEquals(401, error.statusCode)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun lostReplyIsSettledThroughRequestRecovery() = runBlocking {
        val journal = MemoryJournal()
        // Recovery gets the journal, a server scope string, a fixed account/store scope, and the
        // client's own onlineRequestCall.
        api.onlineRecovery = OnlineRequestRecovery(
            journal,
            "https://api.server.example",
            { OnlineRequestScope("u1", "s1", "") },
            api::onlineRequestCall,
            {},
        )
        // Records how many journal rows exist at the moment the write reaches the server.
        var journaledWhileSending = 0
        val group = """{"id":"7","storeId":"s1","customerType":"DELIVERY","name":"东区","status":"ACTIVE","createdAt":"t","updatedAt":"t"}"""
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                if (path == "/api/v1/store/customer-groups") {
                    // The write arrives, but its reply is lost.
                    journaledWhileSending = journal.rows.size
                    // The server reads the whole request and then drops the connection, so the
                    // write was delivered but the client gets no reply.
                    return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                }
                // Every other path is treated as the resolve lookup: the request id is cut from
                // the path and echoed in a SUCCEEDED outcome whose responseBody holds the group.
                val id = path.removePrefix("/api/v1/client-requests/").removeSuffix("/resolve")
                return json(
                    200,
                    """{"data":{"requestId":"$id","state":"SUCCEEDED","responseStatus":200,"responseBody":{"data":$group},"operation":"POST /api/v1/store/customer-groups"}}""",
                )
            }
        }
        val created = api.createStoreCustomerGroup(StoreCustomerGroupCreateRequest("DELIVERY", "东区"))
        assertEquals("7", created.id)
        assertEquals("东区", created.name)
        // The write comes first and the lookup second; the lookup's path must carry the id the
        // write sent in X-Client-Request-ID.
        val write = server.takeRequest()
        val lookup = server.takeRequest()
        assertEquals("/api/v1/client-requests/${write.getHeader("X-Client-Request-ID")}/resolve", lookup.path)
        // A value of 1 shows the write was journaled before it was sent, not after it failed.
        assertEquals(1, journaledWhileSending)
        // Once the outcome is settled, the journal row is removed.
        assertTrue(journal.rows.isEmpty())
    }

    @Test
    fun lostCustomerSaveReplyKeepsTheToken() = runBlocking {
        api.onlineRecovery = OnlineRequestRecovery(MemoryJournal(), "https://api.server.example", { OnlineRequestScope("u1", "s1", "") }, api::onlineRequestCall, {})
        val customer = """{"id":"9","storeId":"s1","customerType":"DELIVERY","name":"周记","hasLocation":false,"amountBalance":"0","emptyBoxBalance":0,""" +
            """"depositBalance":"0","profileVersion":2,"balanceVersion":1,"status":"ACTIVE","createdAt":"t","updatedAt":"t","priceFluctuation":"0","cumulativeBreakage":"0"}"""
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                // The save arrives, but its reply is lost; the request lookup returns the recorded outcome.
                if (path == "/api/v1/store/customers/9") return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                val id = path.removePrefix("/api/v1/client-requests/").removeSuffix("/resolve")
                return json(200, """{"data":{"requestId":"$id","state":"SUCCEEDED","responseStatus":200,"responseBody":{"data":$customer},"operation":"PUT /api/v1/store/customers/9"}}""")
            }
        }
        val request = StoreCustomerUpdateRequest(
            name = "周记", contactName = "周老板", contactPhone = "", address = "", amountBalance = "0", emptyBoxBalance = 0,
            depositBalance = "0", priceFluctuation = "0", settlementMethod = "", userRemark = "", expectedProfileVersion = 1, expectedBalanceVersion = 1,
        )
        // The version 2 comes from the recorded outcome, although the request expected version 1,
        // so the client returned the resolved body.
        assertEquals(2L, api.updateStoreCustomer("9", request).profileVersion)
        // A lost reply must not clear the stored access token.
        assertEquals("token-1", tokens.load())
    }

    private fun json(status: Int, body: String) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body)

    /**
     * Returns the ApiException the block throws; if the block completes, fail throws, and the
     * final throw only satisfies the return type.
     */
    private suspend fun failure(block: suspend () -> Unit): ApiException {
        try {
            block()
        } catch (error: ApiException) {
            return error
        }
        fail("expected ApiException")
        throw AssertionError()
    }

    private class MemoryTokens(private var token: String?) : AccessTokenStore {
        override fun save(token: String) { this.token = token }
        override fun load(): String? = token
        override fun clear() { token = null }
    }

    private class MemoryJournal : OnlineRequestDao {
        val rows = mutableMapOf<String, OnlineRequestRecord>()
        /**
         * A second insert of the same request id fails the check, so journaling one write twice
         * breaks the test.
         */
        override suspend fun insert(record: OnlineRequestRecord) { check(rows.put(record.requestId, record) == null) }
        override suspend fun update(record: OnlineRequestRecord) { rows[record.requestId] = record }
        /**
         * Only rows matching both account and store count as pending.
         */
        override suspend fun pending(account: String, store: String) = rows.values.filter { it.accountId == account && it.storeId == store }
        override suspend fun find(id: String) = rows[id]
        override suspend fun delete(id: String) { rows.remove(id) }
    }
}
