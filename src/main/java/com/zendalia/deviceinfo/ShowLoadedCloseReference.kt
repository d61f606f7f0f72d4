/*
 * Holds the coordinator as bound receiver and calls its requestClose when invoked, taking no
 * arguments and returning nothing.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowLoadedCloseReference(receiver: Any) : FunctionReferenceImpl(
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
