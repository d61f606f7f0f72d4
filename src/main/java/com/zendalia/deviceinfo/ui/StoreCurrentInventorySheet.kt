/*
 * A bottom sheet with the store's live data: the current stock and fund balances (drawn by
 * BusinessClosingInventoryView) and, when the server sends them, the customers' total debt and
 * empty boxes. Every show loads a fresh snapshot through loadSnapshot; while it loads the sheet
 * says so, and a failure the host does not take as terminal leaves a tap-to-retry line. The
 * management menu's data statistics opens the same sheet.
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
import com.zendalia.deviceinfo.data.StoreCurrentInventoryData
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class StoreCurrentInventorySheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val loadSnapshot: suspend () -> StoreCurrentInventoryData,
    private val onTerminalFailure: (Exception) -> Boolean,
) : Dialog(context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var loadJob: Job? = null
    private val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val sheetView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(18))
            isClickable = true
            background = BusinessVisualStyle.createBottomSheetBackground(context, 22)
            addView(View(context).apply {
                background = BusinessVisualStyle.createSurface(context, R.color.dialog_secondary_border, 2)
            }, LinearLayout.LayoutParams(dp(42), dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL })
            addView(ScrollView(context).apply { addView(content) }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
            ).apply { topMargin = dp(12) })
            addView(
                DialogVisualStyle.createActionButton(context, R.string.action_back, R.color.accent, false) { dismiss() },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)).apply { topMargin = dp(12) },
            )
        }
        setContentView(FrameLayout(context).apply {
            setBackgroundColor(Color.argb(92, 16, 42, 67))
            setOnClickListener { dismiss() }
            addView(sheetView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                context.resources.displayMetrics.heightPixels * 3 / 4,
                Gravity.BOTTOM,
            ))
        })
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        setOnDismissListener {
            loadJob?.cancel()
            loadJob = null
            onBottomSafeAreaVisibilityChanged(false)
        }
    }

    override fun show() {
        if (!isShowing) {
            super.show()
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            onBottomSafeAreaVisibilityChanged(true)
        }
        load()
    }

    private fun load() {
        loadJob?.cancel()
        content.removeAllViews()
        content.addView(line(context.getString(R.string.customer_browse_loading), R.color.secondary_text))
        loadJob = scope.launch {
            try {
                render(loadSnapshot())
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                if (onTerminalFailure(error)) {
                    dismiss()
                    return@launch
                }
                content.removeAllViews()
                content.addView(line(context.getString(R.string.customer_browse_retry), R.color.accent).apply {
                    setOnClickListener { load() }
                })
            }
        }
    }

    private fun render(snapshot: StoreCurrentInventoryData) {
        content.removeAllViews()
        content.addView(BusinessClosingInventoryView(context, snapshot.values))
        val customers = snapshot.customerStatistics ?: return
        content.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(14), dp(12), dp(14))
            background = BusinessVisualStyle.createSurface(context, R.color.card_background, 9, R.color.delivery_card_border)
            addView(line(context.getString(R.string.store_live_data_customer_section), R.color.primary_text, 17f, bold = true))
            addView(line(context.getString(R.string.store_live_data_customer_description), R.color.secondary_text, 12f))
            listOf(
                R.string.store_live_data_customer_debt to "¥" + customers.totalDebt,
                R.string.store_live_data_customer_empty_boxes to customers.emptyBoxes,
            ).forEach { (labelRes, value) ->
                addView(LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(line(context.getString(labelRes), R.color.secondary_text), LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                    ))
                    addView(line(value, R.color.primary_text, 20f, bold = true))
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(10)
                })
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(10)
        })
    }

    private fun line(value: String, colorRes: Int, size: Float = 14f, bold: Boolean = false) = TextView(context).apply {
        text = value
        textSize = size
        minHeight = dp(24)
        setTextColor(context.getColor(colorRes))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }
}
