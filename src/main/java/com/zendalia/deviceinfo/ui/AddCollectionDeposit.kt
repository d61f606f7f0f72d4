/*
 * Adds the entered amount to a pending collection's deposit; non-numeric text throws
 * NumberFormatException.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StorePendingCollectionData

internal suspend fun StorePageView.addCollectionDeposit(item: StorePendingCollectionData, value: String) {
  storeBusinessRepository.addPendingCollectionDeposit(item, value.toBigDecimal())
}
