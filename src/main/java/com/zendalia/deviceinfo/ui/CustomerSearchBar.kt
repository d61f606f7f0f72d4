/*
 * The search field above customer lists: a search icon and a one-line input on a rounded surface.
 * Every change of the text is handed to onSearch; clearQuery empties the field, which reports the
 * empty query the same way.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

/**
 * Receives the query already trimmed, so typing "  tea " reports "tea" and a field of only spaces
 * reports an empty query; hintRes replaces the default hint for other lists.
 */
class CustomerSearchBar(
    context: Context,
    @StringRes hintRes: Int = R.string.customer_search_hint,
    onSearch: (String) -> Unit,
) : LinearLayout(context) {
    private val input = EditText(context).apply {
        setHint(hintRes)
        textSize = 15f
        isSingleLine = true
        imeOptions = EditorInfo.IME_ACTION_SEARCH
        // Dropping the EditText's own background and padding lets the rounded surface of the bar
        // show through and keeps the text in line with the icon.
        background = null
        setPadding(0, 0, 0, 0)
        setTextColor(context.getColor(R.color.primary_text))
        setHintTextColor(context.getColor(R.color.secondary_text))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // A null Editable is reported as an empty query, like a cleared field.
            override fun afterTextChanged(s: Editable?) = onSearch(s?.toString().orEmpty().trim())
        })
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(12), 0, dp(12), 0)
        minimumHeight = dp(44)
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 8, R.color.delivery_card_border)
        addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_customer_search)
            imageTintList = ColorStateList.valueOf(context.getColor(R.color.secondary_text))
        }, LayoutParams(dp(18), dp(18)))
        // Zero width with weight 1 gives the input all of the row left after the 18dp icon and its
        // 8dp gap.
        addView(input, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(8) })
    }

    /**
     * The empty query is reported from setText before focus leaves the field.
     */
    fun clearQuery() {
        input.setText("")
        input.clearFocus()
    }
}
