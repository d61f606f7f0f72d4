/*
 * Shows at most one business quick picker sheet at a time and keeps it so callers can check or
 * close it. show builds the sheet and, when onMore is set, a host callback that turns the entered
 * name, contact and phone into a creation request for the given type. customerCreationPolicy
 * decides whether that request may manage the store. The request's callbacks decide, on return,
 * whether the sheet resumes or onChanged fires.
 */
package com.zendalia.deviceinfo.quickadd

import android.content.Context
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.ui.CustomerBusinessType
import com.zendalia.deviceinfo.ui.CustomerPageCreationRequest
import com.zendalia.deviceinfo.ui.customerCreationPolicy
import com.zendalia.deviceinfo.ui.employeeAccessContext

/**
 * Opens the business quick picker sheet on top of the current page. When
 * [onMore] is given, "更多" in the sheet builds a customer page creation
 * request prefilled with the entered name, contact and phone and hands it to
 * [onMore]. [safeArea] is passed through to the sheet.
 */
internal class BusinessQuickPicker(
    private val context: Context,
    private val repository: CustomerRepository,
    private val safeArea: (Boolean) -> Unit,
    /** When null, the sheet gets no "更多" handler. */
    private val onMore: ((CustomerPageCreationRequest) -> Unit)? = null
) {
    /**
     * The open dialog, or null; cleared by its dismiss listener or by release.
     */
    private var sheet: BusinessQuickPickerDialog? = null

    val isShowing: Boolean get() = sheet?.isShowing == true

    fun show(
        type: CustomerBusinessType,
        /** Passed to the sheet; called with a customer id to locate it. */
        onLocate: (String) -> Unit,
        /** Passed to the sheet; called with the id of a promoted task row. */
        onTaskPromoted: (String) -> Unit = {},
        onChanged: () -> Unit
    ) {
        // A second show while a sheet is open is ignored, so callbacks from an earlier call stay
        // in force.
        if (isShowing) return
        val host = onMore?.let { navigate ->
            { name: String, contact: String, phone: String, resume: () -> Unit ->
                val current = sheet
                val policy = customerCreationPolicy(
                    employeeAccessContext(context),
                    repository.expectedStoreId,
                    type,
                    null
                )
                // "settled" is set once a customer was created, "cancelled" once
                // the sheet was dismissed from the creation page. On return, the
                // sheet is resumed if it is still open; otherwise onChanged fires,
                // unless the creation callback already fired it.
                var settled = false
                var cancelled = false
                val returnHost = { if (!cancelled) resume() else if (!settled) onChanged() }
                navigate(
                    CustomerPageCreationRequest(
                        type = type,
                        null,
                        emptySet(),
                        canManage = policy.canManage,
                        false,
                        onCreated = { settled = true; onChanged() },
                        quick = true,
                        initialName = name,
                        initialContact = contact,
                        initialPhone = phone,
                        onClosed = returnHost,
                        onCreationCommitted = { cancelled = true; current?.dismiss() }
                    )
                )
            }
        }
        val dialog = BusinessQuickPickerDialog(
            context = context,
            type = type,
            repository = repository,
            onChanged = onChanged,
            onLocate = onLocate,
            safeArea = safeArea,
            onMoreInModule = host,
            openChooser = true,
            onTaskPromoted = onTaskPromoted
        )
        sheet = dialog
        // The identity check keeps a late dismissal of an older dialog from clearing a newer one.
        dialog.setOnDismissListener { if (sheet === dialog) sheet = null }
        dialog.open(chooser = true)
    }

    fun release() {
        // Dismissing may already clear sheet through the listener; the assignment below also
        // covers the case where no sheet was open.
        sheet?.dismiss()
        sheet = null
    }
}
