/*
 * Pairs a temporary balance record with the task data returned alongside it.
 */
package com.zendalia.deviceinfo.data

data class StoreTaskTemporaryBalanceResult(
    val record: StoreTaskTemporaryBalanceData,
    val task: StoreTaskData
)
