/*
 * Serializable page of quick-match results for one query.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any field without a default is missing.
 */
@Serializable
data class QuickMatchPage(
    val storeId: String,
    val userId: String,
    val customerType: String,
    val query: String,
    val total: Int,
    val items: List<QuickMatch>,
    // 可选字段，缺省为空字符串
    val nextCursor: String = "",
    val mode: String = "",
)
