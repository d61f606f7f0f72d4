/*
 * Lets PurchaseListGroup values be saved through a plain Function1 bound to one
 * MainPageRestorationPreferences instance, which receives every group passed to invoke unchanged.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.PurchaseListGroup
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SavePurchaseGroupReference(
    receiver: Any
) : FunctionReferenceImpl(
    1,
    receiver,
    MainPageRestorationPreferences::class.java,
    "savePurchaseGroup",
    "savePurchaseGroup(Lcom/zendalia/deviceinfo/ui/PurchaseListGroup;)V",
    0
), Function1<PurchaseListGroup, Unit> {
    override fun invoke(p0: PurchaseListGroup) {
        (receiver as MainPageRestorationPreferences).savePurchaseGroup(p0)
    }
}
