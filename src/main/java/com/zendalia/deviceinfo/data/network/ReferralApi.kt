/*
 * Sends the signed-in user's referral requests to the Egg API: it reads the referral center and
 * paged rewards and withdrawals, creates a referral code and submits withdrawals, running each
 * call on the IO dispatcher through the inherited execute. The two POST calls first ask
 * taskTracking to prepare evidence for the request, add it to the body under "serviceEvidence",
 * and then resolve that evidence as accepted or rejected depending on the response. If tracking is
 * absent or prepare fails, the request is sent without evidence and nothing is resolved.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.security.AccessTokenStore
import com.zendalia.deviceinfo.tracking.TrackingEvidence
import com.zendalia.deviceinfo.tracking.trackingEvidenceAccepted
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ReferralApi(
    tokenStore: AccessTokenStore,
    client: OkHttpClient = createDefaultEggApiHttpClient(),
    baseUrl: String = ApiBaseUrl.value,
) : EggApiTransport(tokenStore, client, baseUrl) {

    /**
     * Fetches the referral center with an authenticated GET; the payload type comes from the
     * declared return type.
     */
    suspend fun center(): ReferralCenterPayload {
        val request = Request.Builder()
            .url(url("/api/v1/referrals/me"))
            .get()
        return withContext(Dispatchers.IO) {
            execute(authenticated = true, transport = this@ReferralApi, request = request)
        }
    }

    /**
     * Posts a request to create a referral code, with a body that starts as an empty JSON object
     * and may gain evidence.
     */
    suspend fun createCode(): ReferralCenterPayload {
        val recovery = json.encodeToJsonElement(
            serializer<Map<String, String>>(),
            emptyMap(),
        )
        // An empty map encodes to {}, which has no "recovery" key, so this is false here and
        // prepare is attempted whenever taskTracking exists.
        val recovered = recovery is JsonObject && recovery["recovery"] != null && recovery["recovery"] !is JsonNull
        // Evidence is optional; a failed prepare sends the request without it.
        val evidence = if (recovered) null else try {
            taskTracking?.prepare(
                "/api/v1/referrals/code",
                recovery,
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, instead of being caught by
            // the generic handler below and treated as a failed prepare.
            throw error
        } catch (error: Exception) {
            null
        }
        // Evidence is merged only into an object body; the merged result looks like
        // {"serviceEvidence": {...}}.
        val payload = if (evidence != null && recovery is JsonObject) {
            JsonObject(recovery + ("serviceEvidence" to json.encodeToJsonElement(TrackingEvidence.serializer(), evidence)))
        } else recovery
        val body = payload.toString().toRequestBody(EGG_API_JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(url("/api/v1/referrals/code"))
            .post(body)
        // Only ApiException is caught; other failures propagate and leave the evidence unresolved.
        return try {
            val result: ReferralCenterPayload = withContext(Dispatchers.IO) { execute(true, this@ReferralApi, request) }
            evidence?.let { resolveRecorded(it, json.encodeToJsonElement(ReferralCenterPayload.serializer(), result)) }
            result
        } catch (error: ApiException) {
            // Evidence is marked rejected only for client errors the server settled. A 400 with
            // code "INVALID" resolves as rejected, while 401, 403, 408, 429 and the listed pending
            // or unknown codes leave it unresolved.
            if (evidence != null && error.statusCode in 400..499 && error.statusCode !in setOf(401, 403, 408, 429) &&
                error.code !in setOf("CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_RESULT_UNKNOWN", "CLIENT_REQUEST_UNKNOWN", "CLIENT_REQUEST_CONFLICT", "ONLINE_NETWORK_REQUIRED")
            ) taskTracking?.resolveRefused(evidence.segment.sourceKey)
            throw error
        }
    }

    /**
     * Requests one page of rewards; the page size is fixed at 20 and page is passed as given.
     */
    suspend fun rewards(page: Int): ServicePointPage<ReferralRewardPayload> {
        val request = Request.Builder()
            .url(url("/api/v1/referrals/rewards?page=$page&pageSize=20"))
            .get()
        return withContext(Dispatchers.IO) {
            execute(authenticated = true, transport = this@ReferralApi, request = request)
        }
    }

    suspend fun withdrawals(page: Int): ServicePointPage<StaffWithdrawalPayload> {
        val request = Request.Builder()
            .url(url("/api/v1/referrals/withdrawals?page=$page&pageSize=20"))
            .get()
        return withContext(Dispatchers.IO) {
            execute(authenticated = true, transport = this@ReferralApi, request = request)
        }
    }

    /**
     * Submits a withdrawal using the same evidence and resolution flow as createCode, with the
     * serialized input as the body.
     */
    suspend fun withdraw(input: StaffWithdrawalRequest): StaffWithdrawalPayload {
        val recovery = json.encodeToJsonElement(StaffWithdrawalRequest.serializer(), input)
        // If the input serializes a non-null "recovery" field, evidence is neither prepared nor
        // attached.
        val recovered = recovery is JsonObject && recovery["recovery"] != null && recovery["recovery"] !is JsonNull
        // Evidence is optional; a failed prepare sends the request without it.
        val evidence = if (recovered) null else try {
            taskTracking?.prepare("/api/v1/referrals/withdrawals", recovery)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
        val payload = if (evidence != null && recovery is JsonObject) {
            JsonObject(recovery + ("serviceEvidence" to json.encodeToJsonElement(TrackingEvidence.serializer(), evidence)))
        } else recovery
        val body = payload.toString().toRequestBody(EGG_API_JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(url("/api/v1/referrals/withdrawals"))
            .post(body)
        return try {
            val result: StaffWithdrawalPayload = withContext(Dispatchers.IO) { execute(true, this@ReferralApi, request) }
            evidence?.let { resolveRecorded(it, json.encodeToJsonElement(StaffWithdrawalPayload.serializer(), result)) }
            result
        } catch (error: ApiException) {
            if (evidence != null && error.statusCode in 400..499 && error.statusCode !in setOf(401, 403, 408, 429) &&
                error.code !in setOf("CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_RESULT_UNKNOWN", "CLIENT_REQUEST_UNKNOWN", "CLIENT_REQUEST_CONFLICT", "ONLINE_NETWORK_REQUIRED")
            ) taskTracking?.resolveRefused(evidence.segment.sourceKey)
            throw error
        }
    }

    /**
     * Resolves evidence after a successful call: acceptance comes from trackingEvidenceAccepted,
     * using the segment's operation and the response's "serviceEvidenceStatus".
     */
    private suspend fun resolveRecorded(evidence: TrackingEvidence, root: JsonElement) {
        val rootObject = root as? JsonObject
        // Looks for customerId first under "record", then under "task", then at the top level. For
        // {"task":{"customerId":"c1"}} the result is "c1", and if none is present it is null.
        val customerId = (rootObject?.get("record") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content
            ?: (rootObject?.get("task") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content
            ?: rootObject?.get("customerId")?.jsonPrimitive?.content
        // A failed tracking update leaves the completed request's result intact.
        try {
            // When tracking is absent there is nothing to resolve, so the method returns quietly.
            val tracking = taskTracking ?: return
            tracking.resolve(
                source = evidence.segment.sourceKey,
                success = trackingEvidenceAccepted(
                    operation = evidence.segment.operation,
                    status = rootObject?.get("serviceEvidenceStatus")?.jsonPrimitive?.content,
                ),
                customer = customerId,
            )
        } catch (error: CancellationException) {
            // Cancellation is propagated, while any other tracking failure is dropped so the
            // caller still gets the result.
            throw error
        } catch (error: Exception) {
        }
    }
}
