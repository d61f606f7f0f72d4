/*
 * Exposes finishEmployeeCreation as a Function0 bound to a single coordinator, so the call can be
 * handed around as a callback.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

private class CreateEmployeeFinishSecond(owner: JobEmployeeManagementPageCoordinator) :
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
     * The receiver is the constructor's owner, so this cast cannot fail.
     */
    override fun invoke() {
        (receiver as JobEmployeeManagementPageCoordinator).finishEmployeeCreation()
    }
}
