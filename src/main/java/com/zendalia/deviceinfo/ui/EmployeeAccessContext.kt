/*
 * The employee access of the screen a view lives on. Activities keep the access they were started
 * with, and every later change the session applies, in their intent's EMPLOYEE_ACCESS extra; this
 * walks from a view's context to its activity and reads that extra. A context outside an activity,
 * or a missing or unreadable extra, gives null.
 */
package com.zendalia.deviceinfo.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload
import com.zendalia.deviceinfo.data.network.parseEmployeeAccess

internal fun employeeAccessContext(context: Context): EmployeeAccessPayload? {
    var current: Context? = context
    while (current is ContextWrapper) {
        if (current is Activity) {
            return parseEmployeeAccess(current.intent?.getStringExtra("com.zendalia.deviceinfo.EMPLOYEE_ACCESS"))
        }
        current = current.baseContext
    }
    return null
}

/** The same lookup for callers that use the context as receiver. */
@JvmName("employeeAccessContextOf")
internal fun Context.employeeAccessContext(): EmployeeAccessPayload? = employeeAccessContext(this)
