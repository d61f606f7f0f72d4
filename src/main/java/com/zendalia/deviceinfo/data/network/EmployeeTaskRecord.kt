/*
 * Holds one employee task as serializable data: status, start and stop times as text, and order
 * and box counts.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * When decoding, startedAt and taskNumber may be absent and take their defaults, but every other
 * field is required.
 */
@Serializable
data class EmployeeTaskRecord(
    val taskKey: String,
    val taskType: String,
    val status: String,
    val startedAt: String? = null,
    val stoppedAt: String,
    val orders: Long,
    val boxes: Long,
    val taskNumber: String = ""
)
