/*
 * Names the four kinds of group or customer selection a permission covers.
 */
package com.zendalia.deviceinfo.ui

enum class EmployeePermissionScope {
    DELIVERY_GROUPS,
    DELIVERY_CUSTOMERS,
    PURCHASE_GROUPS,
    PURCHASE_CUSTOMERS
}
