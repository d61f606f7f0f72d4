/*
 * Holds one employee's arrived and not-arrived option views with a nullable selected status.
 */
package com.zendalia.deviceinfo.ui

import android.widget.TextView

internal data class BusinessOpeningAttendanceBinding(
    val employee: BusinessOpeningEmployeeAttendance,
    val arrivedOption: TextView,
    val notArrivedOption: TextView,
    var selectedStatus: Boolean?,
)
