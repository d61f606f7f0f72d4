/*
 * Shows the customer category as a bold label above a value box, and lets the user pick a new
 * group from a CustomerEditGroupSheet. The box is editable only when editing is on and
 * original.loadGroups is present. Opening the sheet fetches groups through loadGroups and,
 * depending on the employee access context, puts an "ungrouped" option first. A pick updates
 * selected, refreshes the text and calls onSelected. The sheet currently held is dismissed when
 * editing turns off or the view leaves the window.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal class CustomerEditGroupField(
    context: Context,
    private val original: CustomerEditData,
    private val safeAreaChanged: (Boolean) -> Unit,
    private val onSelected: (CustomerEditGroupOption) -> Unit
) : LinearLayout(context) {
    /**
     * Each click goes through select(), which checks again that the box is enabled and that groups
     * can be loaded.
     */
    private val value = TextView(context).apply {
        tag = "customer-edit-group"
        textSize = 15f
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = context.dp(48)
        setPadding(
            context.dp(12),
            context.dp(10),
            context.dp(12),
            context.dp(10)
        )
        setOnClickListener { select() }
    }
    /**
     * Holds the most recently opened sheet. It is used to block opening a second sheet while one
     * is showing, and to dismiss it.
     */
    private var popup: CustomerEditGroupSheet? = null

    /**
     * The selection starts from the original category. It changes only when a different option is
     * picked in the sheet.
     */
    var selected: CustomerEditGroupOption = CustomerEditGroupOption(
        original.categoryId,
        original.categoryName
    )
        private set

    init {
        orientation = VERTICAL
        setPadding(
            0,
            context.dp(CUSTOMER_EDIT_FIELD_VERTICAL_PADDING_DP),
            0,
            context.dp(CUSTOMER_EDIT_FIELD_VERTICAL_PADDING_DP)
        )
        addView(TextView(context).apply {
            setText(R.string.customer_edit_category_label)
            textSize = 13f
            setTextColor(context.getColor(R.color.delivery_control_navy))
            setTypeface(typeface, Typeface.BOLD)
        })
        addView(
            value,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = context.dp(CUSTOMER_EDIT_LABEL_INPUT_GAP_DP)
            }
        )
        // The field starts read-only until a caller turns editing on.
        setEditing(false)
    }

    fun setEditing(enabled: Boolean) {
        // Editing is active only when it is requested and a group loader exists. Without a loader,
        // setEditing(true) still leaves the box disabled.
        val active = enabled && original.loadGroups != null
        value.isEnabled = active
        value.isClickable = active
        value.isFocusable = active
        value.background = createCustomerEditInputBackground(
            context,
            editable = active
        )
        value.setTextColor(
            context.getColor(if (active) R.color.primary_text else R.color.secondary_text)
        )
        // When active, the name is shown through the group value template; when inactive, the raw
        // name is shown.
        value.text = if (active) {
            context.getString(R.string.customer_edit_group_value, selected.name)
        } else {
            selected.name
        }
        // Leaving edit mode closes any open sheet. The pick callback also checks isEnabled, so a
        // late pick is ignored.
        if (!active) popup?.dismiss()
    }

    private fun select() {
        // The method does nothing if there is no loader, the box is disabled, or a sheet is
        // already showing. A sheet that was dismissed earlier is simply replaced.
        val load = original.loadGroups ?: return
        if (!value.isEnabled) return
        popup?.takeIf(CustomerEditGroupSheet::isShowing)?.let { return }
        // The soft keyboard is hidden before the sheet opens, so it does not cover the list.
        context.getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(windowToken, 0)
        val sheet = CustomerEditGroupSheet(context, safeAreaChanged)
        sheet.open(
            selected.categoryId,
            { completed ->
                load { result ->
                    // Prepend the ungrouped option when the employee may see ungrouped customers.
                    val resolved = if (result.isSuccess) {
                        // The access type depends on whether the original customer is a purchase
                        // customer.
                        val type = if (original.isPurchaseCustomer) {
                            "PURCHASE"
                        } else {
                            "DELIVERY"
                        }
                        val access = employeeAccessContext(context)
                        val allowedIds = access?.customerGroupsFor(type).orEmpty()
                        // The ungrouped option is allowed only for a non-null, allowed access
                        // context where the user is the owner or the ids include "all-customers"
                        // or "ungrouped". For example, a non-owner with ["ungrouped"] gets it, and
                        // a null context never does.
                        val canUseUngrouped = access != null && access.isAllowed && (
                            access.isOwner ||
                                allowedIds.contains("all-customers") ||
                                allowedIds.contains("ungrouped")
                            )
                        val ungrouped = CustomerEditGroupOption(
                            "ungrouped",
                            context.getString(R.string.customer_category_ungrouped)
                        )
                        if (canUseUngrouped) {
                            // Only a successful result gets the extra option. A failed result is
                            // passed on unchanged.
                            Result.success(listOf(ungrouped) + result.getOrThrow())
                        } else {
                            result
                        }
                    } else {
                        result
                    }
                    completed(resolved)
                }
            },
            { option ->
                if (value.isEnabled && selected != option) {
                    selected = option
                    // Calling setEditing(true) rewrites the displayed text with the new name
                    // before listeners are notified.
                    setEditing(true)
                    onSelected(option)
                }
            }
        )
        popup = sheet
    }

    override fun onDetachedFromWindow() {
        // The sheet is dismissed before detaching, so it does not outlive this view.
        popup?.dismiss()
        super.onDetachedFromWindow()
    }
}
