/*
 * Binds the file-level updateBusinessHeaderForScroll function to one MainActivity as an Int-to-Int
 * callback.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StorePageUpdateBusinessHeaderForScrollReference(
    owner: MainActivity
) : FunctionReferenceImpl(1, owner, Class.forName("com.zendalia.deviceinfo.MainActivityNavigationKt"), "updateBusinessHeaderForScroll", "updateBusinessHeaderForScroll(Lcom/zendalia/deviceinfo/MainActivity;I)I", 1), Function1<Int, Int> {
    /**
     * The Int goes in as given, and the function's Int result comes back unchanged.
     */
    override fun invoke(p1: Int): Int {
        val value = p1
        return (receiver as MainActivity).updateBusinessHeaderForScroll(value)
    }
}
