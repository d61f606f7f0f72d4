/*
 * Two customer priority levels, with NORMAL before URGENT in ordinal order.
 */
package com.zendalia.deviceinfo.ui

enum class PurchaseCustomerPriority {
    NORMAL,
    URGENT
}
