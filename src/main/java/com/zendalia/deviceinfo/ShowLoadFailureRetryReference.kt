/*
 * Wraps the coordinator's loadData as a zero-argument callback, so a retry control reruns the
 * whole load; invoking casts the bound receiver back to the coordinator before calling it.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to BusinessOpeningCheckPageCoordinator.loadData, used as the retry action.
internal class ShowLoadFailureRetryReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    BusinessOpeningCheckPageCoordinator::class.java,
    "loadData",
    "loadData()V",
    0
), Function0<kotlin.Unit> {
    override fun invoke() {
        (receiver as BusinessOpeningCheckPageCoordinator).loadData()
    }
}
