/*
 * Orders completed temporary balance records by completion time, most recent first.
 */
package com.zendalia.deviceinfo.ui

import kotlin.comparisons.compareValues

internal class TemporaryBalancesByCompletedDesc : Comparator<CompletedTemporaryBalanceRecord> {
    /**
     * Swapping b and a makes larger epoch millis sort earlier.
     */
    override fun compare(a: CompletedTemporaryBalanceRecord, b: CompletedTemporaryBalanceRecord): Int =
        compareValues(b.completedAtEpochMillis, a.completedAtEpochMillis)
}
