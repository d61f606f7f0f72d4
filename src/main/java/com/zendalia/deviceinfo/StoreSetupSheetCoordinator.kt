/*
 * Drives three setup sheets for the active store: today's prices, the box-weight basic setting and
 * a quick inventory entry. Each show method loads the current values from the repository, then
 * opens its sheet with a save callback that writes the edits back and reports the result through
 * showMessage. All loads and saves run in one main-thread scope. dismiss ends that scope for good,
 * while hideForAccessChange only stops running work. Every failure goes through handleDataFailure,
 * which lets cancellation pass and turns other errors into a warning.
 */
package com.zendalia.deviceinfo

import android.content.Context

import com.zendalia.deviceinfo.data.StoreBusinessRepository
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.ui.HalfHeightInputSheet
import com.zendalia.deviceinfo.ui.HalfHeightInputSheetConfig
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.NewStoreSetupKind
import com.zendalia.deviceinfo.ui.StoreInventorySheet
import com.zendalia.deviceinfo.ui.StoreInventorySnapshot
import com.zendalia.deviceinfo.ui.TodayPriceSheet
import com.zendalia.deviceinfo.ui.TodayPriceSnapshot
import com.zendalia.deviceinfo.ui.createStoreInventorySnapshot
import com.zendalia.deviceinfo.ui.createTodayPriceSnapshot

import java.math.BigDecimal
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class StoreSetupSheetCoordinator(
    private val context: Context,
    onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val showMessage: (String, MessageType) -> Unit,
    private val repository: StoreBusinessRepository,
    private val activeStoreId: String,
    private val onSetupCompleted: (NewStoreSetupKind) -> Unit
) {
    /**
     * SupervisorJob keeps one failed load or save from cancelling the scope for later requests.
     * Main.immediate lets the sheets and message callbacks be touched straight from these
     * coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val basicSettingsSheet = HalfHeightInputSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged
    )
    private val todayPriceSheet = TodayPriceSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged
    )
    private val storeInventorySheet = StoreInventorySheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged
    )

    /**
     * Once the scope itself is cancelled, later launch calls start already cancelled. The
     * coordinator shows nothing after this and is not meant to be reused.
     */
    fun dismiss() {
        basicSettingsSheet.dismiss()
        todayPriceSheet.dismiss()
        storeInventorySheet.dismiss()
        scope.cancel()
    }

    /**
     * Children are cancelled before the sheets are dismissed, so a load still suspended in the
     * repository cannot go on to open a sheet afterwards.
     */
    fun hideForAccessChange() {
        // Cancel running work but keep the scope usable for later requests.
        scope.coroutineContext[Job]?.children?.forEach { it.cancel() }
        basicSettingsSheet.dismiss()
        todayPriceSheet.dismiss()
        storeInventorySheet.dismiss()
    }

    fun showTodayPrice() {
        scope.launch {
            val snapshot = try {
                // No saved price gives null, which falls back to an empty snapshot, so the sheet
                // still opens with blank fields. Only a thrown error skips the sheet.
                repository.loadTodayPrice(activeStoreId)?.toTodayPriceSnapshot()
                    ?: createTodayPriceSnapshot(emptyMap())
            } catch (error: Exception) {
                handleDataFailure(error, R.string.today_price_load_failed)
                return@launch
            }
            // The save callback launches its own coroutine, so saving does not depend on this load
            // coroutine still running.
            todayPriceSheet.showSheet(snapshot = snapshot) { saveTodayPrice(it) }
        }
    }

    fun showBasicSettings() {
        scope.launch {
            val boxWeight = try {
                // Missing settings or a missing weight becomes an empty string, which
                // validateBoxWeight reports as required.
                repository.loadBasicSettings(activeStoreId)?.boxWeightKg.orEmpty()
            } catch (error: Exception) {
                handleDataFailure(error, R.string.basic_settings_load_failed)
                return@launch
            }
            basicSettingsSheet.showSheet(
                HalfHeightInputSheetConfig(
                    titleRes = R.string.management_basic_settings,
                    fieldLabelRes = R.string.basic_settings_box_weight_label,
                    fieldHintRes = R.string.basic_settings_box_weight_hint,
                    fieldUnitRes = R.string.measurement_unit_kg,
                    fieldHelpRes = R.string.basic_settings_box_weight_help,
                    initialValue = boxWeight,
                    maxLength = BOX_WEIGHT_MAX_LENGTH,
                    validate = ::validateBoxWeight
                ),
                onSubmit = ::saveBasicSettings
            )
        }
    }

    fun showStoreInventory() {
        scope.launch {
            val inventory = try {
                // Only the values of the latest entry (limit 1) prefill the sheet. An empty list or
                // null values fall back to an empty snapshot.
                repository.loadInventoryHistory(
                    activeStoreId = activeStoreId,
                    limit = 1
                ).firstOrNull()?.values
            } catch (error: Exception) {
                handleDataFailure(error, R.string.store_inventory_load_failed)
                return@launch
            }
            storeInventorySheet.showSheet(
                initialSnapshot = inventory?.toStoreInventorySnapshot() ?: createStoreInventorySnapshot(emptyMap()),
                onSubmit = ::saveQuickInventory
            )
        }
    }

    private fun saveTodayPrice(snapshot: TodayPriceSnapshot) {
        scope.launch {
            // The destructuring relies on toPriceValues yielding purchase, delivery and retail
            // prices in that order.
            val (purchasePrice, deliveryPrice, retailPrice) = snapshot.toPriceValues()
            try {
                repository.saveTodayPrice(
                    activeStoreId = activeStoreId,
                    purchasePrice = purchasePrice,
                    deliveryPrice = deliveryPrice,
                    retailPrice = retailPrice
                )
                // The tip appears only when the save returns without throwing. Unlike the other
                // saves, this one reports no setup completion.
                showMessage(
                    context.getString(R.string.today_price_saved),
                    MessageType.TIP
                )
            } catch (error: Exception) {
                handleDataFailure(error, R.string.today_price_save_failed)
            }
        }
    }

    private fun saveBasicSettings(enteredValue: String) {
        scope.launch {
            // This normalises the text the validator accepted. For example, "12.50" becomes
            // "12.5", and "10.00" strips to 1E+1, which toPlainString writes as "10".
            val boxWeight = enteredValue
                .toBigDecimal()
                .stripTrailingZeros()
                .toPlainString()
            try {
                val updated = repository.saveBasicSettings(
                    activeStoreId = activeStoreId,
                    boxWeightKg = boxWeight
                )
                // Completion is reported before the tip. The tip shows the weight the repository
                // returned, not the text that was entered.
                onSetupCompleted(NewStoreSetupKind.BASIC_SETTINGS)
                showMessage(
                    context.getString(
                        R.string.basic_settings_box_weight_saved,
                        updated.boxWeightKg
                    ),
                    MessageType.TIP
                )
            } catch (error: Exception) {
                handleDataFailure(error, R.string.basic_settings_save_failed)
            }
        }
    }

    private fun saveQuickInventory(snapshot: StoreInventorySnapshot) {
        scope.launch {
            try {
                repository.saveInventory(
                    activeStoreId = activeStoreId,
                    submission = snapshot.toSubmissionData("")
                )
                // Completion is reported only after saveInventory returns, so a failed save leaves
                // the inventory step unmarked.
                onSetupCompleted(NewStoreSetupKind.STORE_INVENTORY)
                showMessage(
                    context.getString(R.string.store_inventory_saved),
                    MessageType.TIP
                )
            } catch (error: Exception) {
                handleDataFailure(error, R.string.store_inventory_save_failed)
            }
        }
    }

    private fun handleDataFailure(
        error: Exception,
        fallbackMessageRes: Int
    ) {
        // Rethrowing keeps a coroutine cancelled by dismiss or hideForAccessChange cancelled, and
        // keeps it from raising a warning.
        if (error is CancellationException) {
            throw error
        }
        // A non-blank ApiException message is shown as is. Any other error, or a blank message,
        // uses the caller's fallback string.
        showMessage(
            (error as? ApiException)?.message?.takeIf { it.isNotBlank() }
                ?: context.getString(fallbackMessageRes),
            MessageType.WARNING
        )
    }

    /**
     * Returns the string resource of the error, or null when the value is valid. For example, ""
     * gives required, "12345" fails the pattern, "0.00" matches but is not above zero so it is
     * invalid, and "2.5" passes.
     */
    private fun validateBoxWeight(value: String): Int? {
        return when {
            value.isEmpty() -> R.string.basic_settings_box_weight_required
            !BOX_WEIGHT_PATTERN.matches(value) -> R.string.basic_settings_box_weight_invalid
            value.toBigDecimalOrNull()?.let { it > BigDecimal.ZERO } == true -> null
            else -> R.string.basic_settings_box_weight_invalid
        }
    }

    private companion object {
        /**
         * Seven characters is the longest text the pattern accepts: four digits, a dot and two
         * digits, as in "9999.99".
         */
        const val BOX_WEIGHT_MAX_LENGTH = 7
        // Up to four integer digits with an optional fraction of one or two digits.
        val BOX_WEIGHT_PATTERN = Regex("^\\d{1,4}(?:\\.\\d{1,2})?$")
    }
}
