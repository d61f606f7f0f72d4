/*
 * Keeps the views of the resumed activity refreshed from online data, and runs API reachability
 * checks and a network warning message for that activity. `install` wires connectivity callbacks,
 * activity lifecycle callbacks and several collectors onto one main-thread scope, and that scope
 * and those callbacks are the only places that touch the shared state: the current activity, the
 * probe job, the last capability pair and the weak view map. Views register through `bind` or
 * `bindScoped`. `refreshVisible` then picks the shown, innermost bound views whose scopes overlap
 * the affected set and calls the callback stored on each view. Until `install` has run, `current`
 * is never set, so `refreshVisible` and the warning functions return without doing anything.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewParent
import com.zendalia.deviceinfo.data.ConnectionStatus
import com.zendalia.deviceinfo.data.OnlineDataSignals
import com.zendalia.deviceinfo.data.OnlineNetworkState
import com.zendalia.deviceinfo.data.OnlineReadScope
import com.zendalia.deviceinfo.data.ReadInvalidationBatcher
import com.zendalia.deviceinfo.data.onlineScopesOverlap
import com.zendalia.deviceinfo.realtime.RealtimeConnectionStatus
import com.zendalia.deviceinfo.realtime.StoreRealtimeConnectionState
import com.zendalia.deviceinfo.ui.DialogFlashMessageBar
import com.zendalia.deviceinfo.ui.FlashMessageOverlay
import com.zendalia.deviceinfo.ui.MessageType
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object OnlineRefreshBindings {
    private const val NETWORK_MESSAGE_KEY = "automatic_network_warning"
    /**
     * Views are weak keys, so a binding does not keep a detached view alive. The value computes
     * the view's scopes afresh on each refresh.
     */
    private val bindings = WeakHashMap<View, () -> Set<OnlineReadScope>>()
    /**
     * Holds the resumed activity weakly and is cleared on pause, so null means no activity of this
     * app is in the foreground.
     */
    private var current: WeakReference<Activity?> = WeakReference(null)
    /**
     * `Main.immediate` runs launched work inline when already on the main thread. `SupervisorJob`
     * keeps one failing child from cancelling the other collectors.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val notices = OfflineNoticeController(
        scope = scope,
        now = { SystemClock.elapsedRealtime() },
        isAvailable = { OnlineNetworkState.available.value },
        show = ::showNetworkWarning,
        dismiss = ::dismissNetworkWarning,
        log = { message ->
            Log.d(
                "NetworkNotice",
                "$message page=${current.get()?.javaClass?.simpleName} cause=${OnlineNetworkState.status.value}"
            )
        }
    )
    /**
     * The batcher receives `refreshVisible` as its callback, so refreshes caused by
     * `OnlineDataSignals.changes` reach views through it with their own scope sets.
     */
    private val invalidations = ReadInvalidationBatcher(scope, 350L, ::refreshVisible)
    /**
     * The single running reachability check. `checkReachability` starts no second probe while this
     * one is active, and network changes and pauses cancel it.
     */
    private var probe: Job? = null
    /**
     * Last seen (INTERNET, VALIDATED) pair. It is reset to null on a new network so that network's
     * first capability report always starts a check.
     */
    private var lastCapabilities: Pair<Boolean, Boolean>? = null

    /**
     * Compares by identity, so this is true only for the resumed activity instance itself, never
     * for an application or other context.
     */
    fun isForeground(context: Context): Boolean = current.get() === context

    fun bind(view: View, refresh: () -> Unit) {
        bindScoped(view, { setOf(OnlineReadScope.ALL) }) { refresh() }
    }

    fun bindScoped(
        view: View,
        scopes: () -> Set<OnlineReadScope>,
        refresh: (Set<OnlineReadScope>) -> Unit
    ) {
        // The callback lives in the view's tag, not in the map. Binding the same view again
        // replaces both the tag and the scopes.
        view.setTag(R.id.online_refresh_callback, refresh)
        bindings[view] = scopes
    }

    fun refreshVisible(affected: Set<OnlineReadScope> = setOf(OnlineReadScope.ALL)) {
        // Nothing is refreshed without a resumed, non-finishing activity. The payment QR state is
        // refreshed only for an ALL refresh with a non-blank account id, reusing that state's
        // account and store ids.
        val activity = current.get()?.takeUnless(Activity::isFinishing) ?: return
        ((activity.application as? ZendaLiaApplication)?.appContainer)
            ?.paymentQrPreparation
            ?.state?.value
            ?.takeIf { it.accountId.isNotBlank() && affected.contains(OnlineReadScope.ALL) }
            ?.let { (((activity.application as ZendaLiaApplication).appContainer))
                .paymentQrPreparation
                .refresh(it.accountId, it.storeId) }
        // `isShown` needs the view and all its ancestors to be visible. For example, if bound
        // container A holds bound child B and both are visible, only B's callback runs. Each
        // callback receives `affected` unchanged, and a view whose tag is missing or of another
        // type is skipped without error.
        snapshotOnlineRefreshBindings(bindings)
            .filter { (view, _) -> view.isShown && view.windowVisibility == View.VISIBLE }
            .let { visible ->
                // A bound view is skipped when another visible bound view lies inside it.
                visible
                    .filter { (view, scopes) ->
                        onlineScopesOverlap(affected, scopes()) &&
                            visible.none { (ancestor, _) ->
                                ancestor !== view && ancestor.isDescendantOf(view)
                            }
                    }
            }
            .forEach { (view, _) ->
                @Suppress("UNCHECKED_CAST")
                ((view.getTag(R.id.online_refresh_callback)
                        as? ((Set<OnlineReadScope>) -> Unit))
                    ?.invoke(affected))
            }
    }

    /**
     * Walks the parent chain up to the root, whose parent is null. It is true when the receiver
     * sits anywhere below `ancestor`. The local `current` shadows the activity field.
     */
    private fun View.isDescendantOf(ancestor: View): Boolean {
        var current: ViewParent? = parent
        while (current != null) {
            if (current === ancestor) return true
            current = current.parent
        }
        return false
    }

    fun install(application: Application) {
        val connectivity = application.getSystemService(ConnectivityManager::class.java)!!
        OnlineNetworkState.diagnostics = { message -> Log.d("NetworkReachability", message) }
        // Seeds the state with the active network's handle before any callback arrives. The handle
        // is null when there is no active network.
        OnlineNetworkState.networkChanged(connectivity.activeNetwork?.networkHandle)
        connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Connectivity callbacks arrive off the main thread, so every state change is
                // relaunched on the main scope. For a new network it forgets the old capabilities
                // and cancels the old network's probe, so `checkReachability` starts a fresh one.
                scope.launch {
                    OnlineNetworkState.networkChanged(network.networkHandle)
                    lastCapabilities = null
                    probe?.cancel()
                    probe = null
                    checkReachability()
                    refreshVisible()
                }
            }

            override fun onLost(network: Network) {
                scope.launch { OnlineNetworkState.networkLost(network.networkHandle) }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities
            ) {
                scope.launch {
                    val next = capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET
                    ) to
                        capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_VALIDATED
                        )
                    // Only a change starts a probe. For example, (true,false) to (true,true)
                    // checks again, while repeated identical reports are ignored.
                    if (lastCapabilities != next) {
                        lastCapabilities = next
                        checkReachability()
                    }
                }
            }
        })
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                current = WeakReference(activity)
                // Deferred with `post`, then rechecked by identity, because another activity may
                // have resumed or this one paused in the meantime.
                activity.window.decorView.post {
                    if (current.get() === activity) {
                        refreshVisible()
                        if (!OnlineNetworkState.available.value) checkReachability()
                        // Notices resume only on pages that may show the network warning.
                        if (canShowNetworkWarning(activity)) notices.resume()
                    }
                }
            }

            override fun onActivityPaused(activity: Activity) {
                // Only pausing the current activity clears the shared state and stops notices.
                // Message overlays are released for every paused activity.
                if (current.get() === activity) {
                    notices.pause()
                    probe?.cancel()
                    probe = null
                    current.clear()
                }
                releaseMessages(activity)
            }

            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = releaseMessages(activity)
        })
        scope.launch {
            // Seeded with the current value, so a first collected value equal to it is not a
            // transition. Views refresh only on a false-to-true change, and every false value
            // starts a probe.
            var wasAvailable = OnlineNetworkState.available.value
            OnlineNetworkState.available.collect { available ->
                notices.connectionChanged(available)
                if (!available) checkReachability()
                if (available && !wasAvailable) refreshVisible()
                wasAvailable = available
            }
        }
        scope.launch {
            OnlineDataSignals.changes.collect(invalidations::offer)
        }
        scope.launch {
            OnlineDataSignals.imageWarnings
                .debounce(500)
                .collect { showWarning(R.string.image_cache_write_failed) }
        }
        scope.launch {
            while (isActive) {
                // Every 60 seconds it checks again while offline, and it polls the visible views
                // while the realtime connection is not CONNECTED.
                delay(60_000)
                if (!OnlineNetworkState.available.value) checkReachability()
                if (
                    StoreRealtimeConnectionState.status.value !=
                    RealtimeConnectionStatus.CONNECTED
                ) refreshVisible()
            }
        }
    }

    private fun checkReachability() {
        // A probe needs a resumed activity to reach the app container, and none starts with no
        // network at all or while one is still running.
        val application = current.get()?.application as? ZendaLiaApplication ?: return
        if (OnlineNetworkState.status.value == ConnectionStatus.NO_NETWORK) return
        if (probe?.isActive == true) return
        probe = scope.launch {
            try {
                application.appContainer.checkApiReachability()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.d("NetworkReachability", "probe_failed error=${error.javaClass.simpleName}")
            }
        }
    }

    fun onNetworkOperationFeedback() = notices.operationFeedbackShown()

    private fun canShowNetworkWarning(activity: Activity): Boolean {
        return activity !is SplashActivity &&
            activity !is AuthActivity &&
            activity !is AuthSupportActivity &&
            !activity.isFinishing &&
            !activity.isDestroyed
    }

    /**
     * Chooses the disconnected text only for NO_NETWORK and the data-unavailable text otherwise.
     * It returns false when no message could be shown.
     */
    private fun showNetworkWarning(): Boolean {
        val activity = current.get() ?: return false
        if (!canShowNetworkWarning(activity)) return false
        return showWarning(
            if (OnlineNetworkState.status.value == ConnectionStatus.NO_NETWORK) {
                R.string.online_network_disconnected
            } else {
                R.string.online_data_unavailable
            },
            NETWORK_MESSAGE_KEY
        )
    }

    private fun dismissNetworkWarning() {
        // Uses the overlay that `showWarning` recorded on the decor view tag. Nothing is dismissed
        // when no overlay was recorded.
        val messageView = current.get()?.window?.decorView
            ?.getTag(R.id.online_message_bar)
        when (messageView) {
            is FlashMessageOverlay -> messageView.dismissMessage(NETWORK_MESSAGE_KEY)
            is DialogFlashMessageBar -> messageView.dismissMessage(NETWORK_MESSAGE_KEY)
        }
    }

    /**
     * A null key shows a one-off warning, and a key shows a message that can later be dismissed by
     * that key. `MainActivity` uses its own overlay, recorded on the tag so dismiss and release
     * can find it, and its unkeyed path always returns true.
     */
    private fun showWarning(messageRes: Int, key: String? = null): Boolean {
        val activity = current.get() ?: return false
        if (activity is SplashActivity || activity.isFinishing || activity.isDestroyed) return false
        val root = activity.window.decorView
        if (!root.isAttachedToWindow) return false
        if (activity is MainActivity) {
            root.setTag(R.id.online_message_bar, activity.flashMessageOverlay)
            return key?.let {
                activity.flashMessageOverlay.tryShowMessage(
                    activity.getString(messageRes),
                    MessageType.WARNING,
                    it
                )
            } ?: run {
                activity.showFlashMessage(messageRes, MessageType.WARNING)
                true
            }
        }
        // Other activities get a message bar created on first use and cached on the decor view
        // tag.
        val overlay = root.getTag(R.id.online_message_bar) as? DialogFlashMessageBar
            ?: DialogFlashMessageBar(activity).also { root.setTag(R.id.online_message_bar, it) }
        return overlay.show(activity.getString(messageRes), MessageType.WARNING, key = key)
    }

    private fun releaseMessages(activity: Activity) {
        val root = activity.window.decorView
        when (val overlay = root.getTag(R.id.online_message_bar)) {
            is FlashMessageOverlay -> overlay.release()
            is DialogFlashMessageBar -> overlay.release()
        }
        // Clearing the tag makes the next warning on this activity create a new bar instead of
        // reusing the released one.
        root.setTag(R.id.online_message_bar, null)
    }

}

/*
 * Copies a map's entries into a list of key-value pairs in iteration order.
 */
internal fun <K, V> snapshotOnlineRefreshBindings(bindings: Map<K, V>): List<Pair<K, V>> =
    buildList {
        for (entry in bindings.entries) {
            add(entry.key to entry.value)
        }
    }
