/*
 * Wraps performMutation on one coordinator as a Function1, so a caller can pass in any
 * JobEmployeeMutation without holding the coordinator.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.JobEmployeeMutation
import kotlin.jvm.internal.FunctionReferenceImpl

private class PerformMutationRef(owner: JobEmployeeManagementPageCoordinator) :
    FunctionReferenceImpl(
        1,
        owner,
        JobEmployeeManagementPageCoordinator::class.java,
        "performMutation",
        "performMutation(Lcom/zendalia/deviceinfo/ui/JobEmployeeMutation;)V",
        0
    ),
    Function1<JobEmployeeMutation, Any?> {
    /**
     * The mutation is forwarded untouched; the receiver is the owner given at construction.
     */
    override fun invoke(p1: JobEmployeeMutation) {
        (receiver as JobEmployeeManagementPageCoordinator).performMutation(p1)
    }
}
