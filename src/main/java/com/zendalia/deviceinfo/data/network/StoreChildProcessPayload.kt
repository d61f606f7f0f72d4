/*
 * Describes a store child process record for kotlinx serialization, with string fields and an
 * optional nested task.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Because task defaults to null, input without a task field still decodes.
 */
@Serializable
data class StoreChildProcessPayload(
    val id: String,
    val processKey: String,
    val storeId: String,
    val businessProcessId: String,
    val businessProcessKey: String,
    val createdByUserId: String,
    val clientRequestId: String,
    val createdAt: String,
    val task: StoreTaskPayload? = null,
)
