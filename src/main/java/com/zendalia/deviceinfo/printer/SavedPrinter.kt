/*
 * A remembered printer. The paper width defaults to 58 mm when it is absent.
 */
package com.zendalia.deviceinfo.printer

import kotlinx.serialization.Serializable

@Serializable
data class SavedPrinter(
    val ip: String,
    val name: String,
    val paperWidthMm: Int = 58,
)
