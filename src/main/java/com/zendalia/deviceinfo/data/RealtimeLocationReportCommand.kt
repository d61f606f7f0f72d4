/*
 * Carries one task's tracking status and its batch of location samples as a serializable report
 * command.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.TaskLocationSamplePayload
import kotlinx.serialization.Serializable

@Serializable
data class RealtimeLocationReportCommand(
    val taskKey: String,
    val trackingStatus: String,
    val samples: List<TaskLocationSamplePayload>,
)
