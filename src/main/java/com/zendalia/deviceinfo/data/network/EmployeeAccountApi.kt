/*
 * Wraps the store and auth endpoints in typed calls through the inherited execute helper, which
 * decodes each response into the declared result type. Reads are single GET requests. The two
 * change calls, password and login phone, share one sequence: encode the input, ask taskTracking
 * to prepare evidence, attach it under serviceEvidence, post, then report the outcome back through
 * resolve, keyed by the evidence segment's sourceKey. Tracking errors never stop the change
 * itself. Errors from prepare and resolve are swallowed, but coroutine cancellation is always
 * rethrown.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.security.AccessTokenStore
import com.zendalia.deviceinfo.tracking.TrackingEvidence
import com.zendalia.deviceinfo.tracking.trackingEvidenceAccepted
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The client and base URL default to the shared factory and fixed host, so callers normally pass
 * only the token store.
 */
class EmployeeAccountApi(
    tokenStore: AccessTokenStore,
    client: OkHttpClient = createDefaultEggApiHttpClient(),
    baseUrl: String = ApiBaseUrl.value
) : EggApiTransport(tokenStore, client, baseUrl) {
    suspend fun workMonth(): EmployeeWorkMonth =
        execute(true, Request.Builder().url(url("/api/v1/store/my-work-month")).get())

    /**
     * The month goes through the HttpUrl builder as a query parameter, so reserved characters in
     * it are percent-encoded rather than breaking the URL.
     */
    suspend fun statistics(month: String): EmployeeTaskStatistics =
        execute(
            true,
            Request.Builder()
                .url(url("/api/v1/store/my-task-statistics").toHttpUrl().newBuilder().addQueryParameter("month", month).build())
                .get()
        )

    /**
     * All three filters become query parameters; page is sent as its decimal string with no range
     * check, so zero or negative values reach the server unchanged.
     */
    suspend fun records(date: String, type: String, page: Int): EmployeeTaskRecords =
        execute(
            true,
            Request.Builder()
                .url(
                    url("/api/v1/store/my-task-records").toHttpUrl().newBuilder()
                        .addQueryParameter("date", date)
                        .addQueryParameter("type", type)
                        .addQueryParameter("page", page.toString())
                        .build()
                ).get()
        )

    suspend fun detail(key: String): EmployeeTaskDetail =
        execute(true, Request.Builder().url(url("/api/v1/store/my-task-records/$key")).get())

    suspend fun passwordStatus(): CurrentPasswordStatus =
        execute(true, Request.Builder().url(url("/api/v1/auth/password/status")).get())

    suspend fun changePassword(input: CurrentPasswordChange): PasswordChanged {
        val payload = json.encodeToJsonElement(CurrentPasswordChange.serializer(), input)
        // Recovery is true only for an object payload whose recovery key exists and is not JSON
        // null, so {"recovery":null} still takes the tracked path.
        val recovery = payload is JsonObject && payload["recovery"] != null && payload["recovery"] != JsonNull
        val path = "/api/v1/auth/password/change"
        // Recovery payloads are sent without task tracking evidence.
        val evidence = if (recovery) {
            null
        } else {
            // If prepare fails, evidence becomes null and the request is posted without tracking;
            // CancellationException is rethrown so a cancelled coroutine does not carry on.
            try {
                taskTracking?.prepare(path, payload)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                null
            }
        }
        // Adding the pair builds a new map, so the encoded input is left as it was and any
        // serviceEvidence key already in it is replaced.
        val transmitted = if (evidence != null && payload is JsonObject) {
            JsonObject(payload + ("serviceEvidence" to json.encodeToJsonElement(TrackingEvidence.serializer(), evidence)))
        } else {
            payload
        }
        val response: PasswordChanged = try {
            execute(
                true,
                Request.Builder()
                    .url(url(path))
                    .post(transmitted.toString().toRequestBody(EGG_API_JSON_MEDIA_TYPE))
            )
        } catch (exception: ApiException) {
            // Evidence is resolved as rejected only for a definite client refusal. For example,
            // 422 with an unlisted code resolves false. 401, 403, 408, 429, any 5xx, or a listed
            // code such as CLIENT_REQUEST_CONFLICT on 409 leaves the evidence unresolved. The
            // exception is rethrown in every case.
            if (evidence != null && exception.statusCode in 400..499 && exception.statusCode !in setOf(401, 403, 408, 429) && exception.code !in setOf(
                    "CLIENT_REQUEST_PROCESSING",
                    "CLIENT_REQUEST_RESULT_UNKNOWN",
                    "CLIENT_REQUEST_UNKNOWN",
                    "CLIENT_REQUEST_CONFLICT",
                    "ONLINE_NETWORK_REQUIRED"
                )) {
                taskTracking?.resolveRefused(evidence.segment.sourceKey)
            }
            throw exception
        }
        if (evidence != null) {
            // The typed response is re-encoded to a JsonObject so that fields can be read
            // generically. customerId is taken from record first, then task, then the top level;
            // the first one present wins.
            val dto = json.encodeToJsonElement(PasswordChanged.serializer(), response) as? JsonObject
            val customerId = (dto?.get("record") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content
                ?: (dto?.get("task") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content
                ?: dto?.get("customerId")?.jsonPrimitive?.content
            try {
                // Acceptance is derived from the segment's operation and the server's
                // serviceEvidenceStatus text. A failure here is swallowed so that a change the
                // server already applied is still returned to the caller.
                taskTracking?.resolve(
                    evidence.segment.sourceKey,
                    trackingEvidenceAccepted(
                        evidence.segment.operation,
                        dto?.get("serviceEvidenceStatus")?.jsonPrimitive?.content
                    ),
                    customerId
                )
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                Unit
            }
        }
        return response
    }

    suspend fun ownerBootstrap(): BootstrapPayload =
        execute(true, Request.Builder().url(url("/api/v1/bootstrap")).get())

    /**
     * Follows the same recovery check, evidence attachment and resolve rules as changePassword,
     * applied to the login-phone change endpoint.
     */
    suspend fun changeLoginPhone(input: OwnerLoginPhoneChange): OwnerLoginPhoneResult {
        val payload = json.encodeToJsonElement(OwnerLoginPhoneChange.serializer(), input)
        val recovery = payload is JsonObject && payload["recovery"] != null && payload["recovery"] != JsonNull
        val path = "/api/v1/auth/login-phone/change"
        // Recovery payloads are sent without task tracking evidence.
        val evidence = if (recovery) {
            null
        } else {
            try {
                taskTracking?.prepare(path, payload)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                null
            }
        }
        val transmitted = if (evidence != null && payload is JsonObject) {
            JsonObject(payload + ("serviceEvidence" to json.encodeToJsonElement(TrackingEvidence.serializer(), evidence)))
        } else {
            payload
        }
        val response: OwnerLoginPhoneResult = try {
            execute(
                true,
                Request.Builder().url(url(path)).post(transmitted.toString().toRequestBody(EGG_API_JSON_MEDIA_TYPE))
            )
        } catch (exception: ApiException) {
            if (evidence != null && exception.statusCode in 400..499 && exception.statusCode !in setOf(401, 403, 408, 429) && exception.code !in setOf(
                    "CLIENT_REQUEST_PROCESSING",
                    "CLIENT_REQUEST_RESULT_UNKNOWN",
                    "CLIENT_REQUEST_UNKNOWN",
                    "CLIENT_REQUEST_CONFLICT",
                    "ONLINE_NETWORK_REQUIRED"
                )) {
                taskTracking?.resolveRefused(evidence.segment.sourceKey)
            }
            throw exception
        }
        if (evidence != null) {
            val dto = json.encodeToJsonElement(OwnerLoginPhoneResult.serializer(), response) as? JsonObject
            val customerId = (dto?.get("record") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content
                ?: (dto?.get("task") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content
                ?: dto?.get("customerId")?.jsonPrimitive?.content
            try {
                taskTracking?.resolve(
                    evidence.segment.sourceKey,
                    trackingEvidenceAccepted(
                        evidence.segment.operation,
                        dto?.get("serviceEvidenceStatus")?.jsonPrimitive?.content
                    ),
                    customerId
                )
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                Unit
            }
        }
        return response
    }

    /**
     * Passes false to execute and sets its own Bearer header from originalToken, so the result can
     * be polled with a token other than the one held in the store.
     */
    suspend fun loginPhoneResult(requestId: String, originalToken: String): OwnerLoginPhoneResult =
        execute(false, Request.Builder().url(url("/api/v1/auth/login-phone/result/$requestId")).header("Authorization", "Bearer $originalToken").get())

    /**
     * Returns the stored token, or throws an ApiException with code UNAUTHORIZED and status 401
     * when none is saved.
     */
    fun ownerRequestToken(): String = tokenStore.load()
        ?: throw ApiException("UNAUTHORIZED", "请重新登录", 401, null)

    /**
     * Sends the contact as a PUT body encoded directly with encodeToString; this call attaches no
     * tracking evidence.
     */
    suspend fun saveOwnerContact(input: OwnerContactChange): OwnerContactResult =
        execute(
            true,
            Request.Builder()
                .url(url("/api/v1/store/contact"))
                .put(json.encodeToString(OwnerContactChange.serializer(), input).toRequestBody(EGG_API_JSON_MEDIA_TYPE))
        )

}
