/*
 * Pairs a store task payload with its business statistics process data.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.BusinessStatisticsProcess
import com.zendalia.deviceinfo.data.network.StoreTaskPayload

data class BusinessClosingEmployeeProcess(
    val task: StoreTaskPayload,
    val statistics: BusinessStatisticsProcess,
)
