/*
 * Binds showLoadFailurePage on one coordinator into a zero-argument Function0 callback tied to
 * that instance.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

private class ShowLoadFailurePageRef(owner: JobEmployeeManagementPageCoordinator) :
    FunctionReferenceImpl(
        0,
        owner,
        JobEmployeeManagementPageCoordinator::class.java,
        "showLoadFailurePage",
        "showLoadFailurePage()V",
        0
    ),
    Function0<Any?> {
    /**
     * The receiver is the owner passed to the constructor, so this cast always succeeds.
     */
    override fun invoke() {
        (receiver as JobEmployeeManagementPageCoordinator).showLoadFailurePage()
    }
}
