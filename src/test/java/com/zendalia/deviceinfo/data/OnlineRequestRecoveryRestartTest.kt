/*
 * Runs the same client and recovery set-up twice over one on-disk Room database. The first start's
 * daily-price write gets no reply and is left pending. The second start reads that row back, and
 * recoverPending settles it through the resolve endpoint.
 */
package com.zendalia.deviceinfo.data

import android.app.Application
import androidx.room.Room
import com.zendalia.deviceinfo.data.local.CANCELLATION_ENVIRONMENT_MIGRATION
import com.zendalia.deviceinfo.data.local.OnlineTechnicalDatabase
import com.zendalia.deviceinfo.data.local.PAYMENT_MANIFEST_MIGRATION
import com.zendalia.deviceinfo.data.local.RECOVERY_ANALYSIS_MIGRATION
import com.zendalia.deviceinfo.data.network.ApiNetworkException
import com.zendalia.deviceinfo.data.network.DailyPriceRequest
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.security.AccessTokenStore
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A write whose reply never arrived stays journaled in the cache database and is settled on the next start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnlineRequestRecoveryRestartTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun lostReplyIsSettledAfterRestart() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val paths = CopyOnWriteArrayList<String>()
        // The dispatcher reads this flag on every request, so setting it between the two starts
        // changes how the server answers without restarting the server.
        var answering = false
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                paths += "${request.method} $path"
                // The server reads the request and then drops the connection, so the client gets a
                // network failure and never learns whether the write took effect.
                if (!answering) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                // For "/api/v1/client-requests/3f6c…/resolve", removing the prefix leaves
                // "3f6c…/resolve", and cutting at the first slash gives the id that the SUCCEEDED
                // reply echoes back.
                val requestId = path.removePrefix("/api/v1/client-requests/").substringBefore('/')
                return MockResponse().setBody(
                    """{"data":{"requestId":"$requestId","state":"SUCCEEDED","responseStatus":200,""" +
                        """"responseBody":{"data":{}},"operation":"POST /api/v1/store/daily-prices"}}""",
                )
            }
        }
        server.start()
        // A fixed token with no-op save and clear keeps both clients authorised without any real
        // token storage.
        val tokens = object : AccessTokenStore {
            override fun save(token: String) = Unit
            override fun load() = "token"
            override fun clear() = Unit
        }
        val signals = CopyOnWriteArrayList<String>()
        // Each call builds a new database object, client and recovery. The fixed database name
        // makes the second call open the file the first one wrote.
        fun start(): Triple<OnlineTechnicalDatabase, OnlineRequestRecovery, EggApiClient> {
            val database = Room.databaseBuilder(app, OnlineTechnicalDatabase::class.java, "egg_manager_cache.db")
                .addMigrations(PAYMENT_MANIFEST_MIGRATION, CANCELLATION_ENVIRONMENT_MIGRATION, RECOVERY_ANALYSIS_MIGRATION)
                .build()
            val client = EggApiClient(tokens, baseUrl = server.url("/").toString())
            // The scope u1/s1 is the pair that the pending() queries filter on. Collected signals
            // are checked after recovery.
            val recovery = OnlineRequestRecovery(
                dao = database.requests(),
                serverScope = "https://api.server.example",
                scopeProvider = { OnlineRequestScope("u1", "s1") },
                operationInvoker = client::onlineRequestCall,
                dataSignals = { signals += it },
            )
            // The client is linked to its recovery before any call is made with it.
            client.onlineRecovery = recovery
            return Triple(database, recovery, client)
        }

        val (firstDatabase, _, firstClient) = start()
        val failure = runCatching {
            // The fixed request id lets the test predict the resolve path asserted at the end.
            firstClient.saveDailyPrice(DailyPriceRequest("3f6c2b1e-5a4d-4c3b-9e8f-1a2b3c4d5e6f", "4.50", "5.00", "5.50"))
        }.exceptionOrNull()
        assertTrue(failure is ApiNetworkException)
        assertEquals(
            listOf("POST /api/v1/store/daily-prices"),
            firstDatabase.requests().pending("u1", "s1").map { it.operation },
        )
        // Closing the first database releases the file, so the second start sees only what reached
        // disk.
        firstDatabase.close()

        answering = true
        val (database, recovery, _) = start()
        // After recovery no row is pending, the recovered operation is reported once as a data
        // signal, and the server's last request is the resolve call for that id.
        recovery.recoverPending()
        assertEquals(emptyList<Any>(), database.requests().pending("u1", "s1"))
        assertEquals(listOf("POST /api/v1/store/daily-prices"), signals)
        assertEquals("POST /api/v1/client-requests/3f6c2b1e-5a4d-4c3b-9e8f-1a2b3c4d5e6f/resolve", paths.last())
        database.close()
    }
}
