/*
 * Bound callback that runs top-level `openCustomerProfileChanges` with the stored `StorePageView`.
 * The owner is located by name on its file-level class, flagged by the trailing 1.
 */
package com.zendalia.deviceinfo.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// The Java reference base implements the raw Function type, which Kotlin reads as Function<Any?>.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class OpenCustomerProfileChangesReference(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        Class.forName("com.zendalia.deviceinfo.ui.StoreCustomerProfileChangeActionsKt"),
        "openCustomerProfileChanges",
        "openCustomerProfileChanges(Lcom/zendalia/deviceinfo/ui/StorePageView;)V",
        1
    ),
    Function0<Unit> {
    override fun invoke() {
        (receiver as StorePageView).openCustomerProfileChanges()
    }
}
