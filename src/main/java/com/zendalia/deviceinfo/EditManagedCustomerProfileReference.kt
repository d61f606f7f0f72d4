/*
 * Binds the file-level editManagedCustomerProfile function to one MainActivity as a three-argument
 * callback; the activity, which the signature puts first, comes from the bound receiver.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.CustomerEditData
import kotlin.jvm.internal.FunctionReferenceImpl

internal class EditManagedCustomerProfileReference(
    owner: MainActivity
) : FunctionReferenceImpl(3, owner, Class.forName("com.zendalia.deviceinfo.MainCustomerProfileRoutesKt"), "editManagedCustomerProfile", "editManagedCustomerProfile(Lcom/zendalia/deviceinfo/MainActivity;Lcom/zendalia/deviceinfo/ui/CustomerEditData;Lkotlin/jvm/functions/Function2;Lkotlin/jvm/functions/Function2;)V", 1), Function3<CustomerEditData, Function2<CustomerEditData, Function1<Result<CustomerEditData>, Unit>, Unit>, Function2<CustomerEditData, Function1<Result<Unit>, Unit>, Unit>, Unit> {
    /**
     * Its arguments match openManagedCustomerProfile: onSaved reports a Result<CustomerEditData>
     * and onFinished a Result<Unit>, and both are forwarded uncalled and in order.
     */
    override fun invoke(p1: CustomerEditData, p2: Function2<CustomerEditData, Function1<Result<CustomerEditData>, Unit>, Unit>, p3: Function2<CustomerEditData, Function1<Result<Unit>, Unit>, Unit>) {
        val customer = p1
        val onSaved = p2
        val onFinished = p3
        (receiver as MainActivity).editManagedCustomerProfile(customer, onSaved, onFinished)
    }
}
