/*
 * Bound callback that runs top-level `openShipment` on the stored `StorePageView`. Because the
 * view travels as the receiver, the callback itself takes no arguments.
 */
package com.zendalia.deviceinfo.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// The Java reference base implements the raw Function type, which Kotlin reads as Function<Any?>.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class OpenShipmentReference(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        Class.forName("com.zendalia.deviceinfo.ui.StoreBusinessActionsKt"),
        "openShipment",
        "openShipment(Lcom/zendalia/deviceinfo/ui/StorePageView;)V",
        1
    ),
    Function0<Unit> {
    override fun invoke() = (receiver as StorePageView).openShipment()
}
