/*
 * Shows a bottom-sheet dialog where the user picks one recipient to take over a draft of pending
 * delivery or purchase tasks. open() stores the type, draft and recipients, resets the per-session
 * flags, renders and shows the window, and render() rebuilds the chips, recipient rows, summary
 * and button states from those fields. confirm() locks the sheet in a submitting state and hands
 * the recipient and draft to onConfirm, after which the caller drives setSubmitting, setRetryOnly
 * and showError. Every layout change goes through scheduleResize, which folds repeated requests
 * into one posted pass that fits the panel to the window and keyboard inset.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import com.zendalia.deviceinfo.R

internal class PendingTaskAssignmentTransferSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val onConfirm: (PendingTaskAssignmentRecipient, PendingSelectionDraft) -> Unit
) : Dialog(context) {
    /**
     * Runs from the dismiss listener, after the safe-area callback has been told false, on every
     * dismissal, including back presses and taps outside the panel while the sheet is cancelable.
     */
    internal var onClosed: () -> Unit = {}
    private var type = PendingTaskAssignmentType.DELIVERY
    private var draft = PendingSelectionDraft(emptyList(), emptyList())
    private var recipients: List<PendingTaskAssignmentRecipient> = emptyList()
    /**
     * Null means no recipient is chosen. The recipient is looked up by this id on each render, so
     * an id that is missing from the list just leaves the summary on its hint and confirm
     * disabled.
     */
    private var selectedUserId: String? = null
    /**
     * While true the sheet is locked: it can't be cancelled, the cancel and close controls are
     * disabled, the chips and rows ignore taps, and confirm is disabled.
     */
    private var submitting = false
    /**
     * Freezes the chips and the recipient choice but keeps confirm usable, which then shows the
     * retry label instead of the count.
     */
    private var retryOnly = false
    /**
     * Last bottom inset reported by the safe-area callback, read by each resize pass.
     */
    private var inputMethodInset = 0
    private val selectedLabel = context.pendingAssignmentText("", 16f, bold = true).apply {
        tag = "pending-assignment-sheet-selected"
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val chips = PendingAssignmentChipFlow(context)
    private val recipientRows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val error = createJobDialogError(context).apply {
        tag = "pending-assignment-sheet-error"
        textSize = 13f
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val summary = context.pendingAssignmentText("", 14f, R.color.delivery_control_navy, true).apply {
        tag = "pending-assignment-sheet-summary"
        setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12))
        background = BusinessVisualStyle.createSurface(context, R.color.delivery_remark_info_background, 8)
    }
    private val close = context.pendingAssignmentAction("\u00D7") { requestClose() }.apply {
        textSize = 29f
        contentDescription = context.getString(R.string.pending_assignment_close)
        tag = "pending-assignment-sheet-close"
        setTextColor(context.getColor(R.color.secondary_text))
    }
    private val cancelButton = DialogVisualStyle.createActionButton(
        context,
        R.string.action_cancel,
        R.color.accent,
        false
    ) { requestClose() }
    private val confirmButton = DialogVisualStyle.createActionButton(
        context,
        R.string.pending_assignment_start_transfer,
        R.color.accent,
        true
    ) { confirm() }.apply { tag = "pending-assignment-sheet-confirm" }
    /**
     * Holds only the selected label, the chips and the recipient list, so the summary, error and
     * buttons added after it in the panel stay fixed below the scrolling part.
     */
    private val scroll = FocusedInputAwareScrollView(context).apply {
        tag = "pending-assignment-sheet-scroll"
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(selectedLabel, full(8))
                addView(chips, full(10))
                addView(
                    context.pendingAssignmentText(context.getString(R.string.pending_assignment_recipient), 17f, bold = true),
                    full(18)
                )
                addView(recipientRows, full(8))
            },
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        )
    }
    /**
     * Must stay below the views it adds, because property initializers run top to bottom and
     * createPanel reads close, scroll, summary, error and both buttons.
     */
    private val panel = createPanel()
    /**
     * Full-window scrim: a tap outside the panel reaches this listener and asks to close, while
     * the clickable panel consumes its own taps so they never get here.
     */
    private val root = FrameLayout(context).apply {
        setBackgroundColor(Color.argb(92, 16, 42, 67))
        setOnClickListener { requestClose() }
        addView(
            panel,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
        )
    }
    /**
     * Skips the pass while the dialog is hidden or before the root has been measured, when its
     * width is still 0.
     */
    private val resize = Runnable {
        if (isShowing && root.width > 0) {
            applyAdaptiveInputBottomSheetLayout(
                root,
                panel,
                scroll,
                dp(context, 28),
                inputMethodInset
            )
        }
    }

    init {
        // The title is removed and the window background made transparent with dimming cleared,
        // because the root draws its own translucent scrim.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            configureBottomSheetSafeArea(
                this,
                root,
                panel,
                dp(context, 16)
            ) { bottomInset ->
                inputMethodInset = bottomInset
                scheduleResize()
            }
        }
        // Only changes in width or height cause a resize, so passes that merely move the root
        // don't queue more work.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                scheduleResize()
            }
        }
        setOnDismissListener {
            // A resize still queued when the dialog closes is dropped so it can't run against a
            // dismissed window.
            root.removeCallbacks(resize)
            onBottomSafeAreaVisibilityChanged(false)
            onClosed()
        }
    }

    /**
     * Resets the selection, flags and error for a new session. Recipients are made unique by
     * userId, keeping the first of each, e.g. [A(u1), B(u2), C(u1)] becomes [A, B]. render() runs
     * before show() so the first frame already has the right content.
     */
    fun open(
        type: PendingTaskAssignmentType,
        draft: PendingSelectionDraft,
        recipients: List<PendingTaskAssignmentRecipient>
    ) {
        this.type = type
        this.draft = draft
        this.recipients = recipients.distinctBy { it.userId }
        selectedUserId = null
        submitting = false
        retryOnly = false
        error.visibility = View.GONE
        setCancelable(true)
        render()
        show()
        // Window size and gravity are set after show(), so the window spans the whole screen for
        // the scrim and the panel sits at the bottom.
        window?.apply {
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
            applyBottomSheetStatusBarStyle(this)
        }
        // The caller learns the sheet now covers the bottom safe area, and a resize is queued for
        // the new window layout.
        onBottomSafeAreaVisibilityChanged(true)
        scheduleResize()
    }

    /**
     * Turning this on blocks back-press and outside cancelling and disables the controls through
     * render(); the caller turns it off again, for example after a failed transfer, to unlock the
     * sheet.
     */
    fun setSubmitting(value: Boolean) {
        submitting = value
        setCancelable(!value)
        render()
    }

    /**
     * Only the confirm label and whether chips and rows take input depend on this flag; the
     * current draft and recipient stay as they are.
     */
    fun setRetryOnly(enabled: Boolean) {
        retryOnly = enabled
        render()
    }

    /**
     * Doesn't re-render: the message stays visible until a recipient is chosen, a chip removed,
     * confirm pressed or the sheet reopened, each of which hides it. A resize is queued because
     * the panel grows taller.
     */
    fun showError(message: String) {
        error.text = message
        error.visibility = View.VISIBLE
        scheduleResize()
    }

    /**
     * Builds, from top to bottom, a 40×4 dp drag handle hidden from accessibility, a header with
     * the weighted title and a 44 dp close control, the scroll area, summary, error and a button
     * row. Cancel has weight 1 and confirm weight 2, so confirm gets two thirds of the row width
     * left after the 8 dp margin.
     */
    private fun createPanel(): LinearLayout = LinearLayout(context).apply {
        tag = "pending-assignment-sheet"
        orientation = LinearLayout.VERTICAL
        isClickable = true
        setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 16))
        background = BusinessVisualStyle.createBottomSheetBackground(context, 22)
        addView(
            View(context).apply {
                background = BusinessVisualStyle.createSurface(context, R.color.dialog_secondary_border, 3)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(dp(context, 40), dp(context, 4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(context, 7)
            }
        )
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    context.pendingAssignmentText(
                        context.getString(R.string.pending_assignment_sheet_title),
                        21f,
                        bold = true
                    ),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(close, LinearLayout.LayoutParams(dp(context, 44), dp(context, 44)))
            },
            full()
        )
        addView(scroll, full())
        addView(summary, full(8))
        addView(error, full(8))
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(cancelButton, LinearLayout.LayoutParams(0, dp(context, 48), 1f).apply { marginEnd = dp(context, 8) })
                addView(confirmButton, LinearLayout.LayoutParams(0, dp(context, 48), 2f))
            },
            full(10)
        )
    }

    private fun render() {
        // One customer count feeds the selected label, the summary and the confirm label.
        val customers = draft.customerCount
        selectedLabel.text = context.getString(
            if (type == PendingTaskAssignmentType.DELIVERY) {
                R.string.pending_assignment_selected_delivery
            } else {
                R.string.pending_assignment_selected_purchase
            },
            customers
        )
        renderChips()
        renderRecipients()
        val selectedRecipient = recipients.firstOrNull { it.userId == selectedUserId }
        // Shows the chosen recipient's name with the customer count, or a hint while no listed
        // recipient matches selectedUserId.
        summary.text = selectedRecipient?.let {
            context.getString(R.string.pending_assignment_recipient_summary, it.name, customers)
        } ?: context.getString(R.string.pending_assignment_recipient_hint)
        // Submitting wins over retry, and retry over the normal label.
        confirmButton.text = when {
            submitting -> context.getString(R.string.pending_assignment_submitting)
            retryOnly -> context.getString(R.string.pending_assignment_retry_confirm)
            else -> context.getString(R.string.pending_assignment_confirm, customers)
        }
        // Confirm needs no submit running, a selected id that matches a recipient, and at least
        // one task; retryOnly alone doesn't disable it. A disabled button is dimmed to 0.45 alpha.
        confirmButton.isEnabled = !submitting && selectedRecipient != null && draft.taskCount > 0
        confirmButton.alpha = if (confirmButton.isEnabled) 1f else 0.45f
        cancelButton.isEnabled = !submitting
        close.isEnabled = !submitting
        // Always queued, because the rebuilt chips and rows can change the panel height.
        scheduleResize()
    }

    /**
     * The chip flow is cleared and refilled on every render. GROUP chips show their name with the
     * customer count; every other kind shows only its name.
     */
    private fun renderChips() {
        chips.removeAllViews()
        draft.chips.forEach { chip ->
            val chipTitle = when (chip.kind) {
                "GROUP" -> context.getString(
                    R.string.pending_assignment_group_count,
                    chip.name,
                    chip.customerCount
                )
                else -> chip.name
            }!!
            chips.addView(
                context.pendingAssignmentAction("$chipTitle  \u00D7") {
                    // The handler repeats the isEnabled check below, so a tap while locked changes
                    // nothing. A removal replaces the draft with draft.remove(chip) and redraws
                    // everything, including the confirm state.
                    if (!submitting && !retryOnly) {
                        draft = draft.remove(chip)
                        error.visibility = View.GONE
                        render()
                    }
                }.apply {
                    // The tag includes kind and value so each chip can be found by its draft
                    // entry.
                    tag = "pending-assignment-chip:${chip.kind}:${chip.value}"
                    contentDescription = context.getString(
                        R.string.pending_assignment_remove,
                        chipTitle
                    )
                    isEnabled = !submitting && !retryOnly
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(dp(context, 10), dp(context, 8), dp(context, 10), dp(context, 8))
                    background = BusinessVisualStyle.createClickableSurface(
                        context,
                        R.color.delivery_remark_info_background,
                        8
                    )
                    setTextColor(context.getColor(R.color.delivery_control_navy))
                }
            )
        }
        // Checked on taskCount, so the empty message appears once the draft holds no tasks.
        if (draft.taskCount == 0) {
            chips.addView(
                context.pendingAssignmentText(
                    context.getString(R.string.pending_assignment_selection_empty),
                    14f,
                    R.color.secondary_text
                )
            )
        }
    }

    /**
     * Rows are rebuilt on every render; with an empty list only the empty message is added, since
     * the loop below adds nothing.
     */
    private fun renderRecipients() {
        recipientRows.removeAllViews()
        if (recipients.isEmpty()) {
            recipientRows.addView(
                context.pendingAssignmentText(
                    context.getString(R.string.pending_assignment_recipient_empty),
                    14f,
                    R.color.secondary_text
                ),
                full()
            )
        }
        recipients.forEach { recipient ->
            val selected = recipient.userId == selectedUserId
            recipientRows.addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(context, 6), dp(context, 5), dp(context, 10), dp(context, 5))
                    background = BusinessVisualStyle.createClickableSurface(
                        context,
                        R.color.card_background,
                        8,
                        if (selected) R.color.accent else R.color.page_section_divider
                    )
                    tag = "pending-assignment-recipient:${recipient.userId}"
                    isEnabled = !submitting && !retryOnly
                    isClickable = true
                    isFocusable = true
                    // The row and its radio both route to choose(); the radio's checked state
                    // comes from the next render, not from its own toggle.
                    setOnClickListener { choose(recipient.userId) }
                    addView(
                        RadioButton(context).apply {
                            isChecked = selected
                            isEnabled = !submitting && !retryOnly
                            buttonTintList = ColorStateList.valueOf(
                                context.getColor(if (selected) R.color.accent else R.color.secondary_text)
                            )
                            contentDescription = context.getString(
                                R.string.pending_assignment_select,
                                recipient.name
                            )
                            setOnClickListener { choose(recipient.userId) }
                        },
                        LinearLayout.LayoutParams(dp(context, 42), dp(context, 44))
                    )
                    val nameText = context.pendingAssignmentText(recipient.name, 16f, bold = true).apply {
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                    }
                    // The status pill uses the income accent colours when recipient.worked is true
                    // and muted colours otherwise.
                    val statusText = context.pendingAssignmentText(
                        context.getString(
                            if (recipient.worked) {
                                R.string.pending_assignment_working
                            } else {
                                R.string.pending_assignment_resting
                            }
                        ),
                        12f,
                        if (recipient.worked) R.color.store_balance_income_accent else R.color.secondary_text
                    ).apply {
                        setPadding(
                            dp(
                                context,
                                6
                            ),
                            dp(
                                context,
                                5
                            ),
                            dp(context, 6),
                            dp(context, 5)
                        )
                        background = BusinessVisualStyle.createSurface(
                            context,
                            if (recipient.worked) {
                                R.color.store_balance_income_background
                            } else {
                                R.color.detail_muted_action_background
                            },
                            6
                        )
                    }
                    // Name and status share the weighted middle space, and the pending count stays
                    // at its natural width on the right.
                    addView(
                        CustomerCardAdaptiveRow(
                            context,
                            nameText,
                            statusText,
                            false,
                            7
                        ),
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    )
                    addView(
                        context.pendingAssignmentText(
                            context.getString(
                                if (type == PendingTaskAssignmentType.DELIVERY) {
                                    R.string.pending_assignment_recipient_delivery_count
                                } else {
                                    R.string.pending_assignment_recipient_purchase_count
                                },
                                recipient.pendingCount
                            ),
                            12f,
                            R.color.secondary_text
                        ).apply { setPadding(dp(context, 5), 0, 0, 0) },
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    )
                },
                full(8)
            )
        }
    }

    /**
     * Ignored while submitting or in retry-only mode; otherwise it stores the id, clears any error
     * and re-renders to update the highlight, the summary and the confirm state.
     */
    private fun choose(userId: String?) {
        if (!submitting && !retryOnly) {
            selectedUserId = userId
            error.visibility = View.GONE
            render()
        }
    }

    private fun confirm() {
        // The checks are repeated here because this is the button's handler; a missing recipient
        // or an empty draft makes it return without effect.
        if (submitting || draft.taskCount == 0) return
        val recipient = recipients.firstOrNull { it.userId == selectedUserId } ?: return
        error.visibility = View.GONE
        // The sheet locks before onConfirm runs, so if the callback calls setSubmitting(false) or
        // showError at once, that later state is the one left standing.
        setSubmitting(true)
        onConfirm(recipient, draft)
    }

    private fun requestClose() {
        // Close, cancel and the scrim all come here, and nothing happens while a submit is
        // running.
        if (!submitting) dismiss()
    }

    private fun scheduleResize() {
        // Removing before posting folds several calls in one pass into a single run; for example,
        // open() calls render(), which queues a resize, and then queues another, yet the runnable
        // runs once.
        root.removeCallbacks(resize)
        root.post(resize)
    }

    /**
     * Full-width, wrap-height parameters with the top margin given in dp, e.g. full(8) leaves an 8
     * dp gap above the view.
     */
    private fun full(top: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(context, top) }
}
