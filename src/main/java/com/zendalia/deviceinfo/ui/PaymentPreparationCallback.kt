/*
 * Exposes the coordinator's prepare method as a plain string callback.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.PaymentQrPreparationCoordinator

internal fun paymentPreparationCallback(coordinator: PaymentQrPreparationCoordinator): (String) -> Unit = coordinator::prepare
