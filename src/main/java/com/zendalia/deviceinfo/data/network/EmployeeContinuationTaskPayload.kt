/*
 * Carries one task's key, type, status, version, user and store.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when a key is absent.
 */
@Serializable
data class EmployeeContinuationTaskPayload(
    val taskKey: String = "",
    val taskType: String = "",
    val status: String = "",
    val version: Long = 0,
    val userId: String = "",
    val storeId: String = "",
)
