/*
 * Shows a low service-point balance warning when a store's business process is running, but only
 * for a verified owner session matching the account and store. remember queues an opening check.
 * resumePending asks the DAO whether a check is pending and, if so, goes on to afterConfirmed.
 * afterConfirmed shows the dialog only after the repository's claim succeeds. The single dialog
 * field is replaced on each show and cleared by release. Every failure except cancellation is
 * swallowed.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.Intent

import com.zendalia.deviceinfo.data.StoreBusinessProcessData
import com.zendalia.deviceinfo.data.network.servicePointValue
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.MessageType

import java.util.concurrent.CancellationException

class ServicePointOpeningReminder(
    private val activity: Activity?,
    private val account: String,
    private val store: String,
) {
    /**
     * Holds the dialog now showing, so a new one can replace it and release can dismiss it.
     */
    private var dialog: ActionMessageDialog? = null

    // Returns the host activity only when the verified session belongs to the store owner.
    private suspend fun ownerHost(): Activity? {
        // A null activity gives no host to query, so every suspend method becomes a no-op.
        val host = activity ?: return null
        val saved = host.appContainer().sessionRepository.loadVerifiedSession() ?: return null
        // All three checks must hold, and a null accessContext counts as not owner.
        return host.takeIf {
            saved.userId == account &&
                saved.activeStoreId == store &&
                saved.accessContext?.isOwner == true
        }
    }

    /**
     * Records an opening check for this process key, so resumePending can act on it later.
     */
    suspend fun remember(process: StoreBusinessProcessData) {
        val host = ownerHost() ?: return
        try {
            host.appContainer().servicePointRepository.queueOpeningCheck(account, store, process.processKey)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops, while other
            // exceptions are swallowed.
            throw e
        } catch (e: Exception) {
            // Failures are ignored; the reminder is best effort.
        }
    }

    suspend fun resumePending(process: StoreBusinessProcessData) {
        val host = ownerHost() ?: return
        try {
            val pending = host.appContainer().servicePointRepository.dao.pendingOpening(
                account,
                store,
                process.processKey,
            )
            // Only a pending entry leads on, and afterConfirmed repeats the owner and process
            // checks itself.
            if (pending) afterConfirmed(process)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures are ignored; the reminder is best effort.
        }
    }

    suspend fun afterConfirmed(process: StoreBusinessProcessData) {
        val host = ownerHost() ?: return
        // Skips if the activity is going away, the process belongs to another store, or its status
        // is not RUNNING.
        if (
            host.isFinishing ||
            host.isDestroyed ||
            process.storeId != store ||
            process.status != "RUNNING"
        ) {
            return
        }
        try {
            val repository = host.appContainer().servicePointRepository
            // Uses the balance carried by the process when present, otherwise fetches the
            // account's service points.
            val servicePoints = process.servicePoints ?: repository.account(account, store)
            // A false claim means this reminder must not be shown, so nothing further happens.
            if (!repository.claimOpeningReminder(account, store, process.processKey, servicePoints)) return
            // Checked again because the suspending repository calls above may outlast the
            // activity.
            if (host.isFinishing || host.isDestroyed) return
            // Dismisses any earlier dialog before the reference is overwritten, so it is not left
            // open unreachable.
            dialog?.dismiss()
            dialog = ActionMessageDialog(host).also { view ->
                view.showMessage(
                    ActionMessageDialogConfig(
                        type = MessageType.WARNING,
                        title = "服务点余额不足",
                        message = "店铺已开始营业，当前服务点余额为 ${servicePointValue(servicePoints.balancePoints)} 点。" +
                            if (servicePoints.canRecharge) {
                                "余额不足10点，建议及时充值服务点。"
                            } else {
                                "余额不足10点，请联系最高管理员充值服务点。"
                            },
                        buttonSet = if (servicePoints.canRecharge) {
                            // Users who can recharge also get a cancel button to defer, while
                            // others only get an acknowledgement.
                            DialogButtonSet.CANCEL_CONFIRM
                        } else {
                            DialogButtonSet.CONFIRM
                        },
                        confirmLabel = if (servicePoints.canRecharge) "去充值" else "我知道了",
                        cancelLabel = "稍后再说",
                        onConfirm = {
                            if (servicePoints.canRecharge) {
                                // Only recharge-capable users are sent to ServicePointActivity,
                                // and for others confirming just closes.
                                host.startActivity(
                                    Intent(
                                        host,
                                        ServicePointActivity::class.java,
                                    ),
                                )
                            }
                        },
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures are ignored; the reminder is best effort.
        }
    }

    /**
     * Dismisses the dialog and drops the reference, for the host to call when it tears down.
     */
    fun release() {
        dialog?.dismiss()
        dialog = null
    }
}
