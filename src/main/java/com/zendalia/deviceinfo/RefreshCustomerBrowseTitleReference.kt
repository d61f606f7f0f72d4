@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds the file-level refreshCustomerBrowseTitle function to one MainActivity as a no-argument
 * action, so callers can refresh that title without an activity reference.
 */
internal class RefreshCustomerBrowseTitleReference(
    owner: MainActivity
) : FunctionReferenceImpl(0, owner, Class.forName("com.zendalia.deviceinfo.MainActivityNavigationKt"), "refreshCustomerBrowseTitle", "refreshCustomerBrowseTitle(Lcom/zendalia/deviceinfo/MainActivity;)V", 1), Function0<Unit> {
    override fun invoke() {
        (receiver as MainActivity).refreshCustomerBrowseTitle()
    }
}
