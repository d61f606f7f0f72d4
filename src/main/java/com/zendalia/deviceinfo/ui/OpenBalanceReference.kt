/*
 * Bound callback that runs top-level `openBalance` on the stored `StorePageView`. The view is held
 * as the receiver, so callers invoke it with no arguments.
 */
package com.zendalia.deviceinfo.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// The Java reference base implements the raw Function type, which Kotlin reads as Function<Any?>.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class OpenBalanceReference(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        Class.forName("com.zendalia.deviceinfo.ui.StoreBusinessActionsKt"),
        "openBalance",
        "openBalance(Lcom/zendalia/deviceinfo/ui/StorePageView;)V",
        1
    ),
    Function0<Unit> {
    override fun invoke() = (receiver as StorePageView).openBalance()
}
