/*
 * Shared helpers for notification UI text: one builds the short status header for an interaction,
 * the other formats timestamps for display.
 */
@file:JvmName("NotificationInteractionContentViewKt")

package com.zendalia.deviceinfo.ui

import android.content.Context

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.NotificationInteractionData

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

fun Context.notificationInteractionLabel(data: NotificationInteractionData): String {
    val base = getString(if (data.type == "CONSENT") R.string.notification_consent else R.string.notification_poll)
    // A decision of AGREE or DISAGREE names the answer; any other decision yields null and falls
    // through to the checks below.
    val status = data.response?.let {
        when (it.decision) {
            "AGREE" -> getString(R.string.notification_agreed)
            "DISAGREE" -> getString(R.string.notification_disagreed)
            else -> null
        }
    } ?: if (data.response != null) {
        getString(R.string.notification_voted)
    } else if (data.isClosed) {
        getString(R.string.notification_ended)
    } else if (data.type == "CONSENT") {
        getString(R.string.notification_waiting_consent)
    } else {
        getString(R.string.notification_waiting_vote)
    }
    // Adds the ended marker only next to an answer status. An unanswered closed interaction
    // already reads ended, so it is not repeated.
    val closed = if (data.isClosed && data.response != null) " · ${getString(R.string.notification_ended)}" else ""
    return "$base · $status$closed"
}

/**
 * Parses an ISO-8601 instant and shows it in the device's zone; input that cannot be parsed is
 * returned unchanged.
 */
fun notificationTime(value: String): String =
    runCatching {
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(value))
    }.getOrDefault(value)
