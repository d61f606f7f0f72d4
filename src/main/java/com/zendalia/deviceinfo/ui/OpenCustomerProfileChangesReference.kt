/*
 * Bound callback that runs top-level `openCustomerProfileChanges` with the stored `StorePageView`.
 * The owner is located by name on its file-level class, flagged by the trailing 1.
 */
package com.zendalia.deviceinfo.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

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
        openCustomerProfileChanges(receiver as StorePageView)
    }
}
