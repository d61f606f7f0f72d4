/*
 * Collects payment preparation states and pushes their payment methods into the coordinator's
 * selection sheet.
 */
package com.zendalia.deviceinfo

import kotlinx.coroutines.flow.FlowCollector

internal class PaymentPreparationStateCollector(
    private val coordinator: CustomerDeliveryWorklistCoordinator
) : FlowCollector<PaymentPreparationState> {

    /**
     * A state whose account or store differs from the coordinator's active ones is dropped, so a
     * late result for an earlier selection never overwrites the sheet.
     */
    override suspend fun emit(value: PaymentPreparationState) {
        // Ignore states that belong to a previously selected account or store.
        if (
            value.accountId == coordinator.activeAccountId
                && value.storeId == coordinator.activeStoreId
        ) {
            coordinator.paymentMethodSelectionSheet.updateMethods(
                value.methods
            )
        }
    }
}
