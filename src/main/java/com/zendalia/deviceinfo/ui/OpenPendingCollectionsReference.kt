/*
 * Bound callback that runs top-level `openPendingCollections` with the stored `StorePageView`.
 */
package com.zendalia.deviceinfo.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// The Java reference base implements the raw Function type, which Kotlin reads as Function<Any?>.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class OpenPendingCollectionsReference(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        Class.forName("com.zendalia.deviceinfo.ui.StorePendingPaymentActionsKt"),
        "openPendingCollections",
        "openPendingCollections(Lcom/zendalia/deviceinfo/ui/StorePageView;)V",
        1
    ),
    Function0<Unit> {
    /**
     * The receiver cast happens on every call, so a receiver that is not a `StorePageView`, null
     * included, fails only when invoked.
     */
    override fun invoke() {
        (receiver as StorePageView).openPendingCollections()
    }
}
