/*
 * Holds a serializable network payload describing an empty-box release purchase, with customer,
 * task version, box count and optional prepayment details.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, taking null or "NONE" instead.
 */
@Serializable
data class PurchaseEmptyBoxReleasePayload(
    val id: String,
    val taskKey: String,
    val customerId: String,
    val clientRequestId: String,
    val emptyBoxes: Int,
    val prepaymentAmount: String,
    val prepaymentMethod: String? = null,
    val prepaymentStatus: String = "NONE",
    val taskVersion: Long,
    val createdAt: String,
    val prepaymentPayer: String? = null,
)
