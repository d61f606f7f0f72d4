/*
 * Timeline status values, which closingTimelineStatus maps server status strings onto.
 */
package com.zendalia.deviceinfo.ui

enum class BusinessClosingTimelineStatus {
    REVIEWED,
    IN_PROGRESS,
    PENDING_REVIEW,
    NOT_STARTED,
    COMPLETED,
    CANCELLED,
}
