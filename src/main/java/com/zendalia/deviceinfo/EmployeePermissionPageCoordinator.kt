/*
 * Coordinates the permissions section of an employee detail page: it loads an employee's
 * permission configuration, applies toggles, scope selections and transfers through the
 * repository, and shows confirmation dialogs for archiving and reinstating. `attach` binds an
 * employee and a page, and `detach` clears them; every coroutine checks a generation counter
 * before writing back, so results that arrive after a detach or a newer request are dropped. Edits
 * go through `mutate`, which wraps the work in `runProtectedOperation`, marks the coordinator busy
 * and re-renders the page and any open choice sheet when it finishes. Refreshes asked for while
 * busy are remembered and run once the blocking operation ends.
 */
package com.zendalia.deviceinfo

import android.content.Context

import com.zendalia.deviceinfo.data.EmployeePermissionRepository
import com.zendalia.deviceinfo.data.allowsScope
import com.zendalia.deviceinfo.data.idsFor
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.EmployeePermissionChoice
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.EmployeeDetailPageView
import com.zendalia.deviceinfo.ui.EmployeePermissionChoiceSheet
import com.zendalia.deviceinfo.ui.EmployeePermissionConfiguration
import com.zendalia.deviceinfo.ui.EmployeePermissionScope
import com.zendalia.deviceinfo.ui.EmployeePermissionToggle
import com.zendalia.deviceinfo.ui.ManagedEmployee
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.isDeparted

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reports state only through callbacks and the attached page, and runs all loads and saves in the
 * supplied scope; `runProtectedOperation` receives the block that starts a save and is expected to
 * invoke it.
 */
internal class EmployeePermissionPageCoordinator(
    private val context: Context,
    private val storeId: String,
    private val repository: EmployeePermissionRepository,
    private val scope: CoroutineScope,
    private val canEdit: Boolean,
    private val runProtectedOperation: (() -> Unit) -> Unit,
    private val otherRequestPending: () -> Boolean,
    private val safeAreaChanged: (Boolean) -> Unit,
    private val employees: () -> List<ManagedEmployee>,
    private val archive: (Long) -> Unit,
    private val showMessage: (String, MessageType) -> Unit,
    private val reinstate: (Long, String) -> Unit = { _, _ -> }
) {
    // `page`, `employee` and `configuration` are set only between `attach` and `detach`; null
    // means nothing is bound and the public actions return early.
    private var page: EmployeeDetailPageView? = null
    private var employee: ManagedEmployee? = null
    private var dialog: ActionMessageDialog? = null
    private var configuration: EmployeePermissionConfiguration? = null
    // Raised by every `detach`; each async result is written back only while its captured value
    // still matches, so a reattach to another employee discards it.
    private var generation = 0L
    // Raised by each `refresh` and by each `mutate`, so an older load cannot overwrite a newer
    // load or a save that was just made.
    private var readGeneration = 0L
    private var readJob: Job? = null
    private var reading = false
    // Set when `refresh` is called while busy or while another request is pending;
    // `refreshIfRequested` replays it after a save or a transfer lookup finishes.
    private var refreshRequested = false
    var isBusy = false
        private set

    // State of the choice sheet for the current scope: the accumulated and de-duplicated items,
    // the last page loaded, the search text and the error text shown in the sheet.
    private var selectedScope: EmployeePermissionScope? = null
    private var choices: List<EmployeePermissionChoice> = emptyList()
    private var unavailableIds: Set<String> = emptySet()
    private var loadedPage = 0
    private var hasMoreChoices = false
    private var choicesReading = false
    private var query = ""
    private var failure: String? = null
    private var sheet: EmployeePermissionChoiceSheet? = null
    private var choicesJob: Job? = null
    // Raised whenever a choice load starts or the sheet closes, so only the newest load may update
    // `choices`.
    private var choicesGeneration = 0L

    // Detaches first so that jobs, dialogs and the sheet left from a previous employee are
    // cancelled; the page starts with no configuration until `refresh` loads one.
    fun attach(target: ManagedEmployee, view: EmployeeDetailPageView) {
        detach()
        employee = target
        page = view
        view.submitPermissions(null, isBusy)
    }

    fun detach() {
        // Both counters move, so any in-flight load or save tied to the old employee finds a
        // mismatch and does not touch the new state.
        generation += 1
        readGeneration += 1
        reading = false
        refreshRequested = false
        readJob?.cancel()
        closeChoices()
        dialog?.dismiss()
        dialog = null
        page = null
        employee = null
        configuration = null
    }

    fun refresh() {
        val target = employee ?: return
        // Without edit rights nothing is loaded, and the page keeps the null configuration
        // submitted by `attach`.
        if (!canEdit) return
        refreshRequested = true
        if (isBusy || otherRequestPending()) return
        refreshRequested = false
        // A new read supersedes any earlier one: it bumps the read counter and cancels the old job
        // before capturing both generations.
        val pageGeneration = ++readGeneration
        readJob?.cancel()
        val requestGeneration = generation
        reading = true
        // Keeps showing the last known configuration with a loading flag rather than clearing it.
        page?.submitPermissions(configuration, true)
        readJob = scope.launch {
            try {
                val loaded = repository.load(storeId, target.id)
                if (
                    requestGeneration == generation &&
                    pageGeneration == readGeneration
                ) {
                    configuration = loaded
                    failure = null
                }
            } catch (thrown: CancellationException) {
                throw thrown
            } catch (exception: Exception) {
                if (
                    requestGeneration == generation &&
                    pageGeneration == readGeneration
                ) report(exception)
            } finally {
                // Clears `reading` only for the newest read; a superseded read leaves the flag to
                // the request that replaced it.
                if (
                    requestGeneration == generation &&
                    pageGeneration == readGeneration
                ) {
                    reading = false
                    render()
                }
            }
        }
    }

    fun refreshIfRequested() {
        if (refreshRequested) refresh()
    }

    fun toggle(
        field: EmployeePermissionToggle,
        enabled: Boolean
    ) {
        // Uses the configuration shown at the moment of the tap as the base that the repository
        // changes.
        val current = configuration ?: return
        mutate { id ->
            repository.toggle(
                storeId,
                id,
                current,
                field,
                enabled
            )
        }
    }

    // Opens a choice sheet for one scope, but only when the employee is editable and the
    // configuration allows that scope; the sheet's list state is reset first so items from another
    // scope never appear.
    fun selectScope(scopeValue: EmployeePermissionScope) {
        val target = employee ?: return
        if (!editable()) return
        val current = configuration ?: return
        if (!current.allowsScope(scopeValue)) return
        closeChoices()
        selectedScope = scopeValue
        query = ""
        loadedPage = 0
        choices = emptyList()
        unavailableIds = emptySet()
        hasMoreChoices = false
        failure = null
        val sheetTitle = context.getString(
            when (scopeValue) {
                EmployeePermissionScope.DELIVERY_GROUPS ->
                    R.string.employee_permissions_delivery_groups
                EmployeePermissionScope.DELIVERY_CUSTOMERS ->
                    R.string.employee_permissions_delivery_customers
                EmployeePermissionScope.PURCHASE_GROUPS ->
                    R.string.employee_permissions_purchase_groups
                EmployeePermissionScope.PURCHASE_CUSTOMERS ->
                    R.string.employee_permissions_purchase_customers
            }
        )
        val nextSheet = EmployeePermissionChoiceSheet(
            context,
            sheetTitle,
            safeAreaChanged,
            { text ->
                query = text
                loadChoices(target.id, true, true)
            },
            { loadChoices(target.id, false) },
            { choiceId ->
                val snapshot = configuration ?: return@EmployeePermissionChoiceSheet
                if (!snapshot.allowsScope(scopeValue)) return@EmployeePermissionChoiceSheet
                val current = snapshot.idsFor(scopeValue)
                // Toggles membership: an id already selected is removed, any other id is added,
                // and the whole new set is saved.
                val next = if (current.contains(choiceId)) {
                    current - choiceId
                } else {
                    current + choiceId
                }
                mutate { id ->
                    repository.setScope(
                        storeId,
                        id,
                        snapshot,
                        scopeValue,
                        next
                    )
                }
            },
            {
                // Runs when the sheet goes away by itself; it bumps the choice generation and
                // cancels the job without dismissing again.
                selectedScope = null
                choicesGeneration += 1
                choicesJob?.cancel()
                sheet = null
            },
            {
                // Removes from the saved selection every id the last choice load reported as
                // unavailable, and saves only when there is at least one.
                val snapshot = configuration
                if (
                    snapshot != null &&
                    snapshot.allowsScope(scopeValue) &&
                    unavailableIds.isNotEmpty()
                ) {
                    val cleaned =
                        snapshot.idsFor(scopeValue) - unavailableIds
                    mutate { id ->
                        repository.setScope(
                            storeId,
                            id,
                            snapshot,
                            scopeValue,
                            cleaned
                        )
                    }
                }
            }
        )
        sheet = nextSheet
        nextSheet.show()
        // The first page is loaded right away with no debounce.
        loadChoices(target.id, reset = true)
    }

    private fun loadChoices(
        employeeId: Long,
        reset: Boolean,
        debounce: Boolean = false
    ) {
        // Does nothing when no scope sheet is open.
        val scopeValue = selectedScope ?: return
        // While a save is running no load starts; a reset always replaces a running load, but a
        // next-page request is dropped if one is already reading, so pages are not fetched twice.
        if (!isBusy && (reset || !choicesReading)) {
            choicesJob?.cancel()
            val requestGeneration = ++choicesGeneration
            // A reset asks for page 1; otherwise the page after the last one loaded, for example
            // page 3 after `loadedPage` became 2.
            val targetPage = if (reset) 1 else loadedPage + 1
            // The query is captured now, so a later edit to `query` does not change this request.
            val requestQuery = query
            choicesReading = true
            failure = null
            if (reset) {
                choices = emptyList()
                loadedPage = 0
                hasMoreChoices = false
            }
            renderChoices()
            choicesJob = scope.launch {
                try {
                    if (debounce) delay(250)
                    val result = repository.choices(
                        storeId,
                        employeeId,
                        scopeValue,
                        requestQuery,
                        targetPage
                    )
                    if (requestGeneration == choicesGeneration) {
                        // Appended pages can repeat items already held; the filter keeps the first
                        // item with each id in order, because `HashSet.add` returns false for a
                        // duplicate.
                        val merged = if (reset) {
                            result.items
                        } else {
                            choices + result.items
                        }
                        val seen = HashSet<String>()
                        choices = merged.filter { seen.add(it.id) }
                        unavailableIds =
                            result.unavailableSelectedIds.toSet()
                        loadedPage = result.page
                        // More pages exist only if this page had items and the rows covered so far
                        // are below the total: page 2 of size 20 with total 50 gives 40 < 50, so
                        // true, while page 3 gives 60, so false. The multiplication is done in
                        // Long.
                        hasMoreChoices = result.items.isNotEmpty() &&
                            result.page.toLong() * result.pageSize <
                            result.total
                    }
                } catch (thrown: CancellationException) {
                    throw thrown
                } catch (exception: Exception) {
                    if (requestGeneration == choicesGeneration) {
                        failure = errorMessage(exception)
                    }
                } finally {
                    // Only the newest load clears the reading flag and redraws; a stale or
                    // cancelled load leaves the sheet alone.
                    if (requestGeneration == choicesGeneration) {
                        choicesReading = false
                        renderChoices()
                    }
                }
            }
        }
    }

    // Opens a sheet of the other employees who can receive the permissions: not the source, not
    // departed, and enabled.
    fun transfer() {
        val source = employee ?: return
        if (!editable() || configuration == null) return
        closeChoices()
        val target = employees()
            .filter {
                it.id != source.id &&
                    !it.isDeparted &&
                    it.enabled
            }
        // Employee ids become string choice ids, so a tap is matched back with `it.id.toString()`.
        val choices = target.map {
            EmployeePermissionChoice(
                it.id.toString(),
                it.name,
                it.phone
            )
        }
        val nextSheet = EmployeePermissionChoiceSheet(
            context,
            context.getString(R.string.employee_permissions_choose_employee),
            safeAreaChanged,
            { query ->
                sheet?.submit(
                    choices.filter {
                        // Searching is done locally: names match ignoring case, while the subtitle
                        // built from the phone matches case-sensitively. There is no paging.
                        it.name.contains(query, true) ||
                            it.subtitle.contains(query)
                    },
                    emptySet(),
                    false
                )
            },
            {},
            { id ->
                val selected = target.firstOrNull { it.id.toString() == id }
                if (selected != null) {
                    closeChoices()
                    // The sheet is closed before the transfer flow begins, so the confirmation
                    // dialog is the only thing on screen.
                    prepareTransfer(source, selected)
                }
            },
            { sheet = null }
        )
        sheet = nextSheet
        nextSheet.show()
        sheet?.submit(choices, emptySet(), false)
    }

    // Loads both employees' current configurations while marked busy, then asks for confirmation;
    // the loaded pair is passed to `repository.transfer` as the state the transfer starts from.
    private fun prepareTransfer(
        source: ManagedEmployee,
        target: ManagedEmployee
    ) {
        if (!editable()) return
        val requestGeneration = generation
        isBusy = true
        render()
        scope.launch {
            try {
                val before = repository.load(storeId, source.id)
                val targetBefore = repository.load(storeId, target.id)
                if (requestGeneration != generation) return@launch
                // Shows the source's freshly loaded configuration under the dialog, so the user
                // confirms against current data.
                configuration = before
                val transferDialog = ActionMessageDialog(context)
                transferDialog.showMessage(
                    ActionMessageDialogConfig(
                        type = MessageType.WARNING,
                        message = transferDialog.context.getString(
                            R.string.employee_permissions_transfer_confirm,
                            source.name,
                            target.name
                        ),
                        buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                        onConfirm = {
                            if (requestGeneration != generation) {
                                return@ActionMessageDialogConfig
                            }
                            mutate { id ->
                                repository.transfer(
                                    storeId,
                                    id,
                                    target.id,
                                    before,
                                    targetBefore
                                ).also {
                                    // The success tip is shown inside the operation, so it appears
                                    // only when `transfer` returns without throwing. The returned
                                    // `source` becomes the page's configuration.
                                    showMessage(
                                        transferDialog.context.getString(
                                            R.string.employee_permissions_transfer_done
                                        ),
                                        MessageType.TIP
                                    )
                                }.source
                            }
                        }
                    )
                )
                dialog = transferDialog
            } catch (thrown: CancellationException) {
                throw thrown
            } catch (exception: Exception) {
                if (requestGeneration == generation) {
                    report(exception)
                }
            } finally {
                // Busy is cleared even after a detach, because the flag is not tied to one
                // employee; only rendering depends on the generation.
                isBusy = false
                if (requestGeneration == generation) {
                    render()
                }
                refreshIfRequested()
            }
        }
    }

    // Confirms, then hands the id to the `archive` callback; the coordinator itself makes no
    // request.
    fun archive() {
        val target = employee ?: return
        if (!editable()) return
        val requestGeneration = generation
        dialog?.dismiss()
        val archiveDialog = ActionMessageDialog(context)
        archiveDialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                message = archiveDialog.context.getString(
                    R.string.employee_permissions_archive_confirm,
                    target.name
                ),
                buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                onConfirm = {
                    if (
                        requestGeneration == generation &&
                        editable()
                    ) {
                        archive.invoke(target.id)
                    }
                }
            )
        )
        dialog = archiveDialog
    }

    fun reinstate() {
        // Works from the entry in `employees()` rather than the stored `employee`, so the
        // departure state is current.
        val target = employee
            ?.let { current -> employees().find { it.id == current.id } }
            ?: return
        // An employee with no `departedAt` cannot be reinstated; the value is captured to be
        // checked again on confirm.
        val departedAt = target.departedAt ?: return
        if (
            !canEdit ||
            !target.isDeparted ||
            isBusy ||
            reading ||
            otherRequestPending()
        ) return
        val requestGeneration = generation
        dialog?.dismiss()
        val reinstateDialog = ActionMessageDialog(context)
        reinstateDialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.TIP,
                message = reinstateDialog.context.getString(
                    R.string.employee_permissions_reinstate_confirm,
                    target.name
                ),
                buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                confirmLabel = reinstateDialog.context.getString(
                    R.string.employee_permissions_reinstate
                ),
                onConfirm = {
                    val current = employees().find { it.id == target.id }
                    if (
                        requestGeneration == generation &&
                        current?.departedAt == departedAt &&
                        current != null &&
                        current.isDeparted &&
                        !isBusy &&
                        !otherRequestPending()
                    ) {
                        reinstate.invoke(target.id, departedAt)
                    }
                }
            )
        )
        dialog = reinstateDialog
    }

    // Runs one save for the bound employee; `operation` gets the employee id and returns the
    // configuration to show.
    private fun mutate(
        operation: suspend (Long) -> EmployeePermissionConfiguration
    ) {
        val target = employee ?: return
        if (!editable()) return
        val requestGeneration = generation
        // The block may run after a delay, so the generation and editability are checked again
        // inside it before anything changes.
        runProtectedOperation {
            if (!(requestGeneration != generation || !editable())) {
                // A save replaces any running read, because the saved configuration is newer than
                // what that read would return.
                readGeneration += 1
                readJob?.cancel()
                reading = false
                isBusy = true
                failure = null
                render()
                scope.launch {
                    try {
                        val saved = operation(target.id)
                        if (requestGeneration == generation) {
                            configuration = saved
                        }
                    } catch (thrown: CancellationException) {
                        throw thrown
                    } catch (exception: Exception) {
                        if (requestGeneration == generation) {
                            // After a failed save, a reload tries to show what the server actually
                            // holds; a failed reload leaves the last configuration as it is.
                            report(exception)
                            // A failed reload is ignored; the original error has already been reported.
                            try {
                                val reloaded = repository.load(storeId, target.id)
                                if (requestGeneration == generation) configuration = reloaded
                            } catch (thrown: CancellationException) {
                                throw thrown
                            } catch (ignored: Exception) {
                            }
                        }
                    } finally {
                        isBusy = false
                        if (requestGeneration == generation) {
                            val selected = selectedScope
                            // If the saved configuration no longer allows the open scope, the
                            // sheet closes instead of offering choices that can't be saved.
                            val availabilityChanged = selected !=
                                null &&
                                configuration?.let { !it.allowsScope(selected) } == true
                            if (availabilityChanged) closeChoices()
                            render()
                        }
                        // Runs even for a stale generation; `refresh` returns at once if no
                        // employee is bound.
                        refreshIfRequested()
                    }
                }
            }
        }
    }

    // Editing needs edit rights, no save or read in progress, no other pending request, and the
    // employee still present in `employees()` and not departed; an employee missing from that list
    // is not editable.
    private fun editable(): Boolean {
        val target = employee ?: return false
        return canEdit &&
            !isBusy &&
            !reading &&
            !otherRequestPending() &&
            employees().find { it.id == target.id }
                ?.let { !it.isDeparted } == true
    }

    private fun render() {
        page?.submitPermissions(
            configuration,
            isBusy || reading
        )
        renderChoices()
    }

    private fun renderChoices() {
        val scopeValue = selectedScope ?: return
        // Passes the ids selected in the current configuration, the loading state of both the
        // sheet and the page, and the number of unavailable ids that are still selected.
        sheet?.submit(
            choices,
            configuration?.let { it.idsFor(scopeValue) } ?: emptySet(),
            hasMoreChoices,
            choicesReading || reading,
            isBusy,
            failure,
            unavailableIds.intersect(
                configuration?.let { it.idsFor(scopeValue) } ?: emptySet()
            ).size
        )
    }

    private fun closeChoices() {
        selectedScope = null
        // Bumping the generation makes any in-flight choice load skip its writes and redraw.
        choicesGeneration += 1
        choicesJob?.cancel()
        choicesReading = false
        sheet?.dismiss()
        sheet = null
    }

    // The error is kept in `failure` for the sheet and also shown as a warning message.
    private fun report(exception: Exception) {
        val message = errorMessage(exception)
        failure = message
        showMessage(message, MessageType.WARNING)
    }

    // Uses the `ApiException` message when it is not blank; any other exception, or a blank
    // message, falls back to the generic sync-failure string.
    private fun errorMessage(exception: Exception): String =
        (exception as? ApiException)?.message
            ?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.job_management_sync_failed)
}
