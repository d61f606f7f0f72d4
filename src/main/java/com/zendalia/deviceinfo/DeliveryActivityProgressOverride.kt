package com.zendalia.deviceinfo

/**
 * 客户级任务进度快照。
 *
 * completedCustomerCount / targetCustomerCount 为已完成客户数与目标客户数，
 * progress 为任务总进度。
 */
data class DeliveryActivityProgressOverride(
    val taskKey: String,
    val completedCustomerCount: Int,
    val targetCustomerCount: Int,
    val progress: Int,
    val activityStage: String,
)
