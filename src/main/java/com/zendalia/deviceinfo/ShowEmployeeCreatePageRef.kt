/*
 * Binds showEmployeeCreatePage on one coordinator into a zero-argument Function0 that can be
 * stored and invoked later.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

private class ShowEmployeeCreatePageRef(owner: JobEmployeeManagementPageCoordinator) :
    FunctionReferenceImpl(
        0,
        owner,
        JobEmployeeManagementPageCoordinator::class.java,
        "showEmployeeCreatePage",
        "showEmployeeCreatePage()V",
        0
    ),
    Function0<Any?> {
    /**
     * The receiver is the owner passed in, so the cast always succeeds.
     */
    override fun invoke() {
        (receiver as JobEmployeeManagementPageCoordinator).showEmployeeCreatePage()
    }
}
