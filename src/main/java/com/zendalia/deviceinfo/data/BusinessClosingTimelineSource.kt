/*
 * Declares the suspend sources a closing timeline draws on: statistics by store and key, today's
 * reviewed processes, tasks by key, and statistics records.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.BusinessStatisticsPayload
import com.zendalia.deviceinfo.data.network.BusinessStatisticsRecordsPayload
import com.zendalia.deviceinfo.data.network.StoreTaskPayload

interface BusinessClosingTimelineSource {
    suspend fun statistics(
        storeId: String,
        key: String,
    ): BusinessStatisticsPayload

    suspend fun reviewedToday(storeId: String): StoreCompletedProcessListData

    suspend fun task(key: String): StoreTaskPayload

    suspend fun tasks(key: String): List<StoreTaskPayload>

    /**
     * Takes a cursor, so records can be read in pages over repeated calls.
     */
    suspend fun records(
        storeId: String,
        key: String,
        cursor: String?,
    ): BusinessStatisticsRecordsPayload
}
