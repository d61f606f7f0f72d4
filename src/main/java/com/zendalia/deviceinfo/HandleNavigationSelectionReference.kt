/*
 * Exposes the top-level handleNavigationSelection extension as a (NavigationItem) -> Unit value,
 * with the given MainActivity fixed as its receiver.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.NavigationItem

// Owner is the file facade of MainActivityNavigation.kt, which Kotlin cannot name directly
internal class HandleNavigationSelectionReference(activity: MainActivity) : kotlin.jvm.internal.FunctionReferenceImpl(1, activity, Class.forName("com.zendalia.deviceinfo.MainActivityNavigationKt"), "handleNavigationSelection", "handleNavigationSelection(Lcom/zendalia/deviceinfo/MainActivity;Lcom/zendalia/deviceinfo/ui/NavigationItem;)V", 1),
    (NavigationItem) -> Unit {
    /**
     * Each call forwards the chosen item to the same activity given at construction, and no state
     * is kept here.
     */
    override fun invoke(p1: NavigationItem) {
        (this.receiver as MainActivity).handleNavigationSelection(p1)
    }
}
