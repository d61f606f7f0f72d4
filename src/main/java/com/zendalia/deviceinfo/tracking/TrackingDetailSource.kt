/*
 * Supplies an identity pair and cursor-based TrackingPage results for a task.
 */
package com.zendalia.deviceinfo.tracking

interface TrackingDetailSource {
    suspend fun identity(): Pair<String, String?>
    suspend fun page(task: String, cursor: Long, includeBookkeeping: Boolean): TrackingPage
}
