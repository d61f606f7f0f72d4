/*
 * Reasons the opening check can fail: inventory, price or attendance.
 */
package com.zendalia.deviceinfo.ui

internal enum class BusinessOpeningCheckError {
    INVENTORY_REQUIRED,
    PRICE_INVALID,
    EMPLOYEE_ATTENDANCE_REQUIRED
}
