/*
 * Starts a delivery or purchase task run from an Activity. requestStart checks employee access,
 * precise-location permission and location services, then reads the server's start context on a
 * main-thread coroutine. That read either recovers an open task or opens a preparation sheet, and
 * submitting the sheet starts the task with an initial location fix. A generation counter and
 * preparedBusinessKey tie each result to the latest request, and guidance, cross-store and network
 * dialogs are held in fields so one replaces another. The host must forward permission results to
 * handlePermissionResult and call release when done; release cancels the shared scope.
 */
@file:JvmName("TaskRunStartCoordinatorKt")

package com.zendalia.deviceinfo

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.provider.Settings
import com.zendalia.deviceinfo.data.CurrentTaskRecovery
import com.zendalia.deviceinfo.data.SessionRepository
import com.zendalia.deviceinfo.data.StoreRealtimeRepository
import com.zendalia.deviceinfo.data.StoreTaskData
import com.zendalia.deviceinfo.data.TaskFinalLocation
import com.zendalia.deviceinfo.data.TaskPreparationInput
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.ApiNetworkException
import com.zendalia.deviceinfo.data.network.ApiResponseException
import com.zendalia.deviceinfo.data.network.TaskLocationSamplePayload
import com.zendalia.deviceinfo.data.network.parseEmployeeAccess
import com.zendalia.deviceinfo.realtime.StoreRealtimeService
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.NetworkConnectionProgressDialog
import com.zendalia.deviceinfo.ui.PendingInformationPreviewSheet
import com.zendalia.deviceinfo.ui.TaskPreparationForm
import com.zendalia.deviceinfo.ui.TaskPreparationSheet
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.function.Consumer
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * onTaskReady receives a task that was started or recovered in this store.
 * onPreparationAdjustmentCompleted receives the task the server returned after a preparation
 * update. showMessage is the only channel used for user-facing errors.
 */
class TaskRunStartCoordinator(
    private val activity: Activity,
    private val accountId: String,
    private val storeId: String,
    private val storeName: String,
    internal val realtimeRepository: StoreRealtimeRepository,
    private val sessionRepository: SessionRepository,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val showMessage: (String, MessageType) -> Unit,
    private val onTaskReady: (StoreTaskData) -> Unit,
    private val onPreparationAdjustmentCompleted: (StoreTaskData) -> Unit,
) {
    companion object {
        /**
         * Public so the host Activity can route results; handlePermissionResult accepts only this
         * code.
         */
        const val LOCATION_PERMISSION_REQUEST = 4212
        /**
         * Upper bound on the wait in awaitRealtimeConnection before it reports false.
         */
        private const val REALTIME_READY_TIMEOUT_MS = 8_000L
        /**
         * How long captureInitialLocation waits for a fresh fix when no usable cached fix exists.
         */
        private const val INITIAL_LOCATION_TIMEOUT_MS = 20_000L
        /**
         * Passed to LocationManager like the built-in provider names;
         * enabledInitialLocationProviders drops it when isProviderEnabled reports false or throws.
         */
        private const val FUSED_PROVIDER = "fused"
        private const val START_LOG_TAG = "TaskRunStart"
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs UI
     * calls without re-dispatching when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val preparationSheet = TaskPreparationSheet(activity, onBottomSafeAreaVisibilityChanged)
    private val networkDialog = NetworkConnectionProgressDialog(activity)
    private val locationManager = requireNotNull(activity.getSystemService(LocationManager::class.java))

    /**
     * Set only after every start check passes, just before the sheet opens. submitPreparation
     * refuses to start without it, and each new request and release clear it.
     */
    private var preparedBusinessKey: String? = null
    /**
     * The task whose preparation is being edited. It is cleared on a successful save and reloaded
     * after a version conflict.
     */
    private var adjustmentTask: StoreTaskData? = null
    /**
     * Non-null while a location-permission prompt is outstanding.
     * requestDeliveryLocationPermission uses it to ignore a second request for the same prompt.
     */
    private var pendingPermissionTaskType: String? = null
    // Bumped on every new start request; results of superseded requests are ignored.
    private var startReadGeneration: Long = 0
    /**
     * Cancelled when a newer start request arrives or on release.
     */
    private var startReadJob: Job? = null
    /**
     * Kept so a new cross-store dialog dismisses the previous one; its dismiss listener clears the
     * field.
     */
    private var existingTaskDialog: ActionMessageDialog? = null
    /**
     * Shared by the permission explanation and both settings dialogs, so at most one of them shows
     * at a time.
     */
    private var locationGuidanceDialog: ActionMessageDialog? = null

    /**
     * A successful request ends with the preparation sheet open, or with handleExistingTask for an
     * open task. Any failure in the read shows a warning only if this request is still the latest.
     */
    fun requestStart(taskType: String) {
        // Any other task type throws IllegalArgumentException before any state changes.
        require(taskType == "DELIVERY" || taskType == "PURCHASE")
        val access = parseEmployeeAccess(
            activity.intent.getStringExtra("com.zendalia.deviceinfo.EMPLOYEE_ACCESS")
        )
        // A missing or unparseable access extra is treated like a lack of live permission.
        if (access == null || !access.hasLive(taskType)) {
            showMessage("当前权限仅允许完成已有任务", MessageType.WARNING)
            return
        }
        // The counter is bumped before the permission checks can return early, so an older read
        // that is still running stops taking effect even if this request goes no further. Example:
        // request 1 captures generation 1 and suspends; request 2 raises the counter to 2, so
        // request 1's checks fail when it resumes.
        startReadGeneration += 1
        val generation = startReadGeneration
        preparedBusinessKey = null
        startReadJob?.cancel()
        networkDialog.dismiss()
        // After the user grants the permission, handlePermissionResult calls requestStart again
        // from the top.
        if (!hasFinePermission()) {
            requestDeliveryLocationPermission(taskType)
            return
        }
        if (!isLocationEnabled()) {
            showLocationServiceSettingsDialog()
            return
        }
        // The finally block dismisses this dialog only for the current generation, so an older job
        // cannot close a newer request's dialog.
        networkDialog.show()
        startReadJob = scope.launch {
            // Records the step that failed, for logStartFailure.
            var stage = "task.start-context"
            try {
                val context = realtimeRepository.taskStartContext(
                    accountId = accountId,
                    storeId = storeId,
                    taskType = taskType
                )
                // Repeated after each suspension point because a newer request or release may have
                // run while this one waited.
                if (generation != startReadGeneration) return@launch
                // Payment configuration is handed to QR preparation before any branch below, so
                // the recovery path also receives it.
                context.paymentConfiguration?.let { configuration ->
                    val container = activity.appContainer()
                    container.paymentQrPreparation.accept(
                        accountId = accountId,
                        storeId = storeId,
                        configuration = container.storePaymentConfigurationRepository
                            .mapConfiguration(configuration)
                    )
                }
                // An open task takes priority over starting a new one, whether it belongs to this
                // store or another.
                context.recovery?.let { recovery ->
                    handleExistingTask(recovery)
                    return@launch
                }
                val business = context.business
                if (business == null) {
                    showMessage(
                        activity.getString(R.string.store_task_business_not_running),
                        MessageType.WARNING
                    )
                    return@launch
                }
                stage = "business.cache"
                // The running business is confirmed before the delivery payment check, so that
                // check can fail after the business has already been cached.
                realtimeRepository.confirmRunning(accountId, storeId, business)
                if (generation != startReadGeneration) return@launch
                // Only an explicit true passes; null counts as not ready. The thrown ApiException
                // has an unmapped code, so userTaskStartMessage shows its own message.
                if (taskType == "DELIVERY" && context.deliveryPaymentReady != true) {
                    throw ApiException(
                        code = "DELIVERY_PAYMENT_CONFIGURATION_REQUIRED",
                        message = activity.getString(
                            R.string.delivery_payment_configuration_required
                        ),
                        statusCode = 409
                    )
                }
                stage = "realtime.await"
                // check throws IllegalStateException. userTaskStartMessage does not show that
                // message and instead shows the generic unexpected-failure text.
                check(awaitRealtimeConnection(business.processKey)) {
                    activity.getString(R.string.store_task_realtime_required)
                }
                if (generation != startReadGeneration) return@launch
                stage = "personal.settings"
                val api = activity.appContainer().operatingLossApi
                // The server must still report this account and store before the local verified
                // session is loaded. That session must match both as well, so a switch made
                // elsewhere stops the start.
                val bootstrap = api.bootstrap()
                val currentSnapshot = if (
                    bootstrap.user.id == accountId &&
                    bootstrap.activeStore?.id == storeId
                ) {
                    sessionRepository.loadVerifiedSession()
                } else null
                check(currentSnapshot != null &&
                    currentSnapshot.userId == accountId &&
                    currentSnapshot.activeStoreId == storeId) {
                    "当前账号或店铺已变化，请重新打开"
                }
                // The built-in keyboard is used when the settings are absent or do not validate.
                val builtInKeyboard = bootstrap.personalCommonSettings
                    ?.validated()
                    ?.useBuiltInKeyboard ?: true
                stage = "preparation.show"
                if (generation != startReadGeneration) return@launch
                // The progress dialog is closed first because the handover preview waits for the
                // user. The start ends if the user declines or a newer request arrived during the
                // wait.
                context.pendingHandover?.let { pending ->
                    networkDialog.dismiss()
                    if (!(PendingInformationPreviewSheet.confirmDeliveryStart(
                            activity,
                            pending
                        ) && generation == startReadGeneration)
                    ) return@launch
                }
                // Stores the business confirmed by this request for the later submission. Nothing
                // else sets this key.
                preparedBusinessKey = business.processKey
                preparationSheet.showFor(
                    taskType = taskType,
                    useBuiltInKeyboard = builtInKeyboard,
                    onSubmit = ::submitPreparation
                )
            } catch (error: Exception) {
                // Cancellation is rethrown so a superseded or released job is not reported as a
                // failure. kotlinx's CancellationException is this JVM class.
                if (error is CancellationException) throw error
                // Failures from superseded requests are dropped silently.
                if (generation == startReadGeneration) {
                    logStartFailure(stage, error)
                    showMessage(error.userTaskStartMessage(), MessageType.WARNING)
                }
            } finally {
                if (generation == startReadGeneration) {
                    networkDialog.dismiss()
                }
            }
        }
    }

    /**
     * Returns false for other request codes so the host can pass them elsewhere; true means the
     * result was handled here.
     */
    fun handlePermissionResult(requestCode: Int, grantResults: IntArray): Boolean {
        if (requestCode != LOCATION_PERMISSION_REQUEST) return false
        // The pending type is taken and cleared first, so the restarted requestStart can ask again
        // if it has to.
        val taskType = pendingPermissionTaskType
        pendingPermissionTaskType = null
        if (hasFinePermission() && taskType != null) {
            requestStart(taskType)
        } else if (grantResults.isNotEmpty() &&
            !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
        ) {
            // A real answer combined with no rationale means the system prompt will not appear
            // again, so the user is sent to the app's settings page. An empty result array counts
            // as an interrupted request and falls through to the denial message.
            showApplicationPermissionSettingsDialog()
        } else {
            showMessage(activity.getString(R.string.store_task_precise_location_permission_denied), MessageType.WARNING)
        }
        return true
    }

    private fun requestDeliveryLocationPermission(taskType: String) {
        // Only the first caller records a task type; later calls wait on the same prompt.
        if (pendingPermissionTaskType != null) return
        pendingPermissionTaskType = taskType
        // When no rationale is needed the system prompt opens at once. Otherwise an explanation
        // comes first, and Cancel clears the pending type so a later start can ask again.
        if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            launchLocationPermissionRequest()
            return
        }
        // Dismissing the old dialog runs its listener, which nulls the field before the new dialog
        // is assigned below.
        locationGuidanceDialog?.dismiss()
        ActionMessageDialog(activity).also { dialog ->
            dialog.setOnDismissListener { locationGuidanceDialog = null }
            dialog.showMessage(
                ActionMessageDialogConfig(
                    type = MessageType.WARNING,
                    message = activity.getString(R.string.store_task_precise_location_permission_explanation),
                    buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                    title = activity.getString(R.string.store_task_precise_location_permission_title),
                    onConfirm = { launchLocationPermissionRequest() },
                    onCancel = { pendingPermissionTaskType = null },
                    confirmLabel = activity.getString(R.string.store_task_request_permission)
                )
            )
            locationGuidanceDialog = dialog
        }
    }

    private fun launchLocationPermissionRequest() {
        // If the request call itself throws, the pending type is cleared and the settings dialog
        // is shown instead.
        runCatching {
            activity.requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ),
                LOCATION_PERMISSION_REQUEST
            )
        }.getOrElse {
            pendingPermissionTaskType = null
            showApplicationPermissionSettingsDialog()
        }
    }

    /**
     * Opens this app's details page in system settings through the package URI.
     */
    private fun showApplicationPermissionSettingsDialog() {
        showGuidanceDialog(
            title = R.string.store_task_precise_location_permission_title,
            message = R.string.store_task_precise_location_permission_settings,
            positive = R.string.store_task_open_app_settings,
            intent = {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))
            }
        )
    }

    /**
     * Opens the system location settings so the user can turn location services on.
     */
    private fun showLocationServiceSettingsDialog() {
        showGuidanceDialog(
            title = R.string.store_task_location_service_title,
            message = R.string.store_task_location_service_explanation,
            positive = R.string.store_task_open_location_settings,
            intent = { Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS) }
        )
    }

    /**
     * The intent is built only when the user confirms. A failure to start the activity, for
     * example when no activity handles it, shows a warning instead of throwing.
     */
    private fun showGuidanceDialog(
        title: Int,
        message: Int,
        positive: Int,
        intent: () -> Intent
    ) {
        locationGuidanceDialog?.dismiss()
        ActionMessageDialog(activity).also { dialog ->
            dialog.setOnDismissListener { locationGuidanceDialog = null }
            dialog.showMessage(
                ActionMessageDialogConfig(
                    type = MessageType.WARNING,
                    message = activity.getString(message),
                    buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                    title = activity.getString(title),
                    onConfirm = {
                        runCatching { activity.startActivity(intent()) }
                            .onFailure {
                                showMessage(
                                    activity.getString(R.string.store_task_settings_open_failed),
                                    MessageType.WARNING
                                )
                            }
                    },
                    confirmLabel = activity.getString(positive)
                )
            )
            locationGuidanceDialog = dialog
        }
    }

    /**
     * Only in-progress delivery or purchase tasks can be adjusted. The warning uses the purchase
     * text only for PURCHASE and the delivery text for every other type.
     */
    fun requestPreparationAdjustment(task: StoreTaskData) {
        if (task.taskType !in setOf("DELIVERY", "PURCHASE") || task.status != "IN_PROGRESS") {
            showMessage(
                activity.getString(
                    if (task.taskType == "PURCHASE") R.string.warning_purchase_not_started
                    else R.string.warning_delivery_not_started
                ), MessageType.WARNING
            )
            return
        }
        scope.launch {
            // Unlike the start flow, this does not ask the service to reconnect; an unconnected
            // state just shows a warning.
            if (!realtimeRepository.isRealtimeConnected()) {
                showMessage(activity.getString(R.string.store_task_realtime_required), MessageType.WARNING)
                return@launch
            }
            // Stored before the sheet opens because the sheet's callback reads it rather than
            // receiving the task.
            adjustmentTask = task
            preparationSheet.showAdjustment(
                taskType = task.taskType,
                initial = task.toPreparationInput(),
                onSubmit = ::submitPreparationAdjustment
            )
        }
    }

    private fun submitPreparation(form: TaskPreparationForm) {
        // Tells the sheet whether it may close or must re-enable for another try; it is true only
        // if the whole try block completes.
        var finished = false
        networkDialog.show()
        scope.launch {
            // Read when the coroutine starts; a null key means no start context was prepared and
            // the start is refused.
            val businessKey = preparedBusinessKey
            try {
                if (businessKey == null) {
                    throw ApiException(
                        "TASK_START_CONTEXT_REQUIRED",
                        "请重新打开任务准备表单",
                        409
                    )
                }
                // Checked again because the connection may have dropped while the user filled in
                // the form.
                check(awaitRealtimeConnection(businessKey)) {
                    activity.getString(R.string.store_task_realtime_required)
                }
                // The location argument is evaluated before startTask runs. With required = true,
                // a missing fix throws before any request is sent.
                val task = realtimeRepository.startTask(
                    accountId = accountId,
                    storeId = storeId,
                    businessProcessKey = businessKey,
                    taskType = form.taskType,
                    preparation = form.preparation,
                    initialLocation = captureInitialLocation(required = true)
                )
                // A task returned for another store goes through the cross-store dialog instead of
                // opening here.
                if (task.storeId != storeId) {
                    handleExistingTask(CurrentTaskRecovery(task = task, storeId = task.storeId, storeName = task.storeId, storeRole = ""))
                } else {
                    enableTrackingWhenAvailable(task)
                    onTaskReady(task)
                }
                finished = true
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                logStartFailure("online.start", error)
                showMessage(error.userTaskStartMessage(), MessageType.WARNING)
            } finally {
                // Runs on success and failure, and finished picks the sheet's resulting state.
                preparationSheet.finishSubmission(finished)
                networkDialog.dismiss()
            }
        }
    }

    internal fun submitPreparationAdjustment(form: TaskPreparationForm) {
        var finished = false
        // Tracks whether this flow opened the progress dialog, so an early validation failure does
        // not dismiss a dialog opened elsewhere.
        var networkShown = false
        scope.launch {
            try {
                // A missing task throws IllegalStateException, which ends in the same generic
                // adjustment-failure message.
                val task = checkNotNull(adjustmentTask) { "DELIVERY_TASK_UNAVAILABLE" }
                if (!realtimeRepository.isRealtimeConnected()) {
                    throw ApiException(
                        "REALTIME_CONNECTION_REQUIRED",
                        activity.getString(R.string.store_task_realtime_required),
                        409
                    )
                }
                networkShown = true
                networkDialog.show()
                val updated = realtimeRepository.updateTaskPreparation(
                    accountId = accountId,
                    storeId = storeId,
                    task = task,
                    preparation = form.preparation
                )
                adjustmentTask = null
                showMessage(activity.getString(R.string.task_preparation_adjustment_saved), MessageType.TIP)
                onPreparationAdjustmentCompleted(updated)
                finished = true
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // On a version conflict the open task is reloaded so a retry sends the current
                // version. If the task no longer matches the type or is not in progress, the field
                // becomes null and the next submit fails at checkNotNull.
                if (error is ApiException && error.code == "TASK_VERSION_CONFLICT") {
                    adjustmentTask = realtimeRepository.loadAccountOpenTask(accountId)
                        ?.takeIf { it.taskType == form.taskType && it.status == "IN_PROGRESS" }
                }
                showMessage(activity.getString(R.string.task_preparation_adjustment_failed), MessageType.WARNING)
            } finally {
                if (networkShown) {
                    networkDialog.dismiss()
                }
                preparationSheet.finishSubmission(finished)
            }
        }
    }

    /**
     * Same-store tasks open directly, with location tracking set up first. Tasks in another store
     * need the user to confirm a switch.
     */
    private fun handleExistingTask(existing: CurrentTaskRecovery) {
        if (existing.storeId == storeId) {
            enableTrackingWhenAvailable(existing.task)
            onTaskReady(existing.task)
            return
        }
        // The word inserted into the cross-store message depends on whether the task is a
        // delivery.
        val action = if (existing.task.taskType == "DELIVERY") "送货" else "进货"
        existingTaskDialog?.dismiss()
        ActionMessageDialog(activity).also { dialog ->
            dialog.setOnDismissListener { existingTaskDialog = null }
            // Only the confirm button acts; cancelling leaves the current store as it is.
            dialog.showMessage(
                ActionMessageDialogConfig(
                    type = MessageType.WARNING,
                    message = activity.getString(
                        R.string.store_task_cross_store_running,
                        existing.storeName,
                        action
                    ),
                    buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                    onConfirm = { switchToExistingTask(existing) }
                )
            )
            existingTaskDialog = dialog
        }
    }

    /**
     * The order matters: the session switches store, the snapshot syncs for it, the realtime
     * service restarts to bind the new store, and then navigation opens the task. A failure at any
     * step shows a warning and stays on the current screen.
     */
    private fun switchToExistingTask(existing: CurrentTaskRecovery) {
        networkDialog.show()
        scope.launch {
            try {
                val snapshot = sessionRepository.switchActiveStore(existing.storeId)
                realtimeRepository.synchronizeCurrentSnapshot(accountId, existing.storeId)
                StoreRealtimeService.stop(activity)
                StoreRealtimeService.start(activity)
                SessionNavigation.openAuthenticated(activity, snapshot, existing.task.taskType)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                showMessage(error.userTaskStartMessage(), MessageType.WARNING)
            } finally {
                networkDialog.dismiss()
            }
        }
    }

    /**
     * In-progress delivery and purchase tasks get location tracking, and every other task turns it
     * off.
     */
    private fun enableTrackingWhenAvailable(task: StoreTaskData) {
        if (
            task.status == "IN_PROGRESS" &&
            task.taskType in setOf("DELIVERY", "PURCHASE")
        ) {
            // Without permission or location services, tracking is skipped and the existing
            // tracking state is left untouched.
            if (hasFinePermission() && isLocationEnabled()) {
                // Activity recognition is requested only once per installation.
                if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    activity.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    val prefs = activity.getSharedPreferences(
                        "tracking_motion_permission",
                        Activity.MODE_PRIVATE
                    )
                    // The flag is written before the request, so the prompt is not repeated even
                    // if the user dismisses it. handlePermissionResult returns false for this
                    // request code.
                    if (!prefs.getBoolean("asked", false)) {
                        prefs.edit().putBoolean("asked", true).apply()
                        activity.requestPermissions(
                            arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
                            4273
                        )
                    }
                }
                StoreRealtimeService.enableTaskLocation(
                    context = activity,
                    accountId = accountId,
                    storeId = task.storeId,
                    taskKey = task.taskKey
                )
            }
        } else {
            StoreRealtimeService.disableTaskLocation(activity)
        }
    }

    /**
     * When required is true, every failure throws IllegalStateException with a message that
     * userTaskStartMessage maps to the location-required text. Otherwise failures return null.
     */
    private suspend fun captureInitialLocation(
        required: Boolean,
        allowRecentCachedLocation: Boolean = true
    ): TaskLocationSamplePayload? {
        if (!hasFinePermission() || !isLocationEnabled()) {
            if (required) throw IllegalStateException("PRECISE_LOCATION_REQUIRED")
            return null
        }
        val providers = enabledInitialLocationProviders()
        if (providers.isEmpty()) {
            if (required) throw IllegalStateException("PRECISE_LOCATION_REQUIRED")
            return null
        }
        // Among the last known fixes from all enabled providers, the usable one with the smallest
        // accuracy radius wins. Example: fused at 12 m and GPS at 5 m gives the GPS fix.
        val cached = if (allowRecentCachedLocation) {
            providers
                .mapNotNull { runCatching { locationManager.getLastKnownLocation(it) }.getOrNull() }
                .filter(::isUsableInitialLocation)
                .minByOrNull { it.accuracy }
        } else {
            null
        }
        // A fresh fix is requested only when no cached fix qualifies. A timeout produces null,
        // which the check below turns into a failure.
        val location = cached
            ?: withTimeoutOrNull(INITIAL_LOCATION_TIMEOUT_MS) {
                awaitCurrentLocation(providers)
            }
        if (location == null || !isUsableInitialLocation(location)) {
            if (required) throw IllegalStateException("PRECISE_LOCATION_REQUIRED")
            return null
        }
        // Each start sends a single sample, so seq is 1. capturedAt is the fix's epoch-millisecond
        // time in ISO-8601 UTC form.
        return TaskLocationSamplePayload(
            sampleId = UUID.randomUUID().toString(),
            sequence = 1,
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = location.accuracy.toDouble(),
            capturedAt = java.time.Instant.ofEpochMilli(location.time).toString()
        )
    }

    /**
     * Cached fixes are refused so the final location is current. capturedAt is parsed back to
     * milliseconds, which gives the fix's original time.
     */
    suspend fun captureDeliveryFinalLocation(): TaskFinalLocation {
        val location = captureInitialLocation(
            required = true,
            allowRecentCachedLocation = false
        ) ?: throw IllegalArgumentException("PRECISE_LOCATION_REQUIRED")
        return TaskFinalLocation(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = location.accuracyMeters,
            capturedAtEpochMillis = java.time.Instant.parse(location.capturedAt).toEpochMilli()
        )
    }

    /**
     * Resumes with the first usable fix from any provider. It resumes with null when no provider
     * yields one, and the caller's timeout cancels it otherwise.
     */
    @SuppressLint("InlinedApi", "MissingPermission")
    private suspend fun awaitCurrentLocation(providers: List<String>): Location? =
        suspendCancellableCoroutine { continuation ->
            val cancellationSignals = mutableListOf<CancellationSignal>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Counts providers that have not answered yet. Example with three providers: two
                // nulls and then a usable fix resume with that fix; three nulls bring the count
                // from 3 to 0 and resume with null.
                var remaining = providers.size
                fun accept(location: Location?) {
                    // Later callbacks are ignored because resuming a continuation twice throws.
                    if (!continuation.isActive) return
                    if (location != null && isUsableInitialLocation(location)) {
                        cancellationSignals.forEach(CancellationSignal::cancel)
                        continuation.resume(location)
                        return
                    }
                    remaining -= 1
                    if (remaining == 0) continuation.resume(null)
                }
                // A timeout or other cancellation cancels every outstanding getCurrentLocation
                // request.
                continuation.invokeOnCancellation { cancellationSignals.forEach(CancellationSignal::cancel) }
                providers.forEach { provider ->
                    val signal = CancellationSignal().also(cancellationSignals::add)
                    // A request that cannot be made counts as a null answer, so the remaining
                    // count still reaches zero.
                    runCatching {
                        locationManager.getCurrentLocation(
                            provider,
                            signal,
                            activity.mainExecutor,
                            Consumer(::accept)
                        )
                    }.onFailure { accept(null) }
                }
            } else {
                // Before Android R, continuous updates with zero minimum time and distance are
                // requested on each provider. Unusable fixes are ignored until a usable one
                // arrives or the outer timeout cancels the wait.
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        if (isUsableInitialLocation(location)) {
                            locationManager.removeUpdates(this)
                            if (continuation.isActive) continuation.resume(location)
                        }
                    }
                    // Abstract before Android R, so they must be present for the platform to call.
                    override fun onProviderEnabled(provider: String) = Unit
                    override fun onProviderDisabled(provider: String) = Unit
                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
                }
                continuation.invokeOnCancellation { locationManager.removeUpdates(listener) }
                var started = 0
                providers.forEach { provider ->
                    runCatching {
                        locationManager.requestLocationUpdates(
                            provider,
                            0,
                            0f,
                            listener,
                            Looper.getMainLooper()
                        )
                        started += 1
                    }
                }
                // If no provider could be started, the coroutine resumes with null at once instead
                // of waiting out the timeout.
                if (started == 0 && continuation.isActive) continuation.resume(null)
            }
        }

    /**
     * Fused is listed first, then GPS, then network. A provider whose enabled check throws is
     * treated as disabled.
     */
    private fun enabledInitialLocationProviders(): List<String> = listOf(
        FUSED_PROVIDER,
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER
    )
        .distinct()
        .filter { provider -> runCatching { locationManager.isProviderEnabled(provider) }.getOrDefault(false) }

    /**
     * Passes the fix's coordinates, accuracy radius and epoch-millisecond time to the shared
     * usability check.
     */
    private fun isUsableInitialLocation(location: Location): Boolean =
        isUsableTaskInitialLocation(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = location.accuracy.toDouble(),
            capturedAtEpochMillis = location.time
        )

    private fun hasFinePermission(): Boolean =
        activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * On Android P and later the system-wide location switch decides. Earlier versions need GPS or
     * the network provider to be enabled, and an exception counts as disabled.
     */
    private fun isLocationEnabled(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            runCatching {
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }.getOrDefault(false)
        }

    /**
     * Returns at once if already connected for this business. Otherwise it asks the service to
     * reconnect and waits for the first emission where the connected flag is true and the
     * connection belongs to this business, returning false on timeout.
     */
    private suspend fun awaitRealtimeConnection(businessKey: String): Boolean {
        if (realtimeRepository.isRealtimeConnectedForBusiness(businessKey)) return true
        StoreRealtimeService.reconnect(activity)
        return withTimeoutOrNull(REALTIME_READY_TIMEOUT_MS) {
            realtimeRepository.realtimeConnected
                .first { it == true && realtimeRepository.isRealtimeConnectedForBusiness(businessKey) }
        } != null
    }

    /**
     * Bumping the generation makes any late result from a running read be ignored. The scope is
     * cancelled last, and after that the coordinator cannot launch new work, so it is not
     * reusable.
     */
    fun release() {
        preparedBusinessKey = null
        startReadGeneration += 1
        startReadJob?.cancel()
        adjustmentTask = null
        pendingPermissionTaskType = null
        locationGuidanceDialog?.dismiss()
        locationGuidanceDialog = null
        existingTaskDialog?.dismiss()
        existingTaskDialog = null
        preparationSheet.dismiss()
        networkDialog.dismiss()
        scope.cancel()
    }

    /**
     * Fills the adjustment form with the amounts the task currently carries.
     */
    private fun StoreTaskData.toPreparationInput() = TaskPreparationInput(
        carriedGoodsBoxes = carriedGoodsBoxes,
        carriedChangeAmount = carriedChangeAmount,
        carriedEmptyBoxes = carriedEmptyBoxes,
        carriedCashAmount = carriedCashAmount
    )

    private fun logStartFailure(stage: String, error: Exception) {}

    /**
     * Known ApiException codes map to fixed texts, and other codes show the server's message or an
     * empty string. Network and response errors get their own texts, and any other exception shows
     * the unexpected-failure text unless its message is the location-required marker.
     */
    private fun Throwable.userTaskStartMessage(): String = when (this) {
        is ApiException -> when (code) {
            "REALTIME_CONNECTION_REQUIRED" -> activity.getString(R.string.store_task_realtime_required)
            "BUSINESS_PROCESS_NOT_RUNNING" -> activity.getString(R.string.store_task_business_not_running)
            "TASK_LOCATION_REQUIRED", "TASK_LOCATION_INVALID" -> activity.getString(R.string.store_task_location_required)
            else -> message.orEmpty()
        }
        is ApiNetworkException -> activity.getString(R.string.store_task_start_failed)
        is ApiResponseException -> activity.getString(R.string.store_task_start_response_invalid)
        else -> if (message == "PRECISE_LOCATION_REQUIRED") {
            activity.getString(R.string.store_task_location_required)
        } else {
            activity.getString(R.string.store_task_start_unexpected)
        }
    }
}

/*
 * Start-flow predicates: realtime readiness needs both the connection flag and a per-business
 * repository check, and task detail opens only for non-delivery PENDING_REVIEW tasks.
 */
internal fun TaskRunStartCoordinator.isRealtimeReady(requestedBusinessKey: String, connected: Boolean): Boolean =
    connected && realtimeRepository.isRealtimeConnectedForBusiness(requestedBusinessKey)

fun shouldOpenTaskDetailAfterStart(taskType: String, status: String): Boolean =
    taskType != "DELIVERY" && status == "PENDING_REVIEW"
