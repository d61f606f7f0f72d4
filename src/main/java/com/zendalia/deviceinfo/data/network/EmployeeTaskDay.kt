/*
 * Holds a date with delivery and purchase volumes; a missing date decodes as an empty string.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeTaskDay(
    val date: String = "",
    val delivery: EmployeeTaskVolume,
    val purchase: EmployeeTaskVolume,
)
