/*
 * Drives the location-review card for a purchase entry. bind attaches an entry and a customer
 * name. start begins location updates and a refresh loop that runs once a second. confirmUpdate
 * asks the user to confirm, then saves the current position as the customer's coordinate.
 * Positions come either from the injected readPosition function or from the internal locator.
 * close bumps a generation counter, so pending dialogs, save jobs and refresh ticks can detect
 * that their entry was replaced or torn down.
 */
package com.zendalia.deviceinfo.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import androidx.core.view.isVisible
import com.zendalia.deviceinfo.data.DeliveryCompletionLocationProvider
import com.zendalia.deviceinfo.data.network.DeliveryCompletionLocation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class PurchaseLocationReviewController(
    private val context: Context,
    private val isShowing: () -> Boolean,
    private val isLocked: () -> Boolean,
    hideKeyboard: () -> Unit,
    resize: () -> Unit,
    private val readPosition: (() -> DeliveryCompletionLocation)? = null
) {
    /**
     * These callbacks may use locator and start even though those are declared later, because the
     * callbacks only run after construction finishes.
     */
    val view = DeliveryLocationReview(context).apply {
        isVisible = false
        onExpand = hideKeyboard
        onResize = resize
        onUpdate = ::confirmUpdate
        onRetry = { start() }
        onSettings = {
            if (!locator.openSettings()) {
                failed("暂时无法打开设置，可重新定位或继续记账。")
            }
        }
    }
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate runs
     * view updates on the main thread.
     */
    private val jobs = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val locator = DeliveryCompletionLocationProvider(context, context as? Activity) { isCurrent() }
    private var entry: PurchaseLocationReviewContext? = null
    private var customerName = ""
    private var saveJob: Job? = null
    private var confirmation: AlertDialog? = null
    /**
     * Incremented on every close, so a value captured earlier no longer matches and callbacks from
     * a previous binding are rejected.
     */
    private var generation = 0

    fun bind(name: String, value: PurchaseLocationReviewContext?) {
        // Closing first cancels the previous entry's refresh loop, dialog, save job and location
        // updates before the new entry is attached.
        close()
        customerName = name
        entry = value
        view.bind(value?.coordinate)
        // A null entry both collapses and hides the card, while a non-null entry only makes it
        // visible.
        if (value == null) view.isExpanded = false
        view.isVisible = value != null
    }

    fun start() {
        val current = entry ?: return
        if (!isCurrent()) return
        // The locator is driven only when no readPosition function was injected; with one,
        // positions come solely from that function.
        if (readPosition == null) {
            locator.start({ refreshCard() }, current.sharedLocation)
            if (current.sharedLocation == null) {
                // Seeding from the recent location happens only when no shared location was handed
                // to the locator.
                jobs.launch { locator.seedFrom(current.recentLocation) }
            }
        }
        // Removing pending callbacks before running keeps repeated start calls from stacking
        // parallel refresh loops.
        view.removeCallbacks(refresh)
        refresh.run()
    }

    // Re-renders the card every second while the bound entry stays current.
    private val refresh = object : Runnable {
        override fun run() {
            // The loop ends itself by closing once the view is hidden or the entry stops being
            // current.
            if (!isCurrent()) {
                close()
                return
            }
            refreshCard()
            view.postDelayed(this, 1_000)
        }
    }

    private fun refreshCard() {
        if (readPosition == null) view.refreshFrom(locator) else view.refresh(position())
        view.setLocked(isLocked())
    }

    fun close() {
        generation += 1
        view.removeCallbacks(refresh)
        confirmation?.dismiss()
        confirmation = null
        saveJob?.cancel()
        saveJob = null
        locator.stop()
        entry = null
        view.refresh(null)
        view.setLocked(true)
    }

    /**
     * False when no entry is bound, because the null-safe call then yields null rather than true.
     */
    private fun isCurrent() = isShowing() && entry?.isCurrent?.invoke() == true

    fun snapshot(): DeliveryCompletionLocation? = if (isCurrent()) position() else null

    /**
     * When readPosition is injected and returns null, the result stays null instead of falling
     * back to the locator; a position from either source is dropped unless usable() passes.
     */
    private fun position(): DeliveryCompletionLocation? =
        (readPosition?.invoke() ?: if (readPosition == null) locator.snapshot() else null)
            ?.takeIf { it.usable() }

    private fun confirmUpdate() {
        if (!isCurrent() || isLocked()) return
        // Ignores taps while a save is running or a confirmation is open, so at most one dialog or
        // save exists at a time.
        if (saveJob?.isActive == true || confirmation?.isShowing == true) return
        val location = position() ?: run {
            view.failed("暂未取得可用定位，可直接记账。")
            return
        }
        val current = entry ?: return
        val snapshotGeneration = generation
        // True only while no close or rebind has happened since this dialog was built and the same
        // entry is still current.
        val isCurrentEntry = {
            snapshotGeneration == generation && entry === current && isCurrent()
        }
        // With no customer coordinate on the card yet, the dialog wording switches from change to
        // initial setup.
        val isInitialSetup = view.customer == null
        view.onExpand.invoke()
        confirmation = AlertDialog.Builder(context)
            .setTitle(if (isInitialSetup) "设置客户定位？" else "修改客户定位？")
            .setMessage("将\u201c$customerName\u201d的客户定位${if (isInitialSetup) "设为" else "改为"}当前位置。")
            .setNegativeButton("暂不修改", null)
            .setPositiveButton(if (isInitialSetup) "确认设置" else "确认修改") { _, _ ->
                if (!isCurrentEntry() || isLocked()) return@setPositiveButton
                // The location was captured when the dialog opened, so it is checked again with
                // a maximum age of 120 seconds before saving.
                if (!location.usable(maxAgeMillis = 120_000)) {
                    view.failed("刚才的定位已过期，请重新核对；仍可直接记账。")
                    return@setPositiveButton
                }
                view.setSaving(true)
                saveJob = jobs.launch {
                    try {
                        current.save(location, 120_000, isCurrentEntry)
                        if (isCurrentEntry()) view.saved(DeliveryCustomerCoordinate(location.latitude, location.longitude))
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        if (isCurrentEntry()) {
                            // Shows the exception message, or a default text when it has none,
                            // followed by a fixed suffix.
                            view.failed((exception.message ?: "客户定位保存未确认，请重试。") + " 可继续记账。")
                        }
                    }
                }
            }
            .show()
    }
}
