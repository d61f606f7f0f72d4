/*
 * Requests preupload authorization for a customer file and confirms an uploaded file through the
 * store API, optionally attaching task-tracking evidence. Both methods follow the same path. They
 * build the route, encode the body to JSON and ask taskTracking to prepare evidence unless the
 * body carries a non-null "recovery" field. Any evidence is merged in under "serviceEvidence", and
 * the request is POSTed on the IO dispatcher. The tracking segment is then resolved from the
 * response's "serviceEvidenceStatus" and a customer id. If an ApiException is thrown, tracking is
 * marked rejected only for definitive client errors, and the error is always rethrown.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.security.AccessTokenStore
import com.zendalia.deviceinfo.tracking.TrackingEvidence
import com.zendalia.deviceinfo.tracking.trackingEvidenceAccepted
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Adds customer-file routes on top of PaymentReadClient, whose json, url, execute and taskTracking
 * members both methods rely on.
 */
open class CustomerFilePreuploadClient(tokenStore: AccessTokenStore, client: OkHttpClient, baseUrl: String) :
    PaymentReadClient(tokenStore, client, baseUrl) {
    suspend fun customerPreuploadAuthorization(
        customerId: String,
        purpose: String,
        slot: String,
        request: CustomerFileUploadAuthorizationRequest,
    ): FileUploadAuthorizationPayload {
        // Segments are interpolated without encoding, e.g. customer "c1", purpose "avatar" and
        // slot "main" give /api/v1/store/customers/c1/files/avatar/main/preupload-authorizations.
        val requestPath =
            "/api/v1/store/customers/$customerId/files/$purpose/$slot/preupload-authorizations"
        val encodedBody = json.encodeToJsonElement(CustomerFileUploadAuthorizationRequest.serializer(), request)
        // A request carrying a non-null recovery value skips evidence entirely, so it is sent
        // unchanged and no tracking call happens afterwards.
        val hasRecovery = encodedBody is kotlinx.serialization.json.JsonObject &&
            encodedBody["recovery"].let { it != null && it != JsonNull }
        // Tracking preparation failures only drop the evidence.
        val evidence = if (!hasRecovery) {
            try {
                // A null taskTracking yields null evidence, the same outcome as a failed
                // preparation.
                taskTracking?.prepare(requestPath, encodedBody)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic Exception branch never swallows
                // coroutine cancellation.
                throw e
            } catch (e: Exception) {
                null
            }
        } else null
        // Evidence is merged only into a JSON object body, and map addition overwrites any
        // existing "serviceEvidence" key. A non-object body is sent as is.
        val payloadBody = when (evidence) {
            null -> encodedBody
            else -> (encodedBody as? kotlinx.serialization.json.JsonObject)
                ?.let { JsonObject(it + ("serviceEvidence" to json.encodeToJsonElement(TrackingEvidence.serializer(), evidence))) }
                ?: encodedBody
        }
        val requestBody = payloadBody.toString()
            .toRequestBody(EGG_API_JSON_MEDIA_TYPE)
        try {
            val requestBuilder = Request.Builder().url(url(requestPath)).post(requestBody)
            val response = withContext(Dispatchers.IO) {
                execute(requestBuilder, FileUploadAuthorizationPayload.serializer())
            }
            // Without evidence, there is no tracking segment to resolve.
            if (evidence == null) return response
            // Re-encoding the typed response lets fields be read by their JSON names.
            val envelope = json.encodeToJsonElement(FileUploadAuthorizationPayload.serializer(), response)
                as? JsonObject
            val record = envelope?.get("record") as? JsonObject
            // The customer id is taken from record.customerId first, then task.customerId, then a
            // top-level customerId; if all are missing, the account id is null.
            val accountId = record?.get("customerId")?.jsonPrimitive?.content
                ?: (envelope?.get("task") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content
                ?: envelope?.get("customerId")?.jsonPrimitive?.content
            try {
                // Acceptance comes from the segment's operation judging the server's evidence
                // status, which may be null when the field is absent.
                taskTracking?.resolve(
                    evidence.segment.sourceKey,
                    trackingEvidenceAccepted(
                        evidence.segment.operation,
                        envelope?.get("serviceEvidenceStatus")?.jsonPrimitive?.content,
                    ),
                    accountId,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Tracking failures do not fail the completed request.
            }
            return response
        } catch (error: ApiException) {
            // Only 4xx errors outside 401, 403, 408 and 429 and outside the listed codes mark the
            // segment rejected. For example, 422 resolves false, while 409 with
            // CLIENT_REQUEST_CONFLICT or any 5xx leaves it unresolved.
            if (evidence != null &&
                error.statusCode in 400..499 &&
                error.statusCode !in setOf(401, 403, 408, 429) &&
                error.code !in setOf(
                    "CLIENT_REQUEST_PROCESSING",
                    "CLIENT_REQUEST_RESULT_UNKNOWN",
                    "CLIENT_REQUEST_UNKNOWN",
                    "CLIENT_REQUEST_CONFLICT",
                    "ONLINE_NETWORK_REQUIRED",
                )
            ) taskTracking?.resolveRefused(evidence.segment.sourceKey)
            // The caller always sees the original ApiException, whether or not tracking was
            // resolved.
            throw error
        }
    }

    /**
     * Confirms an uploaded file by key, using the same evidence flow as the authorization call.
     */
    suspend fun inspectCustomerPreupload(
        customerId: String,
        purpose: String,
        slot: String,
        key: String,
    ): StoreFilePayload {
        val requestPath =
            "/api/v1/store/customers/$customerId/files/$purpose/$slot/$key/uploaded"
        // An empty map encodes to {}, so hasRecovery is always false here and preparation is
        // always attempted. With evidence, the body becomes just the serviceEvidence object.
        val encodedBody = json.encodeToJsonElement(
            MapSerializer(String.serializer(), String.serializer()),
            emptyMap(),
        )
        val hasRecovery = encodedBody is kotlinx.serialization.json.JsonObject &&
            encodedBody["recovery"].let { it != null && it != JsonNull }
        // Tracking preparation failures only drop the evidence.
        val evidence = if (!hasRecovery) {
            try {
                taskTracking?.prepare(requestPath, encodedBody)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        } else null
        val payloadBody = when (evidence) {
            null -> encodedBody
            else -> (encodedBody as? kotlinx.serialization.json.JsonObject)
                ?.let { JsonObject(it + ("serviceEvidence" to json.encodeToJsonElement(TrackingEvidence.serializer(), evidence))) }
                ?: encodedBody
        }
        val requestBody = payloadBody.toString()
            .toRequestBody(EGG_API_JSON_MEDIA_TYPE)
        try {
            val requestBuilder = Request.Builder().url(url(requestPath)).post(requestBody)
            val response = withContext(Dispatchers.IO) {
                execute(requestBuilder, StoreFilePayload.serializer())
            }
            if (evidence == null) return response
            // The same customer-id lookup as the authorization call is applied to the
            // StoreFilePayload fields.
            val envelope = json.encodeToJsonElement(StoreFilePayload.serializer(), response)
                as? JsonObject
            val record = envelope?.get("record") as? JsonObject
            val accountId = record?.get("customerId")?.jsonPrimitive?.content
                ?: (envelope?.get("task") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content
                ?: envelope?.get("customerId")?.jsonPrimitive?.content
            try {
                taskTracking?.resolve(
                    evidence.segment.sourceKey,
                    trackingEvidenceAccepted(
                        evidence.segment.operation,
                        envelope?.get("serviceEvidenceStatus")?.jsonPrimitive?.content,
                    ),
                    accountId,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Tracking failures do not fail the completed request.
            }
            return response
        } catch (error: ApiException) {
            // This applies the same rejection rule as authorization, so both routes leave
            // identical error classes unresolved.
            if (evidence != null &&
                error.statusCode in 400..499 &&
                error.statusCode !in setOf(401, 403, 408, 429) &&
                error.code !in setOf(
                    "CLIENT_REQUEST_PROCESSING",
                    "CLIENT_REQUEST_RESULT_UNKNOWN",
                    "CLIENT_REQUEST_UNKNOWN",
                    "CLIENT_REQUEST_CONFLICT",
                    "ONLINE_NETWORK_REQUIRED",
                )
            ) taskTracking?.resolveRefused(evidence.segment.sourceKey)
            throw error
        }
    }
}
