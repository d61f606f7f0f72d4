/*
 * Shows a row of chips, one per saved common remark, under a given EditText, and stays hidden when
 * there are no remarks. A text watcher feeds every edit of the input to a shared QuickRemarkDraft.
 * Before rebuilding the chips, bind resets that draft to the current text. Each chip tap passes
 * the cursor or selection range and the remark to the draft, then writes back the text and
 * selection the draft returns. displayTitle shortens chip labels by a width-unit count.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.icu.text.BreakIterator
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.QuickRemarkDraft
import java.util.Locale

internal class PersonalCommonRemarkQuickInputs(
    context: Context,
    private val input: EditText
) : LinearLayout(context) {
    private val chips = PendingAssignmentChipFlow(context)
    /**
     * The draft starts from whatever text the input holds at construction.
     */
    private val draft = QuickRemarkDraft(input.text.toString())

    init {
        // Keeps the draft in step with every change, including the setText done by a chip tap.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                draft.observe(s?.toString().orEmpty())
            }
        })
        preserveKeyboardForTextInsertion()
        orientation = VERTICAL
        addView(chips, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        tag = "delivery.common.remarks"
        // Stays hidden until bind receives at least one remark.
        isVisible = false
    }

    fun bind(remarks: List<String>) {
        // Resyncs the draft with the visible editor text, so a rebind starts from what the user
        // sees.
        draft.reset(input.text.toString())
        chips.removeAllViews()
        isVisible = remarks.isNotEmpty()
        remarks.forEachIndexed { index, remark ->
            chips.addView(TextView(context).apply {
                // Only the label is shortened; the click and content description use the full
                // remark.
                text = displayTitle(remark)
                textSize = 11f
                setTextColor(context.getColor(R.color.accent))
                setSingleLine(true)
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER
                minHeight = context.dp(44)
                setPadding(context.dp(10), context.dp(8), context.dp(10), context.dp(8))
                background = BusinessVisualStyle.createSurface(
                    context = context,
                    fillColorRes = R.color.screen_background,
                    cornerRadiusDp = 4,
                    strokeColorRes = R.color.delivery_card_border
                )
                isClickable = true
                isFocusable = true
                contentDescription = "插入常用备注：$remark"
                tag = "delivery.common.remark.$index"
                setOnClickListener {
                    // Taps do nothing while the editor is disabled.
                    if (!input.isEnabled) return@setOnClickListener
                    try {
                        val editorText = input.text.toString()
                        // Without focus or a valid cursor, the remark goes to the end of the text.
                        // The selection end falls back to start when it is unset or before start.
                        // Example: an unfocused input holding "abc" gives start = end = 3.
                        val start = input.selectionStart
                            .takeIf { input.hasFocus() && it >= 0 }
                            ?: editorText.length
                        val end = input.selectionEnd
                            .takeIf { input.hasFocus() && it >= start }
                            ?: start
                        val edit = draft.click(editorText, start, end, remark)
                        input.setText(edit.text)
                        input.setSelection(edit.selectionStart, edit.selectionEnd)
                    } catch (error: IllegalArgumentException) {
                        Toast.makeText(this.context, error.message, Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }

    companion object {
        // Non-ASCII characters count as two units; titles over 10 units are cut with an ellipsis.
        internal fun displayTitle(value: String): String {
            // Steps through grapheme clusters rather than chars, so a combined character is
            // counted and cut as one unit. Each cluster is weighed by its first code point only.
            val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
            iterator.setText(value)
            var units = 0
            var start = iterator.first()
            var end = iterator.next()
            while (end != BreakIterator.DONE) {
                units += if (value.codePointAt(start) <= 127) {
                    1
                } else {
                    2
                }
                // Example: eleven ASCII letters reach 11 units at the eleventh letter, so the
                // first ten are kept plus "…". Six CJK characters reach 12 units at the sixth, so
                // five are kept.
                if (units > 10) return value.substring(0, start) + "…"
                start = end
                end = iterator.next()
            }
            return value
        }
    }
}
