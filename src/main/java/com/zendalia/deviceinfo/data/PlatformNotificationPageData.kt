/*
 * Pairs a page's notification list with a nullable nextCursor string.
 */
package com.zendalia.deviceinfo.data

data class PlatformNotificationPageData(
    val items: List<PlatformNotificationData>,
    val nextCursor: String?,
)
