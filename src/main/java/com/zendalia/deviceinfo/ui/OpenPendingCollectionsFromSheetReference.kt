/*
 * Bound callback with the same target as `OpenPendingCollectionsReference`. It runs
 * `openPendingCollections` on the stored `StorePageView`, so both callbacks share that behaviour.
 */
package com.zendalia.deviceinfo.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// The Java reference base implements the raw Function type, which Kotlin reads as Function<Any?>.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class OpenPendingCollectionsFromSheetReference(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        Class.forName("com.zendalia.deviceinfo.ui.StorePendingPaymentActionsKt"),
        "openPendingCollections",
        "openPendingCollections(Lcom/zendalia/deviceinfo/ui/StorePageView;)V",
        1
    ),
    Function0<Unit> {
    override fun invoke() {
        (receiver as StorePageView).openPendingCollections()
    }
}
