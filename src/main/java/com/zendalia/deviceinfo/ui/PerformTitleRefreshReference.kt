/*
 * Bound no-argument callback that calls `performTitleRefresh` on the stored `StorePageView`. Its
 * name and descriptor match that member method.
 */
package com.zendalia.deviceinfo.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class PerformTitleRefreshReference(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        StorePageView::class.java,
        "performTitleRefresh",
        "performTitleRefresh()V",
        0
    ),
    Function0<Unit> {
    override fun invoke() {
        (receiver as StorePageView).performTitleRefresh()
    }
}
