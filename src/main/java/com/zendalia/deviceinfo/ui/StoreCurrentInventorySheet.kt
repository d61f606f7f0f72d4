/*
 * Bottom sheet with the store's data as it stands now: the stock and fund balances of the current
 * inventory and, when the server sends them, the customers' total debt and empty boxes. Each show
 * reads a fresh snapshot through loadSnapshot. A failure the host treats as terminal closes the
 * sheet; any other failure leaves a retry line in its place.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreCurrentCustomerStatisticsData
import com.zendalia.deviceinfo.data.StoreCurrentInventoryData
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class StoreCurrentInventorySheet(
    private val context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val loadSnapshot: suspend () -> StoreCurrentInventoryData,
    private val onTerminalFailure: (Throwable) -> Boolean,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var dialog: Dialog? = null
    private var body: LinearLayout? = null
    private var loadJob: Job? = null

    val isShowing: Boolean get() = dialog?.isShowing == true

    fun show() {
        if (isShowing) return
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tag = "store-current-inventory-sheet"
            setPadding(dp(context, 20), dp(context, 12), dp(context, 20), dp(context, 12))
            background = BusinessVisualStyle.createBottomSheetBackground(context, 22)
            isClickable = true
            addView(View(context).apply {
                background = BusinessVisualStyle.createSurface(context, R.color.page_section_divider, 3)
            }, LinearLayout.LayoutParams(dp(context, 34), dp(context, 4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(context, 18)
            })
            addView(text(context.getString(R.string.management_store_data), 20f, R.color.primary_text, bold = true))
            addView(content, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 12) })
        }
        val sheet = Dialog(context)
        val root = FrameLayout(context).apply {
            setBackgroundColor(Color.argb(92, 16, 42, 67))
            setOnClickListener { sheet.cancel() }
            addView(ScrollView(context).apply {
                isVerticalScrollBarEnabled = false
                addView(panel, FrameLayout.LayoutParams(-1, -2))
            }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        }
        panel.addView(DialogVisualStyle.createSingleActionButton(context, R.string.action_close) { sheet.dismiss() }.apply {
            tag = "store-current-inventory-close"
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 14) })
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE)
        sheet.setContentView(root)
        sheet.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            configureBottomSheetSafeArea(this, root, panel, dp(context, 12))
        }
        sheet.setOnDismissListener {
            if (dialog === sheet) {
                loadJob?.cancel()
                dialog = null
                body = null
            }
            onBottomSafeAreaVisibilityChanged(false)
        }
        dialog = sheet
        body = content
        sheet.show()
        onBottomSafeAreaVisibilityChanged(true)
        sheet.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        sheet.window?.decorView?.setPadding(0, 0, 0, 0)
        load()
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    private fun load() {
        val host = body ?: return
        host.removeAllViews()
        host.addView(text(context.getString(R.string.customer_browse_loading), 13f, R.color.secondary_text))
        loadJob?.cancel()
        loadJob = scope.launch {
            try {
                val snapshot = loadSnapshot()
                // A sheet closed or reopened while loading keeps what it shows now.
                if (body !== host) return@launch
                render(host, snapshot)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (body !== host) return@launch
                if (onTerminalFailure(error)) {
                    dismiss()
                    return@launch
                }
                host.removeAllViews()
                host.addView(customerAction(context, context.getString(R.string.customer_browse_retry)) { load() })
            }
        }
    }

    private fun render(host: LinearLayout, snapshot: StoreCurrentInventoryData) {
        host.removeAllViews()
        host.addView(BusinessClosingInventoryView(context, snapshot.values), LinearLayout.LayoutParams(-1, -2))
        snapshot.customerStatistics?.let { statistics ->
            host.addView(customerSection(statistics), LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(context, 10)
            })
        }
    }

    private fun customerSection(statistics: StoreCurrentCustomerStatisticsData): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        tag = "store-current-inventory-customers"
        setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 9, R.color.delivery_card_border)
        addView(text(context.getString(R.string.store_live_data_customer_section), 17f, R.color.primary_text, bold = true))
        addView(text(context.getString(R.string.store_live_data_customer_description), 12f, R.color.secondary_text),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 4) })
        row(this, context.getString(R.string.store_live_data_customer_debt), statistics.totalDebt)
        row(this, context.getString(R.string.store_live_data_customer_empty_boxes), statistics.emptyBoxes)
    }

    private fun row(parent: LinearLayout, label: String, value: String) {
        parent.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(context, 10), 0, 0)
            addView(text(label, 14f, R.color.secondary_text), LinearLayout.LayoutParams(0, -2, 1f))
            addView(text(value, 16f, R.color.primary_text, bold = true))
        })
    }

    private fun text(value: String, sizeSp: Float, colorRes: Int, bold: Boolean = false) = TextView(context).apply {
        text = value
        textSize = sizeSp
        setTextColor(context.getColor(colorRes))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }
}
