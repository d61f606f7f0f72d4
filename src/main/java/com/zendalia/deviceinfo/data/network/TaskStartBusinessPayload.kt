/*
 * Serializable record of a started task with its id, process key and start time.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class TaskStartBusinessPayload(val id: String, val processKey: String, val startedAt: String)
