/*
 * Names which delivery-estimate field failed validation.
 */
package com.zendalia.deviceinfo.ui

enum class CustomerDeliveryEstimateError {
    INTERVAL_DAYS,
    BOXES_PER_DELIVERY
}
