/*
 * Gathers change signals for online data and passes them to listeners. Callers report a change as
 * a set of read scopes, or as an operation string of the form "METHOD path". Scopes collect in one
 * atomic set, and a conflated wakeup channel lets each collector of changes receive everything
 * reported since its last emission. Per-customer history callbacks run at once on relevant
 * changes, and each registration returns its own remover. Image write failures are published
 * separately on imageWarnings.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.auth.EmployeeAccessInvalidationEvents
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow

object OnlineDataSignals {
  private val pendingScopes = AtomicReference<Set<OnlineReadScope>>(emptySet())
  /**
   * Conflated, so a burst of invalidations leaves at most one pending wakeup. The scopes
   * themselves are kept in pendingScopes, so none are lost.
   */
  private val changeWakeups = Channel<Unit>(Channel.CONFLATED)

  // Each wakeup drains all scopes accumulated since the previous emission.
  val changes: Flow<Set<OnlineReadScope>> =
    changeWakeups
      .receiveAsFlow()
      .map {
        // Swapping in an empty set both takes and clears the batch. Scopes added after the swap
        // send a fresh wakeup.
        pendingScopes.getAndSet(emptySet())
      }
  /**
   * The one buffer slot lets tryEmit succeed without suspending. A warning is dropped when the
   * slot is still full.
   */
  private val mutableImageWarnings = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
  val imageWarnings: SharedFlow<Unit> = mutableImageWarnings.asSharedFlow()
  private val historyObservers = CopyOnWriteArrayList<HistoryObserver>()
  fun observeCustomerHistory(
    customerId: String,
    changed: () -> Unit,
  ): () -> Unit {
    val observer = HistoryObserver(customerId, changed)
    historyObservers +=
      observer
    // HistoryObserver is not a data class, so removal matches this exact instance. Registering the
    // same callback twice therefore needs both removers.
    return { historyObservers -= observer }
  }

  fun operationChanged(operation: String) {
    // Task socket events and task API calls also invalidate cached employee access.
    if (operation.startsWith("SOCKET task.") ||
      operation.substringAfter(' ').startsWith("/api/v1/store/tasks/")
    ) {
      EmployeeAccessInvalidationEvents.notifyChanged()
    }
    val path = operation.substringAfter(' ').substringBefore('?')
    // Only writes to a customer, or to one of the listed subpaths, count. For example, "PATCH
    // /api/v1/store/customers/42/location?a=1" gives the path
    // "/api/v1/store/customers/42/location" and customer true.
    val customer =
      Regex("/api/v1/store/customers/[0-9]+(?:/(?:location|delivery-order|delivery-estimate|purchase-estimate|payment-methods(?:/[^/]+)?|files/.*))?").matches(path) &&
        operation.substringBefore(' ') in setOf("PUT", "PATCH", "DELETE", "POST")
    // Takes the first number after customers/. It is null for any other path, and then every
    // history observer is notified.
    val customerId =
      Regex("^/api/v1/store/customers/([0-9]+)(?:/|$)")
        .find(path)
        ?.groupValues
        ?.get(1)
    // Customer writes skip history callbacks. For example, "GET /api/v1/store/customers/42"
    // notifies only observers of customer "42".
    invalidate(setOf(OnlineReadScope.ALL), !customer, customerId)
  }

  fun changed() {
    invalidate(setOf(OnlineReadScope.ALL))
  }

  fun invalidate(
    scopes: Set<OnlineReadScope>,
    historyChanged: Boolean = true,
    customerId: String? = null,
  ) {
    // An empty set notifies nobody and sends no wakeup.
    if (scopes.isEmpty()) {
      return
    }
    if (historyChanged && scopes.any {
        it in setOf(
          OnlineReadScope.ALL,
          OnlineReadScope.CUSTOMER,
          OnlineReadScope.DELIVERY,
          OnlineReadScope.PURCHASE,
        )
      }
    ) {
      historyObservers
        .filter { customerId == null || it.customerId == customerId }
        .forEach { it.changed() }
    }
    // The set is updated before the send, so the woken collector sees these scopes.
    pendingScopes.getAndUpdate { it + scopes }
    changeWakeups.trySend(Unit)
  }

  fun imageWriteFailed() {
    mutableImageWarnings.tryEmit(Unit)
  }

  private class HistoryObserver(
    val customerId: String,
    val changed: () -> Unit,
  )
}
