/*
 * Builds a flow collector that pushes payment preparation updates into the open selection sheet
 * for one pending collection.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.PaymentPreparationState
import com.zendalia.deviceinfo.data.SessionSnapshot
import com.zendalia.deviceinfo.data.StorePendingCollectionData
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal fun StorePageView.paymentMethodCollector(session: SessionSnapshot, item: StorePendingCollectionData): FlowCollector<PaymentPreparationState> =
  object : FlowCollector<PaymentPreparationState> {
    override suspend fun emit(state: PaymentPreparationState) {
      // Stops collection once the selection sheet has been dismissed.
      if (!paymentMethodSelectionSheet.isShowing) throw CancellationException("Payment selection closed")
      // Updates for another account or store, such as after a store switch, are dropped;
      // activeStoreId is read at each emission.
      if (state.accountId == session.userId && state.storeId == activeStoreId) {
        // Offered methods are filtered by the item's source type.
        paymentMethodSelectionSheet.updateMethods(availablePendingCollectionPaymentMethods(item.sourceType, state.methods))
      }
    }
  }
