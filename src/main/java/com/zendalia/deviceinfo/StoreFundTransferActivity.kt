/*
 * Runs a bottom-sheet screen that moves store funds from one bucket to another. onCreate builds
 * the page views and wires close, confirm, refresh and back handling. Every resume reloads the
 * verified session and the transfer context through load and binds the result into content.
 * Confirm validates the form, builds a request and asks for confirmation; accepting calls submit,
 * which creates the transfer and finishes with RESULT_OK. The busy and closing flags let only one
 * load or submit coroutine run at a time, and renderActions mirrors them to the sheet's buttons.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.window.OnBackInvokedDispatcher
import com.zendalia.deviceinfo.data.StoreFundTransferRepository
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.FundTransferContextPayload
import com.zendalia.deviceinfo.data.network.FundTransferRequest
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.StoreFundTransferPageView
import com.zendalia.deviceinfo.ui.StoreFundTransferSheetView
import com.zendalia.deviceinfo.ui.fundTransferValidation
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class StoreFundTransferActivity : Activity() {
    private lateinit var dialog: ActionMessageDialog
    private lateinit var page: StoreFundTransferSheetView
    private lateinit var content: StoreFundTransferPageView
    private val repository: StoreFundTransferRepository get() = appContainer(this).fundTransferRepository
    /**
     * Main.immediate keeps coroutine bodies on the main thread, so they can touch views and these
     * fields directly. SupervisorJob stops one failed launch from cancelling the scope, and
     * onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * account and store hold the user and store of the last verified session. Both start empty, so
     * the first load is treated as a session change.
     */
    private var account = ""
    private var store = ""
    /**
     * Null means there is no context to confirm against. Confirm then returns early, and
     * renderActions reports that no data is loaded.
     */
    private var snapshot: FundTransferContextPayload? = null
    /**
     * The last confirmed request, kept so that confirming an identical transfer again reuses its
     * client request id.
     */
    private var lastRequest: FundTransferRequest? = null
    private var busy = false
    private var closing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = StoreFundTransferPageView(this, ::refresh)
        page = StoreFundTransferSheetView(
            context = this,
            content = content,
            onCancel = ::closeSheet,
            onConfirm = ::confirm,
            onHistoryRefreshRequested = ::refreshHistory,
        )
        dialog = ActionMessageDialog(this)
        setContentView(page)
        page.attachTo(window)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                ::back,
            )
        }
        OnlineRefreshBindings.bind(page) { refresh() }
        // First render happens before any load runs, with busy false and no snapshot.
        renderActions()
    }

    @Deprecated("Legacy Android back callback")
    override fun onBackPressed() = back()

    private fun back() {
        // When handleBack does not consume the event, back closes the whole sheet.
        if (!page.handleBack()) closeSheet()
    }

    private fun closeSheet() {
        // The sheet cannot be closed while a load or submit is running.
        if (busy) return
        page.dismissAnimated { finish() }
    }

    private fun refreshHistory() {
        if (busy || closing) return
        // A manual history refresh first drops the content's snapshot; a refresh triggered by
        // resume does not.
        content.invalidateSnapshot()
        refresh()
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onDestroy() {
        scope.cancel()
        dialog.dismiss()
        super.onDestroy()
    }

    private fun refresh() {
        if (busy || closing) return
        busy = true
        renderActions()
        scope.launch {
            try {
                load()
            } catch (error: Exception) {
                snapshot = null
                content.invalidateSnapshot()
                failure(error)
            } finally {
                busy = false
                renderActions()
            }
        }
    }

    private suspend fun load() {
        val verified = appContainer(this).sessionRepository.refreshAccess()
        val context = verified.accessContext
        // A non-owner finishes the activity and returns normally, so refresh's finally still
        // clears busy.
        if (context?.isOwner != true) {
            finish()
            return
        }
        val verifiedStore = verified.activeStoreId
            ?: throw IllegalStateException(getString(R.string.fund_transfer_failed))
        // When the user or store has changed, the draft, dialog, snapshot and pending request are
        // thrown away, so the form never mixes data from two sessions.
        if (account != verified.userId || store != verifiedStore) {
            content.clearDraft()
            dialog.dismiss()
            snapshot = null
            lastRequest = null
            content.invalidateSnapshot()
        }
        account = verified.userId
        store = verifiedStore
        val loaded = repository.context()
        // A context for a different store throws IllegalArgumentException, and the caller reports
        // it as a failure.
        require(loaded.storeId == store)
        // A confirmation still on screen refers to the old version, so it is closed when the
        // version changes.
        if (snapshot != null && snapshot?.version != loaded.version) dialog.dismiss()
        snapshot = loaded
        content.bind(loaded)
    }

    private fun confirm() {
        val loaded = snapshot ?: return
        if (busy || closing) return
        val amount = content.amountInput.text.toString().trim()
        // The validator returns a string resource id for the first problem it finds, or null when
        // the input is valid.
        fundTransferValidation(content.from, content.to, amount, loaded)?.let {
            content.amountInput.error = getString(it)
            content.amountInput.requestFocus()
            content.ensureFocusedInputVisible()
            return
        }
        // clientRequestId is left blank here so that built can be compared field by field with
        // lastRequest once its id is blanked too. The amount is normalised: "12.50" becomes "12.5"
        // and "100.00" becomes "100".
        val built = FundTransferRequest(
            clientRequestId = "",
            from = content.from.name,
            to = content.to.name,
            amount = BigDecimal(amount).stripTrailingZeros().toPlainString(),
            remark = content.remarkInput.text.toString().trim(),
            expectedFundVersion = loaded.version,
            expectedStoreId = store,
            expectedAccountId = account,
        )
        // Keep the previous client request id when the same transfer is confirmed again.
        val request = lastRequest?.takeIf { it.copy(clientRequestId = "") == built }
            ?: built.copy(clientRequestId = UUID.randomUUID().toString())
        lastRequest = request
        // The dialog's primary button submits exactly the request captured here.
        dialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                message = getString(
                    R.string.fund_transfer_confirmation,
                    request.amount,
                    getString(content.from.labelRes),
                    getString(content.to.labelRes),
                ),
                buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                onConfirm = { submit(request) },
            ),
        )
    }

    private fun submit(request: FundTransferRequest) {
        if (busy || closing) return
        busy = true
        renderActions()
        scope.launch {
            try {
                val session = appContainer(this@StoreFundTransferActivity)
                    .sessionRepository
                    .loadVerifiedSession()
                // A missing session, or one for another user or store, finishes the activity
                // without submitting.
                if (session?.userId != account || session.activeStoreId != store) {
                    finish()
                    return@launch
                }
                val committed = repository.create(request)
                // Both checks throw if the response belongs to another store or request, and that
                // error is then reported as a failure.
                require(committed.storeId == store)
                require(committed.clientRequestId == request.clientRequestId)
                // closing is set before busy is cleared, so the finally block skips its reset and
                // every action stays blocked while the dismiss animation runs.
                closing = true
                lastRequest = null
                snapshot = null
                dialog.dismiss()
                setResult(RESULT_OK)
                busy = false
                renderActions()
                page.dismissAnimated { finish() }
            } catch (error: Exception) {
                // Rethrowing cancellation keeps a destroyed activity from showing an error.
                if (error is CancellationException) throw error
                // These codes mean the loaded balances or version are stale. The pending id is
                // dropped so the next confirm gets a fresh one, the context is reloaded, and the
                // original error is still reported afterwards.
                if (error is ApiException && error.code in setOf(
                        "FUND_TRANSFER_CHANGED",
                        "FUND_TRANSFER_INSUFFICIENT",
                        "FUND_TRANSFER_EXCEEDED",
                    )
                ) {
                    lastRequest = null
                    try {
                        load()
                    } catch (reload: Exception) {
                        snapshot = null
                        content.invalidateSnapshot()
                        failure(reload)
                    }
                }
                failure(error)
            } finally {
                // After a successful commit closing is true, so busy stays set until the activity
                // finishes.
                if (!closing) {
                    busy = false
                    renderActions()
                }
            }
        }
    }

    private fun renderActions() {
        page.setActionsEnabled(busy, snapshot != null)
    }

    private fun failure(error: Exception) {
        if (error is CancellationException) throw error
        // Only ApiException messages reach the user; any other error shows the generic failure
        // string.
        val message = (error as? ApiException)?.message
            ?: getString(R.string.fund_transfer_failed)
        content.showFailure(message)
        dialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                message = message,
                buttonSet = DialogButtonSet.CONFIRM,
            ),
        )
    }
}

/*
 * Declares one package-level integer request-code constant.
 */
const val FUND_TRANSFER_REQUEST_CODE = 4103
