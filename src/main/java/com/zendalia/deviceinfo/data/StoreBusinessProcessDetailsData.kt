/*
 * Groups a business process with its purchase and delivery child processes.
 */
package com.zendalia.deviceinfo.data

data class StoreBusinessProcessDetailsData(
    val process: StoreBusinessProcessData,
    val purchaseProcesses: List<StoreChildProcessData>,
    val deliveryProcesses: List<StoreChildProcessData>
)
