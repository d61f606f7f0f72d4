/*
 * Makes a Boolean callback that sets the bound MainActivity's half-height bottom safe area
 * visibility to the given flag.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class JobEmployeeSetHalfHeightBottomSafeAreaVisibleReference(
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
