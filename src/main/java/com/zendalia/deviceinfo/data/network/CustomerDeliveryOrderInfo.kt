/*
 * Carries one customer's place in a group's delivery order, with its version, an edit flag and
 * optional preview fields.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization may leave defaulted fields out of the input, but decoding fails if any
 * field without a default is missing.
 */
@Serializable
data class CustomerDeliveryOrderInfo(
    val customerId: String,
    val customerName: String,
    val groupId: String? = null,
    val groupName: String,
    val position: Int,
    val total: Int,
    val version: Long,
    val canEdit: Boolean,
    val beforeName: String? = null,
    val afterName: String? = null,
    val previewPosition: Int? = null,
    val changePendingReview: Boolean = false
)
