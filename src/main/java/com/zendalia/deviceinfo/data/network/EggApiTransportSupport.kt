/*
 * Shared transport helpers: the JSON media type for request bodies, converting a Retry-After
 * header into a wait in milliseconds, and spotting a response cut off mid-stream.
 */
package com.zendalia.deviceinfo.data.network

import java.io.EOFException
import java.io.IOException
import java.net.ProtocolException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

@PublishedApi internal val EGG_API_JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

internal fun parseRetryAfterMillis(
    value: String?,
    responseDate: String? = null,
    nowEpochMillis: Long = System.currentTimeMillis(),
): Long? {
    if (value == null) return null
    val normalized = value.trim()
    if (normalized.isEmpty()) return null
    // Delta-seconds form: "120" gives 120000, and a digit run too long for Long gives
    // Long.MAX_VALUE.
    if (normalized.all(Char::isDigit)) {
        return normalized.toLongOrNull()
            ?.let {
                // Multiplying past this bound would overflow, so the wait saturates instead.
                if (it > Long.MAX_VALUE / 1_000L) Long.MAX_VALUE
                else it * 1_000L
            }
            ?: Long.MAX_VALUE
    }
    val retryEpochMillis = runCatching {
        ZonedDateTime.parse(normalized, DateTimeFormatter.RFC_1123_DATE_TIME)
            .toInstant()
            .toEpochMilli()
    }.getOrNull() ?: return null
    // The wait is measured against the response's own Date header when it parses, otherwise the
    // local clock, so skew between the two clocks does not distort it.
    val referenceEpochMillis = responseDate
        ?.let { date ->
            runCatching {
                ZonedDateTime.parse(date.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant()
                    .toEpochMilli()
            }.getOrNull()
        }
        ?: nowEpochMillis
    // A retry time already in the past gives 0.
    return (retryEpochMillis - referenceEpochMillis).coerceAtLeast(0L)
}

/**
 * Walks the whole cause chain, so a wrapped EOF still counts.
 */
internal fun IOException.isPrematureResponseEnd(): Boolean =
    generateSequence<Throwable>(this) { it.cause }.any { throwable ->
        throwable is EOFException ||
            (throwable is ProtocolException &&
                throwable.message?.contains("unexpected end of stream", ignoreCase = true) == true)
    }
