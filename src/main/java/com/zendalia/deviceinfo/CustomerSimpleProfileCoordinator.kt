/*
 * Runs an edit page for one store customer's simple profile. show() resets state and renders a
 * page view from the customer's draft. save() turns the collected form into a save draft and runs
 * it as a coroutine, and locate() fills in coordinates and an address. Every job captures the
 * generation counter, which close() bumps, and checks that its page is still the shown one, so
 * results for a closed or replaced page are dropped. CustomerSaveProgress is shared with
 * saveCustomer across retries, and a version conflict reloads the customer and offers a merged
 * draft.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.net.Uri
import android.util.Log
import com.zendalia.deviceinfo.data.CustomerSaveProgress
import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.StoreCustomerSaveDraft
import com.zendalia.deviceinfo.data.StoreCustomerSummary
import com.zendalia.deviceinfo.data.matchesConfirmedProfile
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.StoreCustomerLocationPayload
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.CustomerSimpleProfileDraft
import com.zendalia.deviceinfo.ui.CustomerSimpleProfilePageView
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.mergeSimpleProfileChanges
import com.zendalia.deviceinfo.ui.simpleProfileConflictMessage
import com.zendalia.deviceinfo.ui.simpleProfileDraft
import com.zendalia.deviceinfo.ui.toSaveDraft
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Network, image, location, dialog and host-page work all come in through constructor functions,
 * so this class only orders those calls and keeps their state consistent; when prepareImage is
 * null, image preparation reports success without doing anything.
 */
class CustomerSimpleProfileCoordinator(
    private val activity: Activity,
    private val host: DetailPageView,
    private val saveCustomer: suspend (StoreCustomerSaveDraft, CustomerSaveProgress) -> StoreCustomerDetail,
    private val loadCustomer: suspend (String) -> StoreCustomerDetail,
    private val readLocation: suspend () -> CustomerLocationReadResult,
    private val requestImage: ((Uri?) -> Unit) -> Unit,
    private val runProtected: (() -> Unit) -> Unit,
    private val message: (Int, MessageType) -> Unit,
    private val safeArea: (Boolean) -> Unit,
    private val onOpen: () -> Unit,
    private val onClose: () -> Unit,
    private val prepareImage: (suspend (String, String, String, Uri) -> Unit)? = null,
    private val resolveAddress: suspend (StoreCustomerLocationPayload) -> String? = { null },
) {
    // Main.immediate keeps view updates after suspension on the main thread, and the supervisor
    // job keeps one failing child from cancelling the others; the scope lives until release().
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val confirmation = ActionMessageDialog(activity)
    private var page: CustomerSimpleProfilePageView? = null
    private var original: StoreCustomerDetail? = null
    private var otherNames: Set<String> = emptySet()
    private var onUpdated: (StoreCustomerSummary) -> Unit = {}
    private var saveJob: Job? = null
    private var locationJob: Job? = null
    private var pendingDraft: StoreCustomerSaveDraft? = null
    private var submitted: CustomerSimpleProfileDraft? = null
    // Only close() increments this; a job whose captured value no longer matches ignores its
    // result and leaves shared fields alone.
    private var generation = 0
    // Passed to saveCustomer and read afterwards; once hasConfirmedChanges is true, retries resend
    // the stored pendingDraft and submitted form instead of recollecting.
    private var progress = CustomerSaveProgress()

    fun isOpen(): Boolean = page != null

    fun show(
        customer: StoreCustomerDetail,
        names: Set<String>,
        updated: (StoreCustomerSummary) -> Unit,
    ) {
        // Tears down any earlier page, jobs and dialog and bumps the generation before new state
        // is set, so leftover callbacks from that page see a mismatch.
        close()
        original = customer
        otherNames = names
        onUpdated = updated
        progress = CustomerSaveProgress()
        pendingDraft = null
        submitted = null
        onOpen()
        render(customer.simpleProfileDraft())
    }

    // Builds a fresh page view bound to the current original; requireNotNull throws if called
    // after close() cleared it.
    private fun render(defaultValue: CustomerSimpleProfileDraft, scrollY: Int = 0) {
        page?.release()
        val expected = requireNotNull(original)
        val rendered = CustomerSimpleProfilePageView(
            context = activity,
            original = expected,
            otherNames = otherNames,
            requestImage = requestImage,
            onMessage = message,
            safeArea = safeArea,
            onLocate = { locate() },
            initial = defaultValue,
            prepareImage = { purpose, slot, uri, result ->
                scope.launch {
                    try {
                        // With no prepareImage, the safe call returns null and the flow still
                        // reports success below.
                        prepareImage?.invoke(expected.summary.id, purpose, slot, uri)
                        result(Result.success(Unit))
                    } catch (error: CancellationException) {
                        // Rethrown so coroutine cancellation propagates instead of being handed to
                        // the page as a failed image.
                        throw error
                    } catch (error: Exception) {
                        result(Result.failure(error))
                    }
                }
            },
        )
        page = rendered
        host.showPage(
            title = if (expected.summary.customerType == "PURCHASE") "进货客户信息" else "送货客户信息",
            content = rendered,
            bottomActions = listOf(
                DetailPageBottomAction("返回", ::back, primary = false, secondary = true),
                DetailPageBottomAction("保存信息", { runProtected(::save) }, primary = true),
            ),
            onBack = ::back,
        )
        // Scrolling is posted so it runs after layout, and skipped if another render or close()
        // replaced the page meanwhile.
        rendered.scroll.post {
            if (page === rendered) rendered.scroll.scrollTo(0, scrollY)
        }
    }

    private fun save() {
        if (saveJob?.isActive == true) return
        val current = page ?: return
        val baseline = original ?: return
        if (locationJob?.isActive == true) {
            current.showStatus("正在获取定位和地址，请稍后保存。")
            return
        }
        // After a partial save, the earlier form and draft are reused so the retry sends the same
        // request; otherwise a null from collect() ends the save with nothing changed.
        val collected = (submitted.takeIf { progress.hasConfirmedChanges } ?: current.collect() ?: return)
        val request = (pendingDraft.takeIf { progress.hasConfirmedChanges } ?: collected.toSaveDraft(baseline))
        // Starts a clean progress object when nothing was confirmed, so flags from a failed
        // attempt do not carry over.
        if (!progress.hasConfirmedChanges) progress = CustomerSaveProgress()
        pendingDraft = request
        submitted = collected
        val requestGeneration = generation
        // Saving locks the form, so an in-flight location read is cancelled rather than allowed to
        // write into it.
        locationJob?.cancel()
        current.setLocating(false)
        current.setFormEnabled(false)
        current.showStatus("正在保存信息…")
        saveJob = scope.launch {
            try {
                val updated = saveCustomer(request, progress)
                // Drops the result if the page was closed or replaced while saveCustomer was
                // suspended.
                if (requestGeneration != generation || page !== current) return@launch
                // A response for a different customer id or type throws IllegalArgumentException,
                // which the catch below reports as a failed save.
                require(updated.summary.id == baseline.summary.id && updated.summary.customerType == baseline.summary.customerType)
                onUpdated(updated.summary)
                message(R.string.customer_edit_saved, MessageType.TIP)
                close()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (requestGeneration != generation || page !== current) return@launch
                Log.e("CustomerSimpleProfile", "Customer information save failed", error)
                // Only a conflict that arrives before the profile part is saved leads to reloading
                // and merging; otherwise the error is shown as status.
                if (error is ApiException && error.code == "CUSTOMER_VERSION_CONFLICT" && !progress.profileSaved) {
                    handleConflict(baseline, collected, current, requestGeneration)
                } else {
                    current.showStatus(
                        when {
                            progress.hasConfirmedChanges ->
                                "部分资料已保存，剩余内容尚未完成。请点击“保存信息”重试；不会重复创建客户。"
                            error is ApiException ->
                                "信息尚未保存：${error.message.orEmpty()}。已填写内容已保留。"
                            else -> "信息尚未保存，请检查网络或图片后重试。已填写内容已保留。"
                        },
                    )
                }
                // After a partial save the form stays disabled, so the only way forward is
                // retrying the same draft.
                current.setFormEnabled(!progress.hasConfirmedChanges)
            } finally {
                // A new show() may already have stored its own job here, so only a job from the
                // current generation clears the field.
                if (requestGeneration == generation) saveJob = null
            }
        }
    }

    // Resolves a version conflict by reloading the customer. Either it sees that the pending draft
    // already landed, or it offers a three-way merge in a confirmation dialog.
    private suspend fun handleConflict(
        baseline: StoreCustomerDetail,
        submittedDraft: CustomerSimpleProfileDraft,
        current: CustomerSimpleProfilePageView,
        requestGeneration: Int,
    ) {
        val latest = try {
            loadCustomer(baseline.summary.id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            current.showStatus("客户资料已更新，暂时无法读取最新资料。当前输入已保留，请稍后重试。")
            return
        }
        if (requestGeneration != generation || page !== current) return
        // If the latest server data already matches the pending draft, the profile write succeeded
        // despite the error; marking it saved lets the next save continue with the remaining
        // steps.
        if (pendingDraft?.matchesConfirmedProfile(latest, progress) == true) {
            progress.profileSaved = true
            current.showStatus("已确认资料保存成功，请点击“保存信息”继续完成图片处理。")
            return
        }
        // Merges the user's edits against the original baseline onto the latest server draft.
        val draft = mergeSimpleProfileChanges(baseline.simpleProfileDraft(), submittedDraft, latest.simpleProfileDraft())
        current.showStatus("客户资料已被更新，当前输入已保留。请核对最新资料后保存。")
        confirmation.showMessage(ActionMessageDialogConfig(
            type = MessageType.WARNING,
            message = simpleProfileConflictMessage(latest),
            buttonSet = DialogButtonSet.CANCEL_CONFIRM,
            title = "核对客户资料更新",
            confirmLabel = "保留修改并核对",
            cancelLabel = "继续查看当前输入",
            onConfirm = {
                if (requestGeneration == generation && page === current) {
                    // Rebases on the latest customer and renders the merged draft at the same
                    // scroll position. Clearing pendingDraft and submitted makes the next save
                    // build a new request against the new original.
                    val scrollY = current.scroll.scrollY
                    original = latest
                    progress = progress.afterConflictReview()
                    pendingDraft = null
                    submitted = null
                    render(draft, scrollY)
                    page?.showStatus("已保留您的修改，请核对后点击“保存信息”。")
                }
            },
        ))
    }

    private fun locate() {
        // Location is not read while a read or save is running, or after part of a save has been
        // confirmed.
        if (locationJob?.isActive == true || saveJob?.isActive == true || progress.hasConfirmedChanges) return
        val current = page ?: return
        val requestGeneration = generation
        current.setLocating(true)
        locationJob = scope.launch {
            try {
                val result = readLocation()
                if (requestGeneration != generation || page !== current) return@launch
                when (result) {
                    is CustomerLocationReadResult.Located -> {
                        val latitude = result.latitude.toPlainString()
                        val longitude = result.longitude.toPlainString()
                        val payload = StoreCustomerLocationPayload(latitude, longitude)
                        val address = resolveAddress(payload)
                        // Checked again because resolveAddress suspends, and the page may have
                        // closed during it.
                        if (requestGeneration == generation && page === current) {
                            current.located(result.latitude, result.longitude, address)
                            current.showStatus(if (address == null) "定位已获取，地址暂未获取，可手动填写。" else null)
                        }
                    }
                    CustomerLocationReadResult.PermissionRequested ->
                        current.showStatus("请允许定位权限后重试，也可以暂不定位继续保存。")
                    CustomerLocationReadResult.ServiceDisabled ->
                        current.showStatus("定位服务未开启，也可以手写地址并保存。")
                    else ->
                        current.showStatus("定位获取失败，可以重试或暂不定位继续保存。")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (requestGeneration == generation && page === current) current.showStatus("定位获取失败，可以暂不定位继续保存。")
            } finally {
                // A job from an older generation leaves these fields alone, because close()
                // already reset them and a newer page may own them.
                if (requestGeneration == generation) {
                    current.setLocating(false)
                    locationJob = null
                }
            }
        }
    }

    // Closes at once only when there are no edits, no running save and no partial save; otherwise
    // it asks first, warning about partial saves when they may exist.
    fun back() {
        val current = page ?: return
        if (!current.hasChanges() && saveJob?.isActive != true && !progress.hasConfirmedChanges) {
            close()
            return
        }
        confirmation.showMessage(ActionMessageDialogConfig(
            type = MessageType.WARNING,
            message = when {
                progress.hasConfirmedChanges ->
                    "保存可能已完成部分内容。返回将停止后续操作，已创建客户及已保存内容会保留。"
                saveJob?.isActive == true ->
                    "保存可能已完成部分内容。返回将停止后续操作，已创建客户及已保存内容会保留。"
                else -> "放弃本页未保存的补充信息？快速新建的客户会保留。"
            },
            buttonSet = DialogButtonSet.CANCEL_CONFIRM,
            title = "返回原页面",
            onConfirm = ::close,
            confirmLabel = "返回",
        ))
    }

    // The generation is bumped before cancelling, so the jobs' catch and finally blocks see the
    // mismatch. onClose and dismissPage run only if a page was open, so repeated calls do not
    // notify twice.
    private fun close() {
        generation += 1
        saveJob?.cancel()
        locationJob?.cancel()
        saveJob = null
        locationJob = null
        confirmation.dismiss()
        if (page != null) {
            page?.release()
            page = null
            host.dismissPage()
            onClose()
        }
        original = null
        onUpdated = {}
    }

    // Also cancels the scope for good, so no later show() can launch jobs on this instance.
    fun release() {
        close()
        scope.cancel()
    }
}
