/*
 * Suspending source for a business history page and its cursor-addressed records for a date and
 * tab.
 */
package com.zendalia.deviceinfo.data.network

interface BusinessHistorySource {
    suspend fun page(date: String, tab: String): BusinessHistoryPagePayload
    suspend fun records(date: String, tab: String, cursor: String): BusinessHistoryRecordsPayload
}
