/*
 * Appends the next page of employee task history to the records already held, throwing
 * IllegalArgumentException if the page's query fields differ, it skips or repeats a page, it
 * duplicates a task key, it exceeds the total or it breaks newest-first stop order.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.EmployeeTaskRecord
import com.zendalia.deviceinfo.data.network.EmployeeTaskRecords
import java.time.Instant

internal fun EmployeeTaskRecords.appendHistoryPage(
    next: EmployeeTaskRecords
): EmployeeTaskRecords {
    require(
        next.userId == userId &&
            next.storeId == storeId &&
            next.date == date &&
            next.today == today &&
            next.taskType == taskType &&
            next.businessTimezone == businessTimezone &&
            next.total == total &&
            next.missingStopCount == missingStopCount &&
            next.pageSize == PAGE_SIZE &&
            next.page == page + 1
    )
    // With 20 records per page, page 3 is accepted only when exactly 40 records are already held.
    require(
        records.size.toLong() == (next.page - 1L) * PAGE_SIZE &&
            next.records.isNotEmpty()
    )
    val combined = records + next.records
    require(
        combined.size <= total &&
            combined.map(EmployeeTaskRecord::taskKey).distinct().size == combined.size
    )
    // Each stop time must be no earlier than the stop time that follows it.
    combined.zipWithNext().forEach { (current, newer) ->
        require(Instant.parse(current.stoppedAt) >= Instant.parse(newer.stoppedAt))
    }
    // The result takes its page number and other fields from the newer page.
    return next.copy(records = combined)
}

private const val PAGE_SIZE = 20
