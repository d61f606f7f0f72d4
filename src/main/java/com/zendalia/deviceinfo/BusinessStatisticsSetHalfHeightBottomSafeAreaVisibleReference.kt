/*
 * Binds a MainActivity so a Boolean callback toggles its half-height bottom safe area, passing the
 * flag through unchanged.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class BusinessStatisticsSetHalfHeightBottomSafeAreaVisibleReference(
    receiver: Any
) : FunctionReferenceImpl(
    1,
    receiver,
    MainActivity::class.java,
    "setHalfHeightBottomSafeAreaVisible",
    "setHalfHeightBottomSafeAreaVisible(Z)V",
    0
), Function1<Boolean, Unit> {
    override fun invoke(p0: Boolean) {
        (receiver as MainActivity).setHalfHeightBottomSafeAreaVisible(p0)
    }
}
