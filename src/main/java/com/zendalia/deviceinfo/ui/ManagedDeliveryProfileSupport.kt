/*
 * Groups a view and callbacks for a delivery profile, where each asynchronous action, such as
 * capturing a location or loading an order, reports back through a Result callback.
 */
package com.zendalia.deviceinfo.ui

import android.view.View
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderInfo
import java.math.BigDecimal

/**
 * Only the first five members are required; the nullable ones default to null, and viewLocation
 * and showHistory default to no-op lambdas.
 */
internal data class ManagedDeliveryProfileSupport(
    val history: View,
    val delete: () -> Unit,
    val capture: ((Result<ManagedCustomerLocation>) -> Unit) -> Unit,
    val loadOrder: (String, Int?, (Result<CustomerDeliveryOrderInfo>) -> Unit) -> Unit,
    val visibility: (Boolean) -> Unit,
    val restrictedProfile: Boolean = false,
    val confirmCapture: ((String, () -> Unit, (Result<ManagedCustomerLocation>) -> Unit) -> Unit)? = null,
    val viewLocation: (BigDecimal, BigDecimal) -> Unit = { _, _ -> },
    val saveInline: ((CustomerEditData, (Result<CustomerEditData>) -> Unit) -> Unit)? = null,
    val showHistory: () -> Unit = { },
    val creationGroup: (() -> Unit)? = null,
    val loadKeyboardPreference: (((Result<Boolean>) -> Unit) -> Unit)? = null
)
