/*
 * Builds a centered linear layout holding an icon and, except for ICON_ONLY, a one-line label,
 * both created once at construction. bind copies an IconTextAction into them and derives click,
 * enabled, alpha and background state from its enabled flag. The card-style methods swap that
 * background for a surface with elevation, picked by the current isEnabled, so they belong after
 * bind; a later bind resets the background and icon tint.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import com.zendalia.deviceinfo.R

class IconTextActionView @JvmOverloads constructor(
    context: Context,
    private val iconSizeDp: Int = DEFAULT_ICON_SIZE_DP,
    private val labelTextSizeSp: Float = DEFAULT_LABEL_TEXT_SIZE_SP,
    private val contentLayout: IconTextActionLayout = IconTextActionLayout.VERTICAL
) : LinearLayout(context) {

    private val iconView: ImageView = createIconView()
    /**
     * Null for ICON_ONLY; every later label access uses a safe call and simply skips.
     */
    private val labelView: TextView? = if (contentLayout == IconTextActionLayout.ICON_ONLY) {
        null
    } else {
        createLabelView()
    }

    init {
        // ICON_ONLY shares the VERTICAL orientation; only HORIZONTAL puts the label beside the
        // icon.
        orientation = if (contentLayout == IconTextActionLayout.HORIZONTAL) HORIZONTAL else VERTICAL
        gravity = Gravity.CENTER
        addView(iconView)
        labelView?.let(::addView)
    }

    fun bind(action: IconTextAction) {
        iconView.setImageResource(action.iconRes)
        iconView.imageTintList = ColorStateList.valueOf(context.getColor(action.tintColorRes))
        labelView?.text = action.label
        // The label serves as the accessibility description, the only text an ICON_ONLY action
        // has.
        contentDescription = action.label
        // Disabled actions get no listener; setOnClickListener marks the view clickable even for
        // null, so isClickable must be set after it.
        setOnClickListener(if (action.enabled) View.OnClickListener { action.onClick() } else null)
        isEnabled = action.enabled
        isClickable = action.enabled
        isFocusable = action.enabled
        alpha = if (action.enabled) ENABLED_ALPHA else DISABLED_ALPHA
        background = if (action.enabled) {
            resolveBorderlessSelectableBackground(context)
        } else {
            null
        }
    }

    fun applyCompactLabelStyle(@ColorRes colorRes: Int) {
        labelView?.apply {
            setTextColor(context.getColor(colorRes))
            // Re-creates the current typeface without style, undoing the bold set in
            // createLabelView.
            typeface = Typeface.create(typeface, Typeface.NORMAL)
            includeFontPadding = false
        }
    }

    fun applyOutlinedCardStyle(cornerRadiusDp: Int = CARD_CORNER_RADIUS_DP) {
        applyCardBackground(R.color.card_background, R.color.delivery_card_border, cornerRadiusDp)
    }

    fun applyFilledCardStyle(
        @ColorRes colorRes: Int,
        cornerRadiusDp: Int = CARD_CORNER_RADIUS_DP
    ) {
        applyCardBackground(colorRes, null, cornerRadiusDp)
        // Overrides the tint bind set, giving icon and label the same card_background colour until
        // the next bind.
        setContentColor(R.color.card_background)
    }

    private fun applyCardBackground(
        @ColorRes backgroundColorRes: Int,
        @ColorRes borderColorRes: Int?,
        cornerRadiusDp: Int
    ) {
        // Disabled actions (isEnabled false after bind) get the plain surface, enabled ones the
        // clickable variant; before any bind the view is enabled by default.
        background = if (isEnabled) {
            BusinessVisualStyle.createClickableSurface(
                context,
                backgroundColorRes,
                cornerRadiusDp,
                borderColorRes
            )
        } else {
            BusinessVisualStyle.createSurface(
                context,
                backgroundColorRes,
                cornerRadiusDp,
                borderColorRes
            )
        }
        // Elevation is set in both cases and bind never clears it.
        elevation = dp(CARD_ELEVATION_DP).toFloat()
    }

    private fun setContentColor(@ColorRes colorRes: Int) {
        val color = context.getColor(colorRes)
        iconView.imageTintList = ColorStateList.valueOf(color)
        labelView?.setTextColor(color)
    }

    private fun createIconView(): ImageView {
        return ImageView(context).apply {
            layoutParams = LayoutParams(dp(iconSizeDp), dp(iconSizeDp))
        }
    }

    private fun createLabelView(): TextView {
        return TextView(context).apply {
            textSize = labelTextSizeSp
            gravity = Gravity.CENTER
            maxLines = 1
            setTextColor(context.getColor(R.color.primary_text))
            setTypeface(typeface, Typeface.BOLD)
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                // HORIZONTAL gets a 6 dp start gap from the icon; other layouts a 4 dp gap above.
                if (contentLayout == IconTextActionLayout.HORIZONTAL) {
                    marginStart = dp(LABEL_SIDE_MARGIN_DP)
                } else {
                    topMargin = dp(LABEL_TOP_MARGIN_DP)
                }
            }
        }
    }

    private companion object {
        const val DEFAULT_ICON_SIZE_DP = 28
        const val DEFAULT_LABEL_TEXT_SIZE_SP = 13f
        const val CARD_CORNER_RADIUS_DP = 7
        const val CARD_ELEVATION_DP = 1
        const val LABEL_SIDE_MARGIN_DP = 6
        const val LABEL_TOP_MARGIN_DP = 4
        const val ENABLED_ALPHA = 1f
        const val DISABLED_ALPHA = 0.42f
    }
}
