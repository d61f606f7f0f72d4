/*
 * Serializable task list wrapper; an absent tasks field decodes as empty.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreTaskListPayload(
    val tasks: List<StoreTaskPayload> = emptyList(),
)
