/*
 * One changed field with display-ready before and after values.
 */
package com.zendalia.deviceinfo.ui

internal data class DeliveryReviewDifference(
    val key: String,
    val label: String,
    val before: String,
    val after: String,
)
