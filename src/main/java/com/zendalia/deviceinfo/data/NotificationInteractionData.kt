/*
 * Holds a notification's interactive part, deciding whether a poll answer may be submitted and
 * whether its results may be shown.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.NotificationOptionPayload
import com.zendalia.deviceinfo.data.network.NotificationResponsePayload
import com.zendalia.deviceinfo.data.network.NotificationResultsPayload

data class NotificationInteractionData(
    val type: String = "NONE",
    val pollMode: String = "SINGLE",
    val resultVisibility: String = "PRIVATE",
    val maxChoices: Int = 1,
    val closesAt: String? = null,
    val isClosed: Boolean = false,
    val options: List<NotificationOptionPayload> = emptyList(),
    val response: NotificationResponsePayload? = null,
    val results: NotificationResultsPayload? = null
) {
    /**
     * Empty sets and unknown keys fail; with maxChoices 2, a set of three keys fails the size
     * check.
     */
    fun canSubmit(keys: Set<String>) = type == "POLL" && !isClosed && response == null &&
        keys.size in 1..maxChoices && keys.all { key -> options.any { it.optionKey == key } }
    /**
     * Results appear only for public polls the user has already answered; otherwise this is null.
     */
    val visibleResults
        get() = results.takeIf {
            type == "POLL" && resultVisibility == "PUBLIC" && response != null
        }
}
