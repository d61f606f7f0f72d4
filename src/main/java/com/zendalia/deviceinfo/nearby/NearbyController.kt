/*
 * Reorders a host's task cards by proximity. It loads a nearby index page for the current trip and
 * group, feeds location samples into a policy, and projects the policy's selection onto a baseline
 * order to give the host the keys to show and the card to target. update starts a once-per-second
 * clock loop and registers a location observer, and both of these call apply, which only acts when
 * the screen is visible, focused, not busy, untouched and near the front. A generation counter is
 * bumped on every reload, pause and remove, and in-flight index and card loads discard their
 * results when it has moved on. For PURCHASE lists the baseline comes from a manual order that
 * move can change, and foreground GPS updates are started.
 */
package com.zendalia.deviceinfo.nearby

import android.util.Log
import android.view.View
import com.zendalia.deviceinfo.data.network.EggApiClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class NearbyController(
    private val view: View,
    private val scope: CoroutineScope,
    api: EggApiClient,
    user: String,
    store: String,
    private val kind: String,
    private val host: NearbyCardHost,
    private val visible: () -> Boolean,
    private val busy: () -> Boolean,
    private val makeCard: (NearbyPage) -> View
) {
    private val repository = NearbyRepository(api, user, store, kind)
    private val manual = NearbyManualOrder(view.context, user, store)
    private val foregroundLocation = NearbyForegroundLocation(view.context)
    private val policy = NearbyPolicy()
    private var trip = ""
    private var group = "all"
    private var versions = emptyMap<String, Long>()
    private var index: NearbyPage? = null
    private var read: Job? = null
    private var cardRead: Job? = null
    private var clock: Job? = null
    // Bumped on every reset so that stale loads can recognise themselves.
    private var generation = 0
    /**
     * Samples are ignored while hidden, with no trip or without location permission; otherwise the
     * policy gets the sample, the current time and the baseline order.
     */
    private val observer: (NearbySample) -> Unit = { sample ->
        if (visible() && trip.isNotEmpty() && NearbyLocation.allowed(view.context)) {
            policy.accept(sample, System.currentTimeMillis(), baseline())
            apply()
        }
    }

    fun update(tripKey: String, selectedGroup: String, loaded: Map<String, Long>, reset: Boolean) {
        // A new trip or group pauses everything first, so loads and the clock of the old selection
        // stop before the fields switch.
        val changed = trip != tripKey || group != selectedGroup
        versions = loaded
        if (changed) {
            pause()
            trip = tripKey
            group = selectedGroup
        }
        if (kind == "PURCHASE") manual.bind(tripKey)
        if (trip.isEmpty() || !visible()) {
            pause()
            return
        }
        // A null clock means no loop is running, so the observer is added only once; pause removes
        // it and nulls the clock together.
        if (clock == null) {
            NearbyLocation.observers.add(observer)
            clock = scope.launch {
                while (isActive) {
                    if (!visible()) {
                        pause()
                        break
                    }
                    // Without permission each tick drops the selection and stops GPS; with
                    // permission, PURCHASE lists start GPS, and start ignores repeated calls.
                    if (!NearbyLocation.allowed(view.context)) {
                        policy.clear()
                        foregroundLocation.stop()
                    } else if (kind == "PURCHASE") foregroundLocation.start()
                    policy.expire(System.currentTimeMillis())
                    apply()
                    delay(1_000)
                }
            }
        }
        if (reset || changed || index == null) {
            // The ticket captures this load; any later update, pause or remove changes generation,
            // so a late result is dropped.
            val ticket = ++generation
            read?.cancel()
            cardRead?.cancel()
            index = null
            policy.clear()
            read = scope.launch {
                try {
                    val page = repository.index(group, trip)
                    if (ticket == generation && visible()) {
                        // Every loaded key must appear in the page with the same version;
                        // otherwise require throws, and the catch below restores the plain
                        // business list.
                        require(versions.all { version -> page.items.any { item -> item.taskKey == version.key && item.version == version.value } })
                        index = page
                        apply()
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (ticket == generation) {
                        index = null
                        policy.clear()
                        host.apply(versions.keys.toList(), null)
                    }
                    Log.i("NearbyIndex", "Nearby ordering unavailable; preserving business list", e)
                }
            }
            // apply runs when the load completes, so nothing more is done here.
            return
        } else if (versions.any { (key, value) -> index?.items?.none { it.taskKey == key && it.version == value } == true }) {
            index = null
            policy.clear()
            update(tripKey, selectedGroup, loaded, true)
            return
        }
        apply()
    }

    /**
     * Returns null when there is no index or the list is not PURCHASE, otherwise whether the
     * manual order changed; a successful move clears the selection so the new order shows with no
     * target.
     */
    fun move(key: String, direction: Int): Boolean? {
        val page = index ?: return null
        if (kind != "PURCHASE") return null
        val moved = manual.move(page.items, key, direction)
        if (moved) {
            policy.clear()
            host.updateMovement(baseline())
            host.apply(baseline().map(NearbyTask::taskKey), null)
        }
        return moved
    }

    fun pause() {
        generation++
        read?.cancel()
        read = null
        cardRead?.cancel()
        cardRead = null
        clock?.cancel()
        clock = null
        NearbyLocation.observers.remove(observer)
        foregroundLocation.stop()
        policy.clear()
        // The fallback is taken before index is nulled, so the current order survives; with no
        // index it falls back to the loaded keys.
        val fallback = baseline().map(NearbyTask::taskKey)
        host.apply(fallback.ifEmpty { versions.keys.toList() }, null)
        index = null
    }

    /**
     * Cancels pending loads but leaves the clock running; the key is pruned from the versions, the
     * index and the host.
     */
    fun remove(key: String) {
        generation++
        read?.cancel()
        cardRead?.cancel()
        versions = versions - key
        index = index?.let { current -> current.copy(items = current.items.filterNot { it.taskKey == key }) }
        host.remove(key)
        policy.clear()
    }

    /**
     * Empty when no index is loaded; PURCHASE lists pass the page items through the manual order.
     */
    private fun baseline(): List<NearbyTask> = index?.items?.let {
        if (kind == "PURCHASE") manual.baseline(it) else it
    }.orEmpty()

    /**
     * When the target card is not yet loaded, it is fetched once (skipped while a fetch runs) and
     * apply reruns afterwards; otherwise the host gets the projected keys and target.
     */
    private fun apply() {
        if (!visible() || !view.hasWindowFocus() || busy() || !NearbyInteraction.idle() ||
            !host.nearFront()
        ) return
        val page = index ?: return
        val baseline = baseline()
        if (kind == "PURCHASE") host.updateMovement(baseline)
        val (keys, target) = NearbyPolicy.project(baseline, policy.selected)
        if (target != null && !host.loaded(target)) {
            if (cardRead?.isActive == true) return
            val ticket = generation
            cardRead = scope.launch {
                try {
                    val card = repository.card(page, target)
                    // The selection must still be this target, or a card that is no longer wanted
                    // is not supplied.
                    if (ticket == generation && visible() && policy.selected == target) {
                        host.supplement(target, makeCard(card))
                        apply()
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (ticket == generation) {
                        index = null
                        policy.clear()
                        host.apply(versions.keys.toList(), null)
                    }
                    Log.i("NearbyCard", "Nearby card unavailable", e)
                }
            }
            return
        }
        host.apply(keys, target)
    }
}
