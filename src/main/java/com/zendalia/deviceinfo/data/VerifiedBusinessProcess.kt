/*
 * Holds one store's business process snapshot along with its sync time, pending client request id
 * and last event id.
 */
package com.zendalia.deviceinfo.data

data class VerifiedBusinessProcess(
    val accountId: String,
    val storeId: String,
    val serverProcessId: String?,
    val processKey: String?,
    val status: String,
    val startedAt: String?,
    val closedAt: String?,
    val syncedAtEpochMillis: Long,
    val pendingClientRequestId: String?,
    val lastEventId: Long?
) {
    /**
     * A RUNNING status without a processKey still reads as not running.
     */
    val isRunning: Boolean
        get() = status == "RUNNING" && processKey != null
}
