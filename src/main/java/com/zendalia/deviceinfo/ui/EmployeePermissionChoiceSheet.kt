/*
 * A bottom-sheet dialog for searching, paging through and toggling employee permission choices,
 * where the owner keeps all the state and pushes it in through submit. Typing sends the trimmed
 * text to onQuery, a row tap sends the option id to onChoice, and the more and clear buttons call
 * their own callbacks. The sheet never changes the selection itself: a tick only shows after the
 * owner calls submit again. The writing and loading flags from the last submit gate every click,
 * and writing also blocks closing. Layout is recomputed by one posted resize runnable whenever the
 * insets, root size or content change.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.network.EmployeePermissionChoice

/** 员工权限选择底部弹窗 */
internal class EmployeePermissionChoiceSheet(
    context: Context,
    titleText: String,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val onQuery: (String) -> Unit,
    private val onMore: () -> Unit,
    private val onChoice: (String) -> Unit,
    private val onClosed: () -> Unit,
    private val onClearUnavailable: () -> Unit = {}
) : Dialog(context) {

    private val input = createJobDialogInput(context, R.string.employee_permissions_search, 100).apply {
        tag = "employee-permission-search"
        minimumHeight = dp(48)
    }
    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val notice = TextView(context).apply {
        textSize = 13f
        setTextColor(context.getColor(R.color.secondary_text))
        setPadding(0, dp(8), 0, dp(8))
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val more = DialogVisualStyle.createActionButton(
        context,
        R.string.employee_permissions_more,
        R.color.accent,
        false,
        onClick = onMore
    ).apply { minHeight = dp(48) }
    // The click reads the writing and loading fields when it fires, not when the button is built,
    // so it always follows the latest submit.
    private val clearUnavailable = DialogVisualStyle.createActionButton(
        context,
        R.string.employee_permissions_clear_unavailable,
        R.color.accent,
        false,
        onClick = { if (!writing && !loading) onClearUnavailable() }
    ).apply {
        tag = "employee-permission-clear-unavailable"
        minHeight = dp(48)
        visibility = View.GONE
    }
    // The search field, status notice, clear button, rows and more button share one scrolling
    // column, so the search field scrolls together with the list.
    private val scroll = FocusedInputAwareScrollView(context).apply {
        tag = "employee-permission-choices-scroll"
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(input, LinearLayout.LayoutParams(-1, -2))
                addView(notice, LinearLayout.LayoutParams(-1, -2))
                addView(clearUnavailable, LinearLayout.LayoutParams(-1, -2))
                addView(rows, LinearLayout.LayoutParams(-1, -2))
                addView(more, LinearLayout.LayoutParams(-1, -2))
            },
            FrameLayout.LayoutParams(-1, -2)
        )
    }
    private val close = DialogVisualStyle.createSingleActionButton(
        context,
        R.string.employee_permissions_close,
        ::cancel
    )
    private val panel = LinearLayout(context).apply {
        tag = "employee-permission-choice-sheet"
        orientation = LinearLayout.VERTICAL
        // Being clickable makes the panel consume its own taps, so they don't reach the root's
        // listener, which cancels the sheet.
        isClickable = true
        setPadding(dp(20), dp(12), dp(20), dp(16))
        background = BusinessVisualStyle.createBottomSheetBackground(context, 22)
        addView(createJobDialogTitle(context).apply { text = titleText }, LinearLayout.LayoutParams(-1, -2))
        addView(scroll, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        addView(close, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
    }
    private val root = FrameLayout(context).apply {
        // The window's dim flag is cleared in init, so this translucent black full-window root
        // draws the scrim itself.
        setBackgroundColor(Color.argb(97, 0, 0, 0))
        setOnClickListener { cancel() }
        addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
    }
    private var items: List<EmployeePermissionChoice> = emptyList()
    private var selected: Set<String> = emptySet()
    private var canLoadMore = false
    private var loading = false
    private var writing = false
    private var imeInset = 0
    // The resize is skipped while hidden or before the root has been measured (width 0). A later
    // show, layout change or submit schedules it again.
    private val resize = Runnable {
        if (isShowing && root.width > 0) {
            applyAdaptiveInputBottomSheetLayout(root, panel, scroll, dp(24), imeInset)
        }
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        // The root fills the whole window and handles taps outside the panel through its own click
        // listener, so the dialog's outside-touch cancel is turned off.
        setCanceledOnTouchOutside(false)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // The callback stores the bottom inset it receives and schedules a resize.
            configureBottomSheetSafeArea(this, root, panel, this@EmployeePermissionChoiceSheet.dp(16)) { bottom ->
                imeInset = bottom
                scheduleResize()
            }
        }
        // Only a change in width or height schedules a resize, for example 1080x2000 becoming
        // 1080x1400. A layout pass that only moves the root is ignored.
        root.addOnLayoutChangeListener { _, nl, nt, nr, nb, ol, ot, or, ob ->
            if (nr - nl != or - ol || nb - nt != ob - ot) scheduleResize()
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Every edit calls onQuery right away with no debounce. Adding a trailing space to
            // "ab" sends "ab" again.
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                onQuery(sequence.toString().trim())
            }
            override fun afterTextChanged(sequence: Editable?) = Unit
        })
        // This runs on both cancel and dismiss. It drops any pending resize, reports the safe area
        // as hidden (pairing the true sent from show), then calls onClosed.
        setOnDismissListener {
            root.removeCallbacks(resize)
            onBottomSafeAreaVisibilityChanged(false)
            onClosed()
        }
    }

    override fun show() {
        super.show()
        window?.apply {
            // A full-window layout lets the scrim cover the screen while the panel sits at the
            // bottom. Zeroing the decor padding lets the panel reach the window edges.
            setLayout(-1, -1)
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
            applyBottomSheetStatusBarStyle(this)
        }
        onBottomSafeAreaVisibilityChanged(true)
        scheduleResize()
    }

    // Each call replaces all state and rebuilds every row from scratch. Selection is matched by
    // option id against checked.
    fun submit(
        options: List<EmployeePermissionChoice>,
        checked: Set<String>,
        hasMore: Boolean,
        reading: Boolean = false,
        saving: Boolean = false,
        failure: String? = null,
        unavailableCount: Int = 0
    ) {
        items = options
        selected = checked
        canLoadMore = hasMore
        loading = reading
        writing = saving
        // The scroll offset is saved before the rows are removed. It is restored in a post, after
        // the new rows have been laid out, so a rebuild doesn't jump the list back to the top.
        val previousScroll = scroll.scrollY
        rows.removeAllViews()
        items.forEach { option ->
            rows.addView(
                LinearLayout(context).apply {
                    tag = "employee-permission-choice:${option.id}"
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = dp(52)
                    addView(
                        CheckBox(context).apply {
                            isChecked = option.id in selected
                            // The checkbox only displays state. It is not clickable or focusable
                            // and is hidden from accessibility, because the row carries the click
                            // and the spoken description.
                            isClickable = false
                            isFocusable = false
                            isEnabled = !saving && !reading
                            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        },
                        LinearLayout.LayoutParams(dp(48), dp(48))
                    )
                    addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(
                                TextView(context).apply {
                                    text = option.name
                                    textSize = 15f
                                    setTextColor(context.getColor(R.color.primary_text))
                                }
                            )
                            // The subtitle line is added only when it has visible text.
                            if (option.subtitle.isNotBlank()) {
                                addView(
                                    TextView(context).apply {
                                        text = option.subtitle
                                        textSize = 12f
                                        setTextColor(context.getColor(R.color.secondary_text))
                                    }
                                )
                            }
                        },
                        LinearLayout.LayoutParams(0, -2, 1f)
                    )
                    background = BusinessVisualStyle.createClickableSurface(context, R.color.card_background, 6)
                    // The click listener checks the flags again, so a click already in flight is
                    // still ignored once a later submit sets saving or reading.
                    isEnabled = !saving && !reading
                    isFocusable = isEnabled
                    contentDescription = context.getString(
                        if (option.id in selected) R.string.employee_permissions_selected
                        else R.string.employee_permissions_unselected,
                        option.name
                    )
                    setOnClickListener { if (!writing && !loading) onChoice(option.id) }
                },
                LinearLayout.LayoutParams(-1, -2)
            )
        }
        // A non-null failure always wins, even while saving. Otherwise the order is saving, then
        // reading, then empty, then the default. For example, saving=true and reading=true shows
        // the applying text.
        notice.text = failure ?: context.getString(
            when {
                saving -> R.string.employee_permissions_applying
                reading -> R.string.employee_permissions_loading
                items.isEmpty() -> R.string.employee_permissions_no_choices
                else -> R.string.employee_permissions_immediate
            }
        )
        more.visibility = if (canLoadMore) View.VISIBLE else View.GONE
        more.isEnabled = !saving && !reading
        // A zero or negative count hides the button. The count is also formatted into its label.
        clearUnavailable.visibility = if (unavailableCount > 0) View.VISIBLE else View.GONE
        clearUnavailable.text = context.getString(
            R.string.employee_permissions_clear_unavailable,
            unavailableCount
        )
        clearUnavailable.isEnabled = !saving && !reading
        // The search field stays enabled while reading, so the user can keep typing new queries.
        // Only saving locks the search field, the close button and back-press cancelling.
        input.isEnabled = !saving
        close.isEnabled = !saving
        setCancelable(!saving)
        scheduleResize()
        scroll.post { scroll.scrollTo(0, previousScroll) }
    }

    // Hides the keyboard before cancelling. super.cancel then dismisses the dialog, which runs the
    // dismiss listener set in init.
    override fun cancel() {
        if (writing) {
            // 写入进行中时禁止关闭。
            return
        }
        context.getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(input.windowToken, 0)
        super.cancel()
    }

    // Removing the runnable before posting keeps at most one resize pending, so several triggers
    // in the same frame end up as a single run.
    private fun scheduleResize() {
        root.removeCallbacks(resize)
        root.post(resize)
    }
}
