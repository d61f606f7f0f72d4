/*
 * Holds a pending software update's id, its URL and whether it has already been offered.
 */
package com.zendalia.deviceinfo

data class PendingSoftwareUpdate(
    val id: Long,
    val url: String,
    val offered: Boolean,
)
