/*
 * Builds a scrolling form card with a title field and a content field for either a help request or
 * an opinion, chosen by whether requestType equals "HELP". Both inputs exist as fields before init
 * runs, so init can wrap them in labelled rows and collectValidated can read them later.
 * collectValidated trims both texts, marks each empty field with an error, moves focus to the
 * first empty one, and returns a HelpRequestDraft only when both have text.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

/**
 * 帮助与意见反馈的提交表单视图：负责字段创建、长度限制与必填错误提示。
 */
class HelpRequestFormContentView(
    context: Context,
    requestType: String
) : FocusedInputAwareScrollView(context) {
    /**
     * Title is capped at 120 characters on one line and content at 4000 on several lines;
     * createInput enforces both caps.
     */
    private val titleInput = createInput(R.string.help_feedback_title_hint, 120, false)
    private val contentInput = createInput(R.string.help_feedback_content_hint, 4000, true)

    init {
        // Stretches the inner layout to at least the scroll view's height, so its background still
        // fills the screen when the form is short.
        isFillViewport = true
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(12), context.dp(12), context.dp(12), context.dp(28))
            setBackgroundColor(context.getColor(R.color.screen_background))
        }
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(16), context.dp(15), context.dp(16), context.dp(17))
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.card_background,
                9,
                R.color.delivery_card_border
            )
        }
        // Any requestType other than exactly "HELP", including an unexpected value, gets the
        // opinion title and description.
        val typeTitle = context.getString(
            if (requestType == "HELP") R.string.help_feedback_help else R.string.help_feedback_opinion
        )
        card.addView(createLabel(typeTitle, 18f))
        val description = context.getString(
            if (requestType == "HELP") {
                R.string.help_feedback_help_form_description
            } else {
                R.string.help_feedback_opinion_form_description
            }
        )
        card.addView(createSecondary(description).withTopMargin(context.dp(5)))
        card.addView(
            createField(R.string.help_feedback_title_label, titleInput).withTopMargin(context.dp(18))
        )
        card.addView(
            createField(R.string.help_feedback_content_label, contentInput, true).withTopMargin(context.dp(15))
        )
        layout.addView(card)
        addView(layout)
    }

    /**
     * Returns null while either field is empty after trimming; whitespace-only input counts as
     * empty.
     */
    fun collectValidated(): HelpRequestDraft? {
        val title = titleInput.text.toString().trim()
        val content = contentInput.text.toString().trim()
        // Both errors are assigned before any early return, so every empty field is marked at
        // once, and a null clears an error left from an earlier attempt.
        titleInput.error = if (title.isEmpty()) context.getString(R.string.help_feedback_title_required) else null
        contentInput.error = if (content.isEmpty()) context.getString(R.string.help_feedback_content_required) else null
        // The title wins focus: if both are empty, both show errors, the title gets focus, and
        // null is returned.
        if (title.isEmpty()) {
            titleInput.requestFocus()
            return null
        }
        if (content.isEmpty()) {
            contentInput.requestFocus()
            return null
        }
        return HelpRequestDraft(title, content)
    }

    /**
     * Multiline fields get a fixed height of 158 dp and single-line fields 48 dp, each with a 7 dp
     * gap below its label.
     */
    private fun createField(labelRes: Int, input: EditText, multiline: Boolean = false): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(createLabel(context.getString(labelRes), 14f))
            addView(
                input,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    context.dp(if (multiline) 158 else 48)
                ).apply { topMargin = context.dp(7) }
            )
        }

    private fun createInput(
        hintRes: Int,
        maxLength: Int,
        multiline: Boolean
    ): EditText = EditText(context).apply {
        hint = context.getString(hintRes)
        textSize = 14f
        setTextColor(context.getColor(R.color.primary_text))
        setHintTextColor(context.getColor(R.color.secondary_text))
        setPadding(context.dp(13), context.dp(10), context.dp(13), context.dp(10))
        // The filter stops typing or pasting past maxLength; trimming only happens in
        // collectValidated, so leading and trailing spaces count toward the limit.
        filters = arrayOf(InputFilter.LengthFilter(maxLength))
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.card_background,
            7,
            R.color.delivery_card_border
        )
        // Top-start gravity starts text at the top-left of the tall content box instead of its
        // vertical centre.
        if (multiline) {
            gravity = Gravity.TOP or Gravity.START
            minLines = 5
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        } else {
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
    }

    private fun createLabel(value: String, size: Float): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(context.getColor(R.color.primary_text))
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }

    private fun createSecondary(value: String): TextView =
        TextView(context).apply {
            text = value
            textSize = 13f
            setTextColor(context.getColor(R.color.secondary_text))
            setLineSpacing(0f, 1.2f)
        }

}
