/*
 * Fetches a store's business-history data for a day from the source and refuses any response that
 * fails strict consistency checks. Every check either throws IllegalArgumentException through
 * require, or throws from a parser such as Instant.parse, UUID.fromString, toLong or toBigDecimal.
 * The repository's page call validates the overview and the first page of records together, while
 * its records call validates later pages. Both paths share validateHistoryScope, which ties the
 * response to the requested store, business day and time zone.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.BusinessHistoryPagePayload
import com.zendalia.deviceinfo.data.network.BusinessHistoryPayload
import com.zendalia.deviceinfo.data.network.BusinessHistoryPoint
import com.zendalia.deviceinfo.data.network.BusinessHistoryRecordsPayload
import com.zendalia.deviceinfo.data.network.BusinessHistorySource
import com.zendalia.deviceinfo.data.network.BusinessHistoryTask
import com.zendalia.deviceinfo.data.network.BusinessStatisticsRecord
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

class BusinessHistoryRepository(
    private val source: BusinessHistorySource,
) {
    /**
     * Checks the overview before the records, so a bad overview fails first. The repository
     * returns the payload unchanged when every check passes.
     */
    suspend fun page(store: String, date: String, tab: String): BusinessHistoryPagePayload {
        val payload = source.page(date, tab)
        validateOverview(store, date, payload.overview)
        // The records are checked against the overview's resolved date rather than the raw
        // request, so a blank request date must resolve to the same day in both parts. The empty
        // cursor marks this as the first page.
        validateRecords(store, payload.overview.date, tab, "", payload.page)
        // Both halves must describe the same snapshot, time zone and today.
        require(
            payload.overview.today == payload.page.today &&
                payload.overview.businessTimezone == payload.page.businessTimezone &&
                payload.overview.snapshotAt == payload.page.snapshotAt,
        )
        return payload
    }

    private fun validateOverview(storeId: String, requestedDate: String, overview: BusinessHistoryPayload) {
        validateHistoryScope(storeId, requestedDate, overview.storeId, overview.date, overview.today, overview.businessTimezone, overview.snapshotAt)
        // For example, processCount 3 allows unclosedCount 0 to 3.
        require(overview.processCount >= 0 && overview.unclosedCount in 0..overview.processCount)
        validatePoint(overview.opening, closing = false)
        validatePoint(overview.closing, closing = true)
        require(overview.employees.map { it.id }.distinct().size == overview.employees.size)
        require(overview.employees.all { it.id.toLong() > 0L && it.name.isNotBlank() })
        overview.remarks.forEach { Instant.parse(it.at) }
        // A day with no processes may carry no opening or closing time and no remarks.
        if (overview.processCount == 0) {
            require(overview.opening.at == null && overview.closing.at == null && overview.remarks.isEmpty())
        }
        // Any unclosed process forces the closing point to be RUNNING and to carry no values.
        if (overview.unclosedCount > 0) {
            require(overview.closing.source == "RUNNING" && overview.closing.values == null)
        }
        if (overview.opening.at != null && overview.closing.at != null) {
            require(!Instant.parse(overview.closing.at).isBefore(Instant.parse(overview.opening.at)))
        }
    }

    suspend fun records(
        store: String,
        date: String,
        tab: String,
        cursor: String,
    ): BusinessHistoryRecordsPayload {
        val payload = source.records(date, tab, cursor)
        validateRecords(store, date, tab, cursor, payload)
        return payload
    }

    private fun validateRecords(
        storeId: String,
        requestedDate: String,
        requestedTab: String,
        requestedCursor: String?,
        response: BusinessHistoryRecordsPayload,
    ) {
        require(requestedTab in setOf("STORE", "TASKS") && response.tab == requestedTab)
        validateHistoryScope(storeId, requestedDate, response.storeId, response.date, response.today, response.businessTimezone, response.snapshotAt)
        // The next cursor must move on. Returning the same cursor that was requested would make
        // the caller fetch that page again without end.
        require(response.nextCursor.isBlank() || response.nextCursor != requestedCursor)
        // Identity is the record id on STORE and the task key on TASKS.
        val identities = if (requestedTab == "STORE") response.records.map(BusinessStatisticsRecord::id) else response.tasks.map(BusinessHistoryTask::taskKey)
        // A page holds at most 50 unique, non-blank identities and can never exceed the reported
        // total.
        require(identities.size <= 50 && response.total >= identities.size && identities.all(String::isNotBlank) && identities.distinct().size == identities.size)
        // A non-blank next cursor is only allowed when this page has items.
        require(response.nextCursor.isBlank() || identities.isNotEmpty())
        when (requestedTab) {
            "STORE" -> {
                require(response.tasks.isEmpty())
                response.records.forEach { record ->
                    require(
                        record.category in setOf("RETAIL", "SHIPMENT", "OTHER", "DEPOSIT") &&
                            (record.kind == "BUSINESS" || record.category == "DEPOSIT" && record.kind == "INCOME") &&
                            record.amount.toBigDecimal() >= BigDecimal.ZERO,
                    )
                    // These calls are made only for their parse failures, so malformed numbers or
                    // timestamps throw.
                    record.kilograms.toBigDecimal()
                    record.amountDifference.toBigDecimal()
                    record.occurredAt?.let(Instant::parse)
                }
            }
            "TASKS" -> {
                require(response.records.isEmpty())
                response.tasks.forEach { task ->
                    UUID.fromString(task.taskKey)
                    UUID.fromString(task.businessKey)
                    // Numeric ids must parse as positive longs, and money amounts must parse as
                    // non-negative decimals.
                    require(task.number.toLong() > 0L && task.userId.toLong() > 0L && task.boxes >= 0L && task.taskType in setOf("DELIVERY", "PURCHASE") && task.status in setOf("PENDING", "IN_PROGRESS", "PENDING_REVIEW", "COMPLETED", "CANCELLED") && task.income.toBigDecimal() >= BigDecimal.ZERO && task.expense.toBigDecimal() >= BigDecimal.ZERO)
                    listOf(task.createdAt, task.startedAt, task.stoppedAt, task.completedAt).filterNotNull().forEach(Instant::parse)
                }
            }
        }
    }
}

/**
 * Resolves the response's day and checks it against the request and the business clock.
 */
fun validateHistoryScope(store: String, requested: String, actualStore: String, date: String, today: String, timezone: String, snapshotAt: String) {
    require(actualStore == store && store.toLong() > 0L)
    val zone = ZoneId.of(timezone)
    val business = LocalDate.parse(today)
    val page = LocalDate.parse(date)
    // The snapshot instant is converted to the business zone and must fall on today. For example,
    // 23:30Z in a zone eight hours ahead lands on the following local day.
    require(Instant.parse(snapshotAt).atZone(zone).toLocalDate() == business)
    // The page day may not lie after today and may not lie before the fixed lower bound.
    require(!page.isAfter(business) && !page.isBefore(LocalDate.of(2000, 1, 1)))
    // A blank requested date stands for the business day before today.
    require(page == if (requested.isBlank()) business.minusDays(1) else LocalDate.parse(requested))
}

private fun validatePoint(point: BusinessHistoryPoint, closing: Boolean) {
    // RUNNING is only valid for closing points, and LEGACY_INVENTORY is only valid for opening
    // points.
    require(point.source in if (closing) setOf("CAPTURED", "MISSING", "RUNNING") else setOf("CAPTURED", "LEGACY_INVENTORY", "MISSING"))
    point.at?.let(Instant::parse)
    // Values must be present exactly when the source is CAPTURED or LEGACY_INVENTORY. MISSING and
    // RUNNING points carry no values.
    require(point.values != null == point.source in setOf("CAPTURED", "LEGACY_INVENTORY"))
    point.values?.let { values ->
        require(point.at != null && values.currentBoxes.toLong() >= 0L && values.currentEmptyBoxes.toLong() >= 0L && listOf(values.currentLooseItems, values.cashBalance, values.wechatBalance, values.alipayBalance, values.otherBalance).all { it.toBigDecimal() >= BigDecimal.ZERO })
    }
}
