/*
 * Builds a scrolling business-closing screen from a preview. From top to bottom it shows a blocker
 * message, a pending-items notice, the inventory, a tabbed timeline, a remark editor with a live
 * character counter, and a submitting status line. Callers push in timeline state, blockers and
 * pending items, and read the remark back through collectClosingRemark. Each tab keeps its own
 * scroll position. Switching or restoring a tab queues a target position that onLayout applies
 * once, after the next layout pass.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreBusinessClosingPreviewData

internal class BusinessClosingPageView(
    context: Context,
    private val preview: StoreBusinessClosingPreviewData,
    initialRemark: String = "",
    private val onTabSelected: (BusinessClosingTimelineTab) -> Unit = {},
    onTimelineRefresh: (BusinessClosingTimelineTab) -> Unit = {},
    onTimelineLoadMore: (BusinessClosingTimelineTab) -> Unit = {},
    onTimelineRetry: (BusinessClosingTimelineTab) -> Unit = onTimelineRefresh
) : FocusedInputAwareScrollView(context, 64) {
    // The selected tab's position is the live scrollY, not a map entry; timelineScrollState merges
    // it in when asked.
    private var selectedTimelineTab = BusinessClosingTimelineTab.STORE
    // A one-shot scroll target. selectTimelineTab and restoreTimelinePosition set it, and onLayout
    // clears it on the next pass. It is applied only if its tab is still the selected one.
    private var pendingTimelineScroll: Pair<BusinessClosingTimelineTab, Int>? = null
    // Saved positions for tabs, clamped to zero or more whenever they are restored from outside.
    private val timelineScrollPositions = mutableMapOf<BusinessClosingTimelineTab, Int>()
    // Tab clicks go through selectTimelineTab, so the outgoing tab's scroll is saved before the
    // outer onTabSelected callback runs.
    private val timelineView = BusinessClosingTimelineView(
        context = context,
        onTabSelected = ::selectTimelineTab,
        onRefresh = onTimelineRefresh,
        onLoadMore = onTimelineLoadMore,
        carryoverNotice = if (preview.check.runningTasks.isNotEmpty()) {
            context.getString(R.string.business_closing_carryover_notice)
        } else {
            ""
        },
        onRetry = onTimelineRetry
    )
    private val remarkInput = EditText(context).apply {
        hint = context.getString(R.string.business_closing_remark_hint)
        textSize = 14f
        gravity = Gravity.TOP or Gravity.START
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        minLines = 3
        maxLines = 6
        setPadding(dp(this, 12), dp(this, 10), dp(this, 12), dp(this, 10))
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.screen_background,
            7,
            R.color.delivery_card_border
        )
        // The text is set before the TextWatcher is attached in init, so init must call
        // updateCounter itself for the initial count.
        setText(initialRemark)
    }
    private val remarkCounter = label("", 12f).apply {
        gravity = Gravity.END
    }
    // Hidden at first; updateCounter shows it once the trimmed remark exceeds 1000 code points.
    private val remarkError = label(
        context.getString(R.string.business_closing_remark_too_long),
        12f
    ).apply {
        setTextColor(context.getColor(R.color.action_stop))
        visibility = GONE
    }
    private val submissionStatus = label(context.getString(R.string.business_closing_submitting), 12f).apply {
        gravity = Gravity.CENTER
        visibility = GONE
    }
    private val closingBlocker = label("", 13f).apply {
        setTextColor(context.getColor(R.color.action_stop))
        gravity = Gravity.CENTER
        visibility = GONE
    }
    private val closingNotice = BusinessClosingNoticeView(context).apply {
        render(businessClosingPendingItems(preview.check))
    }

    init {
        isFillViewport = true
        setBackgroundColor(context.getColor(R.color.screen_background))
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(this, 8), dp(this, 10), dp(this, 8), dp(this, 24))
                addView(closingBlocker, rowParams().apply { bottomMargin = dp(this@BusinessClosingPageView, 12) })
                addView(closingNotice, rowParams().apply { bottomMargin = dp(this@BusinessClosingPageView, 12) })
                addView(BusinessClosingInventoryView(this@BusinessClosingPageView.context, preview.currentInventory), rowParams())
                addView(timelineView, rowParams().apply { topMargin = dp(this@BusinessClosingPageView, 12) })
                addView(
                    section(R.string.business_closing_remark_section).apply section@{
                        addView(remarkInput, rowParams().apply { topMargin = dp(this@section, 10) })
                        addView(remarkCounter, rowParams().apply { topMargin = dp(this@section, 5) })
                        addView(remarkError, rowParams())
                    },
                    rowParams().apply { topMargin = dp(this@BusinessClosingPageView, 12) }
                )
                addView(submissionStatus, rowParams().apply { topMargin = dp(this@BusinessClosingPageView, 10) })
            }
        )
        // Only onTextChanged matters: every edit recomputes the counter and the too-long error.
        remarkInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = updateCounter()

            override fun afterTextChanged(s: Editable?) = Unit
        })
        updateCounter()
    }

    // Never null; a missing Editable yields an empty string.
    fun remarkDraft(): String {
        return remarkInput.text?.toString().orEmpty()
    }

    // The draft is validated untrimmed. A TooLong result also focuses the remark field and scrolls
    // it into view; every result is returned unchanged.
    fun collectClosingRemark(): BusinessClosingRemarkResult {
        val result = validateBusinessClosingRemark(remarkDraft())
        if (result is BusinessClosingRemarkResult.TooLong) {
            remarkInput.requestFocus()
            ensureFocusedInputVisible()
        }
        return result
    }

    // Locks the remark and the timeline interactions while a submission runs, and shows the
    // submitting label.
    fun setSubmitting(submitting: Boolean) {
        remarkInput.isEnabled = !submitting
        timelineView.setInteractionEnabled(!submitting)
        submissionStatus.visibility = if (submitting) VISIBLE else GONE
    }

    fun renderTimeline(tab: BusinessClosingTimelineTab, state: BusinessClosingTimelineState) {
        timelineView.render(tab, state)
    }

    fun setClosingBlocker(message: String?) {
        closingBlocker.text = message.orEmpty()
        // Null or blank hides the blocker; the text is still assigned, so a blank message leaves a
        // hidden blank label.
        closingBlocker.visibility = if (message.isNullOrBlank()) GONE else VISIBLE
    }

    fun setPendingItems(items: List<BusinessClosingPendingItem>) {
        closingNotice.render(items)
    }

    fun currentTimelineTab(): BusinessClosingTimelineTab = selectedTimelineTab

    fun timelineScrollState(): Map<BusinessClosingTimelineTab, Int> {
        // The current tab's live scrollY overrides any stored entry for it. Example: stored
        // {STORE=120}, another tab selected at scrollY 40 gives STORE=120 plus that tab at 40.
        return timelineScrollPositions.toMap() + (selectedTimelineTab to scrollY)
    }

    // Replaces every saved position (-5 becomes 0) but leaves the selected tab and the current
    // scroll unchanged.
    fun restoreTimelineScrollState(positions: Map<BusinessClosingTimelineTab, Int>) {
        timelineScrollPositions.clear()
        positions.forEach { (tab, position) ->
            timelineScrollPositions[tab] = position.coerceAtLeast(0)
        }
    }

    // Selects the tab, stores and queues its clamped position, syncs the timeline's tab row, and
    // requests a layout so that onLayout performs the scroll.
    fun restoreTimelinePosition(tab: BusinessClosingTimelineTab, scrollY: Int) {
        selectedTimelineTab = tab
        timelineScrollPositions[tab] = scrollY.coerceAtLeast(0)
        pendingTimelineScroll = tab to scrollY.coerceAtLeast(0)
        timelineView.restoreSelectedTab(tab)
        requestLayout()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The target is cleared before the tab check, so a target for a tab no longer selected is
        // dropped, not kept.
        pendingTimelineScroll?.let { (tab, targetScrollY) ->
            pendingTimelineScroll = null
            if (tab == selectedTimelineTab) {
                scrollTo(0, targetScrollY)
                // The scroll can move a focused remark off screen, so it is brought back into
                // view.
                if (remarkInput.hasFocus()) {
                    ensureFocusedInputVisible()
                }
            }
        }
    }

    // Saves the outgoing tab's scrollY. A tab never visited falls back to the current scrollY, so
    // its first visit keeps the page where it is. Example: leaving STORE at 300 for an unvisited
    // tab targets 300.
    private fun selectTimelineTab(tab: BusinessClosingTimelineTab) {
        timelineScrollPositions[selectedTimelineTab] = scrollY
        selectedTimelineTab = tab
        pendingTimelineScroll = tab to (timelineScrollPositions[tab] ?: scrollY)
        onTabSelected(tab)
        requestLayout()
    }

    private fun section(titleRes: Int): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(this, 14), dp(this, 14), dp(this, 14), dp(this, 14))
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.card_background,
                9,
                R.color.delivery_card_border
            )
            addView(label(context.getString(titleRes), 17f, bold = true), rowParams())
        }
    }

    // Bold labels use the primary text color and regular ones the secondary color.
    private fun label(value: String, size: Float, bold: Boolean = false): TextView {
        return TextView(context).apply {
            text = value
            textSize = size
            setTextColor(
                context.getColor(
                    if (bold) R.color.primary_text else R.color.secondary_text
                )
            )
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }
    }

    private fun updateCounter() {
        // Counts code points of the trimmed draft, so a surrogate-pair emoji counts as one.
        // Example: "  ab😀 " gives 3.
        val count = remarkDraft().trim().codePointCount(0, remarkDraft().trim().length)
        // 1000 is both the displayed limit and the error threshold on the next line.
        remarkCounter.text = context.getString(R.string.business_closing_remark_counter, count, 1000)
        remarkError.visibility = if (count > 1000) VISIBLE else GONE
    }

    private fun rowParams(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    )
}
