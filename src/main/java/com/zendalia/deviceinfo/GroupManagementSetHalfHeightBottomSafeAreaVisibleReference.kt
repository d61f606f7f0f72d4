/*
 * Binds a MainActivity so a Boolean callback shows or hides its half-height bottom safe area,
 * forwarding the flag untouched.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class GroupManagementSetHalfHeightBottomSafeAreaVisibleReference(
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
