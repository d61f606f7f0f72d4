/*
 * Turns a header and a content view into a collapsible section. It adds a chevron to the header,
 * tags both views by key, starts collapsed and toggles the content when the header is tapped.
 * updateExpandedState runs once during setup and after every toggle. It keeps the chevron's
 * rotation and the header's spoken description in step with whether the content is visible.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.zendalia.deviceinfo.R

class DeliveryHandoverDisclosureView(
    context: Context,
    key: String,
    title: String,
    header: LinearLayout,
    content: View
) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        val ui = DeliveryHandoverUi(context)
        val chevron = ImageView(context).apply {
            setImageResource(R.drawable.ic_completed_collection_chevron)
            setColorFilter(context.getColor(R.color.accent))
            rotation = 90f
            // The chevron is hidden from accessibility because the header's description already
            // says whether the section is expanded.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        header.addView(
            chevron,
            LinearLayout.LayoutParams(ui.dp(13), ui.dp(13)).apply { marginStart = ui.dp(7) }
        )
        // Both tags come from key, so each section needs a distinct key to be found by tag.
        header.tag = "delivery.handover.$key.toggle"
        header.isClickable = true
        header.isFocusable = true
        content.tag = "delivery.handover.$key.details"
        content.visibility = GONE
        // The label is read before updateExpandedState overwrites the header's contentDescription;
        // it falls back to the title when blank.
        val label = ui.description(header).ifBlank { title }
        header.setOnClickListener {
            content.visibility = if (content.visibility == VISIBLE) GONE else VISIBLE
            updateExpandedState(content, chevron, header, label, context)
        }
        addView(header, ui.full())
        addView(content, ui.full())
        // This first call matches the collapsed start: the chevron is at 90° and the description
        // offers to expand.
        updateExpandedState(content, chevron, header, label, context)
    }

    private fun updateExpandedState(
        details: View,
        chevron: ImageView,
        header: LinearLayout,
        label: String,
        context: Context
    ) {
        val expanded = details.visibility == VISIBLE
        // The chevron is at 90° when collapsed and 270° when expanded.
        chevron.rotation = if (expanded) 270f else 90f
        // The description joins the label, a full-width comma and the collapse or expand string.
        header.contentDescription = "$label，" + context.getString(
            if (expanded) R.string.delivery_closing_collapse else R.string.delivery_closing_expand
        )
    }
}
