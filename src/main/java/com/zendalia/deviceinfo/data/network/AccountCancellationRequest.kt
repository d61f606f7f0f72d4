package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/** 账号注销申请请求。 */
@Serializable
data class AccountCancellationRequest(
    val clientRequestId: String,
    val receiptToken: String,
    val reason: String,
    val reasonDetail: String,
    val agreementVersion: String = "2026-09-11",
    val pendingOperationCount: Long,
)
