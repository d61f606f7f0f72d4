/*
 * Serves the closing-timeline source by delegating to two repositories built over the same api
 * client and to the client's own task calls. Statistics records are always requested with a
 * STORE_BUSINESS template filter, passing the caller's cursor through for paging. Today's reviewed
 * list and the task data go straight to their sources.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.BusinessStatisticsFilter
import com.zendalia.deviceinfo.data.network.BusinessStatisticsPayload
import com.zendalia.deviceinfo.data.network.BusinessStatisticsRecordsPayload
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.StoreTaskPayload

internal class NetworkBusinessClosingTimelineSource(private val api: EggApiClient) : BusinessClosingTimelineSource {
    private val statisticsRepository = BusinessStatisticsRepository(api)
    private val completedRepository = StoreCompletedProcessRepository(api)

    override suspend fun records(storeId: String, key: String, cursor: String?): BusinessStatisticsRecordsPayload =
        statisticsRepository.records(storeId, key, BusinessStatisticsFilter(templateId = "STORE_BUSINESS"), cursor)

    override suspend fun statistics(storeId: String, key: String): BusinessStatisticsPayload =
        statisticsRepository.load(storeId, key)

    override suspend fun reviewedToday(storeId: String): StoreCompletedProcessListData =
        completedRepository.loadToday(storeId)

    /**
     * Passes true as the second argument to storeTasks and returns only the tasks list from the
     * response.
     */
    override suspend fun tasks(key: String): List<StoreTaskPayload> =
        api.storeTasks(key, true).tasks

    override suspend fun task(key: String): StoreTaskPayload =
        api.storeTask(key)
}
