/*
 * Bound no-argument callback that calls `performPullRefresh` on the stored `StorePageView`. The
 * descriptor "()V" records no parameters and no return value.
 */
package com.zendalia.deviceinfo.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class PerformPullRefreshReference(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        StorePageView::class.java,
        "performPullRefresh",
        "performPullRefresh()V",
        0
    ),
    Function0<Unit> {
    override fun invoke() {
        (receiver as StorePageView).performPullRefresh()
    }
}
