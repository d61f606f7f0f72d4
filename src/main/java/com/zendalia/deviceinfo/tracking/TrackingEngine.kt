/*
 * Provides random ids, ISO-8601 UTC time conversions, and an acceptance check on operation and
 * status.
 */
package com.zendalia.deviceinfo.tracking

import java.time.Instant
import java.util.UUID

fun trackingId(): String = UUID.randomUUID().toString()

fun trackingUTC(ms: Long): String = Instant.ofEpochMilli(ms).toString()

/**
 * Reverses trackingUTC; Instant.parse throws on malformed text.
 */
fun trackingMillis(utc: String): Long = Instant.parse(utc).toEpochMilli()

//递送取消仅在状态为RECORDED时被接受,其他操作一律接受
fun trackingEvidenceAccepted(operation: String, status: String?): Boolean =
    operation != "DELIVERY_CANCEL" || status == "RECORDED"
