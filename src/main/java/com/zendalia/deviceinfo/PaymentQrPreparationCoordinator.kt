/*
 * Keeps a per-store list of delivery payment options in a StateFlow and manages the caching of
 * each option's QR image. `refresh` loads the configuration from the repository, and `accept`
 * turns it into options, with cash always first, then starts background readiness checks.
 * `prepare` downloads one image on request, and `readyForSubmit` checks a chosen option again
 * before it is used. The coroutine bodies run on the main dispatcher. A generation counter ties
 * every async result to the moment its work began: `clear`, `invalidate` and cache clearing bump
 * it, and results carrying an older value are dropped.
 */
package com.zendalia.deviceinfo

import android.util.Log
import com.zendalia.deviceinfo.data.PaymentQrImage
import com.zendalia.deviceinfo.data.PaymentQrResources
import com.zendalia.deviceinfo.data.StorePaymentConfigurationData
import com.zendalia.deviceinfo.data.StorePaymentConfigurationRepository
import com.zendalia.deviceinfo.data.StorePaymentMethodData
import com.zendalia.deviceinfo.ui.DeliveryPaymentMethodOption
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Copies the five QR fields of a store payment method, by position, into a PaymentQrImage, so
 * their argument order must match the constructor.
 */
fun StorePaymentMethodData.qrImage(): PaymentQrImage = PaymentQrImage(
    qrFileKey,
    qrObjectHash,
    qrFileSize,
    qrMimeType,
    qrPublicUrl,
)

class PaymentQrPreparationCoordinator(
    private val repository: StorePaymentConfigurationRepository,
    private val images: PaymentQrResources,
    private val currentIdentity: suspend () -> Pair<String, String>,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutableState = MutableStateFlow(PaymentPreparationState())
    /**
     * Active prepare jobs by method key; `prepare` will not start a second job for a key whose job
     * is still active.
     */
    private val imageJobs = mutableMapOf<String, Job>()
    private var refreshJob: Job? = null
    /**
     * Set when a forced refresh arrives while one is running, so the running job's finally block
     * starts one more forced refresh.
     */
    private var refreshAgain = false

    // Bumped whenever pending work must be discarded; async results carry the value they started with.
    private var generation = 0L
    /**
     * Last accepted configuration; `prepare` and `readyForSubmit` look up QR images here rather
     * than in the published state.
     */
    private var manifest: StorePaymentConfigurationData? = null
    /**
     * While true, `prepare` does nothing and `accept` will not skip an identical configuration.
     */
    private var invalidated = false
    /**
     * Epoch millis before which a non-forced refresh is ignored.
     */
    private var retryAfter = 0L
    private var failures = 0

    val state: StateFlow<PaymentPreparationState> = mutableState.asStateFlow()

    init {
        scope.launch {
            images.cacheChanges.collect { cleared ->
                if (cleared <= 0L) return@collect
                // Bumping here stops image checks started before the wipe from marking options
                // available.
                generation++
                if (invalidated && refreshJob?.isActive == true) refreshAgain = true
                imageJobs.values.forEach(Job::cancel)
                imageJobs.clear()
                mutableState.value = mutableState.value.copy(
                    methods = mutableState.value.methods.map { method ->
                        if (method.type in setOf("CASH", "TEXT")) {
                            method
                        } else {
                            method.copy(
                                available = false,
                                reason = "缓存已清理，点击准备",
                                canPrepare = !invalidated &&
                                    manifest?.methods.orEmpty().any { payment ->
                                        payment.key == method.key && payment.available
                                    },
                            )
                        }
                    },
                )
            }
        }
    }

    /**
     * Returns to the empty state; bumping generation first makes every in-flight check, download
     * and refresh result be discarded.
     */
    fun clear() {
        generation++
        refreshJob?.cancel()
        refreshJob = null
        imageJobs.values.forEach(Job::cancel)
        imageJobs.clear()
        manifest = null
        invalidated = false
        retryAfter = 0L
        failures = 0
        refreshAgain = false
        mutableState.value = PaymentPreparationState()
    }

    /**
     * Every non-cash option, text included, becomes unavailable and unpreparable until the next
     * `accept`; `canPrepare` false also makes `updateMethod` ignore late results for them.
     */
    fun invalidate(reason: String = "收款配置正在更新") {
        invalidated = true
        generation++
        imageJobs.values.forEach(Job::cancel)
        imageJobs.clear()
        mutableState.value = mutableState.value.copy(
            methods = mutableState.value.methods.map { method ->
                if (method.type == "CASH") {
                    method
                } else {
                    method.copy(available = false, reason = reason, canPrepare = false)
                }
            },
        )
    }

    fun accept(
        accountId: String,
        storeId: String,
        configuration: StorePaymentConfigurationData,
    ) {
        val current = mutableState.value
        // A new account or store starts from scratch; for the same pair an older version is
        // ignored, while an equal version goes on.
        if (current.accountId != accountId || current.storeId != storeId) {
            clear()
        } else if (configuration.version < current.version) {
            return
        }
        // An identical configuration is skipped unless `invalidate` marked it stale; after
        // `clear()` the manifest is null, so nothing is skipped.
        if (!invalidated && manifest == configuration && current.accountId == accountId && current.storeId == storeId) {
            return
        }
        invalidated = false

        // Taken after any `clear()`, so the checks launched below carry the current generation.
        val token = generation
        val previous = manifest
        // Cancel image work whose QR image changed between the old and new configuration.
        imageJobs.keys.filter { key ->
            previous?.methods.orEmpty().firstOrNull { method -> method.key == key }
                ?.qrImage() != configuration.methods.firstOrNull { method -> method.key == key }?.qrImage()
        }.forEach { key -> imageJobs.remove(key)?.cancel() }
        manifest = configuration
        // Previous options by key, so readiness carries over between configurations.
        val existing = current.methods.associateBy(DeliveryPaymentMethodOption::key)
        val methods = buildList {
            add(
                DeliveryPaymentMethodOption(
                    key = "CASH",
                    name = "现金",
                    type = "CASH",
                ),
            )
            configuration.methods.filter(StorePaymentMethodData::enabled).forEach { method ->
                val image = method.qrImage()
                val previous = existing[method.key]
                // An image method stays available only if the same account and store already had
                // it ready with the same QR identity; a new image identity resets it to needing
                // preparation. Text methods follow the configuration's own flag.
                val available = method.available && (
                    method.type == "TEXT" ||
                        (
                            current.accountId == accountId &&
                                current.storeId == storeId &&
                                previous?.available == true &&
                                previous.qrIdentity == image.identity
                        )
                    )
                val reason = if (!method.available) {
                    method.unavailableReason.ifBlank { "收款方式不可用" }
                } else if (!available) {
                    "点击准备收款码"
                } else {
                    ""
                }
                add(
                    DeliveryPaymentMethodOption(
                        key = method.key,
                        name = method.name,
                        type = method.type,
                        available = available,
                        reason = reason,
                        configurationVersion = configuration.version,
                        qrIdentity = image.identity,
                        canPrepare = method.available && method.type != "TEXT",
                    ),
                )
            }
        }
        // The whole list is replaced, so options for disabled or removed methods disappear.
        mutableState.value = PaymentPreparationState(accountId, storeId, configuration.version, methods)
        // Asks the cache whether each image is already present; a yes marks the option available
        // unless generation moved on, and a no leaves it unchanged. These jobs are not kept in
        // `imageJobs`, so only the token filters their results.
        configuration.methods.filter { method ->
            method.enabled && method.available && method.type != "TEXT"
        }.forEach { method ->
            scope.launch {
                if (
                    images.paymentQrReady(
                        accountId = accountId,
                        storeId = storeId,
                        image = method.qrImage(),
                    )
                ) {
                    updateMethod(token, method.key, method.qrImage().identity, true, "")
                }
            }
        }
    }

    fun prepare(key: String) {
        // Repeated taps start at most one download per key.
        if (invalidated || imageJobs[key]?.isActive == true) return
        // The account and store used for the download are taken from the state at call time.
        val current = state.value
        val method = manifest?.methods.orEmpty().firstOrNull { payment ->
            payment.key == key && payment.enabled && payment.available && payment.type != "TEXT"
        } ?: return
        val image = method.qrImage()
        val token = generation
        // The option shows as preparing, with `available` false, before the job starts.
        updateMethod(token, key, image.identity, false, "收款码准备中")
        imageJobs[key] = scope.launch {
            try {
                val ready = images.preparePaymentQr(
                    accountId = current.accountId,
                    storeId = current.storeId,
                    image = image,
                )
                updateMethod(token, key, image.identity, ready, if (ready) "" else "缓存不可用，点击重试")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w("PaymentQr", "prepare failed method=$key reason=${error::class.java.simpleName}")
                updateMethod(token, key, image.identity, false, "收款码下载失败，点击重试")
            }
        }
    }

    fun refresh(accountId: String, storeId: String, force: Boolean = false) {
        // A forced refresh marks everything stale at once, even if the load itself is deferred.
        if (force) invalidate()
        if (refreshJob?.isActive == true) {
            if (force) refreshAgain = true
            return
        }
        // Non-forced calls respect the backoff window set by earlier attempts.
        if (!force && System.currentTimeMillis() < retryAfter) return
        val token = generation
        refreshJob = scope.launch {
            try {
                // The identity is checked before and after the suspended load, because the account
                // or store may change meanwhile; a stale result leaves the state untouched.
                if (currentIdentity() != accountId to storeId) return@launch
                val value = repository.load()
                if (token != generation || currentIdentity() != accountId to storeId) return@launch
                accept(accountId, storeId, value)
                failures = 0
                // Even after success, non-forced refreshes are suppressed for one second.
                retryAfter = System.currentTimeMillis() + 1_000L
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The failure is shown only if nothing reset the state during the load.
                if (token == generation) {
                    invalidate("无法核对最新收款配置，请联网重试")
                }
                // Exponential backoff, capped after five consecutive failures.
                failures = (failures + 1).coerceAtMost(5)
                // For example, one failure waits 2000 shl 1 = 4000 ms, two wait 8000 ms, and five
                // or more wait 64000 ms.
                retryAfter = System.currentTimeMillis() + (2_000L shl failures)
                Log.w("PaymentQr", "configuration refresh failed: ${error::class.java.simpleName}")
            } finally {
                // Only the job still registered as `refreshJob` clears it, so a newer job's
                // reference is not wiped.
                if (refreshJob == coroutineContext[Job]) {
                    refreshJob = null
                    if (refreshAgain) {
                        refreshAgain = false
                        refresh(accountId, storeId, force = true)
                    }
                }
            }
        }
    }

    /**
     * True only when the caller's option still matches the published one in version and QR
     * identity and is available; image methods also need the image still cached, with no reset
     * during the check. Cash always passes.
     */
    suspend fun readyForSubmit(method: DeliveryPaymentMethodOption): Boolean {
        if (method.type == "CASH") return true
        val token = generation
        val current = mutableState.value
        // Options from another account or store are rejected.
        if (currentIdentity() != current.accountId to current.storeId) return false
        val selected = current.methods.firstOrNull { candidate -> candidate.key == method.key }
            ?: return false
        if (
            !selected.available ||
            selected.configurationVersion != method.configurationVersion ||
            selected.qrIdentity != method.qrIdentity
        ) {
            return false
        }
        if (method.type == "TEXT") return true
        val image = manifest?.methods?.firstOrNull { payment ->
            payment.key == method.key
        }?.qrImage() ?: return false
        // Generation is compared after the suspended check, so a clear or cache wipe during it
        // yields false.
        return images.paymentQrReady(
            accountId = current.accountId,
            storeId = current.storeId,
            image = image,
        ) && token == generation
    }

    /**
     * Applies an async result only if generation is unchanged and the option still has the QR
     * identity the work began with and can be prepared; otherwise the result is silently dropped.
     */
    private fun updateMethod(
        token: Long,
        key: String,
        identity: String,
        available: Boolean,
        reason: String,
    ) {
        if (token != generation) return
        mutableState.value = mutableState.value.copy(
            methods = mutableState.value.methods.map { option ->
                if (
                    option.key == key &&
                    option.qrIdentity == identity &&
                    option.canPrepare
                ) {
                    option.copy(available = available, reason = reason)
                } else {
                    option
                }
            },
        )
    }
}
