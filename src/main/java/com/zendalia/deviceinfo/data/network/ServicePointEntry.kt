/*
 * Holds one service-point ledger record as plain strings, and kotlinx.serialization can encode and
 * decode it.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Amounts stay strings, and userId, employeeName, note and createdAt default to empty, so input
 * may omit them.
 */
@Serializable
data class ServicePointEntry(
    val id: String,
    val storeId: String,
    val userId: String = "",
    val employeeName: String = "",
    val businessDate: String,
    val eventType: String,
    val pointsDelta: String,
    val balanceAfter: String,
    val giftDelta: String,
    val paidDelta: String,
    val debtDelta: String,
    val note: String = "",
    val createdAt: String = ""
)
