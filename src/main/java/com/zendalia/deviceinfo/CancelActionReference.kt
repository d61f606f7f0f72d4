/*
 * Wraps the coordinator's requestClose as a zero-argument callback that a cancel control can hold;
 * invoking it casts the bound receiver back to the coordinator and calls requestClose.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to BusinessOpeningCheckPageCoordinator.requestClose, used as the cancel action.
internal class CancelActionReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    BusinessOpeningCheckPageCoordinator::class.java,
    "requestClose",
    "requestClose()V",
    0
), Function0<kotlin.Unit> {
    override fun invoke() {
        (receiver as BusinessOpeningCheckPageCoordinator).requestClose()
    }
}
