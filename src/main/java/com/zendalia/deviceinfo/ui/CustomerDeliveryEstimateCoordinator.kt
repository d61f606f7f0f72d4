/*
 * Runs the delivery-estimate quick edit for one customer. show loads the customer through
 * serverCoordinator.open, and openSheet builds a ManagedDeliveryProfilePanels. The panel's submit
 * callback turns the edited text into a CustomerDeliveryEstimateDraft, and save sends it with
 * saveDeliveryEstimate. The loading and saving flags block overlapping requests, and the
 * generation counter lets late callbacks from an earlier show or from before release be ignored.
 * When the server's saved values differ from the draft, the sheet is rebuilt from them instead of
 * being finished.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context

/** Keeps rapid taps from opening duplicate requests or sheets. */
internal class CustomerDeliveryEstimateCoordinator(
    private val context: Context,
    private val serverCoordinator: CustomerPageServerCoordinator,
    private val runProtectedOperation: (() -> Unit) -> Unit,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val onCustomerUpdated: (CustomerSummary) -> Unit
) {
    /**
     * Bumped by show and release; callbacks compare it with the value they captured and drop stale
     * results.
     */
    private var generation = 0
    private var loading = false
    private var saving = false
    private var sheet: ManagedDeliveryProfilePanels? = null

    fun show(customer: CustomerSummary, categoryName: String, otherCustomerNames: Set<String>) {
        runProtectedOperation {
            // A pending load, a pending save or an open sheet makes repeat taps do nothing.
            if (loading || saving || sheet?.isShowing == true) return@runProtectedOperation
            loading = true
            val scope = ++generation
            val businessType = context.getString(CustomerBusinessType.DELIVERY.labelRes)
            serverCoordinator.open(
                customer,
                businessType,
                categoryName,
                otherCustomerNames,
                { data, _, _ ->
                    if (generation == scope) {
                        loading = false
                        openSheet(data, categoryName, otherCustomerNames)
                    }
                },
                { if (generation == scope) loading = false },
                onCustomerUpdated
            ) { }
        }
    }

    private fun openSheet(data: CustomerEditData, categoryName: String, otherCustomerNames: Set<String>) {
        // Only one sheet is tracked at a time, so any earlier one is closed before it is replaced.
        sheet?.dismiss()
        val panels = ManagedDeliveryProfilePanels(context, onBottomSafeAreaVisibilityChanged).also { sheet = it }
        panels.quickEditing = true
        panels.automation("自动计算送货预计", data.autoDeliveryEstimateEnabled)
        panels.plan(
            data.customerName,
            data.nextDeliveryDate,
            data.deliveryIntervalDays?.toString().orEmpty(),
            data.boxesPerDelivery?.toString().orEmpty(),
            true
        ) { date, interval, boxes ->
            val automationOnly = panels.automationChanged &&
                date == data.nextDeliveryDate.orEmpty() &&
                interval == data.deliveryIntervalDays?.toString().orEmpty() &&
                boxes == data.boxesPerDelivery?.toString().orEmpty()
            // If only the automation toggle changed, the draft keeps the date null and may carry 0
            // for blank fields. Otherwise a blank or non-numeric interval or box count becomes 0,
            // and the draft's init check throws.
            save(
                original = data,
                draft = CustomerDeliveryEstimateDraft(
                    intervalDays = interval.toIntOrNull() ?: 0,
                    boxesPerDelivery = boxes.toIntOrNull() ?: 0,
                    nextDeliveryDate = date.takeIf { !automationOnly && it.isNotBlank() },
                    autoDeliveryEstimateEnabled = panels.automationEnabled,
                    onlyAutomation = automationOnly
                ),
                categoryName = categoryName,
                otherCustomerNames = otherCustomerNames,
                panel = panels
            )
        }
    }

    private fun save(
        original: CustomerEditData,
        draft: CustomerDeliveryEstimateDraft,
        categoryName: String,
        otherCustomerNames: Set<String>,
        panel: ManagedDeliveryProfilePanels
    ) {
        if (saving) return
        saving = true
        // Not incremented: the result is matched to the current open, so release or a new show
        // invalidates it.
        val scope = generation
        val businessType = context.getString(CustomerBusinessType.DELIVERY.labelRes)
        serverCoordinator.saveDeliveryEstimate(
            original,
            draft,
            businessType,
            categoryName,
            otherCustomerNames,
            onCustomerUpdated
        ) { result ->
            if (generation != scope || sheet !== panel || !panel.isShowing) return@saveDeliveryEstimate
            saving = false
            result.exceptionOrNull()?.let {
                panel.finishSaving(Result.failure(it))
                return@saveDeliveryEstimate
            }
            val saved = result.getOrThrow()
            // The server may keep a different automation setting, so the sheet is rebuilt from the
            // saved data.
            if (saved.autoDeliveryEstimateEnabled != draft.autoDeliveryEstimateEnabled) {
                openSheet(saved, categoryName, otherCustomerNames)
                return@saveDeliveryEstimate
            }
            // Otherwise the sheet is rebuilt if a saved interval, box count or date differs from
            // the draft. For example, a blank date is sent as null, and a stored date then
            // rebuilds the sheet to show it.
            if (draft.onlyAutomation) {
                panel.finishSaving(Result.success(Unit))
            } else if (saved.deliveryIntervalDays != draft.intervalDays ||
                saved.boxesPerDelivery != draft.boxesPerDelivery ||
                saved.nextDeliveryDate != draft.nextDeliveryDate
            ) {
                openSheet(saved, categoryName, otherCustomerNames)
            } else {
                panel.finishSaving(Result.success(Unit))
            }
        }
    }

    fun release() {
        // Invalidates pending load and save callbacks before resetting the flags and closing the
        // sheet.
        generation++
        loading = false
        saving = false
        sheet?.dismiss()
        sheet = null
    }
}
