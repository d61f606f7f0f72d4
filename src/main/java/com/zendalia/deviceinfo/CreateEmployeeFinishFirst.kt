/*
 * Wraps finishEmployeeCreation on one coordinator as a zero-argument Function0 callback that stays
 * bound to that instance.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

private class CreateEmployeeFinishFirst(owner: JobEmployeeManagementPageCoordinator) :
    FunctionReferenceImpl(
        0,
        owner,
        JobEmployeeManagementPageCoordinator::class.java,
        "finishEmployeeCreation",
        "finishEmployeeCreation()V",
        0
    ),
    Function0<Any?> {
    /**
     * The receiver is the owner given to the constructor, so the cast always holds.
     */
    override fun invoke() {
        (receiver as JobEmployeeManagementPageCoordinator).finishEmployeeCreation()
    }
}
