/*
 * Builds the header views of the customer page's screens. The directory lists, per readable
 * business type, an "all customers" and a "today" section; each section folds open to its groups
 * with their counts, and a tap on a group enters it. The group overview shows the open group's
 * name, count, responsibility and description; the sort bar offers the sort modes of the group
 * screen, with the active one marked and its direction shown. Counts are null while unknown and
 * then show "—".
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.zendalia.deviceinfo.R

/**
 * Builds a vertical column with the totals row first. Then, for each readable type in order, it
 * adds two section cards: the all-customers card (todayOnly false) and then the today card. For
 * example, two readable types give four cards: type1-all, type1-today, type2-all, type2-today.
 * Each card gets that type's categories from groupState and its own count map. expandedSections is
 * handed to every card and changed in place when a header is tapped, so passing the same set into
 * a rebuild keeps the same sections open.
 */
internal fun createCustomerDirectory(
    context: Context,
    readableTypes: List<CustomerBusinessType>,
    groupState: CustomerGroupManagementState,
    counts: (CustomerDirectorySection) -> Map<String, Int>?,
    expandedSections: MutableSet<CustomerDirectorySection>,
    onEnterGroup: (CustomerDirectorySection, String) -> Unit
): View = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    tag = "customer-directory"
    // One line of totals over all readable types, for everything and for today's tasks.
    addView(LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        // Each CustomerDirectoryScope entry gets an equal-weight column (width 0, weight 1), so
        // the row splits evenly between the scopes. A null total shows "—".
        CustomerDirectoryScope.entries.forEach { scope ->
            val total = customerDirectoryScopeCount(readableTypes, scope, counts)
            addView(
                context.customerBrowseTitle(context.getString(scope.labelRes), total?.toString() ?: "—", 15f),
                LinearLayout.LayoutParams(0, -2, 1f)
            )
        }
        setPadding(dp(context, 12), dp(context, 4), dp(context, 12), dp(context, 4))
    })
    readableTypes.forEach { type ->
        listOf(false, true).forEach { todayOnly ->
            val section = CustomerDirectorySection.forType(type, todayOnly)
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The 8dp top margin also separates the
            // first card from the totals row.
            addView(
                directorySection(context, section, groupState.toCustomerCategories(context, type), counts(section), expandedSections, onEnterGroup),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(context, 8) }
            )
        }
    }
}

/**
 * A card with a tappable header and a foldable body of group rows. The body starts open only if
 * the section is in expandedSections. A tap on the header flips the body and adds or removes the
 * section in that set. A null counts map shows "—" for every count in the card.
 */
private fun directorySection(
    context: Context,
    section: CustomerDirectorySection,
    categories: List<CustomerCategory>,
    counts: Map<String, Int>?,
    expandedSections: MutableSet<CustomerDirectorySection>,
    onEnterGroup: (CustomerDirectorySection, String) -> Unit
): View = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    tag = "customer-directory-${section.name.lowercase()}"
    // The same tint colours the header icon and the header title. Today sections use their own
    // foreground colour; the others use navy.
    val tint = if (section.todayOnly) R.color.customer_directory_today_foreground else R.color.delivery_control_navy
    background = BusinessVisualStyle.createSurface(
        context,
        if (section.todayOnly) R.color.customer_directory_today_background else R.color.card_background,
        8,
        R.color.customer_category_panel_border
    )
    // The body is built before the header because renderChevron and the header's click listener
    // both read its visibility.
    val body = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        isVisible = section in expandedSections
        // Each row is preceded by a 1dp divider, so the first row is also separated from the
        // header. A row's count is looked up by categoryId; a missing key shows "—".
        categories.forEach { category ->
            addView(View(context).apply {
                setBackgroundColor(context.getColor(R.color.customer_category_panel_border))
            }, LinearLayout.LayoutParams(-1, dp(context, 1)))
            addView(categoryRow(context, category, counts?.get(category.categoryId)) {
                onEnterGroup(section, category.categoryId)
            })
        }
    }
    val chevron = TextView(context)
    // Rotates the trailing chevron 90 degrees while the body is open and 0 while it is closed. It
    // runs after every toggle and once at the end of setup.
    fun renderChevron() {
        chevron.setCompoundDrawablesRelative(null, null, context.customerBrowseChevron(if (body.isVisible) 90f else 0f), null)
    }
    addView(LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(context, 52)
        setPadding(dp(context, 12), dp(context, 6), dp(context, 8), dp(context, 6))
        isClickable = true
        // Today sections get no header surface, so the card's today fill shows through. All other
        // sections get a clickable card surface.
        background = BusinessVisualStyle.createClickableSurface(context, R.color.card_background, 8).takeUnless { section.todayOnly }
        contentDescription = context.getString(section.labelRes)
        addView(TextView(context).apply {
            setCompoundDrawablesRelative(context.customerBrowseIcon(customerBrowseTypeIcon(section.type), 22, tint), null, null, null)
        })
        // The header count is the map's entry under ALL_CUSTOMER_CATEGORY_ID. It is read as is,
        // not summed from the group rows.
        addView(
            context.customerBrowseTitle(
                context.getString(section.labelRes),
                counts?.get(ALL_CUSTOMER_CATEGORY_ID)?.toString() ?: "—"
            ).apply { setTextColor(context.getColor(tint)) },
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(context, 8) }
        )
        addView(chevron)
        setOnClickListener {
            body.isVisible = !body.isVisible
            // Toggling adds or removes the section in the caller's set, so the open state outlives
            // this view.
            if (body.isVisible) expandedSections += section else expandedSections -= section
            renderChevron()
        }
    })
    // The body is added after the header so that it unfolds below it.
    addView(body, LinearLayout.LayoutParams(-1, -2))
    // Draws the chevron for the starting visibility that was taken from expandedSections.
    renderChevron()
}

/**
 * The whole row is the tap target. The group title takes the remaining width, followed by the
 * count text and an unrotated chevron. A null count shows "—" inside the customer_browse_count
 * string.
 */
private fun categoryRow(context: Context, category: CustomerCategory, count: Int?, onClick: () -> Unit): View =
    LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        tag = "customer-directory-group-${category.categoryId}"
        minimumHeight = dp(context, 48)
        setPadding(dp(context, 16), dp(context, 6), dp(context, 8), dp(context, 6))
        background = BusinessVisualStyle.createClickableSurface(context, R.color.card_background, 0)
        setOnClickListener { onClick() }
        addView(context.customerSubgroupTitle(category), LinearLayout.LayoutParams(0, -2, 1f))
        addView(customerText(context, context.getString(R.string.customer_browse_count, count?.toString() ?: "—"), 13f).apply {
            setTextColor(context.getColor(R.color.secondary_text))
        })
        addView(TextView(context).apply {
            setCompoundDrawablesRelative(null, null, context.customerBrowseChevron(), null)
        })
    }

/**
 * count arrives already formatted and is shown unchanged. The top row holds the type icon, the
 * group name with its count, and a pill with the section label. A responsibility line follows only
 * when customerSubgroupResponsibility returns names. The description follows only when it is not
 * blank.
 */
internal fun createCustomerGroupOverview(
    context: Context,
    browse: CustomerBrowseState,
    category: CustomerCategory,
    count: String
): View = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    tag = "customer-group-overview"
    setPadding(dp(context, 4), dp(context, 4), dp(context, 4), dp(context, 4))
    addView(LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(TextView(context).apply {
            setCompoundDrawablesRelative(context.customerBrowseIcon(customerBrowseTypeIcon(browse.type), 24), null, null, null)
        })
        addView(context.customerBrowseTitle(category.name, count, 20f), LinearLayout.LayoutParams(0, -2, 1f).apply {
            marginStart = dp(context, 8)
        })
        addView(customerText(context, context.getString(browse.section.labelRes), 12f).apply {
            setTextColor(context.getColor(R.color.customer_statistics_category_text))
            setPadding(dp(context, 8), dp(context, 3), dp(context, 8), dp(context, 3))
            background = BusinessVisualStyle.createSurface(context, R.color.customer_statistics_category_background, 10)
        })
    })
    context.customerSubgroupResponsibility(category)?.let { names ->
        addView(customerText(context, "负责：$names", 13f).apply {
            setTextColor(context.getColor(R.color.secondary_text))
            setPadding(0, dp(context, 4), 0, 0)
        })
    }
    if (category.description.isNotBlank()) {
        addView(CustomerDescriptionView(context, category.description), LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(context, 4)
        })
    }
}

/**
 * A "sort" label comes first, then one equal-width, 40dp-tall button per CustomerSortMode in entry
 * order. Only the mode equal to browse.sort is drawn in the accent colour with a direction icon
 * and a direction suffix in its content description. Every button, the active one included, just
 * calls onSelect with its mode; the caller decides what selecting a mode does to the direction.
 */
internal fun createCustomerGroupSortBar(
    context: Context,
    browse: CustomerBrowseState,
    onSelect: (CustomerSortMode) -> Unit
): View = LinearLayout(context).apply {
    gravity = Gravity.CENTER_VERTICAL
    tag = "customer-group-sort"
    background = BusinessVisualStyle.createSurface(context, R.color.card_background, 5, R.color.delivery_card_border)
    setPadding(dp(context, 8), dp(context, 4), dp(context, 8), dp(context, 4))
    addView(customerText(context, context.getString(R.string.customer_sort_title), 12f).apply {
        setTextColor(context.getColor(R.color.secondary_text))
        setCompoundDrawablesRelative(context.customerBrowseIcon(R.drawable.ic_customer_sort, 16, R.color.secondary_text), null, null, null)
        compoundDrawablePadding = dp(context, 4)
        setPadding(0, 0, dp(context, 6), 0)
    })
    CustomerSortMode.entries.forEach { mode ->
        val active = browse.sort == mode
        addView(customerAction(context, context.getString(mode.labelRes)) { onSelect(mode) }.apply {
            tag = "customer-group-sort-${mode.name.lowercase()}"
            textSize = 12f
            maxLines = 1
            includeFontPadding = false
            setPadding(dp(context, 2), 0, dp(context, 2), 0)
            // Clearing the surface set by customerAction makes the sort buttons read as plain text
            // within the bar.
            background = null
            setTextColor(context.getColor(if (active) R.color.accent else R.color.delivery_control_navy))
            if (active) {
                contentDescription = text.toString() + context.getString(
                    if (browse.ascending) R.string.customer_sort_direction_ascending else R.string.customer_sort_direction_descending
                )
                setCompoundDrawablesRelative(
                    null, null,
                    context.customerBrowseIcon(
                        if (browse.ascending) R.drawable.ic_customer_sort_ascending else R.drawable.ic_customer_sort, 14, R.color.accent
                    ),
                    null
                )
            }
        }, LinearLayout.LayoutParams(0, dp(context, 40), 1f))
    }
}
