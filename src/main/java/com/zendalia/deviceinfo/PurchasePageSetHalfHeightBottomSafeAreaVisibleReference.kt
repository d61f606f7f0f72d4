/*
 * Wraps MainActivity.setHalfHeightBottomSafeAreaVisible as a Boolean callback bound to one
 * activity, so other code can show or hide that safe area without holding the activity.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PurchasePageSetHalfHeightBottomSafeAreaVisibleReference(
    private val owner: MainActivity
) : FunctionReferenceImpl(1, owner, MainActivity::class.java, "setHalfHeightBottomSafeAreaVisible", "setHalfHeightBottomSafeAreaVisible(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        val value = p1
        // The flag passes straight through, with no check or change on the way.
        owner.setHalfHeightBottomSafeAreaVisible(value)
    }
}
