/*
 * Shows a one-line, horizontally scrolling strip of customer-group tabs beside an icon. The
 * options come from submitCustomers, which derives them from a customer list, or from
 * submitOptions directly. Each submit replaces the options and resolves the selection against the
 * remembered preferred key, falling back to the all key. It shows the row only when at least two
 * groups other than "all" exist. Tapping a tab updates both keys, rebuilds the tabs and reports
 * the key through onGroupSelected. Each rebuild sets a flag that the next onLayout consumes to
 * scroll the selected tab into view once child positions are known.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.VisibleForTesting

import com.zendalia.deviceinfo.R

/**
 * A one-line horizontal selector for pending-delivery customer groups. The groups and
 * their counts come from the options submitted to it; the row stays hidden unless more
 * than one real group is present.
 */
internal class PendingDeliveryCustomerGroupRow(
    context: Context,
    private val onGroupSelected: (String) -> Unit,
    initialGroupKey: String = ALL_PENDING_DELIVERY_CUSTOMERS_KEY
) : FrameLayout(context) {
    /**
     * Holds one child per option, in the same order as options; revealSelectedOption relies on
     * this to map an option index to its view.
     */
    private val optionsHost = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private val horizontalScroll = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER; addView(optionsHost) }
    /**
     * preferredGroupKey keeps the user's choice even when a submit lacks that group, so it returns
     * if the group reappears. selectedGroupKey is the key actually in effect. The reveal flag
     * defers scrolling until the new children have been laid out.
     */
    private var options: List<PendingDeliveryCustomerGroupOption> = emptyList(); private var preferredGroupKey = initialGroupKey; private var selectedGroupKey = ALL_PENDING_DELIVERY_CUSTOMERS_KEY; private var revealSelectionAfterLayout = false

    /**
     * The row starts hidden until a submit finds enough groups to show.
     */
    init { visibility = GONE; setBackgroundColor(context.getColor(R.color.delivery_page_background)); setPadding(dp(8), dp(2), dp(8), dp(6)); addView(createRowContent(), LayoutParams(LayoutParams.MATCH_PARENT, dp(GROUP_ROW_HEIGHT_DP))) }

    fun getSelectedGroupKey(): String = selectedGroupKey

    private fun createRowContent(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12), 0, dp(7), 0); setBackgroundColor(context.getColor(R.color.card_background))
        addView(createGroupIcon(), LinearLayout.LayoutParams(dp(GROUP_ICON_WIDTH_DP), dp(GROUP_ICON_HEIGHT_DP)))
        addView(horizontalScroll, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply { marginStart = dp(ICON_OPTIONS_GAP_DP) })
    }

    private fun createGroupIcon(): ImageView = ImageView(context).apply {
        setImageResource(R.drawable.ic_customer_group_people); imageTintList = ColorStateList.valueOf(context.getColor(R.color.delivery_control_navy)); contentDescription = context.getString(R.string.delivery_pending_group_title)
    }

    /**
     * Builds the options with localized labels and returns the effective selected key, so a caller
     * can filter at once without waiting for onGroupSelected.
     */
    fun submitCustomers(customers: List<PendingDeliveryCustomer>): String {
        return submitOptions(pendingDeliveryCustomerGroupOptions(customers, context.getString(R.string.delivery_pending_group_all), context.getString(R.string.customer_category_ungrouped)))
    }

    @VisibleForTesting
    internal fun submitOptions(values: List<PendingDeliveryCustomerGroupOption>, selectedKey: String? = null): String {
        this.options = values
        // A null selectedKey keeps the earlier preference, while a non-null one replaces it for
        // this and later submits.
        selectedKey?.let { preferredGroupKey = it }
        selectedGroupKey = normalizedPendingDeliveryCustomerGroupKey(values, preferredGroupKey)
        // For example, [all, group:A] counts 1 and hides the row, while [all, group:A, ungrouped]
        // counts 2 and shows it. The selection is still resolved and returned while the row is
        // hidden.
        val hasUsableLocalGroups = options.count { it.key != ALL_PENDING_DELIVERY_CUSTOMERS_KEY } > 1
        visibility = if (hasUsableLocalGroups) VISIBLE else GONE
        if (hasUsableLocalGroups) renderOptions() else optionsHost.removeAllViews()
        contentDescription = if (hasUsableLocalGroups) context.getString(R.string.delivery_pending_group_row_accessibility) else null
        return selectedGroupKey
    }

    private fun renderOptions() {
        optionsHost.removeAllViews()
        // Only options after the first get a start margin, so the strip begins flush against its
        // start edge.
        options.forEachIndexed { index, option -> optionsHost.addView(createOptionView(option), LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(GROUP_OPTION_HEIGHT_DP)).apply { if (index > 0) marginStart = dp(GROUP_OPTION_GAP_DP) }) }
        // Scrolling here would read stale or zero child positions, because the new children have
        // not been measured yet.
        revealSelectionAfterLayout = true
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (revealSelectionAfterLayout) {
            // The flag is cleared before scrolling, so later layout passes do not keep snapping
            // back to the selected tab.
            revealSelectionAfterLayout = false
            revealSelectedOption()
        }
    }

    private fun revealSelectedOption() {
        val selectedIndex = options.indexOfFirst { it.key == selectedGroupKey }
        // If the key is absent, indexOfFirst gives -1 and getChildAt returns null, so nothing
        // scrolls.
        val selectedView = optionsHost.getChildAt(selectedIndex) ?: return
        // Scrolls only when the selected tab sticks out past either edge of the visible window.
        if (selectedView.left < horizontalScroll.scrollX || selectedView.right > horizontalScroll.scrollX + horizontalScroll.width) {
            // Centres the tab. For example, with left 300, tab width 100 and visible width 200, it
            // scrolls to 300 − 50 = 250. Tabs near the start clamp to 0.
            horizontalScroll.scrollTo((selectedView.left - (horizontalScroll.width - selectedView.width) / 2).coerceAtLeast(0), 0)
        }
    }

    private fun createOptionView(option: PendingDeliveryCustomerGroupOption): LinearLayout = LinearLayout(context).apply {
        // The selected look is fixed when the view is built, so a selection change needs
        // renderOptions to rebuild every tab.
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(dp(8), 0, dp(8), 0); background = BusinessVisualStyle.createClickableSurface(context, R.color.card_background, 0); contentDescription = context.getString(R.string.delivery_pending_group_option_accessibility, option.name, option.customerCount); isClickable = true; isFocusable = true; isSelected = option.key == selectedGroupKey
        setOnClickListener { selectOption(option.key) }
        // The label takes all height left over through its weight, which pushes the underline to
        // the bottom edge.
        addView(createOptionText(option), LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1f).apply { gravity = Gravity.CENTER_HORIZONTAL })
        addView(createSelectionUnderline(option.key == selectedGroupKey), LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(UNDERLINE_HEIGHT_DP)))
    }

    private fun createOptionText(option: PendingDeliveryCustomerGroupOption): TextView = TextView(context).apply {
        val selected = option.key == selectedGroupKey
        // Two spaces separate the name from its count, as in "A  4".
        text = "${option.name}  ${option.customerCount}"; textSize = 13f; maxLines = 1; gravity = Gravity.CENTER
        setTextColor(context.getColor(if (selected) R.color.accent else R.color.primary_text)); setTypeface(typeface, if (selected) Typeface.BOLD else Typeface.NORMAL)
    }
    /**
     * An unselected underline is painted in the card colour, so it blends in while still reserving
     * the same height.
     */
    private fun createSelectionUnderline(selected: Boolean): View = View(context).apply { setBackgroundColor(context.getColor(if (selected) R.color.accent else R.color.card_background)) }
    /**
     * Returns early only when both keys already match. If a fallback forced "all" while group A is
     * still preferred, tapping All stores "all" as the preference and notifies, so group A will
     * not come back later.
     */
    private fun selectOption(groupKey: String) { if (selectedGroupKey == groupKey && preferredGroupKey == groupKey) return; preferredGroupKey = groupKey; selectedGroupKey = groupKey; renderOptions(); onGroupSelected(groupKey) }

    private companion object {
        const val ICON_OPTIONS_GAP_DP = 10; const val GROUP_ICON_WIDTH_DP = 26; const val GROUP_ICON_HEIGHT_DP = 20; const val GROUP_OPTION_HEIGHT_DP = 36; const val GROUP_OPTION_GAP_DP = 5; const val GROUP_ROW_HEIGHT_DP = 46; const val UNDERLINE_HEIGHT_DP = 2
    }
}

/*
 * Turns pending-delivery customers into selector options and defines the key scheme shared by the
 * row, the customer filter and the selection fallback. A key is "all", "ungrouped" for a null
 * group ID, or "group:" plus the ID, so two groups with the same display name stay separate tabs.
 */
internal fun pendingDeliveryCustomerGroupOptions(
    customers: List<PendingDeliveryCustomer>,
    allLabel: String,
    ungroupedLabel: String
): List<PendingDeliveryCustomerGroupOption> {
    if (customers.isEmpty()) return emptyList()
    // A linked map keeps first-seen order, so tabs follow the order in which customers arrive.
    val localGroups = linkedMapOf<String, Pair<String, Int>>()
    customers.forEach { customer ->
        val groupKey = pendingDeliveryCustomerGroupKey(customer.customerGroupId)
        // Each customer overwrites the stored name, so the last customer in a group decides its
        // label. A blank or null name falls back to ungroupedLabel.
        val name = customer.customerGroupName?.takeIf { it.isNotBlank() } ?: ungroupedLabel
        val count = (localGroups[groupKey]?.second ?: 0) + 1
        localGroups[groupKey] = name to count
    }
    return buildList {
        // "all" always comes first with the total count. For example, customers in A, A and no
        // group give [all 3, group:A 2, ungrouped 1].
        add(PendingDeliveryCustomerGroupOption("all", allLabel, customers.size))
        localGroups.forEach { (key, value) -> add(PendingDeliveryCustomerGroupOption(key, value.first, value.second)) }
    }
}

internal const val ALL_PENDING_DELIVERY_CUSTOMERS_KEY = "all"

private const val UNGROUPED_PENDING_DELIVERY_CUSTOMERS_KEY = "ungrouped"
private const val PENDING_DELIVERY_CUSTOMER_GROUP_KEY_PREFIX = "group:"

private fun pendingDeliveryCustomerGroupKey(groupId: String?): String = if (groupId == null) UNGROUPED_PENDING_DELIVERY_CUSTOMERS_KEY else PENDING_DELIVERY_CUSTOMER_GROUP_KEY_PREFIX + groupId

/** Matches pending delivery customers by their group ID, not by its display name. */
internal fun PendingDeliveryCustomer.matchesPendingDeliveryCustomerGroup(groupKey: String): Boolean =
    groupKey == ALL_PENDING_DELIVERY_CUSTOMERS_KEY || pendingDeliveryCustomerGroupKey(customerGroupId) == groupKey

/** Falls back to all customers when the requested group is not among the options. */
internal fun normalizedPendingDeliveryCustomerGroupKey(
    options: List<PendingDeliveryCustomerGroupOption>,
    requestedGroupKey: String
): String = requestedGroupKey.takeIf { key -> options.any { it.key == key } } ?: ALL_PENDING_DELIVERY_CUSTOMERS_KEY
