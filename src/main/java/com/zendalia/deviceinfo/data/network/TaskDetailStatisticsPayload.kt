/*
 * Serializable task statistics where goods, empty and cash may be null but completed may not.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TaskDetailStatisticsPayload(
    val goods: Long?,
    val empty: Long?,
    val cash: String?,
    val completed: Long
)
