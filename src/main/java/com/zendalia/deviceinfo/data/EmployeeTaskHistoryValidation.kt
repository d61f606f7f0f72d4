/*
 * Checks employee task history responses against the request that produced them. A failed check
 * throws IllegalArgumentException from require, or a parse exception from java.time or UUID.
 * Statistics must list every day of the month up to today, newest first, with totals equal to the
 * daily sums. A page of records must match its paging arithmetic and its stop-time order. A
 * detail's task must match its record, and the record's counts are checked against either the
 * delivery closing data or the purchase receipts. validateRecord holds the per-record rules that
 * both records and detail rely on.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.EmployeeTaskDetail
import com.zendalia.deviceinfo.data.network.EmployeeTaskRecord
import com.zendalia.deviceinfo.data.network.EmployeeTaskRecords
import com.zendalia.deviceinfo.data.network.EmployeeTaskStatistics
import com.zendalia.deviceinfo.data.network.EmployeeTaskVolume
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID

internal fun EmployeeTaskVolume.validateVolume() {
    require(tasks >= 0L && orders >= 0L && boxes >= 0L)
}

internal fun EmployeeTaskStatistics.validateHistory(
    account: String,
    store: String,
    requestedMonth: String,
) {
    require(userId == account && storeId == store && (requestedMonth.isEmpty() || month == requestedMonth))
    // The result is thrown away; the call is there only so that an invalid zone ID throws.
    ZoneId.of(businessTimezone)
    val statisticsMonth = YearMonth.parse(month)
    val statisticsToday = LocalDate.parse(today)
    require(statisticsMonth <= YearMonth.from(statisticsToday) && missingStopCount >= 0L)
    // Expected days start at the earlier of the month's last day and today and step back to the
    // first of the month. For the current month, with today being the third, this gives the third,
    // second, first; a past month gives every day from the last to the first.
    val expectedDates = generateSequence(minOf(statisticsMonth.atEndOfMonth(), statisticsToday)) { it.minusDays(1) }
        .takeWhile { YearMonth.from(it) == statisticsMonth }
        .toList()
    val actualDates = days.map { LocalDate.parse(it.date) }
    require(actualDates == expectedDates)
    days.forEach { day ->
        day.delivery.validateVolume()
        day.purchase.validateVolume()
    }
    total.delivery.validateVolume()
    total.purchase.validateVolume()
    // Data class equality means each total must equal the sum of the daily values in tasks, orders
    // and boxes.
    require(
        total.delivery == EmployeeTaskVolume(
            tasks = days.sumOf { it.delivery.tasks },
            orders = days.sumOf { it.delivery.orders },
            boxes = days.sumOf { it.delivery.boxes },
        ),
    )
    require(
        total.purchase == EmployeeTaskVolume(
            tasks = days.sumOf { it.purchase.tasks },
            orders = days.sumOf { it.purchase.orders },
            boxes = days.sumOf { it.purchase.boxes },
        ),
    )
}

internal fun EmployeeTaskRecord.validateRecord(zone: ZoneId, date: String? = null) {
    // The parsed UUID is thrown away; the call only makes a malformed taskKey throw.
    UUID.fromString(taskKey)
    require(taskType in setOf("DELIVERY", "PURCHASE") && status in setOf("PENDING_REVIEW", "COMPLETED"))
    require(orders >= 0L && boxes >= 0L)
    val stopped = Instant.parse(stoppedAt)
    // startedAt is optional; when it is present it must not be later than stoppedAt.
    startedAt?.let { require(Instant.parse(it) <= stopped) }
    // The detail check passes no date, so there only the page-level checks tie the record to a
    // day.
    if (date != null) {
        require(stopped.atZone(zone).toLocalDate() == LocalDate.parse(date))
    }
}

internal fun EmployeeTaskRecords.validateHistory(
    account: String,
    store: String,
    requestedDate: String,
    type: String,
    requestedPage: Int,
) {
    require(
        userId == account &&
            storeId == store &&
            (requestedDate.isEmpty() || date == requestedDate),
    )
    require(
        LocalDate.parse(date) <= LocalDate.parse(today) &&
            taskType == type &&
            page == requestedPage &&
            pageSize == 20,
    )
    require(total >= 0L && missingStopCount >= 0L)
    require(records.size <= 20 && records.size.toLong() <= total)
    // With a total of 45, page 1 expects 20 records (45 is coerced down to 20), page 3 expects 45
    // − 40 = 5, and page 4 expects 0 (−15 is coerced up to 0).
    require(page >= 1 && records.size.toLong() == (total - (page - 1L) * 20).coerceIn(0L, 20L))
    // When no date was requested, the response must be for the server's today.
    require(requestedDate.isNotEmpty() || date == today)
    val timezone = ZoneId.of(businessTimezone)
    records.forEach { record ->
        record.validateRecord(timezone, date)
        require(type == "ALL" || record.taskType == type)
    }
    require(records.map { it.taskKey }.distinct().size == records.size)
    // Records run newest first by stop time; equal stop times are allowed.
    records.zipWithNext().forEach { (newer, older) ->
        require(Instant.parse(newer.stoppedAt) >= Instant.parse(older.stoppedAt))
    }
}

internal fun EmployeeTaskDetail.validateHistory(
    account: String,
    store: String,
    key: String,
) {
    require(userId == account && storeId == store && record.taskKey == key)
    require(task.taskKey == key && task.storeId == store && task.assignedUserId == account)
    require(task.taskType == record.taskType && task.status == record.status)
    val timezone = ZoneId.of(businessTimezone)
    record.validateRecord(timezone)
    // validateRecord has already limited taskType to two values, so the else branch covers
    // PURCHASE only.
    if (record.taskType == "DELIVERY") {
        val closing = requireNotNull(delivery)
        val closingData = closing.toDeliveryClosingData(account, store, key)
        require(closingData.completedOrders == record.orders && closingData.deliveredBoxes == record.boxes)
    } else {
        // A purchase has no delivery block, one receipt per counted order, and received boxes
        // summed as Long that must equal the record's boxes.
        require(delivery == null && receipts.size.toLong() == record.orders)
        require(receipts.all { it.record.taskKey == key })
        require(receipts.sumOf { it.record.receivedBoxes.toLong() } == record.boxes)
        require(receipts.map { it.record.receiptKey }.distinct().size == receipts.size)
    }
}
