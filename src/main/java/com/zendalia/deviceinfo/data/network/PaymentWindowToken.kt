/*
 * Keeps a single-owner payment lock. One window claims it, stores a token with a 60-second
 * deadline through renewed, and releases it with clear. bind attaches that token as a header to
 * matching outgoing requests, and throws ApiException when the lock has an owner but the token is
 * missing or expired. reject expires the deadline and runs the owner's callback.
 */
package com.zendalia.deviceinfo.data.network

import android.os.SystemClock
import okhttp3.Request

object PaymentWindowToken {
    private var onRejected: (() -> Unit)? = null
    @Volatile
    private var owner: Any? = null
    @Volatile
    private var token: String? = null
    @Volatile
    private var deadline: Long = 0L

    @Synchronized
    fun claim(window: Any, rejected: (() -> Unit)? = null): Boolean {
        // Any existing owner blocks the claim, even the same window, so that window must call
        // clear before it claims again.
        if (owner != null) return false
        owner = window
        onRejected = rejected
        return true
    }

    @Synchronized
    fun renewed(window: Any, value: String, startedAt: Long) {
        // Example: startedAt 1_000 gives a deadline of 61_000, so valid turns false once
        // elapsedRealtime reaches 61_000. Calls from a window that is not the owner are ignored.
        if (owner === window) { token = value; deadline = startedAt + 60_000L }
    }

    @Synchronized
    fun clear(window: Any) { if (owner === window) { owner = null; token = null; deadline = 0L; onRejected = null } }

    /**
     * Owner and token stay in place, so matching requests in bind throw until renewed sets a new
     * deadline.
     */
    @Synchronized
    fun reject() { deadline = 0L; onRejected?.invoke() }

    fun valid(window: Any) = owner === window && token != null && SystemClock.elapsedRealtime() < deadline

    // Adds the interlock header to payment-changing requests while a window holds the lock.
    @Synchronized
    fun bind(builder: Request.Builder) {
        // The built request is used only to read the path and method; the header is still set on
        // the builder.
        val request = builder.build()
        val path = request.url.encodedPath
        if (path.endsWith("/cancel-prepayment")) return
        if (request.method == "GET" || path.endsWith("/purchase-payment-lock")) return
        val paymentAction = path.contains("/purchase-receipts/") && (
            path.endsWith("/confirm-cash") || path.endsWith("/deposits") || path.endsWith("/deposit-deductions"))
        if (paymentAction || path.contains("/pending-payments/") || path.contains("/purchase-empty-box-releases/")) {
            // With no owner, matching requests go out with no header and no error.
            if (owner == null) return
            val active = token
            if (active == null || SystemClock.elapsedRealtime() >= deadline) {
                throw ApiException("PAYMENT_INTERLOCK_LOST", "付款操作已失效，请重新打开", 409, null)
            }
            builder.header("X-Payment-Interlock", active)
        }
    }
}
