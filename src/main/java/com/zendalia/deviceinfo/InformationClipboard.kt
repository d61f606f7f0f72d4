/*
 * Builds a customer information message, either a pending collection or a customer ledger, and
 * copies it to the clipboard or opens a share chooser. The pending and ledger entry points give
 * deliver a suspend lambda that fetches the field values. deliver loads the verified session,
 * checks that the server bootstrap names the same user and store, adds the store name and date,
 * and renders the text with the bootstrap templates. Before and during the hand-off to
 * PendingInformationDelivery it checks the session and the activity again. Each call runs in its
 * own main-thread scope, which cancels itself when done, and failures become toasts.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.widget.Toast

import com.zendalia.deviceinfo.data.InformationTemplateFormat
import com.zendalia.deviceinfo.data.InformationTemplates
import com.zendalia.deviceinfo.ui.PendingInformationDelivery
import com.zendalia.deviceinfo.ui.PendingPaymentCustomer

import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal object InformationClipboard {
    /**
     * share chooses between the chooser and the clipboard. isCurrent lets the caller abandon stale
     * work. confirmModifiedAmount turns on the stricter context checks and the confirmation step.
     */
    fun pending(
        context: Context,
        customer: PendingPaymentCustomer,
        share: Boolean = false,
        isCurrent: () -> Boolean = { true },
        confirmModifiedAmount: Boolean = false,
    ): Job {
        return deliver(context, pending = true, share = share, isCurrent = isCurrent) { container, userId, storeId ->
            val response = container.operatingLossApi.informationValues(
                customerID = customer.customerId,
                informationSourceType = customer.informationSourceType,
                sourceKey = customer.taskKey,
            )
            // Rejects a response for a different customer or store, for example after a store
            // switch between loading the list and tapping.
            if (response.id != customer.customerId || response.storeId != storeId) {
                throw IllegalArgumentException("客户或店铺已变化，请刷新后重试")
            }
            val informationContext = response.informationContext
            // With confirmation requested, the server context must match the source type, key and
            // result version the caller holds, and carry a 64-character lowercase hex snapshot
            // token. Otherwise the caller's data is stale.
            if (confirmModifiedAmount &&
                (
                    informationContext == null ||
                        informationContext.sourceType != customer.informationSourceType ||
                        informationContext.sourceKey != customer.taskKey ||
                        informationContext.sourceVersion != customer.resultVersion ||
                        !informationContext.snapshotToken.matches(Regex("[a-f0-9]{64}"))
                    )
            ) {
                throw IllegalArgumentException("收款信息已更新，请刷新后重新复制或分享")
            }
            // Confirmation and the snapshot re-check apply only when the caller asked for them and
            // the server flags the amount as modified. Otherwise needsConfirmation stays false and
            // verifySnapshot is null.
            val modifiedCollection = confirmModifiedAmount && informationContext?.amountModified == true
            DeliveryValues(
                fields = response.informationValues + mapOf(
                    "收款方式" to customer.paymentMethod,
                    "应收金额" to customer.amount.toPlainString(),
                    "收款信息" to customer.paymentInformation,
                ),
                needsConfirmation = modifiedCollection,
                // Re-fetches the values before delivery and rejects them if anything changed since this snapshot.
                verifySnapshot = if (!modifiedCollection) null else suspend {
                    val bootstrap = container.operatingLossApi.bootstrap()
                    if (bootstrap.user.id != userId || bootstrap.activeStore?.id != storeId) {
                        throw IllegalArgumentException("当前账号或店铺已变化，请重新打开")
                    }
                    val latest = container.operatingLossApi.informationValues(
                        customerID = customer.customerId,
                        informationSourceType = customer.informationSourceType,
                        sourceKey = customer.taskKey,
                    )
                    // Any difference from the first response in id, store, context or values means
                    // the user would confirm outdated text.
                    if (
                        latest.id != response.id ||
                        latest.storeId != response.storeId ||
                        latest.informationContext != informationContext ||
                        latest.informationValues != response.informationValues
                    ) {
                        throw IllegalArgumentException("收款信息已更新，请重新复制或分享")
                    }
                },
            )
        }
    }

    /**
     * Always copies to the clipboard, because share keeps its default of false, and it has no
     * confirmation or snapshot step.
     */
    fun ledger(context: Context, customerID: String): Job {
        return deliver(context, pending = false) { container, _, storeId ->
            val response = container.operatingLossApi.informationValues(customerID)
            if (response.id != customerID || response.storeId != storeId) {
                throw IllegalArgumentException("客户或店铺已变化，请刷新后重试")
            }
            DeliveryValues(response.informationValues)
        }
    }

    fun textShareIntent(text: String): Intent {
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
    }

    private fun deliver(
        context: Context,
        pending: Boolean,
        share: Boolean = false,
        isCurrent: () -> Boolean = { true },
        values: suspend (AppContainer, String, String) -> DeliveryValues,
    ): Job {
        // Resolved before launching, so the catch block can still check whether the activity was
        // destroyed.
        val activity = hostActivity(context)
        // A fresh scope not tied to the activity lifecycle. Main.immediate keeps every step on the
        // main thread, as the toasts, clipboard and startActivity need.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        return scope.launch {
            try {
                // Checked first so that a stale request makes no network calls.
                if (!isCurrent()) return@launch
                val localActivity = requireNotNull(activity) { "请从当前页面操作" }
                val container = localActivity.appContainer()
                val session = checkNotNull(container.sessionRepository.loadVerifiedSession()) {
                    "请重新登录"
                }
                val userId = session.userId
                // A session with no active store fails here with an IllegalArgumentException,
                // which ends in the catch block as a toast.
                val storeId = requireNotNull(session.activeStoreId)
                val bootstrap = container.operatingLossApi.bootstrap()
                if (bootstrap.user.id != userId || bootstrap.activeStore?.id != storeId) {
                    throw IllegalArgumentException("当前账号或店铺已变化，请重新打开")
                }
                // Missing templates fall back to a default InformationTemplates.
                val templates = bootstrap.informationTemplates ?: InformationTemplates()
                val prepared = values(container, userId, storeId)
                // Store name and date are added last, so they replace any fields with the same
                // keys. activeStore is non-null here because its id was just matched to the
                // non-null storeId.
                val fields = prepared.fields + mapOf(
                    "店铺名称" to bootstrap.activeStore!!.name,
                    "日期" to LocalDate.now(ZoneId.of("Asia/Shanghai")).toString(),
                )
                // Only pending text passes through shareValues before rendering.
                val renderedFields = if (pending) InformationTemplateFormat.shareValues(fields) else fields
                val text = InformationTemplateFormat.render(
                    if (pending) templates.pendingCollection else templates.customerLedger,
                    renderedFields,
                    pending,
                )
                // The session is re-read after the network calls. If the user or store changed
                // meanwhile, the delivery is dropped silently, with no toast.
                val currentSession = container.sessionRepository.loadVerifiedSession()
                if (currentSession?.userId != userId || currentSession?.activeStoreId != storeId) return@launch
                // Also dropped silently if the activity is finishing or destroyed, or the caller
                // is no longer current.
                if (localActivity.isFinishing || localActivity.isDestroyed || !isCurrent()) return@launch
                PendingInformationDelivery.deliver(
                    context = context,
                    text = text,
                    share = share,
                    needsConfirmation = prepared.needsConfirmation,
                    isCurrent = { !localActivity.isFinishing && !localActivity.isDestroyed && isCurrent() },
                    // Session must stay unchanged before and after the optional snapshot check.
                    verify = {
                        val firstSession = container.sessionRepository.loadVerifiedSession()
                        if (firstSession?.userId != userId || firstSession?.activeStoreId != storeId) {
                            throw IllegalArgumentException("当前账号或店铺已变化，请重新打开")
                        }
                        prepared.verifySnapshot?.invoke()
                        val secondSession = container.sessionRepository.loadVerifiedSession()
                        if (secondSession?.userId != userId || secondSession?.activeStoreId != storeId) {
                            throw IllegalArgumentException("当前账号或店铺已变化，请重新打开")
                        }
                    },
                ) { confirmedText ->
                    if (share) {
                        localActivity.startActivity(
                            Intent.createChooser(
                                textShareIntent(confirmedText),
                                context.getString(R.string.store_collection_share_information),
                            ),
                        )
                    } else {
                        // The clip label tells pending text from ledger text.
                        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
                            ClipData.newPlainText(if (pending) "收款信息" else "客户总账", confirmedText),
                        )
                        Toast.makeText(context, "信息已复制", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that it is never reported to the user as a failure.
                // On the JVM, kotlinx coroutines uses this same exception type.
                throw error
            } catch (error: Exception) {
                // Shows the exception message, or a generic copy or share failure message, only
                // while the activity is alive (or there is none) and the caller is still current.
                if (
                    (activity == null || !activity.isDestroyed) &&
                    isCurrent()
                ) {
                    Toast.makeText(
                        context,
                        error.message ?: if (share) "分享失败，请重试" else "复制失败，请重试",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            } finally {
                // Cancels the per-call scope once the body ends, so its SupervisorJob does not
                // outlive the work.
                scope.cancel()
            }
        }
    }

    /**
     * Unwraps the ContextWrapper chain until it finds an Activity. It stops if baseContext returns
     * the same object, and returns null for contexts with no activity, such as an application
     * context.
     */
    fun hostActivity(context: Context): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            val base = current.baseContext
            if (base === current) break
            current = base
        }
        return current as? Activity
    }

    /**
     * What a value lambda hands back to deliver: the fields to render, whether the user must
     * confirm, and an optional snapshot check run inside verifyBeforeLaunch.
     */
    private data class DeliveryValues(
        val fields: Map<String, String>,
        val needsConfirmation: Boolean = false,
        val verifySnapshot: (suspend () -> Unit)? = null,
    )
}
