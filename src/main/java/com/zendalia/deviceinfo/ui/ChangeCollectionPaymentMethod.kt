/*
 * Switches a pending collection's payment method, but only once the QR preparation coordinator
 * reports the selected option ready to submit.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.PaymentQrPreparationCoordinator
import com.zendalia.deviceinfo.data.StorePendingCollectionData
import com.zendalia.deviceinfo.data.network.ApiException

internal suspend fun StorePageView.changeCollectionPaymentMethod(
  preparation: PaymentQrPreparationCoordinator,
  selected: DeliveryPaymentMethodOption,
  item: StorePendingCollectionData
) {
  // When not ready, the message lambda throws a 409 ApiException itself, so callers see that
  // instead of IllegalStateException.
  check(preparation.readyForSubmit(selected)) { throw ApiException("PAYMENT_CONFIGURATION_VERSION_CONFLICT", "请重新核对收款方式", 409, null) }
  storeBusinessRepository.changePendingCollectionPaymentMethod(item, selected.key, selected.configurationVersion)
}
