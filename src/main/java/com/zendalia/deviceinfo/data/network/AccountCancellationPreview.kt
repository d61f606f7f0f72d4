package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/** 注销预览。 */
@Serializable
data class AccountCancellationPreview(
    val userId: String,
    val phone: String,
    val name: String,
    val stores: List<AccountCancellationStore>,
    val runningTaskCount: Long,
    val pendingReviewCount: Long,
    val unsettledPaymentCount: Long,
    val offlineSessionCount: Long
)
