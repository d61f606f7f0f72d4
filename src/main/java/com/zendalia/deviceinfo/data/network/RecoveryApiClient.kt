/*
 * Extends the quick-task client with JSON calls for a risk-warning page, task telemetry, recovery
 * analyses, personal settings, delivery revisions and common remarks, all built with the inherited
 * `url` and `execute` helpers. Four write calls (telemetry, recovery analysis, revise and
 * review-revise) share one evidence flow. Unless the body already holds a non-null `recovery`
 * field, `taskTracking.prepare` builds evidence that is merged into the body as `serviceEvidence`.
 * After a reply, `taskTracking.resolve` records whether that evidence was accepted, and a definite
 * client rejection records it as not accepted. Common-remark writes carry a client request id so
 * that an uncertain outcome can later be settled through `resolveClientRequest`.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.CommonRemarkInput
import com.zendalia.deviceinfo.data.CommonRemarks
import com.zendalia.deviceinfo.data.PersonalCommonSettings
import com.zendalia.deviceinfo.data.PersonalCommonSettingsUpdateRequest
import com.zendalia.deviceinfo.data.security.AccessTokenStore
import com.zendalia.deviceinfo.tracking.TrackingAck
import com.zendalia.deviceinfo.tracking.TrackingBatch
import com.zendalia.deviceinfo.tracking.TrackingPage
import com.zendalia.deviceinfo.tracking.trackingEvidenceAccepted

import java.util.concurrent.CancellationException

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Open, so callers may subclass it. The three constructor arguments are passed unchanged to
 * `CustomerQuickTaskClient`. `json`, `taskTracking`, `execute` and `url` are used here without
 * being declared in this class.
 */
open class RecoveryApiClient(
    tokenStore: AccessTokenStore,
    client: OkHttpClient,
    baseUrl: String,
) : CustomerQuickTaskClient(tokenStore, client, baseUrl) {

    /**
     * A plain GET with no body; the response is decoded straight into
     * `CustomerRiskWarningPayload`.
     */
    suspend fun customerRiskWarning(): CustomerRiskWarningPayload =
        execute(Request.Builder().url(url("/api/v1/pages/customer-risk-warning")).get())

    suspend fun reportTelemetry(batch: TrackingBatch): TrackingAck {
        // The same path string goes to both `prepare` and the request URL, so the evidence is tied
        // to the exact endpoint hit. `taskKey` is interpolated without escaping.
        val requestPath = "/api/v1/store/tasks/${batch.taskKey}/telemetry"
        val body = json.encodeToJsonElement(batch)
        // Tracking is skipped only when `recovery` is present and not JSON null. For example,
        // `{"recovery":null}` or a body without the key is still tracked, but `{"recovery":{...}}`
        // is not.
        val hasVisibleRecovery = body is kotlinx.serialization.json.JsonObject && body["recovery"] != null && body["recovery"] !is kotlinx.serialization.json.JsonNull
        // A failing `prepare` yields null, so the request still goes out untracked. Cancellation
        // is rethrown so the calling coroutine stops instead of silently continuing.
        val tracking = if (hasVisibleRecovery) null else try {
            taskTracking?.prepare(requestPath, body)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (ignored: Exception) {
            null
        }
        // Evidence is added only to an object body; a non-object body is sent unchanged. Map
        // `plus` replaces any existing `serviceEvidence` key.
        val resolvedBody = if (tracking != null && body is kotlinx.serialization.json.JsonObject) {
            JsonObject(body + ("serviceEvidence" to json.encodeToJsonElement(tracking)))
        } else body
        val requestBody = resolvedBody.toString().toRequestBody(EGG_API_JSON_MEDIA_TYPE)
        return try {
            val request = Request.Builder()
                .url(url(requestPath))
                .post(requestBody)
            // On success the acknowledgement is returned unchanged; the block runs only for its
            // side effect of resolving evidence.
            execute<TrackingAck>(request).also { acknowledgement ->
                if (tracking != null) {
                    // Re-encoding the typed reply to JSON lets the same field lookup work for any
                    // payload type.
                    val root = json.encodeToJsonElement(acknowledgement) as? JsonObject
                    // Lookup order is `record.customerId`, then `task.customerId`, then top-level
                    // `customerId`. A `record` object without the key falls through to the next
                    // source, and if none match, null is passed.
                    val customerId = (root?.get("record") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content
                        ?: (root?.get("task") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content
                        ?: root?.get("customerId")?.jsonPrimitive?.content
                    try {
                        // Acceptance comes from `trackingEvidenceAccepted` given the segment
                        // operation and the reply's `serviceEvidenceStatus`, which may be null.
                        // Errors here are swallowed so bookkeeping never turns a successful call
                        // into a failure.
                        taskTracking?.resolve(tracking.segment.sourceKey, trackingEvidenceAccepted(tracking.segment.operation, root?.get("serviceEvidenceStatus")?.jsonPrimitive?.content), customerId)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (ignored: Exception) {
                    }
                }
            }
        } catch (error: ApiException) {
            // Only a definite 4xx rejection marks the tracked evidence as not accepted.
            if (tracking != null && error.statusCode in 400 until 500 &&
                error.statusCode !in setOf(401, 403, 408, 429) &&
                error.code !in setOf("CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_RESULT_UNKNOWN", "CLIENT_REQUEST_UNKNOWN", "CLIENT_REQUEST_CONFLICT", "ONLINE_NETWORK_REQUIRED")
            ) {
                // For example, a 422 with code `VALIDATION` resolves as not accepted. A 409 with
                // `CLIENT_REQUEST_CONFLICT`, a 429, a 401 or any 5xx leaves the evidence
                // unresolved. Either way the original error is rethrown below.
                taskTracking?.resolveRefused(tracking.segment.sourceKey)
            }
            throw error
        }
    }

    /**
     * The page size is fixed at 200 and the cursor starts at 0. The query string is built by hand,
     * so values are not URL-encoded.
     */
    suspend fun trackingPage(taskKey: String, cursor: Long = 0, includeBookkeeping: Boolean = false): TrackingPage =
        execute(Request.Builder().url(url("/api/v1/store/tasks/$taskKey/tracking?cursor=$cursor&limit=200&includeBookkeeping=$includeBookkeeping")).get())

    /**
     * Follows the same prepare, merge, send and resolve sequence as `reportTelemetry`, but posts a
     * `RecoveryAnalysisRequest` and returns the analysis payload.
     */
    suspend fun analyzeRecovery(taskKey: String, input: RecoveryAnalysisRequest): RecoveryAnalysisPayload {
        val requestPath = "/api/v1/store/tasks/$taskKey/recovery-analyses"
        val body = json.encodeToJsonElement(input)
        val hasVisibleRecovery = body is kotlinx.serialization.json.JsonObject && body["recovery"] != null && body["recovery"] !is kotlinx.serialization.json.JsonNull
        // As above, a body that already carries a non-null `recovery` is sent without evidence.
        val tracking = if (hasVisibleRecovery) null else try {
            taskTracking?.prepare(requestPath, body)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (ignored: Exception) {
            null
        }
        val resolvedBody = if (tracking != null && body is kotlinx.serialization.json.JsonObject) {
            JsonObject(body + ("serviceEvidence" to json.encodeToJsonElement(tracking)))
        } else body
        val requestBody = resolvedBody.toString().toRequestBody(EGG_API_JSON_MEDIA_TYPE)
        return try {
            val request = Request.Builder()
                .url(url(requestPath))
                .post(requestBody)
            execute<RecoveryAnalysisPayload>(request).also { payload ->
                if (tracking != null) {
                    // The customer id is looked up in the analysis payload with the same record,
                    // task, root order.
                    val root = json.encodeToJsonElement(payload) as? JsonObject
                    val customerId = (root?.get("record") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content
                        ?: (root?.get("task") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content
                        ?: root?.get("customerId")?.jsonPrimitive?.content
                    try {
                        taskTracking?.resolve(tracking.segment.sourceKey, trackingEvidenceAccepted(tracking.segment.operation, root?.get("serviceEvidenceStatus")?.jsonPrimitive?.content), customerId)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (ignored: Exception) {
                    }
                }
            }
        } catch (error: ApiException) {
            // Only a definite 4xx rejection marks the tracked evidence as not accepted.
            if (tracking != null && error.statusCode in 400 until 500 &&
                error.statusCode !in setOf(401, 403, 408, 429) &&
                error.code !in setOf("CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_RESULT_UNKNOWN", "CLIENT_REQUEST_UNKNOWN", "CLIENT_REQUEST_CONFLICT", "ONLINE_NETWORK_REQUIRED")
            ) {
                // Uses the same 4xx filter as the telemetry call; excluded statuses and codes keep
                // the evidence open for later resolution.
                taskTracking?.resolveRefused(tracking.segment.sourceKey)
            }
            throw error
        }
    }

    /**
     * Fetches one analysis by id and reuses the payload type returned when the analysis was
     * created.
     */
    suspend fun recoveryResult(taskKey: String, analysisId: String): RecoveryAnalysisPayload =
        execute(Request.Builder().url(url("/api/v1/store/tasks/$taskKey/recovery-analyses/$analysisId")).get())

    /**
     * Sends a PUT built from selected fields of `value` plus `account`. Any other fields of
     * `PersonalCommonSettings` are not sent. The stored settings come from the decoded response,
     * not from `value`.
     */
    suspend fun savePersonalCommonSettings(
        value: PersonalCommonSettings,
        account: String,
    ): PersonalCommonSettings {
        val request = Request.Builder()
            .url(url("/api/v1/session/common-settings"))
            .put(
                json.encodeToString(
                    PersonalCommonSettingsUpdateRequest(
                        expectedAccountId = account,
                        version = value.version,
                        remarks = value.remarks,
                        useBuiltInKeyboard = value.useBuiltInKeyboard,
                        deliveryCollectionPreferences = value.deliveryCollectionPreferences,
                    ),
                ).toRequestBody(EGG_API_JSON_MEDIA_TYPE),
            )
        return execute(request)
    }

    /**
     * GET for the context used before revising a completed delivery.
     */
    suspend fun deliveryRevisionContext(taskKey: String): DeliveryCompletionContextPayload =
        execute(Request.Builder().url(url("/api/v1/store/customer-delivery-tasks/$taskKey/revision-context")).get())

    /**
     * Same evidence flow as `reportTelemetry`, applied to a delivery revision, and it returns the
     * updated work item.
     */
    suspend fun reviseDelivery(
        taskKey: String,
        request: CustomerDeliveryCompletionRequest,
    ): CustomerDeliveryWorkItemPayload {
        val path = "/api/v1/store/customer-delivery-tasks/$taskKey/revise"
        val element = json.encodeToJsonElement(request)
        // Equivalent to the earlier check: an absent key gives null from `?.let`, which fails `==
        // true`, and a JSON null gives false.
        val hasVisibleRecovery = element is JsonObject && element["recovery"]?.let { it !is JsonNull } == true
        val tracking = if (hasVisibleRecovery) null else try {
            taskTracking?.prepare(path, element)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (ignored: Exception) {
            null
        }
        val body = if (tracking != null && element is JsonObject) {
            JsonObject(element + ("serviceEvidence" to json.encodeToJsonElement(tracking)))
        } else element
        return try {
            // The body is serialized and posted in one expression. The customer id and acceptance
            // are then taken from the returned work item.
            execute<CustomerDeliveryWorkItemPayload>(Request.Builder().url(url(path)).post(body.toString().toRequestBody(EGG_API_JSON_MEDIA_TYPE))).also { payload ->
                if (tracking != null) {
                    val root = json.encodeToJsonElement(payload) as? JsonObject
                    val customerId = (root?.get("record") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content ?: (root?.get("task") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content ?: root?.get("customerId")?.jsonPrimitive?.content
                    try {
                        taskTracking?.resolve(tracking.segment.sourceKey, trackingEvidenceAccepted(tracking.segment.operation, root?.get("serviceEvidenceStatus")?.jsonPrimitive?.content), customerId)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (ignored: Exception) {
                    }
                }
            }
        } catch (error: ApiException) {
            // Only a definite 4xx rejection marks the tracked evidence as not accepted.
            if (tracking != null && error.statusCode in 400 until 500 &&
                error.statusCode !in setOf(401, 403, 408, 429) &&
                error.code !in setOf("CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_RESULT_UNKNOWN", "CLIENT_REQUEST_UNKNOWN", "CLIENT_REQUEST_CONFLICT", "ONLINE_NETWORK_REQUIRED")
            ) {
                taskTracking?.resolveRefused(tracking.segment.sourceKey)
            }
            throw error
        }
    }

    /**
     * GET for the context used before a review-stage revision.
     */
    suspend fun deliveryReviewRevisionContext(taskKey: String): DeliveryCompletionContextPayload =
        execute(Request.Builder().url(url("/api/v1/store/customer-delivery-tasks/$taskKey/review-revision-context")).get())

    /**
     * Identical flow to `reviseDelivery` except for the `review-revise` path.
     */
    suspend fun reviewReviseDelivery(
        taskKey: String,
        request: CustomerDeliveryCompletionRequest,
    ): CustomerDeliveryWorkItemPayload {
        val path = "/api/v1/store/customer-delivery-tasks/$taskKey/review-revise"
        val element = json.encodeToJsonElement(request)
        val hasVisibleRecovery = element is JsonObject && element["recovery"]?.let { it !is JsonNull } == true
        val tracking = if (hasVisibleRecovery) null else try {
            taskTracking?.prepare(path, element)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (ignored: Exception) {
            null
        }
        val body = if (tracking != null && element is JsonObject) {
            JsonObject(element + ("serviceEvidence" to json.encodeToJsonElement(tracking)))
        } else element
        return try {
            execute<CustomerDeliveryWorkItemPayload>(Request.Builder().url(url(path)).post(body.toString().toRequestBody(EGG_API_JSON_MEDIA_TYPE))).also { payload ->
                if (tracking != null) {
                    val root = json.encodeToJsonElement(payload) as? JsonObject
                    val customerId = (root?.get("record") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content ?: (root?.get("task") as? JsonObject)?.get("customerId")?.jsonPrimitive?.content ?: root?.get("customerId")?.jsonPrimitive?.content
                    try {
                        taskTracking?.resolve(tracking.segment.sourceKey, trackingEvidenceAccepted(tracking.segment.operation, root?.get("serviceEvidenceStatus")?.jsonPrimitive?.content), customerId)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (ignored: Exception) {
                    }
                }
            }
        } catch (error: ApiException) {
            // Only a definite 4xx rejection marks the tracked evidence as not accepted.
            if (tracking != null && error.statusCode in 400 until 500 &&
                error.statusCode !in setOf(401, 403, 408, 429) &&
                error.code !in setOf("CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_RESULT_UNKNOWN", "CLIENT_REQUEST_UNKNOWN", "CLIENT_REQUEST_CONFLICT", "ONLINE_NETWORK_REQUIRED")
            ) {
                // Marks evidence as not accepted under the same status and code filter as the
                // other tracked writes.
                taskTracking?.resolveRefused(tracking.segment.sourceKey)
            }
            throw error
        }
    }

    /**
     * Returns the list of revisions recorded during review for the task.
     */
    suspend fun deliveryReviewRevisions(taskKey: String): List<DeliveryReviewRevisionPayload> =
        execute(Request.Builder().url(url("/api/v1/store/customer-delivery-tasks/$taskKey/review-revisions")).get())

    /**
     * Fetches the full common-remarks set; each mutation below also returns the full set.
     */
    suspend fun commonRemarks(): CommonRemarks =
        execute(Request.Builder().url(url("/api/v1/store/common-remarks")).get())

    /**
     * The caller supplies both the HTTP method and the path. `clientRequestId` travels in the
     * `X-Client-Request-ID` header as well as inside the encoded body, and `resolveCommonRemark`
     * later queries by that same id.
     */
    suspend fun mutateCommonRemark(method: String, path: String, input: CommonRemarkInput): CommonRemarks = execute(
        Request.Builder()
            .url(url(path))
            .header("X-Client-Request-ID", input.clientRequestId)
            .method(method, json.encodeToString(input).toRequestBody(EGG_API_JSON_MEDIA_TYPE))
    )

    /**
     * Settles an earlier `mutateCommonRemark` whose outcome is unknown by asking the server what
     * happened to its client request id.
     */
    suspend fun resolveCommonRemark(method: String, path: String, input: CommonRemarkInput): CommonRemarks {
        val resolution = resolveClientRequest(input.clientRequestId)
        // A resolution for a different id throws `IllegalArgumentException` instead of being
        // applied.
        require(resolution.requestId == input.clientRequestId)
        // Outside PROCESSING and NOT_APPLIED, the recorded operation must match exactly. For
        // example, method `PATCH` and path `/x` must appear as `PATCH /x`.
        require(resolution.state in setOf("PROCESSING", "NOT_APPLIED") || resolution.operation == "$method $path")
        // SUCCEEDED decodes the stored response as an envelope and returns its data, and
        // `requireNotNull` throws if no body was kept. NOT_APPLIED and FAILED raise
        // `CustomerQuickTaskResolvedFailure`, with FAILED preferring the stored `error.message`.
        // Any other state raises a 409 `CLIENT_REQUEST_PROCESSING`, a code the tracked calls above
        // do not treat as a rejection.
        return when (resolution.state) {
            "SUCCEEDED" -> json.decodeFromJsonElement(
                ApiEnvelope.serializer(CommonRemarks.serializer()),
                requireNotNull(resolution.responseBody),
            ).data
            "NOT_APPLIED" -> throw CustomerQuickTaskResolvedFailure("原操作未执行，请重新确认")
            "FAILED" -> throw CustomerQuickTaskResolvedFailure(
                resolution.responseBody
                    ?.jsonObject
                    ?.get("error")
                    ?.jsonObject
                    ?.get("message")
                    ?.jsonPrimitive
                    ?.content
                    ?: "保存失败，请重新核对",
            )
            else -> throw ApiException(
                "CLIENT_REQUEST_PROCESSING",
                "正在核实，请稍后重试",
                409,
                null,
            )
        }
    }

}
