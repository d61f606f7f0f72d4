/*
 * Builds the centered text shown when a customer list is empty, using a no-results message while a
 * search query is active and an empty-category message otherwise.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import com.zendalia.deviceinfo.R

object CustomerEmptyStateView {
    fun create(context: Context, hasSearchQuery: Boolean): TextView =
        TextView(context).apply {
            setText(
                if (hasSearchQuery) R.string.customer_search_no_results
                else R.string.customer_empty_category
            )
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(context.getColor(R.color.secondary_text))
            // Mirrors the visible text so screen readers announce the same message.
            contentDescription = text
        }
}
