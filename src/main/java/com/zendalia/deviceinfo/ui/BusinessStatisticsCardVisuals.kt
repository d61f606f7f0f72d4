/*
 * Builds the views of a statistics card by taking the stock pieces from CompletedRecordVisuals and
 * statisticsText, then overriding their layout params, line limits, colors and padding. Each
 * builder relies on apply running after the base factory, so the settings here replace the base
 * ones. Several builders reach into child views by index and cast them, so they depend on the
 * child order those factories produce. action builds on text, and text builds on statisticsText.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.text.LineBreaker
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.TextViewCompat

import com.zendalia.deviceinfo.R

/** 中文：统计卡头部、字段、文本、提示和操作入口的通用视觉构造。 */
internal object BusinessStatisticsCardVisuals {
    /** 中文：应用统计卡尺寸、外边距和记录专用背景。 */
    fun configure(card: LinearLayout) {
        // Runs first, so the layout params set just below replace any that configureCard assigned.
        CompletedRecordVisuals.configureCard(
            card
        )
        // Full width and height by content, with 10 on each side and 5 above and below, which
        // matches the margins of statisticsCard.
        card.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(
                dp(
                    card,
                    10
                ),
                dp(
                    card,
                    5
                ),
                dp(
                    card,
                    10
                ),
                dp(
                    card,
                    5
                )
            )
        }
    }

    /** 中文：创建统计卡标题，标题字段允许多行完整显示。 */
    fun header(
        context: Context,
        title: String,
        icon: Int,
        color: Int,
        background: Int,
        status: String
    ): LinearLayout =
        CompletedRecordVisuals.createHeader(
            context,
            icon,
            color,
            title,
            null,
            color,
            background,
            status
        ).apply {
            (getChildAt(1) as TextView).apply {
                // Index 1 of the header must be a TextView. Lifting the line cap and the ellipsis
                // lets a long title wrap in full instead of being cut.
                maxLines = Int.MAX_VALUE
                ellipsize = null
            }
        }

    /** 中文：渲染字段行，创建后统一放大字号并关闭单行省略。 */
    fun fields(
        context: Context,
        fields: List<AlignedStatisticField>
    ): LinearLayout =
        CompletedRecordVisuals.createFieldsRow(
            context,
            fields
        ).apply {
            // Replaces the row's own params so that it spans the card width, with a top gap of 8.
            layoutParams = withTopMargin(
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ),
                dp(
                    context,
                    8
                )
            )
            // The safe cast skips children that are not LinearLayout cells. In each cell, the
            // first two children must be TextViews.
            for (index in 0 until childCount) {
                (getChildAt(index) as? LinearLayout)?.let { cell ->
                    cell.layoutParams.height =
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    // Height follows the content but never drops below 48, so a cell with a short
                    // value still keeps a common floor.
                    cell.minimumHeight =
                        dp(
                            context,
                            48
                        )
                    (cell.getChildAt(0) as TextView).maxLines =
                        2
                    (
                        cell.getChildAt(
                            1
                        ) as TextView
                        ).apply {
                        // The value may wrap to two lines using the simple break strategy.
                        // Autosize then shrinks it from 15sp in 1sp steps, down to 10sp, when it
                        // still does not fit.
                        maxLines = 2
                        breakStrategy =
                            LineBreaker.BREAK_STRATEGY_SIMPLE
                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                            this,
                            10,
                            15,
                            1,
                            TypedValue.COMPLEX_UNIT_SP
                        )
                    }
                }
            }
        }

    /** 中文：创建统计卡内的通用文本。 */
    fun text(
        context: Context,
        value: String,
        bold: Boolean = false,
        secondary: Boolean = false
    ): TextView = context.statisticsText(
        value,
        bold,
        if (secondary) 11f else 13f
    ).apply {
        // Replaces the 12/7 padding from statisticsText with 3 above and below and none at the
        // sides.
        setPadding(
            0,
            dp(
                context,
                3
            ),
            0,
            dp(
                context,
                3
            )
        )
        // Overrides the navy or secondary color that statisticsText chose from bold, so the color
        // follows secondary alone, while bold still sets the typeface.
        setTextColor(
            context.getColor(
                if (secondary) R.color.secondary_text
                else R.color.primary_text
            )
        )
    }

    /** 中文：创建统计卡内的提示。 */
    fun note(
        context: Context,
        value: String,
        color: Int,
        background: Int
    ): View = CompletedRecordVisuals.createRemark(
        context,
        value,
        color,
        background
    ).apply {
        // Top gravity keeps the remark's children at the top when the text wraps to several lines.
        gravity = Gravity.TOP
        (getChildAt(1) as TextView).apply {
            // Child 1 must be a TextView. Unlimited lines with no ellipsis let the whole remark
            // show.
            maxLines = Int.MAX_VALUE
            ellipsize = null
        }
        // A gap of 6 above separates the note from the view before it.
        layoutParams =
            withTopMargin(
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ),
                dp(
                    context,
                    6
                )
            )
    }

    /** 中文：创建统计页的操作入口。 */
    fun action(
        context: Context,
        value: String,
        onClick: () -> Unit
    ): TextView = text(
        context,
        value,
        true
    ).apply {
        // A minimum height of 44 gives the entry a usable tap area even when it is one short line.
        minHeight =
            dp(
                context,
                44
            )
        gravity = Gravity.CENTER_VERTICAL
        // The accent color replaces the primary color that text() set, which sets the entry apart
        // from plain text.
        setTextColor(
            context.getColor(
                R.color.accent
            )
        )
        // The label also serves as the content description, and the view becomes focusable.
        statisticsClick(
            value,
            onClick
        )
    }
}
