/*
 * Bottom sheet with the customer page's statistics: one section per readable business type with
 * its customer count, group count, customer debt, store debt, net debt and empty boxes. The page
 * opens it from the title action and calls update on every render, so an open sheet follows
 * loading, failure and count changes; a failed section offers a retry that reloads the page.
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
import com.zendalia.deviceinfo.data.StoreCustomerPageSummary

/**
 * Holds at most one open dialog; dialog and sections are set together in open and cleared together
 * when that dialog is dismissed, and render draws only while sections is set.
 */
internal class CustomerStatisticsSheet(
    private val context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit
) {
    private var dialog: Dialog? = null
    private var sections: LinearLayout? = null

    /**
     * False when no dialog was opened or the last one was dismissed.
     */
    val isShowing: Boolean get() = dialog?.isShowing == true

    /**
     * Builds a new panel, dialog and section host on each call, so nothing of an earlier sheet is
     * reused.
     */
    fun open(
        delivery: StoreCustomerPageSummary?,
        purchase: StoreCustomerPageSummary?,
        readableTypes: Collection<CustomerBusinessType>,
        loading: Boolean,
        failed: Boolean,
        groupCounts: Map<CustomerBusinessType, Int>,
        onRetry: () -> Unit
    ) {
        // A second open while one sheet shows is ignored along with its arguments; callers pass
        // fresh data through update instead.
        if (isShowing) return
        val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tag = "customer-statistics-sheet"
            setPadding(dp(context, 20), dp(context, 12), dp(context, 20), dp(context, 12))
            background = BusinessVisualStyle.createBottomSheetBackground(context, 22)
            // A clickable panel consumes its own taps, so only taps on the backdrop outside it
            // reach the root listener that cancels the sheet.
            isClickable = true
            addView(View(context).apply {
                background = BusinessVisualStyle.createSurface(context, R.color.page_section_divider, 3)
            }, LinearLayout.LayoutParams(dp(context, 34), dp(context, 4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(context, 18)
            })
            addView(customerText(context, context.getString(R.string.customer_quick_statistics), 20f, bold = true).apply {
                setTextColor(context.getColor(R.color.primary_text))
            })
            addView(body, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 8) })
        }
        val sheet = Dialog(context)
        val root = FrameLayout(context).apply {
            // This semi-transparent backdrop stands in for the window dimming that is cleared
            // further down.
            setBackgroundColor(Color.argb(92, 16, 42, 67))
            setOnClickListener { sheet.cancel() }
            addView(ScrollView(context).apply {
                isVerticalScrollBarEnabled = false
                addView(panel, FrameLayout.LayoutParams(-1, -2))
            }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        }
        // Added after the body, so the close button always sits below the sections.
        panel.addView(DialogVisualStyle.createSingleActionButton(context, R.string.action_close) { sheet.dismiss() }.apply {
            tag = "customer-statistics-close"
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 14) })
        // Android requires window features to be requested before setContentView; the reverse
        // order throws.
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE)
        sheet.setContentView(root)
        sheet.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            configureBottomSheetSafeArea(this, root, panel, dp(context, 12))
        }
        // The listener runs for any dismissal: the close button, a backdrop tap, back, or
        // dismiss().
        sheet.setOnDismissListener {
            // Clears the fields only if this sheet is still the current one, so a late dismissal
            // of an older dialog cannot wipe the state of a newer sheet; the hidden state is
            // reported either way.
            if (dialog === sheet) {
                dialog = null
                sections = null
            }
            onBottomSafeAreaVisibilityChanged(false)
        }
        // Both fields must be set before render, which returns early while sections is null and
        // would leave the body empty.
        dialog = sheet
        sections = body
        render(delivery, purchase, readableTypes, loading, failed, groupCounts, onRetry)
        sheet.show()
        // Visible is reported only after show, matching the hidden report sent from the dismiss
        // listener.
        onBottomSafeAreaVisibilityChanged(true)
        // Sized after show so the root, and with it the backdrop, fills the screen and the panel's
        // bottom gravity places it at the screen's bottom edge; the decor view's padding is zeroed
        // so no inset is left around it.
        sheet.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        sheet.window?.decorView?.setPadding(0, 0, 0, 0)
    }

    /** Redraws an open sheet; a closed sheet ignores the call. */
    fun update(
        delivery: StoreCustomerPageSummary?,
        purchase: StoreCustomerPageSummary?,
        readableTypes: Collection<CustomerBusinessType>,
        loading: Boolean,
        failed: Boolean,
        groupCounts: Map<CustomerBusinessType, Int>,
        onRetry: () -> Unit
    ) {
        // A closed sheet has no sections host, so this guard and the check in render both skip
        // drawing.
        if (!isShowing) return
        render(delivery, purchase, readableTypes, loading, failed, groupCounts, onRetry)
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    private fun render(
        delivery: StoreCustomerPageSummary?,
        purchase: StoreCustomerPageSummary?,
        readableTypes: Collection<CustomerBusinessType>,
        loading: Boolean,
        failed: Boolean,
        groupCounts: Map<CustomerBusinessType, Int>,
        onRetry: () -> Unit
    ) {
        // Every render drops all sections and builds them again from the current arguments.
        val host = sections ?: return
        host.removeAllViews()
        // Each section's group count is looked up by its type; a type missing from groupCounts
        // gives null and no group badge.
        CustomerStatistics.sections(delivery, purchase, readableTypes, loading, failed).forEach { section ->
            host.addView(section(section, groupCounts[section.type], onRetry), LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(context, 10)
            })
        }
    }

    private fun section(
        section: CustomerStatisticsSection,
        groupCount: Int?,
        onRetry: () -> Unit
    ): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // The tag is the type's enum name in lower case, so a type named ABC gets
        // "customer-statistics-abc".
        tag = "customer-statistics-${section.type.name.lowercase()}"
        setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 10, R.color.customer_statistics_border)
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(customerText(context, context.getString(section.type.labelRes), 16f, bold = true), LinearLayout.LayoutParams(0, -2, 1f))
            // The badge appears whenever a count is present, a count of 0 included.
            groupCount?.let { count ->
                addView(customerText(context, "$count 个分组", 12f).apply {
                    setTextColor(context.getColor(R.color.customer_statistics_category_text))
                    setPadding(dp(context, 8), dp(context, 3), dp(context, 8), dp(context, 3))
                    background = BusinessVisualStyle.createSurface(context, R.color.customer_statistics_category_background, 10)
                })
            }
        })
        val summary = section.summary
        // A present summary wins over the read state, so its figures show even when the state is
        // loading or failed; the retry button appears only for a failed section without a summary,
        // and any other section without a summary shows the loading text or a dash.
        when {
            summary != null -> {
                row(this, "客户数", summary.totalCount.toString())
                row(this, "客户欠款", summary.customerDebt.toMoneyText())
                row(this, "店铺欠款", summary.storeDebt.toMoneyText())
                // Net debt comes from CustomerStatistics.netDebt rather than from a summary field.
                row(this, "净欠款", CustomerStatistics.netDebt(summary).toMoneyText())
                row(this, "空箱结余", summary.emptyBoxBalance.toString())
            }
            // The retry only runs onRetry; the sheet stays open and shows the outcome when the
            // page calls update again.
            section.state == CustomerStatisticsReadState.FAILED -> addView(
                customerAction(context, context.getString(R.string.customer_browse_retry)) { onRetry() },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 10) }
            )
            else -> addView(customerText(
                context,
                if (section.state == CustomerStatisticsReadState.LOADING) context.getString(R.string.customer_browse_loading) else "—",
                13f
            ).apply {
                setTextColor(context.getColor(R.color.secondary_text))
                setPadding(0, dp(context, 10), 0, 0)
            })
        }
    }

    /**
     * Each row puts a 1dp divider above a line with the label taking the spare width on the left
     * and the bold value at its natural width on the right.
     */
    private fun row(parent: LinearLayout, label: String, value: String) {
        parent.addView(View(context).apply {
            setBackgroundColor(context.getColor(R.color.customer_statistics_divider))
        }, LinearLayout.LayoutParams(-1, dp(context, 1)).apply { topMargin = dp(context, 8) })
        parent.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(context, 8), 0, 0)
            addView(customerText(context, label, 14f).apply {
                setTextColor(context.getColor(R.color.secondary_text))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(TextView(context).apply {
                text = value
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(context.getColor(R.color.primary_text))
            })
        })
    }
}
