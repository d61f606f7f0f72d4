/*
 * Settles a pending collection: ledger mode records it, otherwise it is confirmed with the chosen
 * method and payment details.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StorePendingCollectionData

internal suspend fun StorePageView.confirmCollectionPayment(
  ledger: Boolean,
  item: StorePendingCollectionData,
  method: DeliveryCollectionMethod,
  choice: DeliveryCollectionChoice
) {
  // Method and choice are ignored in ledger mode.
  if (ledger) storeBusinessRepository.recordPendingCollectionLedger(item)
  else storeBusinessRepository.confirmPendingCollection(item, method.name, choice.parts, choice.paymentMethodKey)
}
