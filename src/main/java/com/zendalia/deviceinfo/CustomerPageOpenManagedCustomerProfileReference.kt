/*
 * Binds the file-level openManagedCustomerProfile function to one MainActivity as a three-argument
 * callback; the activity, which the signature puts first, comes from the bound receiver.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.CustomerEditData
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CustomerPageOpenManagedCustomerProfileReference(
    owner: MainActivity
) : FunctionReferenceImpl(3, owner, Class.forName("com.zendalia.deviceinfo.MainCustomerProfileRoutesKt"), "openManagedCustomerProfile", "openManagedCustomerProfile(Lcom/zendalia/deviceinfo/MainActivity;Lcom/zendalia/deviceinfo/ui/CustomerEditData;Lkotlin/jvm/functions/Function2;Lkotlin/jvm/functions/Function2;)V", 1), Function3<CustomerEditData, Function2<CustomerEditData, Function1<Result<CustomerEditData>, Unit>, Unit>, Function2<CustomerEditData, Function1<Result<Unit>, Unit>, Unit>, Unit> {
    /**
     * onSaved gets the edited data and a reporter for a Result<CustomerEditData>, and onFinished
     * gets the data and a reporter for a Result<Unit>; neither is called here, both pass through
     * in order.
     */
    override fun invoke(p1: CustomerEditData, p2: Function2<CustomerEditData, Function1<Result<CustomerEditData>, Unit>, Unit>, p3: Function2<CustomerEditData, Function1<Result<Unit>, Unit>, Unit>) {
        val customer = p1
        val onSaved = p2
        val onFinished = p3
        (receiver as MainActivity).openManagedCustomerProfile(customer, onSaved, onFinished)
    }
}
