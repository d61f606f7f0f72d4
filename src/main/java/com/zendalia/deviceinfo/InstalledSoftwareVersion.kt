/*
 * Holds an installed software version name paired with its build number.
 */
package com.zendalia.deviceinfo

data class InstalledSoftwareVersion(
    val versionName: String,
    val buildNumber: Long,
)
