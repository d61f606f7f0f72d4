package com.zendalia.deviceinfo.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class CalculateMaximumScrollReference(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        StorePageView::class.java,
        "calculateMaximumScroll",
        "calculateMaximumScroll()I",
        0
    ),
    Function0<Int> {
    override fun invoke(): Int {
        return (receiver as StorePageView).calculateMaximumScroll()
    }
}
