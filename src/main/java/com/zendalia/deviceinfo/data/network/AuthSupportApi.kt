/*
 * Calls the support and password-reset endpoints, returning decoded payloads. Each public method
 * casts the shared client to EggApiCoreClient, encodes any body with the local Json instance, and
 * passes everything to supportExchange. A null body makes a GET and a non-null body makes a JSON
 * POST. The token argument plus the account flag decide the bearer header, and network work runs
 * on the IO dispatcher.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AuthSupportApi(private val api: EggApiClient) {
    /**
     * encodeDefaults makes properties left at their default values still appear in the JSON body.
     */
    private val json = Json { encodeDefaults = true }

    suspend fun openSession(proof: String, requestId: String): SupportSessionPayload {
        // A hard cast, so a client of any other type throws ClassCastException before any request
        // is built.
        val client = api as EggApiCoreClient
        val body = json.encodeToString(SupportSessionRequest(proof, requestId))
        // Passing a null token and account false means no Authorization header is sent.
        return supportExchange(client, "/api/v1/support/sessions", body, null, false)
    }

    suspend fun resetPassword(request: PasswordResetRequest): PasswordResetPayload {
        val client = api as EggApiCoreClient
        val body = json.encodeToString(request)
        return supportExchange(client, "/api/v1/auth/password/reset", body, null, false)
    }

    suspend fun list(token: String?, account: Boolean, offset: Int): List<HelpRequestSummaryPayload> {
        val client = api as EggApiCoreClient
        // No body, so this is a GET. For offset 20 the path becomes
        // /api/v1/support/requests?offset=20.
        return supportExchange(client, "/api/v1/support/requests?offset=$offset", null, token, account)
    }

    suspend fun detail(key: String, token: String?, account: Boolean): HelpRequestDetailPayload {
        val client = api as EggApiCoreClient
        return supportExchange(client, "/api/v1/support/requests/$key", null, token, account)
    }

    suspend fun write(value: SupportWriteRequest, create: Boolean, token: String?, account: Boolean): HelpRequestDetailPayload {
        val client = api as EggApiCoreClient
        // Creating posts to the request collection. Otherwise the message goes under
        // value.requestKey, which must already name an existing request.
        val path = if (create) "/api/v1/support/requests" else "/api/v1/support/requests/${value.requestKey}/messages"
        val body = json.encodeToString(value)
        return supportExchange(client, path, body, token, account)
    }

    // Builds the request (GET without body, JSON POST otherwise) and runs it on the IO dispatcher.
    // With account set, the caller's token is replaced by the client's own one.
    private suspend inline fun <reified T> supportExchange(
        client: EggApiCoreClient,
        path: String,
        body: String?,
        token: String?,
        account: Boolean,
    ): T {
        // Only support endpoints and the password reset endpoint are allowed here.
        require(path.startsWith("/api/v1/support/") || path == "/api/v1/auth/password/reset")
        val builder = Request.Builder().url(client.url(path))
        // If the chosen bearer is null, the request is sent without an Authorization header.
        val bearer = if (account) withContext(Dispatchers.IO) { client.supportToken() } else token
        if (bearer != null) {
            builder.header("Authorization", "Bearer $bearer")
        }
        if (body == null) {
            builder.get()
        } else {
            builder.post(body.toRequestBody(EGG_API_JSON_MEDIA_TYPE))
        }
        val transport = client as EggApiTransport
        return withContext(Dispatchers.IO) { transport.exchange<T>(builder.build(), false) }
    }
}
