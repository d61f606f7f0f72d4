/*
 * A floating bottom bar that shows one tab per granted AppPermission, always in the fixed order
 * delivery, purchase, store, customer, admin. submitPermissions filters that list and settles the
 * selection. select changes the selection and notifies the listener. Both rebuild every tab view
 * from scratch through renderVisibleItems. Every visibility change, including the one made while
 * rendering, is sent to CustomerMainMenuMotion, which applies it through applyMenuVisibility.
 * Touches outside any clipBounds fall through to the views beneath.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.navigation.AppPermission

class LiquidGlassBottomNavigation(context: Context) : FrameLayout(context) {

    private val menuContainer = LinearLayout(context)
    private val allItems = createNavigationItems()
    /**
     * The motion object gets applyMenuVisibility so it can change visibility without going back
     * through the overridden setVisibility.
     */
    private val customerMenuMotion = CustomerMainMenuMotion(this, ::applyMenuVisibility)

    private var grantedPermissions: Set<AppPermission> = emptySet()
    /**
     * This is null when no tab is visible.
     */
    private var selectedPermission: AppPermission? = null
    private var selectionListener: ((NavigationItem) -> Unit)? = null

    init {
        setPadding(dp(3), dp(3), dp(3), dp(3))
        background = createLiquidGlassBackground()
        elevation = dp(14).toFloat()
        // With clipping to padding turned off, children may draw into the padding.
        clipToPadding = false

        menuContainer.apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        addView(
            menuContainer,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        )
    }

    internal fun setCustomerMenuState(state: CustomerBottomMenuState) {
        customerMenuMotion.update(state)
    }

    /**
     * Callers never change visibility directly. The request goes to the motion object, and only
     * its callback reaches super.setVisibility.
     */
    override fun setVisibility(visibility: Int) {
        customerMenuMotion.setRequestedVisibility(visibility)
    }

    private fun applyMenuVisibility(visibility: Int) {
        super.setVisibility(visibility)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val clipBounds = clipBounds
        // When clipBounds are set, touches outside them return false so they reach whatever lies
        // beneath the clipped bar.
        if (clipBounds != null && !clipBounds.contains(event.x.toInt(), event.y.toInt())) {
            return false
        }

        return super.dispatchTouchEvent(event)
    }

    fun submitPermissions(
        permissions: Set<AppPermission>,
        preferredSelection: AppPermission? = selectedPermission
    ) {
        grantedPermissions = permissions
        val visibleItems = allItems.filter { it.permission in grantedPermissions }
        // For example, with STORE selected and new permissions {DELIVERY, CUSTOMER}, STORE is no
        // longer visible, so DELIVERY becomes selected as the first visible tab. An empty set
        // gives null and hides the bar. The listener is never called here.
        if (preferredSelection != null &&
            visibleItems.any { it.permission == preferredSelection }
        ) {
            selectedPermission = preferredSelection
            renderVisibleItems(visibleItems)
        } else {
            selectedPermission = visibleItems.firstOrNull()?.permission
            renderVisibleItems(visibleItems)
        }
    }

    fun setOnItemSelectedListener(listener: (NavigationItem) -> Unit) {
        selectionListener = listener
    }

    fun select(permission: AppPermission, notifyReselection: Boolean = true) {
        // Passing notifyReselection = false skips a tap on the tab that is already selected.
        // Otherwise re-selecting re-renders the bar and notifies the listener again.
        if (!notifyReselection && selectedPermission == permission) {
            return
        }
        val targetItem = allItems.find {
            it.permission == permission && it.permission in grantedPermissions
        } ?: return
        selectedPermission = permission
        val visibleItems = allItems.filter { it.permission in grantedPermissions }
        renderVisibleItems(visibleItems)
        selectionListener?.invoke(targetItem)
    }

    private fun createNavigationItems(): List<NavigationItem> {
        return listOf(
            NavigationItem(
                AppPermission.DELIVERY,
                context.getString(R.string.menu_delivery),
                R.drawable.ic_delivery
            ),
            NavigationItem(
                AppPermission.PURCHASE,
                context.getString(R.string.menu_purchase),
                R.drawable.ic_purchase
            ),
            NavigationItem(
                AppPermission.STORE,
                context.getString(R.string.menu_store),
                R.drawable.ic_store
            ),
            NavigationItem(
                AppPermission.CUSTOMER,
                context.getString(R.string.menu_customer),
                R.drawable.ic_customer
            ),
            NavigationItem(
                AppPermission.ADMIN,
                context.getString(R.string.menu_admin),
                R.drawable.ic_admin
            )
        )
    }

    private fun renderVisibleItems(visibleItems: List<NavigationItem>) {
        menuContainer.removeAllViews()
        // This goes through the overridden setVisibility, so the motion object decides when the
        // change takes effect.
        visibility = if (visibleItems.isEmpty()) View.GONE else View.VISIBLE
        visibleItems.forEach { item ->
            val isSelected = item.permission == selectedPermission
            menuContainer.addView(
                createMenuItemView(item, isSelected),
                LinearLayout.LayoutParams(0, dp(64), 1f)
            )
        }
    }

    private fun createMenuItemView(
        item: NavigationItem,
        selected: Boolean
    ): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            contentDescription = item.label
            setPadding(dp(4), dp(7), dp(4), dp(6))
            background = if (selected) createSelectedItemBackground() else null
            setOnClickListener {
                // The click uses the default notifyReselection = true, so tapping the active tab
                // notifies the listener again.
                select(item.permission)
            }

            addView(createIconView(item, selected))
            addView(createLabelView(item, selected))
        }
    }

    private fun createIconView(
        item: NavigationItem,
        selected: Boolean
    ): ImageView {
        return ImageView(context).apply {
            setImageResource(item.iconRes)
            imageTintList = ColorStateList.valueOf(
                context.getColor(
                    if (selected) R.color.navigation_selected else R.color.navigation_unselected
                )
            )
            layoutParams = LinearLayout.LayoutParams(dp(24), dp(24))
        }
    }

    private fun createLabelView(
        item: NavigationItem,
        selected: Boolean
    ): TextView {
        return TextView(context).apply {
            text = item.label
            textSize = 11f
            gravity = Gravity.CENTER
            setTextColor(
                context.getColor(
                    if (selected) R.color.navigation_selected else R.color.navigation_unselected
                )
            )
            if (selected) {
                // This keeps the current typeface and only adds bold to it.
                setTypeface(typeface, Typeface.BOLD)
            }
            layoutParams = LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(3)
            }
        }
    }

    private fun createSelectedItemBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(22).toFloat()
            // A two-color gradient fills the pill behind the active tab.
            setColors(
                intArrayOf(
                    context.getColor(R.color.notification_banner_background),
                    context.getColor(R.color.navigation_selected_end)
                )
            )
            setStroke(
                dp(1),
                context.getColor(R.color.card_background)
            )
        }
    }

    private fun createLiquidGlassBackground(): LayerDrawable {
        val glassLayer = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(
                context.getColor(R.color.glass_start),
                context.getColor(R.color.glass_middle),
                context.getColor(R.color.glass_end)
            )
        ).apply {
            cornerRadius = dp(28).toFloat()
            setStroke(
                dp(1),
                context.getColor(R.color.card_background)
            )
        }

        val highlightLayer = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                context.getColor(R.color.glass_highlight),
                context.getColor(R.color.glass_transparent)
            )
        ).apply {
            cornerRadius = dp(28).toFloat()
        }

        // The highlight is drawn over the glass gradient with the same corner radius, so the shine
        // follows the bar's rounded shape.
        return LayerDrawable(arrayOf(glassLayer, highlightLayer))
    }

}
