/*
 * Reads the employee access the main screen keeps in its intent (the EMPLOYEE_ACCESS extra that
 * SessionNavigation writes and MainActivity.applySessionNavigation updates) from any context that
 * wraps that activity, and answers the store page's two questions about it: whether the user is an
 * employee rather than the owner, and whether the user may manage this store's payments.
 */
package com.zendalia.deviceinfo.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload
import com.zendalia.deviceinfo.data.network.parseEmployeeAccess

private const val EMPLOYEE_ACCESS_EXTRA = "com.zendalia.deviceinfo.EMPLOYEE_ACCESS"

/**
 * Null when the context belongs to no activity, the extra is missing or holds "{}" (no access).
 */
internal fun Context.employeeAccessContext(): EmployeeAccessPayload? =
    parseEmployeeAccess(findHostActivity()?.intent?.getStringExtra(EMPLOYEE_ACCESS_EXTRA))

@JvmName("employeeAccessContextOf")
internal fun employeeAccessContext(context: Context): EmployeeAccessPayload? =
    context.employeeAccessContext()

// An access that is not the owner's is an employee's; no access at all is not an employee context.
internal fun isEmployeeContext(context: Context): Boolean =
    employeeAccessContext(context)?.isOwner == false

/**
 * Payment actions need allowed access for exactly this store, not limited to task continuation,
 * with a live PAYMENT_MANAGEMENT grant (the owner always has it).
 */
internal fun canManageStorePayments(context: Context, storeId: String): Boolean {
    val access = employeeAccessContext(context) ?: return false
    return storeId.isNotBlank() &&
        access.storeId == storeId &&
        access.isAllowed &&
        !access.onlyTaskContinuation &&
        access.hasLive("PAYMENT_MANAGEMENT")
}

private fun Context.findHostActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findHostActivity()
    else -> null
}
