/*
 * Collects the preparation coordinator's state flow with a collector built from this view, session
 * and item, suspending until that collection ends.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.PaymentQrPreparationCoordinator
import com.zendalia.deviceinfo.data.SessionSnapshot
import com.zendalia.deviceinfo.data.StorePendingCollectionData

internal suspend fun StorePageView.collectPaymentPreparationState(
    preparation: PaymentQrPreparationCoordinator,
    session: SessionSnapshot,
    item: StorePendingCollectionData
) {
    preparation.state.collect(paymentMethodCollector(session, item))
}
