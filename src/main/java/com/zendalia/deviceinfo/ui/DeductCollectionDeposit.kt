/*
 * Deducts the entered amount from a pending collection's deposit, sending the customer's balance
 * version with it; unparseable amounts throw NumberFormatException first.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StoreCustomerSummary
import com.zendalia.deviceinfo.data.StorePendingCollectionData

internal suspend fun StorePageView.deductCollectionDeposit(
  item: StorePendingCollectionData,
  summary: StoreCustomerSummary,
  value: String
) {
  storeBusinessRepository.deductPendingCollectionDeposit(item, summary.balanceVersion, value.toBigDecimal())
}
