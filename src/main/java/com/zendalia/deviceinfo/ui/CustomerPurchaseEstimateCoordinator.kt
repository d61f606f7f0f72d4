/*
 * Drives a purchase estimate sheet for one customer: show asks the server coordinator for the
 * customer's edit data, then for the keyboard preference, then builds panels whose save callback
 * posts the new daily production and automation flag. Busy flags keep a second show or save from
 * starting while one is pending. A generation counter drops callbacks that arrive after a newer
 * request or after release. When a saved result differs from what the panel shows, the sheet is
 * reopened with the server's data. Only show runs inside runProtectedOperation.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context

internal class CustomerPurchaseEstimateCoordinator(
    private val context: Context,
    private val serverCoordinator: CustomerPageServerCoordinator,
    private val runProtectedOperation: ((() -> Unit) -> Unit),
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val onCustomerUpdated: (CustomerSummary) -> Unit,
) {
    /**
     * This is the panel currently displayed; save compares its own panel against it to ignore
     * results for a sheet that was replaced.
     */
    private var sheet: ManagedDeliveryProfilePanels? = null

    // Bumped on each new request and on release so that late callbacks are ignored.
    private var generation = 0
    /**
     * True from show until the edit data arrives or the request fails.
     */
    private var loading = false
    /**
     * True while the keyboard preference is being fetched.
     */
    private var loadingKeyboard = false
    /**
     * True while a save request is in flight, and it blocks both a new save and show.
     */
    private var saving = false

    fun show(
        customer: CustomerSummary,
        categoryName: String,
        otherCustomerNames: Set<String>,
    ) = runProtectedOperation {
        // Refuses to start while any step is pending or a sheet is already visible, so repeated
        // taps cannot open two sheets.
        if (loading || loadingKeyboard || saving || sheet?.isShowing == true) return@runProtectedOperation
        loading = true
        // Captured for the callbacks to compare; a later show or release makes it stale.
        val currentGeneration = ++generation
        // A stale onOpened result is dropped, and onFailed clears loading only for the current
        // request; server setup requests are ignored here.
        serverCoordinator.open(
            customer = customer,
            businessTypeName = context.getString(CustomerBusinessType.PURCHASE.labelRes),
            categoryName = categoryName,
            otherCustomerNames = otherCustomerNames,
            onOpen = { data, _, _ ->
                if (generation != currentGeneration) return@open
                loading = false
                openSheet(data, categoryName, otherCustomerNames)
            },
            onFinished = {
                if (generation == currentGeneration) loading = false
            },
            onCustomerUpdated = onCustomerUpdated,
            onCustomerDeleted = {},
        )
    }

    private fun openSheet(
        data: CustomerEditData,
        categoryName: String,
        otherCustomerNames: Set<String>,
    ) {
        loadingKeyboard = true
        // Reads the generation rather than bumping it, so a reopen after save stays tied to the
        // same request.
        val currentGeneration = generation
        serverCoordinator.loadKeyboardPreference { result ->
            if (generation != currentGeneration) return@loadKeyboardPreference
            loadingKeyboard = false
            // On failure the error goes to the panel already shown, if any, such as when reopening
            // after a save.
            result.onSuccess { useBuiltInKeyboard ->
                presentSheet(data, categoryName, otherCustomerNames, useBuiltInKeyboard)
            }.onFailure { error ->
                sheet?.finishSaving(Result.failure(error))
            }
        }
    }

    private fun presentSheet(
        data: CustomerEditData,
        categoryName: String,
        otherCustomerNames: Set<String>,
        useBuiltInKeyboard: Boolean,
    ) {
        // Closes any earlier panel so a reopen after save replaces it instead of stacking.
        sheet?.dismiss()
        val panels = ManagedDeliveryProfilePanels(context, onBottomSafeAreaVisibilityChanged)
        // Stored before the panel is filled so that the save callback's identity check matches
        // this panel.
        sheet = panels
        panels.quickEditing = true
        panels.automation("自动计算预计产量", data.autoPurchaseProductionEnabled)
        panels.purchaseEstimate(
            name = data.customerName,
            production = data.dailyExpectedProduction?.toString().orEmpty(),
            lastPurchaseDate = data.lastPurchaseDate,
            useBuiltInKeyboard = useBuiltInKeyboard,
        ) { value ->
            save(data, value, categoryName, otherCustomerNames, panels)
        }
    }

    private fun save(
        original: CustomerEditData,
        value: Int?,
        categoryName: String,
        otherCustomerNames: Set<String>,
        panel: ManagedDeliveryProfilePanels,
    ) {
        // A second save while one is in flight is ignored.
        if (saving) return
        saving = true
        val currentGeneration = generation
        // The result is ignored if the generation moved on, the sheet was replaced, or the panel
        // was closed.
        serverCoordinator.savePurchaseEstimate(
            original = original,
            dailyExpectedProduction = value,
            autoPurchaseProductionEnabled = panel.automationEnabled,
            businessTypeName = context.getString(CustomerBusinessType.PURCHASE.labelRes),
            categoryName = categoryName,
            otherCustomerNames = otherCustomerNames,
            onCustomerUpdated = onCustomerUpdated,
        ) { result ->
            if (generation != currentGeneration || sheet !== panel || !panel.isShowing) return@savePurchaseEstimate
            saving = false
            // For example, entering 500 and getting back 480 reopens the sheet showing 480; a null
            // value skips that check, so only the automation flag is compared.
            result.onSuccess { saved ->
                if (value != null && saved.dailyExpectedProduction != value) {
                    openSheet(saved, categoryName, otherCustomerNames)
                } else if (saved.autoPurchaseProductionEnabled == panel.automationEnabled) {
                    panel.finishSaving(Result.success(Unit))
                } else {
                    // The server kept an automation flag that differs from the panel's switch, so
                    // the sheet is rebuilt from the saved data.
                    openSheet(saved, categoryName, otherCustomerNames)
                }
            }.onFailure { error ->
                panel.finishSaving(Result.failure(error))
            }
        }
    }

    fun release() {
        // Invalidates every pending open, keyboard and save callback, then clears the busy flags
        // so a later show can start.
        generation += 1
        saving = false
        loading = false
        loadingKeyboard = false
        sheet?.dismiss()
        sheet = null
    }
}
