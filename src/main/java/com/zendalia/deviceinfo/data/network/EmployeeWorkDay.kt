/*
 * Serializable per-date record of delivery and purchase volumes, where worked may be null.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeWorkDay(
    val date: String,
    val worked: Boolean?,
    val remark: String,
    val delivery: EmployeeTaskVolume,
    val purchase: EmployeeTaskVolume
)
