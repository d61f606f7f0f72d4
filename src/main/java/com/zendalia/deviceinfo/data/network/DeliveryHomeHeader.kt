/*
 * Carries two boolean flags, an optional task and three Long counts as one serializable value.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates the serializer; currentTask may be null, while every
 * other field needs a value.
 */
@Serializable
data class DeliveryHomeHeader(
    val businessRunning: Boolean,
    val otherTaskRunning: Boolean,
    val currentTask: DeliveryHomeTask?,
    val pendingCount: Long,
    val pendingPaymentCount: Long,
    val completedCount: Long
)
