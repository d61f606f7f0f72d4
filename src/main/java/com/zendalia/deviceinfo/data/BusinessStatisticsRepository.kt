/*
 * Fetches a store's business statistics and detail records through the API client and rejects any
 * response tied to another store or process key. The key from currentKey feeds load and records.
 * Each call checks identity with require, so a mismatch throws IllegalArgumentException instead of
 * returning data.
 */
@file:JvmName("BusinessStatisticsRepositoryKt")

package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.BusinessStatisticsFilter
import com.zendalia.deviceinfo.data.network.BusinessStatisticsPayload
import com.zendalia.deviceinfo.data.network.BusinessStatisticsRecordsPayload
import com.zendalia.deviceinfo.data.network.EggApiClient

import java.math.BigDecimal

class BusinessStatisticsRepository(
    private val api: EggApiClient,
) {
    suspend fun currentKey(storeId: String): String? {
        val payload = api.currentStoreBusinessProcess()
        val process = payload.businessProcess?.process ?: return null
        // A process for another store throws. Null means only that no business process is current.
        require(process.storeId == storeId)
        return process.processKey
    }

    suspend fun load(storeId: String, key: String): BusinessStatisticsPayload = api
        .storeBusinessStatistics(key)
        .also { value ->
            require(value.storeId == storeId && value.businessKey == key)
            // Summary invariants are enforced here too, so callers never receive a payload that
            // failed a check.
            validateBusinessStatistics(value)
        }

    suspend fun records(
        storeId: String,
        key: String,
        filter: BusinessStatisticsFilter?,
        cursor: String?,
    ): BusinessStatisticsRecordsPayload = api
        .storeBusinessStatisticsRecords(key, filter, cursor)
        .also { value ->
            require(value.storeId == storeId && value.businessKey == key)
            // Parsing rejects records whose numeric fields are malformed.
            value.records.forEach { record ->
                BigDecimal(record.amount)
                // The parsed values are discarded. A malformed string throws
                // NumberFormatException, which is an IllegalArgumentException like the require
                // failures.
                BigDecimal(record.kilograms)
                BigDecimal(record.amountDifference)
            }
        }
}

/*
 * Checks a statistics payload for internal consistency and throws IllegalArgumentException at the
 * first broken rule. Malformed numeric strings also throw, because NumberFormatException is a
 * subclass.
 */
fun validateBusinessStatistics(value: BusinessStatisticsPayload) {
    val summary = value.summary
    listOf(
        summary.income,
        summary.expense,
        summary.pendingReceivable,
        summary.pendingPayable,
        summary.currentPendingReceivable,
        summary.currentPendingPayable,
        summary.ledgerReceivable,
        summary.ledgerPayable,
    ).forEach { require(BigDecimal(it).signum() >= 0) }
    // compareTo ignores scale, so income 10.50 minus expense 3 matches net 7.5. equals would
    // reject that.
    require(BigDecimal(summary.income).subtract(BigDecimal(summary.expense)).compareTo(BigDecimal(summary.net)) == 0)
    require(summary.processCount == value.processes.size)
    require(summary.outboundBoxes >= 0L && summary.inboundBoxes >= 0L && summary.returnedEmptyBoxes >= 0L)
    // With 5 returned empty boxes, a net value from 0 to 5 passes and 6 throws.
    require(summary.netReturnedEmptyBoxes in 0L..summary.returnedEmptyBoxes)
    value.categories.forEach { category ->
        require(category.boxes >= 0L && category.emptyBoxes >= 0L)
        listOf(category.kilograms, category.income, category.expense).forEach {
            require(BigDecimal(it).signum() >= 0)
        }
    }
}
