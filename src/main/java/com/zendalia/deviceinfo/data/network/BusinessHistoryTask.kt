/*
 * Holds one task record from a business's history, which kotlinx.serialization builds from
 * serialized data.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Fields with default values may be missing from the input without failing decoding; a missing
 * timestamp then stays null.
 */
@Serializable
data class BusinessHistoryTask(
    val taskKey: String,
    val number: String,
    val businessKey: String,
    val createdAt: String,
    val taskType: String,
    val status: String,
    val userId: String,
    val userName: String,
    val startedAt: String? = null,
    val stoppedAt: String? = null,
    val completedAt: String? = null,
    val boxes: Long,
    val income: String,
    val expense: String,
    val taskNumber: String = ""
)
