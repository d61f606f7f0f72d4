/*
 * Binds setHalfHeightBottomSafeAreaVisible to one MainActivity as a Boolean callback, reaching the
 * activity through the inherited receiver rather than a stored field.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StorePageSetHalfHeightBottomSafeAreaVisibleReference(
    owner: MainActivity
) : FunctionReferenceImpl(1, owner, MainActivity::class.java, "setHalfHeightBottomSafeAreaVisible", "setHalfHeightBottomSafeAreaVisible(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        val value = p1
        (receiver as MainActivity).setHalfHeightBottomSafeAreaVisible(value)
    }
}
