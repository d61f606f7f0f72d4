/*
 * Wraps show on one StoreCompletedProcessPageCoordinator as a no-argument action; each invoke
 * calls show on that same coordinator.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowStoreCompletedProcessPageReference(
    owner: StoreCompletedProcessPageCoordinator
) : FunctionReferenceImpl(0, owner, StoreCompletedProcessPageCoordinator::class.java, "show", "show()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as StoreCompletedProcessPageCoordinator).show()
    }
}
