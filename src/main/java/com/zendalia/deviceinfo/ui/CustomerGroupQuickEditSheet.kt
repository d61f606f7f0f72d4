/*
 * Bottom sheet for editing one business type's customer groups in place: it lists the type's
 * groups with rename and delete actions and offers adding a new one. The sheet only asks; the
 * coordinator runs each request and sends the new group state back through submitState, which
 * redraws an open sheet.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.zendalia.deviceinfo.R

/**
 * A Dialog that holds the current business type and group state. showSheet stores both and renders
 * before showing, so a call on an open sheet only redraws it with the new values. submitState
 * replaces the state and redraws only while the sheet is shown, so the coordinator can push
 * updates after each request whether or not the sheet is visible. Each row and the add button pass
 * the stored type along with their request to the callbacks, and the sheet changes nothing itself.
 */
class CustomerGroupQuickEditSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val onManageRequested: (CustomerBusinessType) -> Unit,
    private val onEditRequested: (CustomerBusinessType, ManagedCustomerGroup) -> Unit,
    private val onDeleteRequested: (CustomerBusinessType, ManagedCustomerGroup) -> Unit
) : Dialog(context) {
    /**
     * Defaults until the first showSheet.
     */
    private var type = CustomerBusinessType.DELIVERY
    private var state = CustomerGroupManagementState()
    private val title = customerText(context, "", 20f, bold = true).apply { setTextColor(context.getColor(R.color.primary_text)) }
    private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Asks the coordinator for a new group of the current type; render sets the text and enables
     * or disables the button.
     */
    private val add = customerAction(context, "") { onManageRequested(type) }.apply { tag = "customer-group-quick-add" }

    init {
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tag = "customer-group-quick-edit"
            isClickable = true
            setPadding(dp(context, 20), dp(context, 16), dp(context, 20), dp(context, 12))
            background = BusinessVisualStyle.createBottomSheetBackground(context, 22)
            addView(title)
            addView(ScrollView(context).apply {
                isVerticalScrollBarEnabled = false
                addView(list, FrameLayout.LayoutParams(-1, -2))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 12) })
            addView(add, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 12) })
            // Closes without a cancel; the dismiss listener still reports the sheet hidden.
            addView(DialogVisualStyle.createSingleActionButton(context, R.string.action_close) { dismiss() },
                LinearLayout.LayoutParams(-1, dp(context, 48)).apply { topMargin = dp(context, 10) })
        }
        val root = FrameLayout(context).apply {
            setBackgroundColor(Color.argb(92, 16, 42, 67))
            // An outside tap always cancels, since this sheet has no busy state.
            setOnClickListener { cancel() }
            addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            configureBottomSheetSafeArea(this, root, panel, dp(context, 12))
        }
        // Runs on every close, so the caller always learns that the sheet is gone.
        setOnDismissListener { onBottomSafeAreaVisibilityChanged(false) }
    }

    fun showSheet(type: CustomerBusinessType, state: CustomerGroupManagementState) {
        this.type = type
        this.state = state
        render()
        // render runs before this check, so calling showSheet on an open sheet updates it in
        // place, for example to switch the type.
        if (isShowing) return
        show()
        onBottomSafeAreaVisibilityChanged(true)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
    }

    fun submitState(state: CustomerGroupManagementState) {
        this.state = state
        if (isShowing) render()
    }

    private fun render() {
        // The title joins the type's label and the management title.
        title.text = "${context.getString(type.labelRes)} · ${context.getString(R.string.customer_group_management_title)}"
        val groups = state.groupsFor(type)
        list.removeAllViews()
        // An empty list shows a centred placeholder line instead of rows.
        if (groups.isEmpty()) {
            list.addView(customerText(context, "暂无分组", 14f).apply {
                setTextColor(context.getColor(R.color.secondary_text))
                gravity = Gravity.CENTER
                minimumHeight = dp(context, 56)
            })
        }
        // Each group row comes after a 1 dp divider, so the first row has a divider above it too.
        groups.forEach { group ->
            list.addView(View(context).apply {
                setBackgroundColor(context.getColor(R.color.page_section_divider))
            }, LinearLayout.LayoutParams(-1, dp(context, 1)))
            list.addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                // Tags carry the group id, so each row and its buttons can be found per group.
                tag = "customer-group-quick-row-${group.id}"
                minimumHeight = dp(context, 52)
                addView(customerText(context, group.name, 16f, bold = true), LinearLayout.LayoutParams(0, -2, 1f))
                // The edit and delete handlers keep the group object from this render; a later
                // submitState builds new rows with the new objects.
                addView(customerAction(context, context.getString(R.string.customer_group_edit_title)) { onEditRequested(type, group) }.apply {
                    tag = "customer-group-quick-edit-${group.id}"
                    textSize = 13f
                })
                addView(customerAction(context, "删除") { onDeleteRequested(type, group) }.apply {
                    tag = "customer-group-quick-delete-${group.id}"
                    textSize = 13f
                    setTextColor(context.getColor(R.color.action_stop))
                }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(context, 8) })
            })
        }
        // With MAX_CUSTOMER_GROUPS_PER_TYPE groups or more, the add button shows the limit text
        // and is disabled; with fewer, it shows the add text for delivery or for purchase.
        val full = groups.size >= MAX_CUSTOMER_GROUPS_PER_TYPE
        add.text = context.getString(if (full) R.string.customer_group_limit_reached else if (type == CustomerBusinessType.DELIVERY) R.string.customer_group_add_delivery_title else R.string.customer_group_add_purchase_title)
        add.isEnabled = !full
        // A disabled add button is faded to 45 percent opacity.
        add.alpha = if (full) 0.45f else 1f
    }
}
