/*
 * Orders completed cards newest first by passing the arguments in reverse to compareValues. Cards
 * with equal millis compare as equal.
 */
package com.zendalia.deviceinfo.ui

internal class CompletedRecordsDescendingComparator :
    Comparator<TimedCompletedCard> {

    override fun compare(
        left: TimedCompletedCard,
        right: TimedCompletedCard
    ): Int =
        compareValues(
            right.completedAtEpochMillis,
            left.completedAtEpochMillis
        )
}
