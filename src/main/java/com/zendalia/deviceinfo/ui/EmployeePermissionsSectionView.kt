/*
 * Builds a scrollable, code-only screen that shows one employee's permission settings from an
 * optional configuration snapshot and hands every user action to the caller's callbacks. `init`
 * stacks the parts in a vertical root: an optional notice, a delivery card, a purchase card, a
 * store card, and an action card when editing is allowed. Each card is built from the shared
 * `toggleRow`, `scopeRow` and `actionRow` builders, which in turn use the small helpers `card`,
 * `row`, `divider`, `label`, `text`, `icon` and `full`. All inputs are read-only and are read only
 * while the view is built, so showing a changed configuration or submitting state needs a new
 * instance.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R

class EmployeePermissionsSectionView(
    context: Context,
    private val configuration: EmployeePermissionConfiguration?,
    private val canEdit: Boolean,
    private val employeeArchived: Boolean,
    private val submitting: Boolean,
    private val onToggle: (EmployeePermissionToggle, Boolean) -> Unit,
    private val onSelectScope: (EmployeePermissionScope) -> Unit,
    private val onTransfer: () -> Unit,
    private val onArchive: () -> Unit,
    private val onReinstate: () -> Unit = {}
) : ScrollView(context) {
    // True only when all four conditions hold. For example, canEdit true, not archived,
    // configuration present but submitting true gives false, so every toggle and scope row is
    // disabled while a submission is running.
    private val writable = canEdit && !employeeArchived && !submitting && configuration != null

    init {
        tag = "employee-permissions-content"
        clipToPadding = false
        setPadding(dp(8), dp(10), dp(8), dp(16))
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        // The notice appears only for a missing configuration or an archived employee. Whether it
        // was added decides the delivery card's top gap on the next line: 10 after the notice, 0
        // when the card comes first.
        if (configuration == null || employeeArchived) root.addView(notice(), full(0))
        root.addView(businessCard(delivery = true), full(if (root.childCount == 0) 0 else 10))
        root.addView(businessCard(delivery = false), full(10))
        root.addView(storeCard(), full(10))
        if (canEdit) root.addView(employeeActions(), full(10))
        addView(root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }
    // Branch order matters: archived wins over everything. The notice is only added for a null
    // configuration or an archived employee, so the owner-only and loading texts appear only when
    // the configuration is null.
    private fun notice() = label(when {employeeArchived -> R.string.employee_permissions_archived
        !canEdit -> R.string.employee_permissions_owner_only
        submitting -> R.string.employee_permissions_loading
        else -> R.string.employee_permissions_unavailable
    }, 13f, color = R.color.secondary_text).apply {
            tag = "employee-permissions-notice"
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = BusinessVisualStyle.createSurface(context, R.color.message_info_background, 8)
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }

    // Builds the delivery or purchase card: a heading toggle, then either a locked hint (when off)
    // or a divider, then scope rows for groups and for customers. The counts are the sizes of the
    // matching id lists, and a null configuration passes null counts.
    private fun businessCard(delivery: Boolean): LinearLayout {
        val card = card()
        // Comparing with `== true` turns a null configuration into false, so a missing snapshot
        // shows the section as switched off.
        val enabled = if (delivery) configuration?.deliveryEnabled == true
        else configuration?.purchaseEnabled == true
        val toggle = if (delivery) EmployeePermissionToggle.DELIVERY
        else EmployeePermissionToggle.PURCHASE
        card.tag = "employee-permission-card:$toggle"
        card.addView(toggleRow(
            if (delivery) R.string.employee_permissions_delivery
            else R.string.employee_permissions_purchase,
            toggle,
            enabled,
            interactive = writable,
            heading = true
        ), full())
        // The locked hint takes the divider's place, so a disabled section shows the hint between
        // the heading and its scope rows.
        if (!enabled) card.addView(lockedHint(), full())
        else divider(card)
        card.addView(scopeRow(
            if (delivery) EmployeePermissionScope.DELIVERY_GROUPS
            else EmployeePermissionScope.PURCHASE_GROUPS,
            if (delivery) R.string.employee_permissions_delivery_groups
            else R.string.employee_permissions_purchase_groups,
            if (delivery) configuration?.deliveryGroupIds?.size
            else configuration?.purchaseGroupIds?.size,
            R.string.employee_permissions_group_count,
            parentEnabled = enabled
        ), full())
        divider(card)
        card.addView(scopeRow(
            if (delivery) EmployeePermissionScope.DELIVERY_CUSTOMERS
            else EmployeePermissionScope.PURCHASE_CUSTOMERS,
            if (delivery) R.string.employee_permissions_delivery_customers
            else R.string.employee_permissions_purchase_customers,
            if (delivery) configuration?.deliveryCustomerIds?.size
            else configuration?.purchaseCustomerIds?.size,
            R.string.employee_permissions_customer_count,
            parentEnabled = enabled
        ), full())
        return card
    }

    private fun storeCard(): LinearLayout {
        val card = card()
        card.tag = "employee-permission-card:STORE"
        // Gates the four sub-toggles below. With the store off, they render off, disabled and
        // muted whatever their own stored flags say.
        val storeEnabled = configuration?.storeEnabled == true
        card.addView(toggleRow(
            R.string.employee_permissions_store,
            EmployeePermissionToggle.STORE,
            storeEnabled,
            interactive = writable,
            heading = true
        ), full())
        // Same hint-or-divider choice as the business cards.
        if (!storeEnabled) card.addView(lockedHint(), full()) else divider(card)
        listOf(
            Triple(R.string.employee_permissions_employee_management,
                EmployeePermissionToggle.EMPLOYEE_MANAGEMENT,
                configuration?.employeeManagement == true),
            Triple(R.string.employee_permissions_payment_management,
                EmployeePermissionToggle.PAYMENT_MANAGEMENT,
                configuration?.paymentManagement == true),
            Triple(R.string.employee_permissions_stocktaking,
                EmployeePermissionToggle.STOCKTAKING,
                configuration?.stocktaking == true),
            Triple(R.string.employee_permissions_customer_finance_edit,
                EmployeePermissionToggle.CUSTOMER_FINANCE_EDIT,
                configuration?.customerFinanceEdit == true)
        ).forEachIndexed { index, (title, toggle, enabled) ->
            if (index > 0) divider(card)
            // `configured` combines both flags. For example, store off with stocktaking true shows
            // the stocktaking switch off, and it stays non-interactive even when `writable` is
            // true. Each row after the first gets a divider before it, because the first follows
            // the heading's hint or divider.
            card.addView(toggleRow(title,
                toggle,
                configured = storeEnabled && enabled,
                interactive = writable && storeEnabled,
                muted = !storeEnabled
            ), full())
        }
        return card
    }

    private fun toggleRow(
        titleRes: Int,
        toggle: EmployeePermissionToggle,
        configured: Boolean,
        interactive: Boolean,
        heading: Boolean = false,
        muted: Boolean = false
    ) = row(horizontalPadding = if (heading) 14 else 24).apply {
        tag = "employee-permission-row:$toggle"
        val title = label(
            titleRes,
            if (heading) 16f else 14f,
            bold = heading,
            color = if (muted) R.color.secondary_text else R.color.primary_text
        )
        // Only the customer-finance toggle wraps its title in a column with an extra hint line.
        // The title, or that column, takes all remaining width through weight 1.
        addView(if (toggle == EmployeePermissionToggle.CUSTOMER_FINANCE_EDIT) {
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(title, full())
                addView(label(
                    R.string.employee_permissions_customer_finance_edit_hint,
                    12f,
                    color = R.color.secondary_text
                ), full(4))
            }
        } else title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The status text appears only on a heading row that is off. It reads "unavailable" when
        // there is no configuration and "disabled" otherwise.
        if (heading && !configured) addView(label(
            if (configuration == null) R.string.employee_permissions_unavailable_short
            else R.string.employee_permissions_disabled, 12f, color = R.color.secondary_text
        ), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            marginStart = dp(6); marginEnd = dp(4)
        })
        // The switch starts from `configured`, and its callback passes this row's toggle and the
        // new checked value to `onToggle`. This class keeps no state of its own and does not
        // redraw on toggle.
        val toggleSwitch = EmployeePermissionSnapshotSwitch(context, configured) { checked ->
            onToggle(toggle, checked)
        }.apply {
            tag = "employee-permission-toggle:$toggle"
            showText = false
            // The switch carries the row title as its accessible label, because the row itself is
            // hidden from accessibility further down.
            contentDescription = context.getString(titleRes)
            minimumHeight = dp(48)
            minimumWidth = dp(48)
            switchMinWidth = dp(42)
            splitTrack = false
            thumbDrawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(context.getColor(R.color.card_background))
                setSize(dp(22), dp(22))
            }
            // The track is a pill in the accent color when checked and in the border color
            // otherwise. The tint list set below maps the same two states to the same colors.
            trackDrawable = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_checked), switchTrack(R.color.accent))
                addState(intArrayOf(), switchTrack(R.color.dialog_secondary_border))
            }
            isEnabled = interactive
            thumbTintList = ColorStateList.valueOf(context.getColor(R.color.card_background))
            trackTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(context.getColor(R.color.accent), context.getColor(R.color.dialog_secondary_border))
            )
            // The dimming uses the global conditions plus `muted`, not `interactive`. For example,
            // an editable screen with the store off still dims the store sub-toggles to 0.55
            // because they are muted.
            alpha = if (canEdit && !employeeArchived && !submitting && !muted && configuration != null) 1f else .55f
        }
        addView(toggleSwitch, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { marginStart = dp(6) })
        // The row gets a clickable background and click listener only when interactive, and a
        // disabled row keeps its plain look.
        isEnabled = interactive
        if (interactive) {
            background = BusinessVisualStyle.createClickableSurface(
                context,
                R.color.card_background,
                cornerRadiusDp = if (heading) 8 else 0
            )
            // Tapping anywhere on the row flips the switch
            setOnClickListener { toggleSwitch.performClick() }
        }
        // Hides the row container from accessibility services so they reach the labelled switch
        // rather than a second copy of the same action.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private fun scopeRow(
        scope: EmployeePermissionScope,
        titleRes: Int,
        count: Int?,
        countRes: Int,
        parentEnabled: Boolean
    ) = row(horizontalPadding = 24).apply {
        tag = "employee-permission-scope:$scope"
        // A scope row opens only when the whole screen is writable and its parent section is on.
        val scopeEnabled = writable && parentEnabled
        addView(label(
            titleRes,
            14f,
            color = if (parentEnabled) R.color.primary_text else R.color.secondary_text
        ), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The count summary needs both an enabled parent and a non-null count, so a null
        // configuration always falls to the locked description.
        if (parentEnabled && count != null) {
            // `countRes` is formatted with the list size. For example, three delivery group ids
            // pass 3 into the group-count string.
            val summary = context.getString(countRes, count)
            addView(text(
                summary,
                14f,
                color = if (scopeEnabled) R.color.accent else R.color.secondary_text
            ), LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginStart = dp(8) })
            // The accessible description combines the title and the count summary, so a screen
            // reader announces both together.
            contentDescription = context.getString(
                R.string.employee_permissions_scope_description, context.getString(titleRes), summary
            )
        } else contentDescription = context.getString(
            R.string.employee_permissions_scope_locked_description, context.getString(titleRes)
        )
        // The chevron, clickable background and listener are added only for an openable scope.
        // Disabled scope rows are also made non-focusable below.
        if (scopeEnabled) {
            addView(icon(R.drawable.ic_navigation_chevron_right, R.color.accent),
                LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginStart = dp(6) })
            background = BusinessVisualStyle.createClickableSurface(context, R.color.card_background, cornerRadiusDp = 0)
            setOnClickListener { onSelectScope(scope) }
        }
        isEnabled = scopeEnabled
        isFocusable = scopeEnabled
    }

    // A full-width strip with a lock icon and one line of text, shown in place of a divider when a
    // section is off. The text reads "unavailable" when there is no configuration and "locked"
    // otherwise.
    private fun lockedHint() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(32)
        setPadding(dp(14), dp(5), dp(14), dp(5))
        setBackgroundColor(context.getColor(R.color.screen_background))
        addView(icon(android.R.drawable.ic_lock_lock, R.color.secondary_text),
            LinearLayout.LayoutParams(dp(16), dp(16)))
        addView(label(if (configuration == null) R.string.employee_permissions_unavailable_short
        else R.string.employee_permissions_locked,
            12f,
            color = R.color.secondary_text
        ), LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
        ).apply { marginStart = dp(7) })
    }

    // For an archived employee, only the reinstate row is shown. Otherwise the card shows
    // transfer, which needs `writable`, and archive, which is blocked only while submitting and so
    // stays usable with a null configuration.
    private fun employeeActions() = card().apply {
        tag = "employee-permission-actions"
        if (employeeArchived) {
            addView(actionRow(
                R.string.employee_permissions_reinstate,
                R.string.employee_permissions_reinstate_hint,
                R.drawable.ic_payment_view_switch,
                R.color.accent,
                "employee-permission-reinstate",
                interactive = !submitting,
                onReinstate
            ), full())
            // This leaves only the `apply` lambda, so the card is still returned with the single
            // reinstate row.
            return@apply
        }
        // The transfer hint switches to an "unavailable" message when the configuration is
        // missing.
        addView(actionRow(R.string.employee_permissions_transfer,
            if (configuration == null) R.string.employee_permissions_transfer_unavailable
            else R.string.employee_permissions_transfer_hint,
            R.drawable.ic_payment_view_switch,
            R.color.accent,
            "employee-permission-transfer",
            interactive = writable,
            onTransfer
        ), full())
        divider(this)
        addView(actionRow(R.string.employee_permissions_archive,
            R.string.employee_permissions_archive_hint,
            R.drawable.ic_customer_record,
            R.color.action_stop,
            "employee-permission-archive",
            interactive = !submitting,
            onArchive
        ), full())
    }

    // Lays out an icon, a title-and-message column and a trailing chevron. The accent or warning
    // color from `colorRes` is used only when interactive, and grey otherwise.
    private fun actionRow(
        titleRes: Int,
        messageRes: Int,
        iconRes: Int,
        colorRes: Int,
        viewTag: String,
        interactive: Boolean,
        onClick: () -> Unit
    ) = row(horizontalPadding = 14).apply {
        // This overrides the padding set by `row`, giving 12dp vertical padding instead of 4.
        tag = viewTag; setPadding(dp(14), dp(12), dp(14), dp(12))
        addView(icon(iconRes, if (interactive) colorRes else R.color.secondary_text),
            LinearLayout.LayoutParams(dp(26), dp(26)))
        val copy = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(label(
                titleRes,
                16f,
                bold = true,
                color = if (interactive) colorRes else R.color.secondary_text
            ), full())
            addView(label(messageRes, 12f, color = R.color.secondary_text), full(4))
        }
        addView(copy, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            .apply { marginStart = dp(12); marginEnd = dp(8) })
        addView(icon(R.drawable.ic_navigation_chevron_right, R.color.secondary_text),
            LinearLayout.LayoutParams(dp(18), dp(18)))
        // Joins the title and message into one accessible description for the whole row.
        contentDescription = context.getString(titleRes) + "，" + context.getString(messageRes)
        isEnabled = interactive
        isFocusable = interactive
        if (interactive) {
            background = BusinessVisualStyle.createClickableSurface(context, R.color.card_background, cornerRadiusDp = 8)
            setOnClickListener { onClick() }
        }
    }

    // `clipToOutline` clips child backgrounds, such as clickable surfaces and the locked hint
    // strip, to the card background's outline.
    private fun card() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL; setPadding(0, dp(2), 0, dp(2))
        background = BusinessVisualStyle.createSurface(context, R.color.card_background, 8, R.color.delivery_card_border)
        clipToOutline = true
    }

    // The 48dp minimum height gives every row a standard touch target. Only the start padding
    // varies, and the end padding is always 14.
    private fun row(horizontalPadding: Int) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(48)
        setPadding(dp(horizontalPadding), dp(4), dp(14), dp(4))
    }

    // A 1dp line inset 14 on each side, matching the card rows' end padding.
    private fun divider(parent: LinearLayout) {
        parent.addView(View(context).apply { setBackgroundColor(context.getColor(R.color.delivery_card_border)) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1))
                .apply { marginStart = dp(14); marginEnd = dp(14) })
    }

    // Icons are decorative, so they are tinted and hidden from accessibility, and the row's
    // description speaks for them.
    private fun icon(drawable: Int, tint: Int) = ImageView(context).apply {
        setImageResource(drawable)
        setColorFilter(context.getColor(tint))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    // A 26-high pill whose 13 corner radius is half its height, giving fully rounded ends. It is
    // 42 wide to match `switchMinWidth`.
    private fun switchTrack(color: Int) = GradientDrawable().apply {
        cornerRadius = dp(13).toFloat(); setColor(context.getColor(color)); setSize(dp(42), dp(26))
    }

    private fun label(
        resource: Int,
        size: Float,
        bold: Boolean = false,
        color: Int = R.color.primary_text
    ) = text(context.getString(resource), size, bold, color)

    private fun text(value: String, size: Float, bold: Boolean = false, color: Int = R.color.primary_text) = TextView(context).apply {
        text = value; textSize = size; setTextColor(context.getColor(color))
        // Bold is applied on top of the view's current typeface rather than replacing the font
        // family.
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    // Full-width, wrap-height params with `gap` as the top margin. For example, `full(10)` spaces
    // the cards apart and `full(4)` separates a title from its hint.
    private fun full(gap: Int = 0) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(gap) }
}
