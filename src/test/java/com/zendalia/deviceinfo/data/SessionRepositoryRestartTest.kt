/*
 * Simulates two app starts that share the same Application: the first SessionRepository logs in
 * with a password, and the second is built with fresh in-memory business and realtime state, so
 * only what the EncryptedTokenStore persisted carries over. A MockWebServer answers the login and
 * bootstrap paths and records the Authorization header of each bootstrap call. The test requires
 * that the second start finds the token but has no verified session until bootstrap() has called
 * the server with the saved bearer.
 */
package com.zendalia.deviceinfo.data

import android.app.Application
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.security.EncryptedTokenStore
import com.zendalia.deviceinfo.data.security.TestAndroidKeyStore
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A password login is kept in the encrypted token store and verified again on the next start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionRepositoryRestartTest {
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun loginIsFoundAgainOnNextStart() = runBlocking {
        TestAndroidKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        // The login reply embeds this same bootstrap and the later bootstrap call returns it too,
        // so both starts should see an identical session; its sessionStorageKey "k7" is checked at
        // the end.
        val bootstrap = """{"user":{"id":"7","phone":"13800138000"},"activeStore":{"id":"11","code":"S11","name":"一号店",""" +
            """"contactName":"王","contactPhone":"13800138000","setupStatus":"READY"},"entryRoute":"APP_HOME",""" +
            """"storeSetupStatus":"READY","sessionStorageKey":"k7"}"""
        // The dispatcher runs on the server's threads while the test reads the list, hence a
        // thread-safe list.
        val bearers = CopyOnWriteArrayList<String?>()
        server.dispatcher = object : Dispatcher() {
            // Any other path gets a 404, so a request the repository was not expected to make
            // surfaces as a failure.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/v1/auth/login/password" ->
                    MockResponse().setBody("""{"data":{"accessToken":"t-1","expiresAt":"2030-01-01T00:00:00Z","bootstrap":$bootstrap}}""")
                "/api/v1/bootstrap" -> {
                    bearers += request.getHeader("Authorization")
                    MockResponse().setBody("""{"data":$bootstrap}""")
                }
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // Each call builds a new repository over new memory stores, which stands for a process
        // restart; the session hooks are no-ops.
        fun start(): SessionRepository {
            val memory = MemoryBusinessState()
            val tokens = EncryptedTokenStore(app)
            return SessionRepository(
                api = EggApiClient(tokens, baseUrl = server.url("/").toString()),
                tokenStore = tokens,
                bootstrapStore = memory.bootstrap,
                todayPriceDraftStore = memory.todayPrices,
                basicSettingsDraftStore = memory.basicSettings,
                inventoryDraftStore = memory.inventorySaves,
                realtimeState = MemoryRealtimeState(),
                beforeServiceBoundary = {},
                clearMemoryBoundary = {},
                requestSessionAccess = {},
                accountCancellationState = { _, _ -> },
                beforePasswordChange = {},
                afterPasswordChange = {},
            )
        }

        val first = start().loginPassword("13800138000", "secret-8", "device-1", null)

        val next = start()
        // A stored token alone must not count as a verified session.
        assertTrue(next.hasToken())
        assertNull(next.loadVerifiedSession())
        val restored = next.bootstrap()
        // Exactly one bootstrap call was made, and it carried the token taken from the login
        // reply.
        assertEquals(listOf("Bearer t-1"), bearers)
        // Copying restored.serverTime into the first result means every field except the server
        // time must match.
        assertEquals(first.copy(serverTime = restored.serverTime), restored)
        assertEquals(restored, next.loadVerifiedSession())
        assertEquals("k7", SessionStorageScope.key)
    }
}
