/*
 * Shows one customer's delivery or purchase history in a dialog pinned to the bottom of the
 * screen. The body is either a view the caller supplies or a paged list loaded from the
 * repository. show replaces any open sheet and builds a card with a title row and a content host.
 * It sizes the window to 86% of the screen height and reports visibility through onVisibility. The
 * dialog and pager fields track the current sheet, and the dismiss listener resets them only while
 * its dialog is still the current one. release closes the pager and dismisses the sheet.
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
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.historyPage

internal class CustomerHistorySheet(
    private val context: Context,
    private val customerRepository: CustomerRepository,
    private val onVisibility: (Boolean) -> Unit,
    private val managedProfile: Boolean = false
) {
    /**
     * Current sheet; it is cleared by its own dismiss listener and replaced by each show call.
     */
    private var dialog: Dialog? = null
    /**
     * Pager of the current sheet. It stays null when the sheet shows caller-supplied content.
     */
    private var pager: CustomerHistoryPager? = null

    fun show(customer: CustomerSummary, type: CustomerBusinessType) = show(customer.customerId, customer.customerName, type)

    fun show(
        customerId: String,
        customerName: String,
        type: CustomerBusinessType,
        content: View? = null
    ) {
        // If the old dialog's dismiss listener runs after this.dialog is reassigned below, the
        // identity check in that listener leaves the new sheet's state alone.
        dialog?.dismiss()
        val host = FrameLayout(context)
        val dialog = Dialog(context)
        // The dismiss listener captures this variable, so it closes whatever pager this dialog
        // gets at the end of show.
        var loaded: CustomerHistoryPager? = null
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 16))
            background = BusinessVisualStyle.createBottomSheetBackground(context, 20)
        }
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                context.customerText(
                    customerName + " · " + context.getString(
                        if (type == CustomerBusinessType.DELIVERY) {
                            R.string.delivery_customer_detail_tab_history
                        } else {
                            R.string.purchase_customer_detail_tab_history
                        }
                    ),
                    18f,
                    true
                ),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            addView(customerAction(context, context.getString(R.string.action_close)) { dialog.dismiss() })
        }
        card.addView(header)
        // A zero height with weight 1 makes the host take all card space left below the header.
        card.addView(host, LinearLayout.LayoutParams(-1, 0, 1f))
        val root = FrameLayout(context).apply { addView(card, FrameLayout.LayoutParams(-1, -1)) }
        // Android requires window features to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            configureBottomSheetSafeArea(rootView = root, sheetView = card, baseBottomPadding = dp(context, 16))
        }
        dialog.setOnDismissListener {
            loaded?.close()
            if (this.dialog == dialog) {
                this.pager = null
                onVisibility(false)
                this.dialog = null
            }
        }
        this.dialog = dialog
        dialog.show()
        onVisibility(true)
        dialog.window?.run {
            // Full width, and 86% of the display height; for example, a 2000 px screen gives a
            // 1720 px tall sheet.
            setLayout(-1, (context.resources.displayMetrics.heightPixels * 0.86f).toInt())
            setGravity(Gravity.BOTTOM)
            applyBottomSheetStatusBarStyle(this)
        }
        // Asks for fresh window insets so the safe-area padding set up above is applied to the new
        // layout.
        root.requestApplyInsets()
        if (content != null) {
            (content.parent as? ViewGroup)?.removeView(content)
            host.addView(
                FocusedInputAwareScrollView(context).apply { addView(content) },
                FrameLayout.LayoutParams(-1, -1)
            )
        } else {
            loaded = load(host, customerId, type)
        }
    }

    private fun load(host: FrameLayout, customerId: String, type: CustomerBusinessType): CustomerHistoryPager {
        // Any type other than DELIVERY is sent as PURCHASE.
        val businessType = if (type == CustomerBusinessType.DELIVERY) "DELIVERY" else "PURCHASE"
        val pager = CustomerHistoryPager(
            customerId = customerId,
            type = businessType,
            load = { cursor, refresh ->
                customerRepository.historyPage(
                    customerId,
                    businessType,
                    cursor,
                    refresh,
                    managedActivities = managedProfile && type == CustomerBusinessType.PURCHASE,
                    includeQuickCollections = managedProfile || employeeAccessContext(context)?.isOwner == true
                )
            }
        )
        this.pager = pager
        // The page view reports its own visibility changes through the same callback as the sheet.
        host.addView(CustomerHistoryPageView(context, pager) { onVisibility(it) }, FrameLayout.LayoutParams(-1, -1))
        return pager
    }

    fun release() {
        pager?.close()
        dialog?.dismiss()
    }
}
