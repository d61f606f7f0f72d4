/*
 * Shows a bottom-sheet dialog that lists group options as radio buttons, fetched each time through
 * a loader the caller supplies. open stores the current id, the loader and the selection callback,
 * shows the window and then calls load. load bumps a generation counter so that only the newest
 * request can fill the rows, and only while the sheet is still visible. Picking a row reports the
 * option and dismisses the sheet, and a failed load turns the notice into a tap-to-retry control.
 * Layout is recomputed through one posted Runnable whenever the IME inset or the root size
 * changes, and dismissal cancels that pending work and tells the host the safe area is hidden.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.zendalia.deviceinfo.R

class CustomerEditGroupSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit
) : Dialog(context) {
    private val title = createJobDialogTitle(context).apply { setText(R.string.customer_edit_group_title) }
    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val notice = TextView(context).apply {
        textSize = 14f
        minimumHeight = context.dp(48)
        gravity = Gravity.CENTER_VERTICAL
        setTextColor(context.getColor(R.color.secondary_text))
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        tag = "customer-edit-group-status"
        // The notice is only clickable after a failure (see setNotice), and the loading check
        // blocks a retry while a request is still pending.
        setOnClickListener { if (!loading) load() }
    }
    private val scroll = FocusedInputAwareScrollView(context).apply {
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(notice, LinearLayout.LayoutParams(-1, -2))
            addView(rows, LinearLayout.LayoutParams(-1, -2))
        })
    }
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // Makes the panel consume taps so touches inside it do not fall through to the root's
        // cancel listener.
        isClickable = true
        setPadding(context.dp(20), context.dp(16), context.dp(20), context.dp(16))
        background = BusinessVisualStyle.createBottomSheetBackground(context, 22)
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(title, LinearLayout.LayoutParams(-2, -2))
        }, LinearLayout.LayoutParams(-1, -2))
        addView(scroll, LinearLayout.LayoutParams(-1, -2))
        addView(DialogVisualStyle.createSingleActionButton(context, R.string.action_cancel) { cancel() }, LinearLayout.LayoutParams(-1, -2))
    }
    private val root = FrameLayout(context).apply {
        // Translucent scrim over the whole window; tapping it outside the panel cancels the sheet.
        setBackgroundColor(Color.argb(92, 16, 42, 67))
        setOnClickListener { cancel() }
        addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
    }

    /**
     * Incremented by every load and on dismiss; a load callback whose captured value no longer
     * matches is discarded.
     */
    private var generation = 0
    private var selectedId = ""
    private var loading = false
    private var choose: (CustomerEditGroupOption) -> Unit = {}
    /**
     * Receives a callback for the result; it is kept so a retry can invoke it again.
     */
    private var loader: (((Result<List<CustomerEditGroupOption>>) -> Unit) -> Unit)? = null
    private var imeInset = 0
    /**
     * Skipped until the sheet is showing and the root has been measured, so a resize posted early
     * does nothing.
     */
    private val resize = Runnable {
        if (isShowing && root.width > 0) root.applyAdaptiveInputBottomSheetLayout(panel, scroll, context.dp(24), imeInset)
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        window?.let { dialogWindow ->
            dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The reported inset is stored and triggers a deferred relayout rather than resizing
            // immediately.
            dialogWindow.configureBottomSheetSafeArea(root, panel, context.dp(16)) { inset ->
                imeInset = inset
                scheduleResize()
            }
        }
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) scheduleResize()
        }
        setOnDismissListener {
            // Invalidates any load in flight so its callback returns early.
            generation++
            root.removeCallbacks(resize)
            onBottomSafeAreaVisibilityChanged(false)
        }
    }

    fun open(
        currentId: String,
        load: ((Result<List<CustomerEditGroupOption>>) -> Unit) -> Unit,
        onSelect: (CustomerEditGroupOption) -> Unit
    ) {
        selectedId = currentId
        loader = load
        choose = onSelect
        // The window is shown before loading because the load callback drops results while
        // isShowing is false, which matters for loaders that answer synchronously.
        show()
        window?.apply {
            setLayout(-1, -1)
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
            applyBottomSheetStatusBarStyle()
        }
        onBottomSafeAreaVisibilityChanged(true)
        load()
    }

    private fun load() {
        // Example: opening raises generation to 1 and a retry raises it to 2, so a late reply to
        // request 1 is dropped.
        val request = ++generation
        loading = true
        rows.removeAllViews()
        setNotice(R.string.customer_edit_group_loading)
        scheduleResize()
        loader?.invoke { result ->
            // Ignore results of loads that were superseded or arrive after the sheet closed.
            if (!isShowing || request != generation) return@invoke
            loading = false
            result.onSuccess { options ->
                setNotice(if (options.isEmpty()) R.string.customer_edit_group_empty else R.string.customer_edit_group_help)
                // Options with a duplicate categoryId keep only the first; an empty list adds no
                // rows and shows the empty notice.
                options.distinctBy { it.categoryId }.forEach { option ->
                    rows.addView(RadioButton(context).apply {
                        tag = "customer-edit-group-option:${option.categoryId}"
                        text = option.name
                        textSize = 16f
                        minimumHeight = context.dp(52)
                        setTextColor(context.getColor(R.color.primary_text))
                        // Compared with the id passed to open; if none matches, no row starts
                        // checked.
                        isChecked = option.categoryId == selectedId
                        setOnClickListener {
                            choose(option)
                            // dismiss runs the dismiss listener, which bumps generation and hides
                            // the safe area.
                            dismiss()
                        }
                    }, LinearLayout.LayoutParams(-1, -2))
                }
            }
            // The rows stay empty after a failure, and the notice becomes clickable to retry.
            result.onFailure { setNotice(R.string.customer_edit_group_retry, true) }
            scheduleResize()
        }
    }

    private fun setNotice(resource: Int, clickable: Boolean = false) {
        notice.setText(resource)
        // Every call resets clickability, so the loading and success notices clear an earlier
        // retry state.
        notice.isClickable = clickable
    }

    private fun scheduleResize() {
        // Removing before posting merges bursts of inset and size changes into a single relayout.
        root.removeCallbacks(resize)
        root.post(resize)
    }
}
