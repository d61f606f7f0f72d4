/*
 * Builds the views of a customer edit form from resource ids: labels, descriptions, input rows
 * with an optional unit and help text, and vertical lists of fields separated by thin dividers.
 * createEditableField stacks a header, an input row and optional help text. createBalanceField
 * reuses it and places a CustomerBalanceDirectionView beside the label. createFieldHeader returns
 * the bare label unless a trailing view is given, in which case the label and that view share one
 * horizontal row. The factory holds only the context, so every call returns new views, but a given
 * EditText or trailing view can be added to only one parent.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal class CustomerEditFieldFactory(
    private val context: Context
) {
    /**
     * The description is padded on the left, top and right by TileInset but not at the bottom, so
     * it sits directly on the content below it.
     */
    fun createDescription(descriptionRes: Int): TextView = TextView(context).apply {
        setText(descriptionRes)
        textSize = InputText
        setTextColor(context.getColor(R.color.secondary_text))
        setPadding(
            context.dp(TileInset),
            context.dp(TileInset),
            context.dp(TileInset),
            0
        )
    }

    /**
     * Every field except the first is preceded by a divider, so n fields give n-1 dividers. For
     * example, three fields produce field, divider, field, divider, field. An empty list yields an
     * empty layout.
     */
    fun createFlatForm(fields: List<View>): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        fields.forEachIndexed { index, field ->
            if (index > 0) addView(createDivider())
            addView(field)
        }
    }

    /**
     * The children are added in a fixed order: the header, then the input row with a LabelInputGap
     * top margin, then the help text if there is any. A required field only changes the label
     * template; it adds no check on the input.
     */
    fun createEditableField(
        labelRes: Int,
        input: EditText,
        unitRes: Int? = null,
        required: Boolean = false,
        helpRes: Int? = null,
        labelTrailingView: View? = null
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, context.dp(FieldVerticalPadding), 0, context.dp(FieldVerticalPadding))
        addView(createFieldHeader(labelRes, input, required, labelTrailingView))
        val inputRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // The input gets width 0 and weight 1, so it takes all the width that the fixed-width
            // unit label leaves over.
            addView(
                input,
                LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
            )
            // The unit label has a fixed UnitWidth width and the full row height. When unitRes is
            // null it is left out and the input fills the whole row.
            unitRes?.let { unit ->
                addView(
                    TextView(context).apply {
                        setText(unit)
                        textSize = 14f
                        setTextColor(context.getColor(R.color.secondary_text))
                        gravity = Gravity.CENTER
                    },
                    LinearLayout.LayoutParams(
                        context.dp(UnitWidth),
                        ViewGroup.LayoutParams.MATCH_PARENT
                    ).apply {
                        marginStart = context.dp(8)
                    }
                )
            }
        }
        addView(
            inputRow,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = context.dp(LabelInputGap)
            }
        )
        // When helpRes is given, the help text sits below the input row with its own 8 top margin
        // and small side padding.
        helpRes?.let { help ->
            addView(
                TextView(context).apply {
                    setText(help)
                    textSize = HelpText
                    setTextColor(context.getColor(R.color.secondary_text))
                    setPadding(context.dp(4), 0, context.dp(4), 0)
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = context.dp(8)
                }
            )
        }
    }

    /**
     * A balance field always has a unit and is never marked required. It shows no help text, and
     * the direction view goes into the header instead of the input row.
     */
    fun createBalanceField(
        labelRes: Int,
        input: EditText,
        unitRes: Int,
        kind: CustomerBalanceKind
    ): LinearLayout {
        val direction = CustomerBalanceDirectionView(
            context,
            input,
            kind
        ).apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            maxLines = 1
        }
        return createEditableField(
            labelRes = labelRes,
            input = input,
            unitRes = unitRes,
            labelTrailingView = direction
        )
    }

    private fun createFieldHeader(
        labelRes: Int,
        input: EditText,
        required: Boolean,
        trailingView: View?
    ): View {
        // With no trailing view, the label becomes the header directly and no wrapping row is
        // made.
        if (trailingView == null) return createFieldLabel(labelRes, input, required)
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(
                createFieldLabel(labelRes, input, required),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            addView(
                trailingView,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // The gap comes from the shared top-level constant rather than the companion
                    // constants.
                    marginStart = context.dp(CUSTOMER_EDIT_TITLE_STATUS_GAP_DP)
                }
            )
        }
    }

    /**
     * The label resource is inserted into either the required or the optional template string.
     * When an input is passed, setLabelFor uses its id, so the id must already be set;
     * createCustomerEditInput generates one.
     */
    fun createFieldLabel(
        labelRes: Int,
        input: EditText? = null,
        required: Boolean = false
    ): TextView = TextView(context).apply {
        text = context.getString(
            if (required)
                R.string.customer_edit_required_label
            else
                R.string.customer_edit_optional_label,
            context.getString(labelRes)
        )
        textSize = InputText
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.delivery_control_navy))
        input?.let { setLabelFor(it.id) }
    }

    /**
     * The divider is full width and dp(1) tall. Its LayoutParams are set here, so addView in
     * createFlatForm keeps them.
     */
    private fun createDivider(): View = View(context).apply {
        setBackgroundColor(context.getColor(R.color.page_section_divider))
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            context.dp(1)
        )
    }

    /**
     * The integer values are passed through dp before use. InputText and HelpText are passed to
     * TextView.textSize, which reads them as sp. Several values equal the top-level CUSTOMER_EDIT
     * constants, for example FieldVerticalPadding equals CUSTOMER_EDIT_FIELD_VERTICAL_PADDING_DP.
     */
    private companion object {
        private const val TileInset = 4
        private const val FieldVerticalPadding = 13
        private const val LabelInputGap = 7
        private const val UnitWidth = 42
        private const val InputText = 13f
        private const val HelpText = 12f
    }
}
