/*
 * The two fixed kinds a pending task assignment can take: delivery or purchase.
 */
package com.zendalia.deviceinfo.ui

enum class PendingTaskAssignmentType {
    DELIVERY,
    PURCHASE
}
