/*
 * Turns help-feedback type and status codes into localized labels, and shows ISO-8601 instants as
 * local "yyyy-MM-dd HH:mm" text.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context

import com.zendalia.deviceinfo.R

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val HELP_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
/**
 * Same pattern as HELP_TIME_FORMAT, but internal so other code in the module can use it.
 */
internal val PHONE_HELP_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * Any unrecognized type, including an empty string, shows the opinion label.
 */
fun helpTypeLabel(context: Context, value: String): String = context.getString(
    when (value) {
        "HELP" -> R.string.help_feedback_help
        "PHONE_HELP" -> R.string.help_feedback_phone
        "RECHARGE_APPEAL" -> R.string.recharge_appeal_type
        else -> R.string.help_feedback_opinion
    }
)

/**
 * Unknown statuses display as open, the same as OPEN.
 */
fun helpStatusLabel(context: Context, value: String): String = context.getString(
    when (value) {
        "IN_PROGRESS" -> R.string.help_feedback_status_in_progress
        "OPEN" -> R.string.help_feedback_status_open
        "REPLIED" -> R.string.help_feedback_status_replied
        "CLOSED" -> R.string.help_feedback_status_closed
        else -> R.string.help_feedback_status_open
    }
)

// Falls back to the raw value when it is not a parseable ISO-8601 instant.
fun formatHelpTime(value: String): String = runCatching {
    // A Z-suffixed instant is shifted into the device's current zone, so a UTC+8 device shows it
    // eight hours later.
    Instant.parse(value)
        .atZone(ZoneId.systemDefault())
        .format(HELP_TIME_FORMAT)
}.getOrDefault(value)
