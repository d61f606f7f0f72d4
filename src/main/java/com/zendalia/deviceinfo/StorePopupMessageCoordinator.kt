/*
 * Shows store home popup messages in a confirm/cancel dialog and reports the user's answer through
 * the repository. start subscribes to realtime popup events and turns each one into an
 * invalidation of the STORE online read scope. Messages are then offered to the dialog through
 * acceptHomeMessage. displayedMessageKey and answeredKeys keep one message on screen at a time and
 * stop answered keys from being shown again. release cancels the scope, so no event collection or
 * respond call runs after it.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.OnlineDataSignals
import com.zendalia.deviceinfo.data.OnlineReadScope
import com.zendalia.deviceinfo.data.StoreHomePopupData
import com.zendalia.deviceinfo.data.StorePopupMessageRepository
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.realtime.StoreRealtimePopupMessageEvents
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.MessageType

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class StorePopupMessageCoordinator(
    private val repository: StorePopupMessageRepository,
    private val dialog: ActionMessageDialog,
    private val isStorePageVisible: () -> Boolean,
    private val isDetailPageVisible: () -> Boolean,
    private val handleTerminalApiFailure: (ApiException) -> Boolean,
    private val showMessage: (String, MessageType) -> Unit
) {
    /**
     * SupervisorJob keeps one failed respond launch from cancelling the event collection.
     * Main.immediate runs dialog and state updates on the UI thread without re-dispatching when
     * already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Keys answered successfully during this coordinator's lifetime; acceptHomeMessage never
     * presents a key found here.
     */
    private val answeredKeys = linkedSetOf<String>()
    private var pollingJob: Job? = null
    private var displayedMessageKey: String? = null

    fun start() {
        // Guards against a second collector, so repeated calls subscribe only once.
        if (pollingJob != null) return
        pollingJob = scope.launch {
            StoreRealtimePopupMessageEvents.events.collect { refresh() }
        }
    }

    fun refresh() {
        OnlineDataSignals.invalidate(setOf(OnlineReadScope.STORE))
    }

    fun acceptHomeMessage(message: StoreHomePopupData?) {
        // Skips when nothing is offered, when the page or dialog state forbids showing, when
        // another message is still displayed, or when this key was already answered.
        if (message == null || !canPresent() || displayedMessageKey != null ||
            answeredKeys.contains(message.messageKey)
        ) {
            return
        }
        present(message)
    }

    fun release() {
        scope.cancel()
        displayedMessageKey = null
        answeredKeys.clear()
    }

    fun hideForAccessChange() {
        if (displayedMessageKey != null) {
            dialog.dismiss()
            displayedMessageKey = null
        }
    }

    private fun canPresent(): Boolean = isStorePageVisible() && !isDetailPageVisible() && !dialog.isShowing

    private fun present(message: StoreHomePopupData) {
        // Set before showing, so any message offered while this dialog is open is rejected.
        displayedMessageKey = message.messageKey
        dialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.TIP,
                message = message.content,
                title = message.title,
                buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                onConfirm = { respond(message.messageKey, "CONFIRMED") },
                onCancel = { respond(message.messageKey, "CANCELLED") }
            )
        )
    }

    private fun respond(messageKey: String, action: String) {
        scope.launch {
            try {
                repository.respond(messageKey, action)
                // Recorded only after the repository call returns, so an answer that fails to send
                // is not treated as answered.
                answeredKeys += messageKey
                displayedMessageKey = null
                refresh()
            } catch (error: ApiException) {
                // The key is cleared but not added to answeredKeys, so the same message can be
                // presented again on a later acceptHomeMessage.
                displayedMessageKey = null
                // A true result means the handler dealt with the error itself, which suppresses
                // the generic message.
                if (!handleTerminalApiFailure(error)) {
                    showMessage("消息处理失败，请重试", MessageType.ERROR)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                displayedMessageKey = null
                showMessage("消息处理失败，请重试", MessageType.ERROR)
            }
        }
    }
}
