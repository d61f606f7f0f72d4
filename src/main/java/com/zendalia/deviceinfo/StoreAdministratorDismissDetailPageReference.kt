/*
 * Wraps a bound MainActivity as a no-argument callback whose invoke casts the stored receiver back
 * and dismisses its detail page.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StoreAdministratorDismissDetailPageReference(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "dismissDetailPage",
    "dismissDetailPage()V",
    0
), Function0<Unit> {
    override fun invoke() {
        (receiver as MainActivity).dismissDetailPage()
    }
}
