/*
 * Turns openManagedCustomerProfile, a file-level function whose first parameter is MainActivity,
 * into a three-argument callback bound to one activity, so callers pass only the customer and two
 * handlers.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.CustomerEditData
import kotlin.jvm.internal.FunctionReferenceImpl

internal class StorePageOpenManagedCustomerProfileReference(
    private val owner: MainActivity
) : FunctionReferenceImpl(3, owner, Class.forName("com.zendalia.deviceinfo.MainCustomerProfileRoutesKt"), "openManagedCustomerProfile", "openManagedCustomerProfile(Lcom/zendalia/deviceinfo/MainActivity;Lcom/zendalia/deviceinfo/ui/CustomerEditData;Lkotlin/jvm/functions/Function2;Lkotlin/jvm/functions/Function2;)V", 1), Function3<CustomerEditData, Function2<CustomerEditData, Function1<Result<CustomerEditData>, Unit>, Unit>, Function2<CustomerEditData, Function1<Result<Unit>, Unit>, Unit>, Unit> {
    override fun invoke(p1: CustomerEditData, p2: Function2<CustomerEditData, Function1<Result<CustomerEditData>, Unit>, Unit>, p3: Function2<CustomerEditData, Function1<Result<Unit>, Unit>, Unit>) {
        val customer = p1
        val onSaved = p2
        val onFinished = p3
        // onSaved receives the edited data and a reporter for a Result<CustomerEditData>, and
        // onFinished receives the data and a reporter for a Result<Unit>; both are forwarded
        // untouched and in this order.
        owner.openManagedCustomerProfile(customer, onSaved, onFinished)
    }
}
