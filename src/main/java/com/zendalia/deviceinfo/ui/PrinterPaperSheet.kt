/*
 * Shows a bottom-sheet dialog for choosing a saved printer's paper width: 58 mm, 80 mm, or a
 * custom millimetre value typed into a numeric field. Each radio option writes the shared `choice`
 * field and calls bind, which restyles the options, shows the custom row only when choice is 0,
 * and hides the keyboard otherwise. Saving checks the width, builds a PrinterPaper to enforce its
 * range, and only then hands the number to `save`. The caller is expected to call setBusy while
 * saving and showFailure on error. resize refits the layout whenever the keyboard inset, root size
 * or content changes.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.printer.PrinterPaper
import com.zendalia.deviceinfo.printer.SavedPrinter

/**
 * `save` receives only a width that passed both the digit check and PrinterPaper construction;
 * `closed` runs on every dismissal through the dismiss listener.
 */
internal class PrinterPaperSheet(
    context: Context,
    printer: SavedPrinter,
    private val save: (Int) -> Unit,
    closed: () -> Unit
) : Dialog(context) {
    /**
     * Keyed by width in insertion order 58, 80, 0, so bind and setBusy walk the options in display
     * order.
     */
    private val options = linkedMapOf<Int, RadioButton>()
    /**
     * Starts empty and is cleared again by any option click or any edit of the input.
     */
    private val error = createAuthText(context, "", 13f, R.color.action_stop)
    // 0 selects a custom width typed into the input field
    private var choice = printer.paperWidthMm.takeIf { it == 58 || it == 80 } ?: 0
    /**
     * The field is pre-filled only for a custom width. A stored 76 gives choice 0 and the text
     * "76"; a stored 58 leaves the field empty.
     */
    private val input = EditText(context).apply {
        tag = "printer.paper.input"
        hint = "40–120"
        inputType = InputType.TYPE_CLASS_NUMBER
        isSingleLine = true
        textSize = 18f
        setTextColor(context.getColor(R.color.primary_text))
        setPadding(context.dp(12), 0, context.dp(12), 0)
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 10, R.color.delivery_card_border)
        if (choice == 0) setText(printer.paperWidthMm.toString())
    }
    private val custom = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(input, LinearLayout.LayoutParams(0, context.dp(50), 1f))
        addView(createAuthText(context, "mm", 14f, R.color.secondary_text), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { marginStart = context.dp(10) })
    }

    private val form = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * This view is passed to applyAdaptiveInputBottomSheetLayout as the content area, so the
     * options and hint text sit inside the part that scrolls.
     */
    private val scroll = FocusedInputAwareScrollView(context).apply {
        isVerticalScrollBarEnabled = false
        addView(form)
    }
    /**
     * Saving goes through submit, which guards against re-entry with `busy`. Cancel calls dismiss
     * directly and skips the busy check in cancel, but setBusy disables the button while busy.
     */
    private val confirm = DialogVisualStyle.createActionButton(
        context,
        R.string.action_save,
        R.color.accent,
        primary = true
    ) { submit() }
    private val cancelButton = DialogVisualStyle.createActionButton(
        context,
        R.string.action_cancel,
        R.color.accent,
        primary = false
    ) { dismiss() }

    /**
     * The panel is clickable so taps inside it are consumed and never reach root's click listener,
     * which would cancel the sheet.
     */
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        isClickable = true
        setPadding(context.dp(20), context.dp(18), context.dp(20), context.dp(18))
        background = BusinessVisualStyle.createBottomSheetBackground(context, 24)
        addView(createAuthText(context, "打印纸宽度", 21f, R.color.primary_text))
        addView(
            createAuthText(context, "${printer.name} · 按实际纸卷宽度选择", 13f, R.color.secondary_text),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = context.dp(8)
                bottomMargin = context.dp(18)
            }
        )
        addView(scroll)
        addView(
            LinearLayout(context).apply {
                addView(
                    cancelButton,
                    LinearLayout.LayoutParams(0, context.dp(50), 1f).apply {
                        marginEnd = context.dp(12)
                    }
                )
                addView(confirm, LinearLayout.LayoutParams(0, context.dp(50), 1f))
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = context.dp(16) }
        )
    }

    /**
     * Root fills the window and acts as the scrim; a tap outside the panel calls cancel, which is
     * ignored while busy.
     */
    private val root = FrameLayout(context).apply {
        setBackgroundColor(Color.argb(92, 16, 42, 67))
        setOnClickListener { cancel() }
        addView(panel, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        ))
    }

    /**
     * `busy` blocks repeat submits and cancellation. `ime` holds the latest keyboard inset in
     * pixels from configureBottomSheetSafeArea.
     */
    private var busy = false
    private var ime = 0

    init {
        // Width 0 stands for the custom row, so the tags become "printer.paper.58",
        // "printer.paper.80" and "printer.paper.0".
        listOf(58 to "58 mm", 80 to "80 mm", 0 to "自定义宽度").forEach { (width, text) ->
            val option = RadioButton(context).apply {
                this.text = text
                textSize = 16f
                minHeight = context.dp(62)
                tag = "printer.paper.$width"
                buttonTintList = ColorStateList.valueOf(context.getColor(R.color.accent))
                setTextColor(context.getColor(R.color.primary_text))
                setPadding(context.dp(12), 0, context.dp(12), 0)
                setOnClickListener {
                    choice = width
                    this@PrinterPaperSheet.error.text = ""
                    bind()
                }
            }
            options[width] = option
            form.addView(
                option,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = context.dp(10) }
            )
        }
        form.addView(custom)
        form.addView(
            createAuthText(
                context,
                "仅应用于这台打印机，下次直接使用。\n自定义支持40–120mm整数，请按打印机支持的纸宽设置。",
                12f,
                R.color.secondary_text
            ),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = context.dp(10) }
        )
        form.addView(
            error,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = context.dp(8) }
        )
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(root)
        confirm.tag = "printer.paper.save"
        cancelButton.tag = "printer.paper.cancel"
        // The window is transparent and undimmed because root draws its own scrim. ADJUST_NOTHING
        // stops the window from resizing for the keyboard; the inset arrives through the callback
        // and is applied by resize instead.
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            configureBottomSheetSafeArea(root, panel, context.dp(18)) {
                ime = it
                resize()
            }
        }
        // Only real size changes trigger resize; layout passes that merely move the root are
        // ignored.
        root.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) resize()
        }
        // Any edit removes a stale validation message.
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                error.text = ""
            }
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        // Runs for every dismiss path: the cancel button, the scrim, the back key, or a dismiss
        // from the caller.
        setOnDismissListener { closed() }
        // The first bind syncs the checked state and custom-row visibility with the choice derived
        // from the stored width.
        bind()
    }

    /**
     * The layout is set to MATCH_PARENT after show so the scrim covers the whole screen. resize is
     * posted because it does nothing until root has a measured width.
     */
    fun open() {
        show()
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.applyBottomSheetStatusBarStyle()
        root.post { resize() }
    }

    /**
     * Selected option example: for choice 80, only the 80 mm option is checked and drawn with the
     * info background and accent border; the others use the card colours.
     */
    private fun bind() {
        options.forEach { (width, option) ->
            option.isChecked = width == choice
            option.background = BusinessVisualStyle.createSurface(
                context,
                if (width == choice) R.color.message_info_background else R.color.card_background,
                10,
                if (width == choice) R.color.accent else R.color.delivery_card_border
            )
        }
        custom.visibility = if (choice == 0) View.VISIBLE else View.GONE
        // With a fixed width there is nothing to type, so focus and the keyboard are dropped.
        if (choice != 0) {
            input.clearFocus()
            context.getSystemService(InputMethodManager::class.java)
                ?.hideSoftInputFromWindow(input.windowToken, 0)
        }
        // Posted so resize measures after the visibility change has been laid out.
        root.post { resize() }
    }

    /**
     * Custom text is trimmed and must be one to three digits. " 76 " gives 76, while "1000", "-5"
     * or "" give null and show the generic message. A value like 30 passes this check and is
     * rejected by PrinterPaper instead. Fixed choices also go through PrinterPaper.
     */
    private fun submit() {
        if (busy) return
        val width = if (choice == 0) {
            input.text.toString().trim().takeIf { it.matches(Regex("[0-9]{1,3}")) }?.toIntOrNull()
        } else {
            choice
        }
        if (width == null) {
            showFailure("纸张宽度请输入40–120mm的整数")
            input.requestFocus()
            return
        }
        // PrinterPaper rejects widths outside its supported range
        try {
            PrinterPaper(width)
        } catch (exception: IllegalArgumentException) {
            showFailure(exception.message.orEmpty())
            input.requestFocus()
            return
        }
        // busy is not set here; the caller decides when to call setBusy.
        save(width)
    }

    /**
     * Disables every control, and setCancelable(false) also blocks back-key cancellation, so the
     * sheet stays open until the caller clears busy.
     */
    fun setBusy(value: Boolean) {
        busy = value
        input.isEnabled = !value
        options.values.forEach { it.isEnabled = !value }
        confirm.isEnabled = !value
        cancelButton.isEnabled = !value
        setCancelable(!value)
    }

    /**
     * Clears busy first so the user can correct the input and retry; used both by submit and by
     * the caller after a failed save.
     */
    fun showFailure(message: String) {
        setBusy(false)
        error.text = message
        resize()
    }

    /**
     * This is a no-op before show and before the first measure, which is why open and bind post
     * it.
     */
    private fun resize() {
        if (isShowing && root.width > 0) {
            val imeBottomMarginPx = context.dp(24)
            applyAdaptiveInputBottomSheetLayout(
                rootView = root,
                sheetView = panel,
                formScrollView = scroll,
                topClearance = imeBottomMarginPx,
                inputMethodBottomInset = ime
            )
        }
    }

    /**
     * Keeps the scrim tap and the back key from closing the sheet mid-save.
     */
    override fun cancel() {
        if (!busy) super.cancel()
    }
}
