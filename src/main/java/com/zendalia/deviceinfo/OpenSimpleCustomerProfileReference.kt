/*
 * Binds the file-level openSimpleCustomerProfile function to one MainActivity as a three-argument
 * callback, with the activity, which the signature puts first, taken from the bound receiver.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.StoreCustomerSummary
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenSimpleCustomerProfileReference(
    owner: MainActivity
) : FunctionReferenceImpl(3, owner, Class.forName("com.zendalia.deviceinfo.MainCustomerProfileRoutesKt"), "openSimpleCustomerProfile", "openSimpleCustomerProfile(Lcom/zendalia/deviceinfo/MainActivity;Lcom/zendalia/deviceinfo/data/StoreCustomerDetail;Ljava/util/Set;Lkotlin/jvm/functions/Function1;)V", 1), Function3<StoreCustomerDetail, Set<String>, Function1<StoreCustomerSummary, Unit>, Unit> {
    /**
     * The customer detail, the set of tag strings and the onSelected callback, which receives a
     * StoreCustomerSummary, pass through unchanged; onSelected is not called here.
     */
    override fun invoke(p1: StoreCustomerDetail, p2: Set<String>, p3: Function1<StoreCustomerSummary, Unit>) {
        val customer = p1
        val tags = p2
        val onSelected = p3
        (receiver as MainActivity).openSimpleCustomerProfile(customer, tags, onSelected)
    }
}
