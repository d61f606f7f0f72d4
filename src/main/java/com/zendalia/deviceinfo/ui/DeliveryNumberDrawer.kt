/*
 * Builds a numeric keypad drawer that edits a set of EditText fields in place of the system
 * keyboard. The constructor assembles a display row and a keypad grid. open() picks the active
 * field and shows the drawer; key presses go through enter() to update() and then refresh(), which
 * redraws the heading, value, hint and button states. setBuiltInKeyboardEnabled switches every
 * field between this keypad and its own original key listener, while onSelection and
 * onVisibilityChanged report the active field and the drawer's visibility to the caller.
 * available() limits which fields open() and the previous/next buttons can reach.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.method.KeyListener
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

/**
 * By default the first two inputs accept integers only, and unit gives the first input, the second
 * input and every later input each their own suffix. setShared and refresh treat the third input
 * as special, so the list is expected to hold at least three fields.
 */
class DeliveryNumberDrawer(
    private val context: Context,
    private val inputs: List<EditText>,
    private val label: (EditText) -> String,
    private val onSelection: (EditText?) -> Unit,
    private val onVisibilityChanged: () -> Unit,
    private val integerInputs: Set<EditText> = inputs.take(2).toSet(),
    private val unit: (EditText) -> String = { if (it == inputs[0]) "箱" else if (it == inputs[1]) "个" else "元" },
    private val fullAmount: (() -> String)? = null,
    private val availableInputs: (() -> List<EditText>)? = null,
    private val compact: Boolean = false,
    private val allowInputFocus: Boolean = false,
    private val simpleKeypad: Boolean = false
) {
    // Snapshot of a field's own editing setup, taken before the keypad clears its key listener.
    private data class NativeInput(val keyListener: KeyListener?, val inputType: Int)

    // Starts hidden, and isOpen is read straight from this visibility, so visibility is the single
    // source of truth for the open state.
    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
        tag = "delivery.number.drawer"
        setPadding(context.dp(10), context.dp(4), context.dp(10), context.dp(10))
        background = surface(R.color.card_background, R.color.accent, 16)
    }
    // The field that key presses edit. It is null whenever the drawer is hidden.
    private var active: EditText? = null
    // True while the next digit replaces the whole value instead of appending to it.
    private var replacing = true
    private val heading = text(13f).apply { tag = "delivery.number.heading" }
    private val value = text(30f).apply {
        tag = "delivery.number.value"
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        setSingleLine(true)
        minimumHeight = context.dp(38)
        setAutoSizeTextTypeUniformWithConfiguration(11, 30, 1, TypedValue.COMPLEX_UNIT_SP)
    }
    private val hint = text(11f).apply { tag = "delivery.number.hint"; setTextColor(context.getColor(R.color.secondary_text)) }
    // Kept as a field so that refresh can disable it while an integer-only input is active.
    private val decimal = key(".", ".")
    // Previous and next are always built and kept up to date by refresh, even when the full and
    // clear tools replace them in the grid.
    private val previousButton = tool("上一项", "previous") { move(-1) }
    private val nextButton = tool("下一项", "next") { move(1) }
    // When true, available() widens from the first three inputs to all of them, unless
    // availableInputs overrides both.
    private var shared = false
    // The click and focus listeners read this at event time, so they follow later mode switches
    // without being installed again.
    private var builtInEnabled = true
    // Original key listener and input type of each field, restored when the system keyboard is used.
    private val nativeInputs = inputs.associateWith { NativeInput(it.keyListener, it.inputType) }

    val isOpen get() = root.visibility == View.VISIBLE

    init {
        // Compact mode drops the card look, adds a top divider, hides the large value and puts the
        // heading and hint side by side.
        if (compact) {
            root.background = null
            root.setPadding(0, context.dp(12), 0, 0)
            root.addView(View(context).apply {
                setBackgroundColor(context.getColor(R.color.page_section_divider))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(1)).apply {
                bottomMargin = context.dp(10)
            })
            value.visibility = View.GONE
        }
        val display = LinearLayout(context).apply {
            visibility = if (simpleKeypad) View.GONE else View.VISIBLE
            tag = "delivery.number.display"; gravity = Gravity.CENTER_VERTICAL
        }
        val titles = LinearLayout(context).apply { orientation = if (compact) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL }
        titles.addView(heading, if (compact)
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        else LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        titles.addView(hint, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            if (compact) marginStart = context.dp(8) else topMargin = context.dp(2)
        })
        display.addView(titles, LinearLayout.LayoutParams(
            if (compact) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        display.addView(value, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply { marginStart = context.dp(8) })
        root.addView(display, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = context.dp(8) })
        val backspace = tool("⌫", "key.backspace") { enter("backspace") }
            .apply { textSize = 24f; contentDescription = "退格" }
        // With fullAmount, the third tool fills in that amount and leaves replacing on, so the
        // next digit overwrites it. Without it, the slot holds previous.
        val full = fullAmount?.let { tool("全额", "full") { replaceAmount(it(), true) } } ?: previousButton
        // Clear empties the field and turns replacing off, so the digits that follow append to the
        // empty value.
        val clear = fullAmount?.let { tool("清空", "clear") { replaceAmount("", false) } } ?: nextButton
        // Indexed by row: hide, backspace, then full/previous and clear/next in rows two and
        // three.
        val tools = listOf(tool("收起", "hide", ::hide), backspace, full, clear)

        root.addView(GridLayout(context).apply {
            columnCount = if (simpleKeypad) 3 else 4; rowCount = 4
            // The simple keypad puts backspace where 00 would be and leaves out the tool column,
            // which is why it has three columns.
            listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), if (simpleKeypad) listOf(".", "0", "backspace") else listOf(".", "0", "00")).forEachIndexed { row, values ->
                values.forEachIndexed { column, code -> addView(if (code == ".") decimal else key(code, code), cellLayout(row, column)) }
                if (!simpleKeypad) addView(tools[row], cellLayout(row, 3))
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Ends construction in keypad mode, which also hides the drawer, clears the selection and
        // installs the listeners.
        setBuiltInKeyboardEnabled(true)
    }

    // Every call rebuilds each field's state and replaces its click and focus listeners. The
    // original input type is restored first so the field keeps its content type in both modes.
    fun setBuiltInKeyboardEnabled(enabled: Boolean) {
        hide(); builtInEnabled = enabled; onSelection(null)
        inputs.forEach { editor ->
            val native = requireNotNull(nativeInputs[editor])
            editor.setRawInputType(native.inputType)
            // A null key listener stops hardware and soft typing, so in keypad mode text changes
            // only through update().
            editor.keyListener = if (enabled) null else native.keyListener
            editor.showSoftInputOnFocus = !enabled
            editor.isCursorVisible = !enabled
            editor.isLongClickable = !enabled
            // In keypad mode fields take focus only when allowInputFocus is set; otherwise a click
            // alone opens the drawer.
            editor.isFocusable = !enabled || allowInputFocus
            editor.isFocusableInTouchMode = !enabled || allowInputFocus
            editor.setSelectAllOnFocus(!enabled)
            editor.setOnClickListener {
                if (builtInEnabled) {
                    open(editor)
                    if (allowInputFocus) {
                        editor.requestFocus()
                        editor.error?.let { editor.error = it }
                    }
                } else if (editor.isEnabled) {
                    editor.requestFocus()
                    editor.selectAll()
                    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                        ?.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT)
                }
            }
            // In system-keyboard mode focus alone decides the reported selection. In keypad mode
            // with allowInputFocus, focusing a field opens the drawer on it.
            editor.setOnFocusChangeListener { _, focused ->
                if (!builtInEnabled) {
                    onSelection(if (focused) editor else null)
                } else if (allowInputFocus && focused) {
                    open(editor)
                }
            }
        }
        // Switching to the keypad hides an already open system keyboard, but only once the drawer
        // is attached to a window.
        if (enabled) {
            root.windowToken?.let {
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(it, 0)
            }
        }
    }

    // Ignored in system-keyboard mode, for disabled fields and for fields outside available().
    // Every open resets replacing, so the first digit overwrites the old value.
    fun open(input: EditText) {
        if (!builtInEnabled || !input.isEnabled || input !in available()) return
        active = input; replacing = true; val wasOpen = isOpen
        // onVisibilityChanged fires only on a closed-to-open change; moving between fields while
        // open does not fire it.
        root.visibility = View.VISIBLE; onSelection(input); refresh(); if (!wasOpen) onVisibilityChanged()
    }

    fun hide() {
        // The early return keeps the callbacks from firing twice when the drawer is already
        // hidden.
        if (!isOpen) return
        root.visibility = View.GONE; active = null; replacing = true
        onSelection(null); onVisibilityChanged()
    }

    fun setShared(value: Boolean) {
        shared = value
        // If the drawer is open and the active field has just left available(), for example a
        // fourth field after sharing is turned off, the drawer jumps to the third input.
        if (isOpen && active !in available()) open(inputs[2]) else refresh()
    }

    fun refresh() {
        // Runs even while the drawer is hidden: inputs from the third on drop to a smaller text
        // size once they exceed nine characters.
        inputs.drop(2).forEach { it.textSize = if (it.text.length > 9) 16f else 20f }
        val current = active ?: return
        val number = current.text.toString().ifEmpty { "—" }
        value.text = "$number ${unit(current)}"
        heading.text = if (compact) label(current) else "修改${label(current)}"
        heading.setTextColor(context.getColor(R.color.primary_text))
        value.setTextColor(context.getColor(if (replacing) R.color.accent else R.color.primary_text))
        hint.text = if (replacing) "首个数字替换原值" else "连续输入 · 可点击上方数值切换"
        decimal.isEnabled = current !in integerInputs
        // Uses identity comparison with the ends of available() to dim the previous and next
        // buttons at the edges of the list.
        previousButton.isEnabled = current !== available().first()
        previousButton.alpha = if (previousButton.isEnabled) 1f else .35f
        nextButton.isEnabled = current !== available().last()
        nextButton.alpha = if (nextButton.isEnabled) 1f else .35f
    }

    private fun available() = availableInputs?.invoke() ?: if (shared) inputs else inputs.take(3)

    // If the active field is not in the list, indexOf gives -1 and nothing happens, as it does at
    // either end.
    private fun move(offset: Int) {
        val items = available(); val index = items.indexOf(active)
        if (index >= 0 && index + offset in items.indices) open(items[index + offset])
    }

    private fun enter(code: String) {
        val current = active ?: return
        if (!isOpen || !current.isEnabled) return
        // 00 is entered as two separate zeros, so each one obeys the leading-zero rule and the
        // length limits. For example, "5" becomes "500".
        if (code == "00") return repeat(2) { enter("0") }
        val integer = current in integerInputs
        val old = current.text.toString()
        val next = when (code) {
            "backspace" -> old.dropLast(1)
            "." -> when {
                integer -> return
                replacing -> "0."
                old.isEmpty() -> "0."
                '.' in old -> return
                else -> "$old."
            }
            else -> {
                // A digit replaces the value while replacing is on, or when the value is a lone
                // "0", so "0" then "7" gives "7", not "07".
                val base = if (replacing || old == "0") "" else old
                base + code
            }
        }
        // Integer fields allow at most 7 characters. Other fields allow 9 digits before the point
        // and 2 after, so "12.34" is accepted and "12.345" is rejected, leaving the field
        // unchanged.
        val valid = if (integer) next.length <= 7 else {
            next.substringBefore('.').length <= 9 && next.substringAfter('.', "").length <= 2
        }
        if (!valid) return
        // After the first accepted key, later digits append. Backspace while replacing trims the
        // old value instead of clearing it.
        replacing = false; update(next); refresh()
    }

    // Any validation error is cleared before the new text is written.
    private fun update(text: String) { active?.error = null; active?.setText(text) }

    private fun replaceAmount(text: String, replacingNext: Boolean) {
        // Does nothing unless the drawer is open on an enabled field.
        if (!isOpen || active?.isEnabled != true) return
        update(text)
        replacing = replacingNext
        refresh()
    }

    private fun cellLayout(row: Int, column: Int) = GridLayout.LayoutParams(
        GridLayout.spec(row, GridLayout.FILL),
        GridLayout.spec(column, GridLayout.FILL, 1f)
    ).apply {
        // Zero width plus the column weight of 1 splits the columns evenly. Margins are added only
        // on inner edges, so the grid sits flush with the drawer.
        width = 0; height = context.dp(44)
        setMargins(if (column > 0) context.dp(5) else 0, if (row > 0) context.dp(5) else 0, 0, 0)
    }

    private fun key(label: String, code: String) = tool(if (code == "backspace") "⌫" else label, "key.$code") { enter(code) }.apply {
        textSize = 24f; background = surface(R.color.delivery_page_background, R.color.delivery_page_background, 5)
        contentDescription = when (code) { "backspace" -> "退格"; "." -> "小数点"; else -> "输入数字$code" }
    }

    // Each button's tag is "delivery.number." plus its id, so views can be found by tag. Removing
    // the state list animator drops the default press elevation animation.
    private fun tool(label: String, id: String, action: () -> Unit) = Button(context).apply {
        text = label; textSize = 12f; isAllCaps = false; minWidth = 0; minimumWidth = 0
        setPadding(context.dp(3), 0, context.dp(3), 0); tag = "delivery.number.$id"
        setTextColor(context.getColor(R.color.primary_text))
        background = surface(R.color.card_background, R.color.dialog_secondary_border, 5)
        stateListAnimator = null; setOnClickListener { action() }
    }

    private fun text(size: Float) = TextView(context).apply {
        textSize = size; setTextColor(context.getColor(R.color.primary_text))
    }

    private fun surface(fill: Int, stroke: Int, radius: Int) = GradientDrawable().apply {
        setColor(context.getColor(fill)); cornerRadius = context.dp(radius).toFloat(); setStroke(context.dp(1), context.getColor(stroke))
    }
}
