/*
 * Cycles through a deduplicated list of store reminders, advancing every 5000 time units. replace
 * installs a new list and keeps or re-picks the current item, restarting the interval when it
 * changes; tick, called with the clock, advances once the deadline passes.
 */
package com.zendalia.deviceinfo.ui

internal class StoreReminderRotation {
    var items: List<StoreReminder> = emptyList()
        private set

    var current: StoreReminder? = null
        private set

    private var nextAt = 0L

    fun replace(next: List<StoreReminder>, now: Long) {
        val previousItems = items
        val previousKey = current?.key
        val previousIndex = previousItems.indexOfFirst { it.key == previousKey }
        items = next.distinctBy { it.key }
        // Keep the current reminder if it survived; otherwise move on to the next surviving one after it.
        current = items.firstOrNull { it.key == previousKey } ?: let {
            // When no reminder was current, previousIndex is -1, so offset 0 scans the whole old
            // list.
            val offset = previousIndex + 1
            val afterPrevious = previousItems.drop(offset.coerceAtLeast(0))
            afterPrevious.firstNotNullOfOrNull { previous ->
                items.firstOrNull { reminder -> reminder.key == previous.key }
            } ?: items.firstOrNull()
        }
        if (current?.key != previousKey) nextAt = now + 5000
    }

    fun tick(now: Long, active: Boolean) {
        // While inactive the deadline keeps sliding, so on resuming the current reminder stays a
        // full interval.
        if (!active) {
            nextAt = now + 5000
            return
        }
        if (items.size > 1 && now >= nextAt) {
            val index = items.indexOfFirst { it.key == current?.key }
            current = items[(index + 1) % items.size]
            nextAt = now + 5000
        }
    }
}
