/*
 * Wraps the coordinator's requestClose as a zero-argument callback; invoking casts the bound
 * receiver to the coordinator, so any other receiver type fails with a cast error.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowLoadFailureCloseReference(receiver: Any) : FunctionReferenceImpl(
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
