/*
 * Serializable snapshot of one store's employees and its delivery and purchase task assignment
 * policies for a business date.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only storeId lacks a default, so decoding input that omits any other field still succeeds.
 */
@Serializable
data class StoreJobEmployeeStatePayload(
    val storeId: String,
    val businessDate: String = "",
    val employees: List<StoreEmployeePayload> = emptyList(),
    val deliveryTaskAssignment: StoreTaskAssignmentPolicyPayload = StoreTaskAssignmentPolicyPayload(),
    val purchaseTaskAssignment: StoreTaskAssignmentPolicyPayload = StoreTaskAssignmentPolicyPayload(),
    val initialPasswordSet: Boolean? = null,
)
