/*
 * One store business process with ids, status, epoch-millis start and optional close times, and an
 * optional service-point account.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ServicePointAccount

data class StoreBusinessProcessData(
    val id: String,
    val processKey: String,
    val storeId: String,
    val status: String,
    val startedAtEpochMillis: Long,
    val closedAtEpochMillis: Long?,
    val servicePoints: ServicePointAccount? = null
)
