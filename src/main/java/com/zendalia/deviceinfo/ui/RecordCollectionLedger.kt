/*
 * Hands a pending collection to the store repository to be recorded in the ledger.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StorePendingCollectionData

internal suspend fun StorePageView.recordCollectionLedger(item: StorePendingCollectionData) {
  storeBusinessRepository.recordPendingCollectionLedger(item)
}
