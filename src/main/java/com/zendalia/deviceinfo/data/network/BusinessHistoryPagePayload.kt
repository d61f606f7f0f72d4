/*
 * Bundles a business history overview with one records page; both fields are required when
 * decoding.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class BusinessHistoryPagePayload(
    val overview: BusinessHistoryPayload,
    val page: BusinessHistoryRecordsPayload
)
