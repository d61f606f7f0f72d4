/*
 * Two byte limits as compile-time constants: 5 MiB = 5,242,880; 25 MiB = 26,214,400.
 */
package com.zendalia.deviceinfo.data

object ImageUploadLimits {

    const val MAXIMUM_BYTES: Long = 5 * 1024 * 1024

    const val MAXIMUM_SOURCE_BYTES: Long = 25 * 1024 * 1024
}
