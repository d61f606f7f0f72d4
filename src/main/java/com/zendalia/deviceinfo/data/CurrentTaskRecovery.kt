/*
 * Pairs a StoreTaskData with the id, name and role of its store.
 */
package com.zendalia.deviceinfo.data

data class CurrentTaskRecovery(
    val task: StoreTaskData,
    val storeId: String,
    val storeName: String,
    val storeRole: String,
)
