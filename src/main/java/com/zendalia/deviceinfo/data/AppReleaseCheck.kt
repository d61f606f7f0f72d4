/*
 * Holds the newest published release, if any, and whether updating is offered or required.
 */
package com.zendalia.deviceinfo.data

data class AppReleaseCheck(
    val latest: PublishedAppRelease?,
    val updateAvailable: Boolean,
    val updateRequired: Boolean,
)
