/*
 * Identifies each on/off permission that an employee can have.
 */
package com.zendalia.deviceinfo.ui

enum class EmployeePermissionToggle {
    DELIVERY,
    PURCHASE,
    STORE,
    EMPLOYEE_MANAGEMENT,
    PAYMENT_MANAGEMENT,
    STOCKTAKING,
    CUSTOMER_FINANCE_EDIT
}
