/*
 * Builds a dimmed full-screen overlay holding a bottom sheet that switches between a loss entry
 * form and a history list of loss records. The owner drives it through setState, which stores the
 * loading, pending and submittable flags that every click handler checks, and through bindHistory,
 * which rebuilds the record rows. User actions go back to the owner only through the constructor
 * lambdas. Size changes of the overlay, the form body or the record list, and keyboard heights
 * reported after attachTo, all funnel into resizeLater. That queues a single posted resize, which
 * fits the visible content into the space above the keyboard.
 */
package com.zendalia.deviceinfo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.LossKind
import com.zendalia.deviceinfo.data.network.OperatingLossContext
import com.zendalia.deviceinfo.data.network.OperatingLossRecord
import com.zendalia.deviceinfo.data.network.lossAccounts
import com.zendalia.deviceinfo.data.network.lossReasons
import com.zendalia.deviceinfo.data.network.operatingLossDisplayTime

/**
 * Each lambda runs from a click handler, and the sheet never does the work itself. The owner is
 * expected to answer, typically by calling setState or bindHistory again.
 */
@SuppressLint("ViewConstructor")
internal class OperatingLossSheetView(
    context: Context,
    val form: OperatingLossFormView,
    private val cancel: () -> Unit,
    confirm: () -> Unit,
    private val history: () -> Unit,
    private val chooseDay: () -> Unit,
    private val more: () -> Unit,
    private val reverse: (OperatingLossRecord) -> Unit,
    private val preview: (String) -> Unit,
) : FrameLayout(context) {
    val panel: LinearLayout
    /**
     * True while the history list replaces the form. It changes only through showHistory, which
     * does nothing while busy or frozen.
     */
    var showingHistory = false
        private set

    private val title: TextView
    private val historyButton: TextView
    private val close: TextView
    private val impact: TextView
    private val cancelButton: Button
    private val confirmButton: Button
    private val records: LinearLayout
    private val historyScroll: FocusedInputAwareScrollView
    /**
     * Keyboard height last reported by the safe-area callback installed in attachTo; it stays 0
     * until then.
     */
    private var ime = 0
    /**
     * busy, frozen and ready hold the loading, pending and canSubmit values of the last setState
     * call, so showHistory can apply the same state again.
     */
    private var busy = false
    private var frozen = false
    private var ready = false
    private var photoReady = true
    /**
     * A single Runnable instance, so removeCallbacks can find and drop an already posted run.
     */
    private val resizeTask = Runnable(::resize)

    init {
        title = text("经营折损", 20f, true).apply { gravity = Gravity.CENTER_VERTICAL }
        historyButton = text("记录", 14f).apply {
            setTextColor(context.getColor(R.color.accent))
            gravity = Gravity.CENTER
            // Switches to the history page first, then asks the owner to load records.
            setOnClickListener { if (!busy && !frozen) { showHistory(true); history() } }
        }
        close = text("×", 29f).apply {
            gravity = Gravity.CENTER
            setTextColor(context.getColor(R.color.accent))
            contentDescription = "关闭"
            setOnClickListener { if (!busy && !frozen) cancel() }
        }
        impact = text("", 12f)
        cancelButton = DialogVisualStyle.createActionButton(context, R.string.action_cancel, R.color.accent, false) { cancel() }
        confirmButton = DialogVisualStyle.createActionButton(context, R.string.operating_loss_confirm, R.color.accent, true) {
            // While a submission is pending this always calls confirm, even on the history page.
            // Otherwise, on the history page it only returns to the form.
            if (frozen || !showingHistory) confirm() else showHistory(false)
        }
        records = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        historyScroll = FocusedInputAwareScrollView(context).apply { visibility = View.GONE; addView(records) }
        panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            isFocusableInTouchMode = true
            setPadding(dp(context, 18), dp(context, 8), dp(context, 18), dp(context, 12))
            background = BusinessVisualStyle.createBottomSheetBackground(context, 14)
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(title, LinearLayout.LayoutParams(0, dp(context, 48), 1f))
                addView(historyButton, LinearLayout.LayoutParams(dp(context, 44), dp(context, 48)))
                addView(close, LinearLayout.LayoutParams(dp(context, 40), dp(context, 48)))
            })
            // The form and the history scroll both have zero height and weight 1, so whichever one
            // is visible (the other is GONE) fills the space between header and footer.
            addView(form, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(historyScroll, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(impact, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 9); bottomMargin = dp(context, 10) })
            addView(LinearLayout(context).apply {
                addView(cancelButton, LinearLayout.LayoutParams(0, dp(context, 54), 1f))
                addView(confirmButton, LinearLayout.LayoutParams(0, dp(context, 54), 1.65f).apply { marginStart = dp(context, 10) })
            })
        }
        // Replaces the style's elevation, press animation and background with flat rounded fills:
        // accent for confirm, white with a light border for cancel.
        for (button in listOf(cancelButton, confirmButton)) {
            button.elevation = 0f
            button.stateListAnimator = null
            button.background = GradientDrawable().apply {
                setColor(if (button === confirmButton) context.getColor(R.color.accent) else Color.WHITE)
                cornerRadius = dp(context, 4).toFloat()
                if (button === cancelButton) setStroke(dp(context, 1), Color.rgb(216, 228, 239))
            }
        }
        // Scrim behind the panel. Tapping it cancels, like the close mark, unless loading or
        // pending.
        addView(View(context).apply {
            setBackgroundColor(Color.argb(100, 19, 35, 54))
            setOnClickListener { if (!busy && !frozen) cancel() }
        }, LayoutParams(-1, -1))
        // The panel is added after the scrim, so it draws above it and takes its own touches.
        addView(panel, LayoutParams(-1, -2, Gravity.BOTTOM))
        panel.requestFocus()
        // Only a change in width or height counts. A pure move, e.g. left 0→10 and right 100→110,
        // schedules nothing.
        addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) resizeLater()
        }
        form.body.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) resizeLater()
        }
        records.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) resizeLater()
        }
        // Keeps the impact line in step with every form edit; setState replaces it with a warning
        // while pending.
        form.onChanged = { impact.text = form.impact() }
        setState(false, false, false)
    }

    fun attachTo(window: Window) {
        // ADJUST_RESIZE lets the window shrink for the keyboard, and ALWAYS_HIDDEN keeps the
        // keyboard closed when the sheet appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        configureBottomSheetSafeArea(window, this, panel, dp(context, 12)) {
            ime = it
            resizeLater()
        }
        // Runs an initial resize even if no inset callback ever arrives.
        resizeLater()
    }

    /**
     * Must be called whenever loading, pending or submit state changes, since the handlers read
     * the stored flags. imageReady is stored as well.
     */
    fun setState(loading: Boolean, pending: Boolean, canSubmit: Boolean, imageReady: Boolean = true) {
        busy = loading
        frozen = pending
        ready = canSubmit
        photoReady = imageReady
        form.setBusy(loading || pending)
        cancelButton.isEnabled = !loading && !pending
        close.isEnabled = !loading && !pending
        historyButton.isEnabled = !loading && !pending
        // Example: loading=false, pending=false, on the form, imageReady=false gives a disabled
        // button with the wait label. The same values with pending=true give an enabled button,
        // because pending wins.
        confirmButton.isEnabled = !loading && (pending || showingHistory || imageReady)
        // Label precedence follows the branch order: pending, then history page, then image, then
        // canSubmit. When canSubmit is false the label asks for a refresh, but the same confirm
        // callback runs.
        confirmButton.text = when {
            pending -> "核实原登记"
            showingHistory -> "返回登记"
            !imageReady -> "请等待照片就绪"
            !canSubmit -> "刷新数据"
            else -> "确认登记"
        }
        cancelButton.text = if (showingHistory) "关闭" else "取消"
        // Disabled controls drop to 45% opacity.
        listOf(cancelButton, confirmButton, historyButton, close).forEach { it.alpha = if (it.isEnabled) 1f else .45f }
        // While pending, a fixed warning against resubmitting replaces the form's impact text.
        impact.text = if (pending) "原登记结果待核实，请勿重复提交。" else form.impact()
    }

    fun showHistory(value: Boolean) {
        // Does nothing while loading or pending.
        if (busy || frozen) return
        // Hides the keyboard and moves focus to the focusable panel, so no form field keeps focus
        // behind the hidden form.
        context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(windowToken, 0)
        panel.requestFocus()
        showingHistory = value
        form.visibility = if (value) View.GONE else View.VISIBLE
        historyScroll.visibility = if (value) View.VISIBLE else View.GONE
        title.text = if (value) "折损记录" else "经营折损"
        historyButton.visibility = if (value) View.GONE else View.VISIBLE
        impact.visibility = if (value) View.GONE else View.VISIBLE
        // Reapplies the stored flags to refresh the button labels for the new page. imageReady
        // keeps its last stored value here.
        setState(busy, frozen, ready, photoReady)
        resizeLater()
    }

    /**
     * Clears and rebuilds the list on every call, so to keep earlier pages visible a caller must
     * pass all accumulated items.
     */
    fun bindHistory(value: OperatingLossContext?, items: List<OperatingLossRecord>) {
        records.removeAllViews()
        // With a null context the header shows a date prompt and a count of 0. Tapping it asks the
        // owner to choose a day.
        val header = text("${value?.businessDate ?: "选择日期"}  ▾    共 ${value?.total ?: 0} 笔", 14f, true)
            .apply { setPadding(0, dp(context, 8), 0, dp(context, 14)); setOnClickListener { if (!busy) chooseDay() } }
        records.addView(header)
        // With no context the empty message asks for a refresh; otherwise it says the day has no
        // records.
        if (items.isEmpty()) records.addView(text(if (value == null) "请刷新读取记录" else "当日暂无折损记录", 14f).apply {
            setPadding(0, dp(context, 24), 0, dp(context, 24))
        })
        items.forEach { item ->
            val lossKind = runCatching { LossKind.valueOf(item.type) }.getOrDefault(LossKind.LOOSE)
            // Maps the stored reason code to its label for that kind; an unmatched code is shown
            // as is.
            val reason = lossReasons(lossKind).firstOrNull { it.first == item.reason }?.second ?: item.reason
            records.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12))
                background = GradientDrawable().apply { setColor(Color.rgb(245, 248, 252)); cornerRadius = dp(context, 10).toFloat() }
                addView(text("${lossKind.label}    −${item.quantity} ${lossKind.unit}${if (item.reversedBy.isNotEmpty()) "  · 已撤销" else ""}", 15f, true))
                // Funds records append the account label looked up by fundCategory; other kinds
                // show only before → after with the unit.
                addView(text("${item.beforeValue} → ${item.afterValue} ${lossKind.unit}${if (lossKind == LossKind.FUNDS) " · ${lossAccounts[item.fundCategory]}" else ""}", 13f))
                // The time is formatted in the context's business time zone, with a fixed default
                // zone when the context is null. The reference amount and remark lines appear only
                // when non-empty.
                addView(text("$reason · ${item.operatorName}\n${operatingLossDisplayTime(item.occurredAt, value?.businessTimezone ?: "Asia/Shanghai")}${if (item.referenceAmount.isNotEmpty()) "\n参考损失 ¥${item.referenceAmount}" else ""}${if (item.remark.isNotEmpty()) "\n${item.remark}" else ""}", 12f))
                addView(LinearLayout(context).apply {
                    if (item.evidenceFileKey.isNotEmpty()) addView(text("查看照片", 13f).apply {
                        minimumHeight = dp(context, 38)
                        gravity = Gravity.CENTER_VERTICAL
                        setTextColor(context.getColor(R.color.accent))
                        setOnClickListener { if (!busy) preview(item.evidenceFileKey) }
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    // The reverse action is offered only while reversedBy is empty.
                    if (item.reversedBy.isEmpty()) addView(text("撤销登记", 13f).apply {
                        minimumHeight = dp(context, 38)
                        gravity = Gravity.CENTER_VERTICAL or Gravity.END
                        setTextColor(context.getColor(R.color.accent))
                        setOnClickListener { if (!busy) reverse(item) }
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                })
            }, LinearLayout.LayoutParams(-1, -2).also { it.bottomMargin = dp(context, 10) })
        }
        // The load-more row appears only when the context carries a non-empty nextCursor.
        if (value?.nextCursor?.isNotEmpty() == true) records.addView(text("加载更多记录", 14f, true).apply {
            gravity = Gravity.CENTER
            minimumHeight = dp(context, 44)
            setOnClickListener { if (!busy) more() }
        })
        resizeLater()
    }

    /**
     * Coalesces bursts: several layout changes before the next run leave just one queued resize.
     */
    private fun resizeLater() {
        removeCallbacks(resizeTask)
        post(resizeTask)
    }

    private fun resize() {
        // Skips the resize until the view has a size; the size-change listener schedules it again
        // after layout.
        if (width <= 0 || height <= 0) return
        // Fits the panel around whichever content is visible, passing a 32dp value and the current
        // keyboard height.
        applyAdaptiveInputBottomSheetLayout(
            this,
            panel,
            if (showingHistory) historyScroll else form,
            dp(context, 32),
            ime,
        )
    }

    /**
     * Drops a queued resize so it cannot run on a detached view.
     */
    override fun onDetachedFromWindow() {
        removeCallbacks(resizeTask)
        super.onDetachedFromWindow()
    }

    /**
     * Shared label factory: navy text, optional bold and no extra font padding.
     */
    private fun text(value: String, size: Float, bold: Boolean = false) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(context.getColor(R.color.delivery_control_navy))
        if (bold) setTypeface(typeface, Typeface.BOLD)
        includeFontPadding = false
    }
}
