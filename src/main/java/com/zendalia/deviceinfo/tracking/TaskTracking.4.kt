/*
 * Turns certain store API requests into frozen tracking evidence and later settles that evidence
 * once the request outcome is known. prepare classifies a request path and body, then hands off to
 * freeze. freeze and resolve both run under one mutex, and both act only when a session row exists
 * and passes matches. Each state change is followed by persist, and a successful resolve launches
 * a forced flush on the injected scope.
 */
package com.zendalia.deviceinfo.tracking

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class TaskTracking internal constructor(
    private val scope: CoroutineScope,
) {
    private val mutex = Mutex()
    private var row: TrackingSessionRow? = null
    private var engine: TrackingEngine? = null

    suspend fun prepare(
        path: String,
        body: JsonElement,
    ): TrackingEvidence? {
        val payload = body as? JsonObject ?: return null
        // Requests carrying a non-empty effectiveDate get no evidence.
        if (!payload["effectiveDate"]?.jsonPrimitive?.content.isNullOrEmpty()) return null
        // Each pattern must match the whole path, so a receipts path never matches the shorter
        // releases pattern. For "/api/v1/store/tasks/T1/purchase-empty-box-releases", splitting on
        // '/' gives a leading empty string, so index 5 is "T1".
        val operation = when {
            Regex("/api/v1/store/customer-delivery-tasks/[^/]+/complete").matches(path) -> "DELIVERY"
            Regex("/api/v1/store/customer-delivery-tasks/[^/]+/cancel").matches(path) -> "DELIVERY_CANCEL"
            Regex("/api/v1/store/tasks/[^/]+/purchase-empty-box-releases").matches(path) -> "PURCHASE_RELEASE"
            Regex("/api/v1/store/tasks/[^/]+/purchase-empty-box-releases/[^/]+/receipts").matches(path) -> "PURCHASE_RECEIPT"
            else -> return null
        }
        val source = payload["clientRequestId"]?.jsonPrimitive?.content ?: return null
        // Purchase routes carry the task id as the sixth path segment.
        val task = if (operation != "DELIVERY" && operation != "DELIVERY_CANCEL") path.split('/')[5] else null
        // A missing customerId becomes an empty string rather than aborting.
        val customer = payload["customerId"]?.jsonPrimitive?.content.orEmpty()
        return freeze(
            source = source,
            customer = customer,
            operation = operation,
            expectedTask = task,
        )
    }

    suspend fun freeze(
        source: String,
        customer: String,
        operation: String,
        expectedTask: String? = null,
    ): TrackingEvidence? = mutex.withLock {
        val current = row ?: return@withLock null
        if (!matches(current)) return@withLock null
        // Purchase operations freeze only when the session's task equals the task in the path.
        if (expectedTask != null && current.task != expectedTask) return@withLock null
        drainSensors()
        val frozen = engine?.freeze(customer, operation, now(), source)
        persist()
        frozen
    }

    suspend fun resolve(source: String, success: Boolean, customer: String? = null) {
        mutex.withLock {
            val current = row ?: return@withLock
            if (!matches(current)) return@withLock
            // Only the pending segment whose sourceKey equals this source is settled; any other
            // call is ignored.
            if (engine?.data?.pending?.segment?.sourceKey != source) return@withLock
            val data = engine?.data
            val pending = data?.pending
            if (success && customer != null && data != null && pending != null) {
                // On success, the customer supplied by the caller replaces the segment's
                // customerId before the engine resolves it.
                data.pending = pending.copy(segment = pending.segment.copy(customerId = customer))
            }
            engine?.resolve(source, success)
            persist()
        }
        // The flush is launched only after the lock has been released.
        if (success) scope.launch { flush(force = true) }
    }

    companion object {
        /**
         * Pairs wall-clock time with elapsedRealtime, which counts from boot and is not changed by
         * clock adjustments.
         */
        fun now(): TrackingMoment = TrackingMoment(System.currentTimeMillis(), SystemClock.elapsedRealtime())
    }
}
