/*
 * Serializable wrapper carrying a list of payment work item payloads.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * A payments field missing from the input decodes to an empty list.
 */
@Serializable
data class StorePendingPaymentListPayload(
    val payments: List<PurchaseEmptyBoxReleaseWorkItemPayload> = emptyList(),
)
