/*
 * Keeps the latest accepted completion location, filtering offers by usability, window opening
 * time and capture order, and records whether it came from a task sample.
 */
package com.zendalia.deviceinfo.data.network

import java.time.Duration
import java.time.Instant

class DeliveryLocationWindow(private val openedAt: Instant? = null) {
    private var point: DeliveryCompletionLocation? = null
    private var timestamp: Instant? = null
    var fromTask = false
        private set

    fun offer(value: DeliveryCompletionLocation, taskSample: Boolean = false, now: Instant = Instant.now()): Boolean {
        if (!value.usable(now, 300L)) return false
        val captured = Instant.parse(value.capturedAt)
        // Only non-task samples are held to openedAt; a null openedAt accepts any capture time.
        if (!taskSample && openedAt != null && captured < openedAt) return false
        val timestamp = this.timestamp
        // A capture equal to the stored timestamp still passes.
        if (timestamp != null && captured < timestamp) return false
        // An equal point is accepted only when a non-task offer meets a task-sourced one, which
        // clears fromTask.
        if (value == point && (taskSample == fromTask || taskSample)) return false
        point = value
        this.timestamp = captured
        fromTask = taskSample
        return true
    }
    fun snapshot(now: Instant = Instant.now()): DeliveryCompletionLocation? = point?.takeIf { it.usable(now) }
    fun display(now: Instant): DeliveryCompletionLocation? = point?.takeIf { it.usable(now, 300L) }
    /**
     * For example, a task point captured at 10:00:00 with now at 10:00:45 gives 45; non-task
     * points give null.
     */
    fun recentSeconds(now: Instant): Int? =
        if (fromTask) timestamp?.let { Duration.between(it, now).seconds.toInt() } else null
}
