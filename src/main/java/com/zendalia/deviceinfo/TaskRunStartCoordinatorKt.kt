/*
 * Start-flow predicates: realtime readiness needs both the connection flag and a per-business
 * repository check, and task detail opens only for non-delivery PENDING_REVIEW tasks.
 */
@file:JvmName("TaskRunStartCoordinatorKt")

package com.zendalia.deviceinfo

internal fun TaskRunStartCoordinator.isRealtimeReady(requestedBusinessKey: String, connected: Boolean): Boolean =
    connected && realtimeRepository.isRealtimeConnectedForBusiness(requestedBusinessKey)

fun shouldOpenTaskDetailAfterStart(taskType: String, status: String): Boolean =
    taskType != "DELIVERY" && status == "PENDING_REVIEW"
