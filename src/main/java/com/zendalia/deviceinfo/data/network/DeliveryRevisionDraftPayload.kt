/*
 * Serializable draft of a delivery revision holding box counts, a payment amount as text, and
 * optional handling choices and remarks.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoded, and default Json settings omit them when
 * encoded at their default values.
 */
@Serializable
data class DeliveryRevisionDraftPayload(
    val deliveredBoxes: Int,
    val returnedEmptyBoxes: Int,
    val paymentAmount: String,
    val emptyBoxHandling: String? = null,
    val amountHandling: String? = null,
    val emptyBoxRemark: String = "",
    val amountRemark: String = "",
    val completionRemark: String = "",
)
