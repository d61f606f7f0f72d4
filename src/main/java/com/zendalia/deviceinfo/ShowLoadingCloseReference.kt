/*
 * The superclass arguments record arity zero, the owner class, the name requestClose and its JVM
 * signature; invoking calls requestClose on the bound coordinator.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowLoadingCloseReference(receiver: Any) : FunctionReferenceImpl(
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
