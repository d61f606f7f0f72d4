/*
 * Validates and assembles a store's closing-day business data, fetched through a
 * BusinessClosingTimelineSource. records checks one page of statistics records against the
 * requested store and business key. employees fetches reviewed processes and tasks in parallel,
 * then fetches the missing reviewed tasks and per-business statistics, with at most three source
 * calls running at once. It checks each task against its single matching statistics process and
 * returns the business date's processes, newest first. Malformed data fails through require with
 * IllegalArgumentException. A changed active business or a non-running business throws
 * BusinessClosingTimelineChangedException instead.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.BusinessStatisticsPayload
import com.zendalia.deviceinfo.data.network.BusinessStatisticsProcess
import com.zendalia.deviceinfo.data.network.BusinessStatisticsRecord
import com.zendalia.deviceinfo.data.network.BusinessStatisticsRecordsPayload
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.StoreTaskPayload
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class BusinessClosingTimelineRepository internal constructor(
    private val source: BusinessClosingTimelineSource
) {
    /**
     * The public constructor wraps an EggApiClient in the network source.
     */
    constructor(api: EggApiClient) : this(NetworkBusinessClosingTimelineSource(api))

    suspend fun records(storeId: String, businessKey: String, cursor: String?): BusinessStatisticsRecordsPayload {
        val payload = source.records(storeId, businessKey, cursor)
        require(payload.storeId == storeId && payload.businessKey == businessKey)
        // A response for another store or key fails require. A different active key or a
        // non-RUNNING status means the business itself changed, so that case gets its own
        // exception.
        if (
            payload.activeBusinessKey != businessKey ||
            payload.status != "RUNNING"
        ) {
            throw BusinessClosingTimelineChangedException()
        }
        // Parsed only to reject malformed values.
        ZoneId.of(payload.businessTimezone)
        Instant.parse(payload.snapshotAt)
        // total may exceed the page size because a page can be partial. Each record needs a unique
        // id and must not be DELIVERY or PURCHASE. It must be BUSINESS kind or DEPOSIT INCOME,
        // with a non-negative amount. It must belong to this business key, unless it is a
        // historical DEPOSIT INCOME record. For example, a historical DEPOSIT INCOME record from
        // another key passes, while a DEPOSIT BUSINESS record from another key fails.
        require(
            payload.total >= payload.records.size &&
                payload.records.map(BusinessStatisticsRecord::id).distinct().size == payload.records.size &&
                payload.records.all { record ->
                    val businessRecord = record.category == "DELIVERY" || record.category == "PURCHASE"
                    val currentBusinessRecord = record.businessKey == businessKey
                    val historicalCapitalChange = record.historical &&
                        record.category == "DEPOSIT" &&
                        record.kind == "INCOME"
                    val valid = !businessRecord &&
                        (currentBusinessRecord || historicalCapitalChange) &&
                        (record.kind == "BUSINESS" ||
                            (record.category == "DEPOSIT" && record.kind == "INCOME")) &&
                        BigDecimal(record.amount).signum() >= 0
                    // kilograms and amountDifference are parsed only for records that passed, so a
                    // malformed number throws NumberFormatException.
                    if (valid) {
                        BigDecimal(record.kilograms)
                        BigDecimal(record.amountDifference)
                    }
                    valid
                }
        )
        return payload
    }

    suspend fun employees(storeId: String, businessKey: String): BusinessClosingEmployeeTimeline = coroutineScope {
        val reviewedDeferred = async { source.reviewedToday(storeId) }
        val unfinishedDeferred = async { source.tasks(businessKey) }
        // reviewed is awaited first. If its store check fails, coroutineScope cancels the pending
        // tasks call.
        val reviewed = reviewedDeferred.await()
        require(reviewed.storeId == storeId)
        val unfinished = unfinishedDeferred.await()
        unfinished.forEach { task ->
            validateTaskScope(task, storeId)
        }
        val reviewedKeys = reviewed.processes.map(StoreCompletedProcessSummaryData::taskKey).toSet()
        // Completed or cancelled tasks are kept only when their key appears among today's reviewed
        // processes.
        val unfinishedProcessTasks = unfinished.filter {
            it.status in unfinishedStatuses || it.taskKey in reviewedKeys
        }
        val processTasks = unfinishedProcessTasks
            .associateBy { it.taskKey }
            .toMutableMap()
        // One semaphore is shared by both fan-outs below, so at most three source calls run
        // concurrently.
        val limiter = Semaphore(3)
        // Reviewed keys missing from the filtered tasks are fetched one by one. Each result must
        // echo the requested key.
        processTasks += (reviewedKeys - processTasks.keys)
            .map { taskKey ->
                async {
                    limiter.withPermit {
                        source.task(taskKey).also { task ->
                            validateTaskScope(task, storeId)
                            require(task.taskKey == taskKey)
                        }
                    }
                }
            }
            .awaitAll()
            .associateBy { it.taskKey }
        // The active businessKey is always added, so its snapshot is checked even with no tasks.
        // This also makes statistics non-empty for maxBy below.
        val relevantBusinessKeys =
            (processTasks.values.map(StoreTaskPayload::businessProcessKey) + businessKey).distinct()
        val statistics = relevantBusinessKeys
            .map { sourceKey ->
                async {
                    limiter.withPermit {
                        source.statistics(storeId, sourceKey).also { payload ->
                            validateSnapshot(payload, storeId, sourceKey, businessKey, reviewed)
                        }
                    }
                }
            }
            .awaitAll()
            .associateBy(BusinessStatisticsPayload::businessKey)
        val items = mutableListOf<BusinessClosingEmployeeProcess>()
        processTasks.values.forEach { task ->
            val processes = statistics.getValue(task.businessProcessKey).processes.filter {
                it.taskKey == task.taskKey
            }
            // Zero or several matching processes mean the statistics no longer line up with the
            // task.
            val process = processes.singleOrNull()
                ?: throw BusinessClosingTimelineChangedException()
            require(
                process.taskType == task.taskType &&
                    process.userId == task.assignedUserId
            )
            validateProcessAmounts(process)
            // A COMPLETED process is kept only if completedAt falls on businessDate in the
            // business timezone. For example, a completion at 23:30 on the previous local day
            // yields null. CANCELLED processes are dropped.
            val item = when (process.status) {
                in unfinishedStatuses -> BusinessClosingEmployeeProcess(task, process)
                "COMPLETED" -> process.completedAt
                    ?.let { Instant.parse(it).atZone(reviewed.businessTimezone).toLocalDate() }
                    ?.takeIf { it == reviewed.businessDate }
                    ?.let { BusinessClosingEmployeeProcess(task, process) }
                "CANCELLED" -> null
                else -> throw IllegalArgumentException("Unsupported closing task status")
            }
            if (item != null) items += item
        }
        BusinessClosingEmployeeTimeline(
            businessDate = reviewed.businessDate,
            businessTimezone = reviewed.businessTimezone.id,
            snapshotAt = statistics.values.maxBy { Instant.parse(it.snapshotAt) }.snapshotAt,
            processes = items.sortedWith(
                compareByDescending<BusinessClosingEmployeeProcess> {
                    // Processes sort by start time, falling back to task creation time, with ties
                    // broken by taskKey descending.
                    Instant.parse(it.statistics.startedAt ?: it.task.createdAt)
                }.thenByDescending { it.task.taskKey }
            )
        )
    }

    private fun validateTaskScope(task: StoreTaskPayload, storeId: String) {
        require(
            task.storeId == storeId &&
                task.businessProcessKey.isNotBlank() &&
                task.taskKey.isNotBlank() &&
                task.taskType in setOf("DELIVERY", "PURCHASE") &&
                (task.status in unfinishedStatuses || task.status in setOf("COMPLETED", "CANCELLED"))
        )
        Instant.parse(task.createdAt)
    }

    private fun validateSnapshot(
        value: BusinessStatisticsPayload,
        storeId: String,
        sourceKey: String,
        activeKey: String,
        reviewed: StoreCompletedProcessListData
    ) {
        require(
            value.storeId == storeId &&
                value.businessKey == sourceKey &&
                value.businessTimezone == reviewed.businessTimezone.id
        )
        validateBusinessStatistics(value)
        // && binds tighter than ||, so only the active business must be RUNNING; other source
        // businesses may be closed. Every snapshot must still name the same active key and fall on
        // the reviewed business date.
        if (
            value.activeBusinessKey != activeKey ||
            sourceKey == activeKey &&
            value.status != "RUNNING" ||
            Instant.parse(value.snapshotAt)
                .atZone(reviewed.businessTimezone)
                .toLocalDate() != reviewed.businessDate
        ) {
            throw BusinessClosingTimelineChangedException()
        }
    }

    private fun validateProcessAmounts(value: BusinessStatisticsProcess) {
        require(
            value.boxes >= 0 &&
                BigDecimal(value.income).signum() >= 0 &&
                BigDecimal(value.expense).signum() >= 0
        )
    }

    private companion object {
        /**
         * Statuses of tasks still open; with COMPLETED and CANCELLED they form the accepted set.
         */
        val unfinishedStatuses = setOf("PENDING", "IN_PROGRESS", "PENDING_REVIEW")
    }
}
