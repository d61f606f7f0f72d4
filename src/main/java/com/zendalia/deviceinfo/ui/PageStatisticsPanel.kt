/*
 * Builds a vertical panel containing one card, and the card's first child is a horizontal row of
 * up to four statistic cells separated by thin dividers. The style methods switch between a plain
 * look and a delivery look, which changes the padding, the layered header background, the card
 * surface, the elevation and the row height. The value text size override, the label-fitting flag
 * and the current style are read only while showStatistics builds cells, so set them before
 * calling showStatistics. setSupplementaryRow replaces everything in the card after the statistics
 * row.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

class PageStatisticsPanel(
    context: Context
) : LinearLayout(context) {

    /**
     * Read by createValueView to pick the default value size, so a style change does not resize
     * cells that already exist.
     */
    private var deliveryStyle = false
    private var fitLabelWidth = false
    private var valueTextSizeSpOverride: Float? = null
    /**
     * Must be declared before statisticsCard, whose initializer adds this row. Property
     * initializers run top to bottom.
     */
    private val statisticsRow = createStatisticsRow()
    private val statisticsCard = LinearLayout(context).also { card ->
        card.orientation = VERTICAL
        // The row is always the card's child 0, and setSupplementaryRow depends on that when it
        // clears the later children.
        card.addView(
            statisticsRow,
            LayoutParams(LayoutParams.MATCH_PARENT, card.dp(STATISTICS_ROW_HEIGHT_DP))
        )
    }

    init {
        orientation = VERTICAL
        addView(
            statisticsCard,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        )
        // Both calls run after the property initializers above, so the row and card exist and the
        // panel starts in the plain look with the pending message.
        setDeliveryStyle(enabled = false)
        showStatistics(emptyList())
    }

    /**
     * With enabled false the header drawable is still built, but applyPanelStyle uses a plain
     * screen-colour background instead.
     */
    fun setDeliveryStyle(enabled: Boolean, gradientHeader: Boolean = false) {
        val headerBackground = if (gradientHeader) {
            BusinessVisualStyle.createBusinessHeaderExtensionGradient(context)
        } else {
            ColorDrawable(context.getColor(R.color.delivery_header_background))
        }
        applyPanelStyle(enabled, headerBackground)
    }

    fun setBusinessHomeStyle() {
        setDeliveryStyle(enabled = true, gradientHeader = true)
    }

    /**
     * Uses the delivery layout with a flat colour header in place of a gradient.
     */
    fun setDetailStyle() {
        applyPanelStyle(
            deliveryStyle = true,
            headerBackground = ColorDrawable(
                context.getColor(R.color.detail_header_gradient_end)
            )
        )
    }

    /**
     * Null removes the override and returns to the 18 or 20 sp default. Zero or a negative value
     * throws IllegalArgumentException. Only cells built by a later showStatistics call use the new
     * size.
     */
    fun setValueTextSize(sizeSp: Float?) {
        require(sizeSp == null || sizeSp > 0f) { "统计值字号必须大于零" }
        valueTextSizeSpOverride = sizeSp
    }

    /**
     * Like the value size, this only affects labels built by a later showStatistics call.
     */
    fun setLabelWidthFitting(enabled: Boolean) {
        fitLabelWidth = enabled
    }

    private fun applyPanelStyle(
        deliveryStyle: Boolean,
        headerBackground: Drawable
    ) {
        this.deliveryStyle = deliveryStyle
        // Delivery padding is 8/8/8/4 (left, top, right, bottom) and plain padding is 16/12/16/10,
        // all passed through dp.
        val panelPadding = if (deliveryStyle) 8 else 16
        val panelTopPadding = if (deliveryStyle) 8 else 12
        val panelBottomPadding = if (deliveryStyle) 4 else 10
        setPadding(
            dp(panelPadding),
            dp(panelTopPadding),
            dp(panelPadding),
            dp(panelBottomPadding)
        )
        background = if (deliveryStyle) {
            createDeliveryPanelBackground(headerBackground)
        } else {
            ColorDrawable(context.getColor(R.color.screen_background))
        }
        statisticsCard.background = if (deliveryStyle) {
            BusinessVisualStyle.createSurface(
                context = context,
                fillColorRes = R.color.card_background,
                cornerRadiusDp = CARD_CORNER_RADIUS_DP,
                strokeColorRes = R.color.delivery_card_border
            )
        } else {
            null
        }
        statisticsCard.elevation =
            dp(if (deliveryStyle) CARD_ELEVATION_DP else 0).toFloat()
        // Changes the height in the row's existing layout params: 96 for delivery, 82 for plain,
        // matching the 82 used when the row was first added.
        statisticsRow.layoutParams.height = dp(
            if (deliveryStyle) {
                DELIVERY_STATISTICS_ROW_HEIGHT_DP
            } else {
                STATISTICS_ROW_HEIGHT_DP
            }
        )
    }

    fun setSupplementaryRow(
        view: View,
        heightDp: Int? = null,
        showDivider: Boolean = true
    ) {
        // Removes every card child after index 0, so an earlier divider and supplementary view are
        // replaced. Repeated calls leave only the latest row.
        while (statisticsCard.childCount > 1) {
            statisticsCard.removeViewAt(statisticsCard.childCount - 1)
        }
        if (showDivider) {
            statisticsCard.addView(
                View(context).apply {
                    setBackgroundColor(context.getColor(R.color.delivery_card_border))
                },
                LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    dp(SUPPLEMENTARY_DIVIDER_HEIGHT_DP)
                ).apply {
                    // Qualified with the panel because the receiver inside this apply block is the
                    // LayoutParams.
                    val margin = this@PageStatisticsPanel.dp(SUPPLEMENTARY_DIVIDER_MARGIN_DP)
                    marginStart = margin
                    marginEnd = margin
                }
            )
        }
        // A null heightDp makes the row wrap its content.
        statisticsCard.addView(
            view,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                heightDp?.let { dp(it) } ?: LayoutParams.WRAP_CONTENT
            )
        )
    }

    /**
     * The page colour layer fills the whole panel, and the header layer is drawn on top of it.
     * HEADER_BACKGROUND_LAYER_INDEX must match the header's position, which is second in the
     * array.
     */
    private fun createDeliveryPanelBackground(headerBackground: Drawable): Drawable {
        return LayerDrawable(
            arrayOf(
                ColorDrawable(context.getColor(R.color.delivery_page_background)),
                headerBackground
            )
        ).apply {
            // The header layer only covers the top strip of the panel.
            setLayerGravity(HEADER_BACKGROUND_LAYER_INDEX, Gravity.FILL_HORIZONTAL or Gravity.TOP)
            setLayerHeight(
                HEADER_BACKGROUND_LAYER_INDEX,
                this@PageStatisticsPanel.dp(54)
            )
        }
    }

    fun showStatistics(items: List<PageStatisticItem>) {
        // More than four items throws before anything is removed, so the cells already shown stay
        // in place.
        require(items.size <= MAX_STATISTIC_COUNT) { "页面统计区域最多支持 4 项数据" }

        statisticsRow.removeAllViews()
        if (items.isEmpty()) {
            statisticsRow.addView(
                createEmptyStateView(),
                LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
            )
        } else {
            // n items produce n cells and n−1 dividers. For example, 3 items give cell, divider,
            // cell, divider, cell. The zero-width cells with weight 1 share the width left over
            // after the fixed-width dividers equally.
            items.forEachIndexed { index, item ->
                if (index > 0) {
                    statisticsRow.addView(createDividerView())
                }
                statisticsRow.addView(
                    createStatisticView(item),
                    LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                )
            }
        }
        // Items ("A","1") and ("B","2") give "A1，B2". An empty list joins to an empty string,
        // which falls back to the pending text.
        contentDescription = items
            .joinToString(separator = "，") { item -> "${item.label}${item.value}" }
            .ifEmpty { context.getString(R.string.statistics_data_pending) }
    }

    private fun createStatisticsRow(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
    }

    private fun createStatisticView(item: PageStatisticItem): LinearLayout {
        return LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            // The cell gets a click listener only when the item supplies onClick.
            item.onClick?.let { click ->
                setOnClickListener { click() }
            }
            val padding = dp(3)
            val verticalPadding = dp(5)
            setPadding(padding, verticalPadding, padding, verticalPadding)
            item.iconRes?.let { iconRes ->
                addView(createIconView(iconRes, item.iconTintColorRes))
            }

            // Without an icon the cell shows the value above the label. With an icon the order is
            // icon, label, value.
            if (item.iconRes == null) {
                addView(createValueView(item.value))
                addView(createLabelView(item.label))
            } else {
                addView(createLabelView(item.label))
                addView(createValueView(item.value))
            }
        }
    }

    private fun createIconView(iconRes: Int, tintColorRes: Int): ImageView {
        return ImageView(context).apply {
            setImageResource(iconRes)
            imageTintList = ColorStateList.valueOf(context.getColor(tintColorRes))
            layoutParams = LayoutParams(
                dp(STATISTIC_ICON_SIZE_DP),
                dp(STATISTIC_ICON_SIZE_DP)
            ).apply {
                bottomMargin = dp(2)
            }
        }
    }

    private fun createValueView(value: String): TextView {
        return TextView(context).apply {
            gravity = Gravity.CENTER
            text = value
            // For example, no override in delivery style gives 18 sp, no override in plain style
            // gives 20 sp, and an override of 16 gives 16 in either style.
            textSize = valueTextSizeSpOverride
                ?: if (deliveryStyle) 18f else 20f
            setTextColor(context.getColor(R.color.primary_text))
            setTypeface(typeface, Typeface.BOLD)
            maxLines = 1
        }
    }

    private fun createLabelView(label: String): TextView {
        return TextView(context).apply {
            gravity = Gravity.CENTER
            text = label
            textSize = 12f
            setTextColor(context.getColor(R.color.secondary_text))
            maxLines = 1
            // Automatic text sizing cannot work with a wrap_content width, so the label takes the
            // full cell width. It then shrinks from 12 sp down to 9 sp in 1 sp steps to fit on its
            // single line.
            if (fitLabelWidth) {
                layoutParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                )
                setAutoSizeTextTypeUniformWithConfiguration(
                    9,
                    12,
                    1,
                    TypedValue.COMPLEX_UNIT_SP
                )
            }
        }
    }

    private fun createEmptyStateView(): TextView {
        return TextView(context).apply {
            gravity = Gravity.CENTER
            text = context.getString(R.string.statistics_data_pending)
            textSize = 14f
            setTextColor(context.getColor(R.color.secondary_text))
        }
    }

    /**
     * The divider is 1 wide and 50 tall and centred vertically, so it stays shorter than the 82 or
     * 96 row.
     */
    private fun createDividerView(): View {
        return View(context).apply {
            setBackgroundColor(context.getColor(R.color.message_info_border))
            layoutParams = LayoutParams(
                dp(1),
                dp(DIVIDER_HEIGHT_DP)
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
        }
    }

    private companion object {
        /**
         * showStatistics enforces this limit with require.
         */
        const val MAX_STATISTIC_COUNT = 4
        const val DIVIDER_HEIGHT_DP = 50
        const val STATISTICS_ROW_HEIGHT_DP = 82
        const val DELIVERY_STATISTICS_ROW_HEIGHT_DP = 96
        const val STATISTIC_ICON_SIZE_DP = 22
        const val SUPPLEMENTARY_DIVIDER_MARGIN_DP = 12
        const val SUPPLEMENTARY_DIVIDER_HEIGHT_DP = 1
        const val HEADER_BACKGROUND_LAYER_INDEX = 1
        const val CARD_CORNER_RADIUS_DP = 4
        const val CARD_ELEVATION_DP = 1
    }
}
