/*
 * Wraps a bound MainActivity as a no-argument callback that casts the receiver back and dismisses
 * its detail page.
 */
package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

private class MainActivityCreateAppShell170(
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
