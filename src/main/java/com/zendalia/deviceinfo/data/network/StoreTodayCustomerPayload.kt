/*
 * Holds one customer record that kotlinx.serialization encodes and decodes, with each property
 * mapped to a field of the same name.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * The amount and completedAt values stay raw strings and are not parsed into numbers or times
 * here.
 */
@Serializable
data class StoreTodayCustomerPayload(
    val id: String,
    val kind: String,
    val customerId: String,
    val customerName: String,
    val operatorName: String,
    val boxes: Int,
    val emptyBoxes: Int,
    val amount: String,
    val completedAt: String
)
