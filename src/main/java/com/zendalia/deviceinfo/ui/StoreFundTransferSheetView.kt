/*
 * Hosts a fund transfer form in a bottom sheet and can swap it for two read-only summaries,
 * balances and today's history, inside the same panel. A full-size scrim sits behind the panel,
 * which is pinned to the bottom. attachTo sets up the window and then fades the sheet in and
 * slides it up. Size changes, keyboard insets and snapshot updates all go through scheduleResize,
 * which merges them into one posted resize. The host drives the busy and submit state through
 * setActionsEnabled, and every navigation path and button checks the busy and closing flags before
 * acting.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreFundTransferHistory
import com.zendalia.deviceinfo.data.network.FundTransferContextPayload
import com.zendalia.deviceinfo.data.todayHistory

internal class StoreFundTransferSheetView(
    context: Context,
    private val content: StoreFundTransferPageView,
    private val onCancel: () -> Unit,
    onConfirm: () -> Unit,
    private val onHistoryRefreshRequested: () -> Unit = {},
) : FrameLayout(context) {
    // Selects which scroll container is visible and which one resize fits: content for FORM,
    // summaryScroll for the other two.
    private enum class Section { FORM, BALANCES, HISTORY }

    private val scrim = View(context).apply {
        setBackgroundColor(Color.argb(105, 16, 42, 67))
        // A tap outside the panel first steps back from a summary to the form; onCancel runs only
        // when handleBack returns false, which means the form is idle.
        setOnClickListener { if (!handleBack()) onCancel() }
    }
    private val title = text(21f, true).apply { setText(R.string.management_fund_transfer) }
    private val historyAction = text(14f, true).apply {
        setText(R.string.fund_transfer_recent)
        setTextColor(context.getColor(R.color.accent))
        gravity = Gravity.CENTER
        setPadding(context.dp(10), 0, 0, 0)
        minimumHeight = context.dp(48)
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_navigation_chevron_right, 0)
        setOnClickListener { showHistory() }
    }
    private val summary = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val summaryScroll = FocusedInputAwareScrollView(context).apply {
        visibility = GONE
        addView(summary)
    }
    private val cancelButton = DialogVisualStyle.createActionButton(context, R.string.action_cancel, R.color.accent, false) {
        // Checks the flags again even though setActionsEnabled disables the button, so a click
        // that arrives while busy or closing does nothing.
        if (!busy && !closing) onCancel()
    }
    private val confirmButton: Button = DialogVisualStyle.createActionButton(context, R.string.fund_transfer_confirm, R.color.accent, true) {
        if (!busy && !closing) {
            // In the summary sections this button reads as back-to-form, so onConfirm can fire
            // only from FORM.
            if (section == Section.FORM) onConfirm() else returnToForm()
        }
    }.apply {
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(context.getColor(R.color.accent), context.getColor(R.color.detail_header_gradient_end)),
        ).apply { cornerRadius = context.dp(12).toFloat() }
        // Stays disabled until setActionsEnabled reports canSubmit.
        isEnabled = false
    }
    val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // Being focusable lets hideKeyboard park focus here instead of on a form field.
        isFocusableInTouchMode = true
        setPadding(context.dp(18), context.dp(8), context.dp(18), context.dp(12))
        background = BusinessVisualStyle.createBottomSheetBackground(context, radiusDp = 22)
        // The empty listener makes the panel consume taps so they never reach the scrim underneath
        // and cancel the sheet.
        setOnClickListener {}
        addView(View(context).apply { background = BusinessVisualStyle.createSurface(context, R.color.dialog_secondary_border, cornerRadiusDp = 2) },
            LinearLayout.LayoutParams(context.dp(42), context.dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(title, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(historyAction, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, context.dp(48)))
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = context.dp(4) })
        // content and summaryScroll share the same weighted slot, and showSection keeps exactly
        // one of them visible.
        addView(content, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(summaryScroll, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(LinearLayout(context).apply {
            addView(cancelButton, LinearLayout.LayoutParams(0, context.dp(50), 1f))
            addView(confirmButton, LinearLayout.LayoutParams(0, context.dp(50), 1f).apply { marginStart = context.dp(12) })
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = context.dp(8) })
    }
    private var section = Section.FORM
    // Mirrors the last value passed to setActionsEnabled; canSubmit is stored too, so showSection
    // can work out the button states again.
    private var busy = false
    private var canSubmit = false
    // Set once by dismissAnimated and never cleared; from then on resizes, navigation and buttons
    // are all blocked.
    private var closing = false
    private var imeInset = 0
    // Uses a single instance so removeCallbacks can cancel a resize that is still pending.
    private val resizeTask = Runnable { resize() }

    init {
        addView(scrim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(panel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        panel.requestFocus()
        content.onBalancesRequested = { showBalances() }
        content.onSnapshotChanged = {
            if (section != Section.FORM) renderSummary()
            scheduleResize()
        }
        // Only real size changes count, so a re-layout that keeps the same dimensions does not
        // post another resize.
        addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) scheduleResize()
        }
        // Watching the inner children catches content that grows or shrinks without changing this
        // view's own bounds.
        listOf(content.getChildAt(0), summary).forEach { child ->
            child.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) scheduleResize()
            }
        }
    }

    fun attachTo(window: Window) {
        // ADJUST_RESIZE lets the window shrink for the keyboard, and ALWAYS_HIDDEN keeps the
        // keyboard closed when the sheet opens.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
        )
        configureBottomSheetSafeArea(window, this, panel, context.dp(12)) { inset ->
            imeInset = inset.toInt(); scheduleResize()
        }
        // Both parts start invisible. The post waits for the first layout so panel.height is
        // measured, and translationY equal to that height starts the panel just below the screen
        // before it slides to 0.
        scrim.alpha = 0f
        panel.alpha = 0f
        post {
            resize()
            panel.alpha = 1f
            panel.translationY = panel.height.toFloat()
            scrim.animate().alpha(1f).setDuration(180L).start()
            panel.animate().translationY(0f).setDuration(180L).setInterpolator(DecelerateInterpolator()).start()
        }
    }

    private fun scheduleResize() {
        // Removing before posting merges several triggers within one frame into a single resize.
        removeCallbacks(resizeTask)
        if (!closing) post(resizeTask)
    }

    private fun resize() {
        // Skips the work before the first measure and during the exit animation.
        if (width <= 0 || height <= 0 || closing) return
        val targetScroll = if (section == Section.FORM) content else summaryScroll
        applyAdaptiveInputBottomSheetLayout(this, panel, targetScroll, topClearance = context.dp(32), inputMethodBottomInset = imeInset)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(resizeTask)
        super.onDetachedFromWindow()
    }

    fun setActionsEnabled(busy: Boolean, canSubmit: Boolean) {
        this.busy = busy
        this.canSubmit = canSubmit
        content.setBusy(busy)
        cancelButton.isEnabled = !busy && !closing
        historyAction.isEnabled = !busy && !closing
        // Outside FORM the button only navigates back, so canSubmit does not matter; for example,
        // with busy false and canSubmit false on HISTORY, the button is enabled.
        confirmButton.isEnabled = !busy && !closing && (section != Section.FORM || canSubmit)
        listOf(cancelButton, confirmButton, historyAction).forEach { it.alpha = if (it.isEnabled) 1f else 0.5f }
    }

    fun showBalances() = showSection(Section.BALANCES)

    fun showHistory() {
        if (!busy && !closing) {
            showSection(Section.HISTORY)
            // The refresh is requested only after the section has actually switched, because busy
            // or closing returns early above.
            onHistoryRefreshRequested()
        }
    }

    fun returnToForm() = showSection(Section.FORM)

    // Returns true when the back press is consumed. Back is swallowed while busy or closing, a
    // summary returns to the form, and only an idle form returns false so the caller can close the
    // sheet.
    fun handleBack(): Boolean {
        if (busy || closing) return true
        if (section != Section.FORM) {
            returnToForm()
            return true
        }
        return false
    }

    private fun showSection(value: Section) {
        if (busy || closing) return
        // Dismisses the keyboard of a focused form field before the form is hidden.
        hideKeyboard()
        section = value
        val form = value == Section.FORM
        title.setText(
            when (value) {
                Section.FORM -> R.string.management_fund_transfer
                Section.BALANCES -> R.string.fund_transfer_balances
                Section.HISTORY -> R.string.fund_transfer_history
            },
        )
        content.visibility = if (form) VISIBLE else GONE
        summaryScroll.visibility = if (form) GONE else VISIBLE
        historyAction.visibility = if (form) VISIBLE else GONE
        confirmButton.setText(if (form) R.string.fund_transfer_confirm else R.string.fund_transfer_back_to_form)
        cancelButton.setText(if (form) R.string.action_cancel else R.string.action_close)
        // Runs again so the confirm rule picks up the new section.
        setActionsEnabled(busy, canSubmit)
        if (!form) {
            renderSummary()
            summaryScroll.scrollTo(0, 0)
        }
        scheduleResize()
    }

    // Rebuilds every row from content.snapshot. It runs on each section switch and on every
    // snapshot change while a summary is showing.
    private fun renderSummary() {
        summary.removeAllViews()
        val snapshot = content.snapshot
        // Without a snapshot there is only a placeholder line: history shows today-unavailable and
        // balances shows balance-unknown.
        if (snapshot == null) {
            summary.addView(summaryText(context.getString(
                if (section == Section.HISTORY) R.string.fund_transfer_today_unavailable
                else R.string.fund_transfer_balance_unknown
            )))
        } else if (section == Section.BALANCES) {
            FundCategory.entries.forEach { category ->
                summary.addView(LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(context.dp(12), context.dp(16), context.dp(12), context.dp(16))
                    addView(text(16f, true).apply {
                        setText(category.labelRes)
                    }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                    addView(text(18f, true).apply {
                        text = context.getString(
                            R.string.fund_transfer_balance_amount,
                            category.balance(snapshot).setScale(2).toPlainString(),
                        )
                    })
                })
            }
        } else {
            // Any exception from todayHistory becomes null and is shown as the same unavailable
            // message.
            val history: StoreFundTransferHistory? = runCatching { snapshot.todayHistory() }.getOrNull()
            if (history == null) {
                summary.addView(summaryText(context.getString(R.string.fund_transfer_today_unavailable)))
            } else {
                summary.addView(createFundTransferHistoryView(context, history))
            }
        }
        // The rebuilt rows can change height, so the sheet is fitted again.
        scheduleResize()
    }

    fun dismissAnimated(onFinished: () -> Unit) {
        // Only the first call acts. A call made while busy returns without setting closing, so the
        // dismissal can be tried again later.
        if (!closing) {
            if (busy) return
            closing = true
            removeCallbacks(resizeTask)
            // Because closing is already true, this disables all three actions.
            setActionsEnabled(busy, false)
            hideKeyboard()
            scrim.animate().alpha(0f).setDuration(160L).start()
            // onFinished runs only after the panel has slid down by the full view height.
            panel.animate().translationY(height.toFloat()).setDuration(160L).withEndAction { onFinished() }.start()
        }
    }

    private fun hideKeyboard() {
        context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(windowToken, 0)
        // Clearing focus from the form field and moving it to the panel keeps the keyboard from
        // reopening.
        content.findFocus()?.clearFocus()
        panel.requestFocus()
    }

    private fun summaryText(value: String) = text(15f).apply {
        text = value
        setPadding(context.dp(12), context.dp(14), context.dp(12), context.dp(14))
        setLineSpacing(context.dp(5).toFloat(), 1f)
    }

    private fun text(size: Float, bold: Boolean = false) = TextView(context).apply {
        textSize = size
        setTextColor(context.getColor(R.color.primary_text))
        // Bolds the TextView's current typeface rather than replacing it.
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }
}
