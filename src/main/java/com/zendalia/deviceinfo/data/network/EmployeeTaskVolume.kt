/*
 * Serializable task, order and box counts, each zero when missing from input.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeTaskVolume(
    val tasks: Long = 0,
    val orders: Long = 0,
    val boxes: Long = 0,
)
