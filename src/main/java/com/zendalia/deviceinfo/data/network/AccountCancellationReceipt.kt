package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/** 注销申请回执。 */
@Serializable
data class AccountCancellationReceipt(
    val requestKey: String,
    val state: String,
    val submittedAt: String,
    val removableAt: String,
)
