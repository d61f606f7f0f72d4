/*
 * Holds one delivery-estimate save request. Unless onlyAutomation is set, init rejects a zero or
 * negative interval or box count with IllegalArgumentException, so automation-only saves may carry
 * 0.
 */
package com.zendalia.deviceinfo.ui

/**
 * Delivery estimate values to save. Interval and boxes must be positive
 * unless only the automation setting changes.
 */
data class CustomerDeliveryEstimateDraft(
    val intervalDays: Int,
    val boxesPerDelivery: Int,
    val nextDeliveryDate: String? = null,
    val autoDeliveryEstimateEnabled: Boolean? = null,
    val onlyAutomation: Boolean = false
) {
    init {
        require(onlyAutomation || intervalDays > 0) { "预计送货间隔必须大于0" }
        require(onlyAutomation || boxesPerDelivery > 0) { "每次预计送货箱数必须大于0" }
    }
}
