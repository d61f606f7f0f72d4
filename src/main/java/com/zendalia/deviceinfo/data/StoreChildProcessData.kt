/*
 * Immutable record tying a child process key to a store and business process, stamped in epoch
 * milliseconds.
 */
package com.zendalia.deviceinfo.data

data class StoreChildProcessData(
    val id: String,
    val processKey: String,
    val storeId: String,
    val businessProcessId: String,
    val businessProcessKey: String,
    val createdAtEpochMillis: Long,
)
