/*
 * Holds one customer deposit refund record, with before and after values for deposit balance, task
 * cash and versions, for kotlinx.serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails unless every field is present.
 */
@Serializable
data class CustomerDepositRefundPayload(
    val id: String,
    val storeId: String,
    val customerId: String,
    val taskKey: String,
    val refundAmount: String,
    val depositBalanceBefore: String,
    val depositBalanceAfter: String,
    val taskCashBefore: String,
    val taskCashAfter: String,
    val balanceVersionBefore: Long,
    val balanceVersionAfter: Long,
    val taskVersionAfter: Long,
    val createdAt: String,
)
