/*
 * Binds showEmployeeAttendancePage on one coordinator into a one-argument Function1 that takes the
 * employee whose attendance page should open.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.ManagedEmployee
import kotlin.jvm.internal.FunctionReferenceImpl

private class ShowEmployeeAttendancePageRef(owner: JobEmployeeManagementPageCoordinator) :
    FunctionReferenceImpl(
        1,
        owner,
        JobEmployeeManagementPageCoordinator::class.java,
        "showEmployeeAttendancePage",
        "showEmployeeAttendancePage(Lcom/zendalia/deviceinfo/ui/ManagedEmployee;)V",
        0
    ),
    Function1<ManagedEmployee, Any?> {
    /**
     * The employee passes through unchanged, and the receiver is always the constructor's owner,
     * so the cast holds.
     */
    override fun invoke(p1: ManagedEmployee) {
        (receiver as JobEmployeeManagementPageCoordinator).showEmployeeAttendancePage(p1)
    }
}
