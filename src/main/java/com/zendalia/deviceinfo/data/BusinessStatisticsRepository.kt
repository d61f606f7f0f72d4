/*
 * Fetches a store's business statistics and detail records through the API client and rejects any
 * response tied to another store or process key. The key from currentKey feeds load and records.
 * Each call checks identity with require, so a mismatch throws IllegalArgumentException instead of
 * returning data.
 */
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
