/*
 * Turns a tapped customer card action into the matching flow by delegating to feature coordinators
 * and sheets, all built once when the handler is created. They share the context, the
 * protected-operation runner and the bottom safe-area callback. Each reports edits through
 * onCustomerChanged with its business type bound in advance, so callers learn which list to
 * update. The owner calls handle for each tap and calls release once when done, which releases
 * every coordinator.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context

import com.zendalia.deviceinfo.data.CustomerDeliveryRepository
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.JobEmployeeRepository

internal class CustomerCardActionHandler(
    private val context: Context,
    activeStoreId: String,
    employeeRepository: JobEmployeeRepository,
    deliveryRepository: CustomerDeliveryRepository,
    customerRepository: CustomerRepository,
    private val serverCoordinator: CustomerPageServerCoordinator,
    private val onFlashMessage: (Int, MessageType) -> Unit,
    private val onViewCustomer: (
        CustomerEditData,
        (CustomerEditData, (Result<CustomerEditData>) -> Unit) -> Unit,
        (CustomerEditData, (Result<Unit>) -> Unit) -> Unit,
    ) -> Unit,
    runProtectedOperation: ((() -> Unit)) -> Unit,
    onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    onDeliveryTaskCreated: (PendingDeliveryCustomer) -> Unit,
    onPurchaseTaskChanged: () -> Unit,
    private val onCustomerChanged: (CustomerBusinessType, CustomerSummary) -> Unit,
    private val onCustomerDeleted: (CustomerBusinessType, String) -> Unit,
) {
    /**
     * The quick collection and history sheets take no business type here; handle passes it along
     * with each customer.
     */
    private val collection =
        CustomerQuickCollectionCoordinator(
            context,
            customerRepository,
            runProtectedOperation,
            onBottomSafeAreaVisibilityChanged,
            onCustomerChanged,
        )
    private val history =
        CustomerHistorySheet(
            context,
            customerRepository,
            onBottomSafeAreaVisibilityChanged,
        )
    /**
     * Delivery and purchase flows get separate coordinators, and their change callbacks fix the
     * business type, so a change from a delivery flow always reports DELIVERY.
     */
    private val deliveryTaskCoordinator = CustomerDeliveryTaskCoordinator(
        context,
        activeStoreId,
        employeeRepository,
        deliveryRepository,
        customerRepository,
        runProtectedOperation,
        onBottomSafeAreaVisibilityChanged,
        onDeliveryTaskCreated,
        { onCustomerChanged(CustomerBusinessType.DELIVERY, it) },
        onFlashMessage,
    )
    private val deliveryEstimateCoordinator = CustomerDeliveryEstimateCoordinator(
        context,
        serverCoordinator,
        runProtectedOperation,
        onBottomSafeAreaVisibilityChanged,
        { onCustomerChanged(CustomerBusinessType.DELIVERY, it) },
    )
    private val purchaseEstimateCoordinator = CustomerPurchaseEstimateCoordinator(
        context,
        serverCoordinator,
        runProtectedOperation,
        onBottomSafeAreaVisibilityChanged,
        { onCustomerChanged(CustomerBusinessType.PURCHASE, it) },
    )
    private val purchaseTaskCoordinator = CustomerPurchaseTaskCoordinator(
        context,
        activeStoreId,
        employeeRepository,
        customerRepository,
        runProtectedOperation,
        onBottomSafeAreaVisibilityChanged,
        onPurchaseTaskChanged,
        { onCustomerChanged(CustomerBusinessType.PURCHASE, it) },
        onFlashMessage,
    )

    /**
     * categoryName and otherCustomerNames go only to the estimate and view flows; the other
     * branches use just the customer and the business type.
     */
    fun handle(
        customer: CustomerSummary,
        action: CustomerCardAction,
        businessType: CustomerBusinessType,
        categoryName: String,
        otherCustomerNames: Set<String>,
    ) {
        // Branches are tested in order and the first match wins. QUICK_COLLECTION, RECORD and VIEW
        // run for either business type, while ESTIMATE and START_DELIVERY pick a coordinator by
        // type.
        when {
            action == CustomerCardAction.QUICK_COLLECTION -> collection.show(customer, businessType)
            action == CustomerCardAction.RECORD -> history.show(customer, businessType)
            action == CustomerCardAction.ESTIMATE &&
                businessType == CustomerBusinessType.DELIVERY ->
                deliveryEstimateCoordinator.show(customer, categoryName, otherCustomerNames)

            action == CustomerCardAction.ESTIMATE &&
                businessType == CustomerBusinessType.PURCHASE ->
                purchaseEstimateCoordinator.show(customer, categoryName, otherCustomerNames)

            // START_DELIVERY acts as a toggle. With no pending task it opens the creation flow,
            // and with one it cancels that task, so the same action creates or cancels depending
            // on the summary's current state.
            action == CustomerCardAction.START_DELIVERY &&
                businessType == CustomerBusinessType.DELIVERY ->
                if (customer.pendingDeliveryTask == null) {
                    deliveryTaskCoordinator.show(customer)
                } else {
                    deliveryTaskCoordinator.cancel(customer)
                }

            action == CustomerCardAction.START_DELIVERY &&
                businessType == CustomerBusinessType.PURCHASE ->
                if (customer.pendingPurchaseTask == null) {
                    purchaseTaskCoordinator.show(customer)
                } else {
                    purchaseTaskCoordinator.cancel(customer)
                }

            // View hands the localized business type label to the server coordinator and wraps the
            // change and delete callbacks so they carry this card's business type.
            action == CustomerCardAction.VIEW ->
                serverCoordinator.open(
                    customer,
                    context.getString(businessType.labelRes),
                    categoryName,
                    otherCustomerNames,
                    onViewCustomer,
                    onCustomerUpdated = { onCustomerChanged(businessType, it) },
                    onCustomerDeleted = { onCustomerDeleted(businessType, it) },
                )

            else -> onFlashMessage(action.feedbackRes, MessageType.TIP)
        }
    }

    /**
     * Releases each of the six coordinators and sheets built in the constructor.
     */
    fun release() {
        collection.release()
        history.release()
        deliveryEstimateCoordinator.release()
        deliveryTaskCoordinator.release()
        purchaseEstimateCoordinator.release()
        purchaseTaskCoordinator.release()
    }
}
