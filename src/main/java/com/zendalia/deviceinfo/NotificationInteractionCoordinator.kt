/*
 * Drives a detail page for one notification's poll or consent interaction. open shows a loading
 * page, fetches the latest detail, and starts two loops that both go through refresh: one watches
 * network changes and one polls every 15 seconds while the app is in the foreground. An answer
 * goes through confirm, which shows a dialog, and then submit, which posts it. Each fetch or
 * submit records generation, and its result is used only if the coordinator is still active and
 * the number still matches. render rebuilds the whole content view each time and keeps the scroll
 * position.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.view.View
import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.data.PlatformNotificationData
import com.zendalia.deviceinfo.data.PlatformNotificationRepository
import com.zendalia.deviceinfo.data.network.NotificationAnswerPayload
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.NotificationInteractionContentView
import com.zendalia.deviceinfo.ui.PageTitleAction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class NotificationInteractionCoordinator(private val activity: Activity, private val scope: CoroutineScope, private val host: DetailPageView, private val repository: PlatformNotificationRepository, private val onBack: () -> Unit, private val showMessage: (Int) -> Unit) {
    private var notice: PlatformNotificationData? = null
    /**
     * Option keys the user has picked so far, kept in insertion order. Each new content view gets
     * this set, and it is cleared once the server reports a response.
     */
    private val selected = linkedSetOf<String>()
    private val confirmation = ActionMessageDialog(activity)
    private var request: Job? = null
    private var polling: Job? = null
    private var network: Job? = null
    private var active = false
    /**
     * True only after the last fetch or submit succeeded. After a failure the page stays read-only
     * until a later fetch succeeds.
     */
    private var verified = false
    private var submitting = false
    // Bumped on close so results of requests started earlier are ignored.
    private var generation = 0
    private var contentView: NotificationInteractionContentView? = null
    // Set while the page is being replaced, so the old view's detach does not close the coordinator.
    private var rendering = false

    fun open(value: PlatformNotificationData) {
        active = true
        notice = value
        render(loading = true)
        refresh()
        // drop(1) skips the value the state flow gives at once on collect, so only real changes
        // act. Coming back online refreshes; going offline closes the dialog and renders the page
        // read-only.
        network = scope.launch { OnlineNetworkState.available.drop(1).collect { if (active) if (it) refresh() else { confirmation.dismiss(); render(loading = false) } } }
        // Waits 15000 ms between tries and refreshes only when the activity is in the foreground
        // and the network is up.
        polling = scope.launch { while (isActive && active) { delay(15000); if (OnlineRefreshBindings.isForeground(activity) && OnlineNetworkState.available.value) refresh() } }
    }

    fun close() {
        active = false
        generation++
        request?.cancel()
        polling?.cancel()
        network?.cancel()
        confirmation.dismiss()
        contentView = null
    }

    /**
     * Returns true when the coordinator was open and back handling was tried. back still does
     * nothing while a submit is running.
     */
    fun dismissIfOpen(): Boolean { if (!active) return false; back(); return true }

    /**
     * Shows the open interaction's page again, for a notification centre refresh that would
     * otherwise cover it; false when no interaction is open.
     */
    fun showCurrentNotificationDetail(): Boolean {
        if (!active || notice == null) return false
        render(loading = request?.isActive == true)
        return true
    }

    private fun refresh() { notice?.takeIf { active && !submitting }?.let { current ->
        if (request?.isActive == true) return
        // Offline: re-render so a loading state is cleared and the page turns read-only.
        if (!OnlineNetworkState.available.value) { render(loading = false); return }
        val ticket = generation
        request = scope.launch {
            try {
                val updated = repository.detail(current.notificationKey)
                if (active && ticket == generation) {
                    notice = updated
                    verified = true
                    // A non-null response means the interaction has been answered, so any pending
                    // selection is dropped.
                    if (updated.interaction.response != null) selected.clear()
                    render(loading = false)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (active && ticket == generation) {
                    verified = false
                    render(loading = false)
                    showMessage(R.string.notification_operation_error)
                }
            }
        }
    } }

    private fun confirm(answer: NotificationAnswerPayload) { notice?.takeIf { active && !submitting && verified }?.let {
        if (!OnlineNetworkState.available.value) { showMessage(R.string.notification_offline_readonly); return }
        // A decision such as "AGREE" is shown as the agree or disagree text. Otherwise the labels
        // of the chosen options are joined; for example, keys {a, c} with labels X, Y, Z give
        // "X、Z".
        val option = if (answer.decision.isNotEmpty()) activity.getString(if (answer.decision == "AGREE") R.string.notification_agree_action else R.string.notification_disagree_action) else it.interaction.options.filter { item -> answer.optionKeys.contains(item.optionKey) }.joinToString("、") { item -> item.label }
        confirmation.showMessage(ActionMessageDialogConfig(MessageType.WARNING, activity.getString(R.string.notification_confirm_answer, option), DialogButtonSet.CANCEL_CONFIRM, activity.getString(R.string.notification_confirm_title), onConfirm = { submit(answer) }))
    } }

    private fun submit(answer: NotificationAnswerPayload) = notice?.takeIf { active && !submitting && OnlineNetworkState.available.value }?.let { current ->
        request?.cancel()
        submitting = true
        render(loading = false)
        val ticket = generation
        request = scope.launch {
            try {
                val updated = repository.submit(current.notificationKey, answer)
                if (active && ticket == generation) {
                    notice = updated
                    selected.clear()
                    verified = true
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (active && ticket == generation) { verified = false; showMessage(R.string.notification_submit_error) }
            } finally {
                // submitting is reset even on failure or cancellation. The page is redrawn only if
                // this request is still current.
                submitting = false
                if (active && ticket == generation) render(loading = false)
            }
        }
    }

    private fun render(loading: Boolean) {
        val current = notice ?: return
        // The scroll offset is read from the old view before it is replaced.
        val scroll = contentView?.scrollY ?: 0
        val interactive = verified && !submitting && OnlineNetworkState.available.value
        val content = NotificationInteractionContentView(activity, current, selected, interactive, loading) { confirm(it) }
        content.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = Unit
            override fun onViewDetachedFromWindow(view: View) { if (!rendering) close() }
        })
        // This flag is set only during showPage, so when the old view is detached, close is not
        // called.
        rendering = true
        host.showPage(activity.getString(if (current.interaction.type == "CONSENT") R.string.notification_consent else R.string.notification_poll), content, listOf(PageTitleAction(R.drawable.ic_action_refresh, R.color.accent, activity.getString(R.string.notification_refresh_action), ::refresh)), listOf(DetailPageBottomAction(activity.getString(R.string.action_back), ::back, secondary = true, enabled = !submitting)), onOnlineRefresh = ::refresh, onBack = ::back)
        rendering = false
        contentView = content
        // Runs after layout, and only if this view is still the current one.
        content.post { if (active && contentView === content) content.scrollTo(0, scroll) }
    }

    /**
     * Ignored while a submit is in flight, which matches the disabled back action.
     */
    private fun back() { if (!submitting) { close(); onBack() } }
}
