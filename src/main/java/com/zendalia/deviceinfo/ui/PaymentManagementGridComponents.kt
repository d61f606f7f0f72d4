/*
 * Builds the views for a payment-image management screen: a two-column grid of cards, plus add
 * tiles and text-entry blocks. Each card is a header, a fixed-size image or upload placeholder, a
 * divider and an action row. createPaymentQrGrid places ready-made cards into weighted rows, and
 * createPaymentQrGridCard puts together one card from the header, image and action helpers. The
 * header is a LinearLayout subclass that rebuilds its body while being measured whenever the
 * available width crosses a threshold that grows with font scale. On narrow cells this moves the
 * status badge and switch below the title. Callers receive toggles, blocked enables, previews,
 * uploads and action clicks through the lambdas they pass in; the functions keep no state beyond
 * the views they return.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.zendalia.deviceinfo.R

/**
 * chunked(2) splits the cards into rows of at most two, so five cards give rows of 2, 2 and 1.
 * Each card gets width 0 and weight 1, so a single card in the last row takes the whole row width,
 * not half. An empty list yields an empty vertical layout.
 */
internal fun createPaymentQrGrid(
    context: Context,
    cards: List<View>
) : LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        tag = "payment_qr_grid"
        cards.chunked(2).forEachIndexed { rowIndex, rowCards ->
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                rowCards.forEachIndexed { columnIndex, card ->
                    addView(
                        card,
                        LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            1f
                        ).apply {
                            // Only the second column gets a start margin, so the outer edges of
                            // both columns stay aligned with the grid.
                            if (columnIndex > 0) marginStart = dp(context, 10)
                        }
                    )
                }
            }
            addView(
                row,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // The gap goes above every row except the first, so no space is added at the
                    // top of the grid.
                    if (rowIndex > 0) topMargin = dp(context, 10)
                }
            )
        }
    }
}

/**
 * A blank imageUri (empty or only whitespace) counts as no image. In that case the header reports
 * the unconfigured state, the image slot shows the upload placeholder, and the action row holds a
 * single upload action instead of `actions`. A null `enabled` removes both the status and the
 * switch; showToggle false removes only the switch.
 */
internal fun createPaymentQrGridCard(
    context: Context,
    name: String,
    icon: PaymentGridIcon,
    imageUri: String,
    enabled: Boolean?,
    onToggle: (Boolean) -> Unit,
    onEnableBlocked: () -> Unit,
    onPreview: () -> Unit,
    onUpload: () -> Unit,
    actions: List<PaymentGridAction>,
    showToggle: Boolean = true
) : LinearLayout {
    val card = createPaymentCard(context).apply {
        setPadding(dp(context, 10), dp(context, 10), dp(context, 10), dp(context, 4))
        // The tag embeds the name, so two cards with the same name carry the same tag.
        tag = "payment_qr_card:$name"
    }
    card.addView(
        createPaymentGridHeader(
            context,
            name,
            icon,
            enabled,
            imageUri.isNotBlank(),
            onToggle,
            onEnableBlocked,
            showToggle
        ),
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    )
    // The 116-by-116 child is centered inside a 138-tall slot, leaving equal space above and below
    // it.
    val image = FrameLayout(context).apply {
        addView(
            if (imageUri.isNotBlank()) {
                createPaymentThumbnail(context, imageUri, onPreview).apply {
                    // Show the whole QR code instead of cropping it.
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    contentDescription = context.getString(
                        R.string.payment_management_qr_preview_title,
                        name
                    )
                }
            } else {
                createPaymentGridUpload(context, onUpload)
            },
            FrameLayout.LayoutParams(
                dp(context, 116),
                dp(context, 116),
                Gravity.CENTER
            )
        )
    }
    card.addView(
        image,
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(context, 138)
        )
    )
    card.addView(
        createPaymentDivider(context),
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(context, 1)
        )
    )
    // The caller's actions appear only once an image exists; before that, upload is the only
    // action offered.
    if (imageUri.isNotBlank()) {
        card.addView(createPaymentGridActions(context, actions))
    } else {
        card.addView(
            createPaymentGridActions(
                context,
                listOf(PaymentGridAction(R.string.payment_grid_upload) { onUpload() })
            )
        )
    }
    return card
}

/**
 * The body is not created here but on the first onMeasure, so the returned header has no children
 * until it is measured. Every rebuild creates new views from the parameters captured here,
 * including a switch set from `enabled`.
 */
internal fun createPaymentGridHeader(
    context: Context,
    name: String,
    icon: PaymentGridIcon,
    enabled: Boolean?,
    hasImage: Boolean,
    onToggle: (Boolean) -> Unit,
    onEnableBlocked: () -> Unit,
    showToggle: Boolean = true
) : LinearLayout {
    return object : LinearLayout(context) {
        /**
         * Null means no body has been built yet, so the first measure pass always builds one
         * whatever shouldStack is.
         */
        private var stackedLayout: Boolean? = null

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Move the status and switch below the name when the header is too
            // narrow; the threshold grows with the font scale.
            val fontScale = context.resources.configuration.fontScale.coerceAtLeast(1f)
            // The font scale is never taken below 1. If dp(context, 140) returned 420, a scale of
            // 1.5 would give a threshold of 630, while a scale of 0.85 would be raised to 1 and
            // give 420.
            val minimumReadableHeaderWidth = dp(context, 140) * fontScale
            // Stacking only happens when there is a status and switch to move: the switch is
            // shown, the icon is not TEXT and `enabled` is non-null. TEXT headers therefore always
            // keep the status next to the title.
            val shouldStack = showToggle && icon != PaymentGridIcon.TEXT &&
                enabled != null &&
                MeasureSpec.getSize(widthMeasureSpec) < minimumReadableHeaderWidth
            // The body is rebuilt only when the stacking decision changes, so repeated measure
            // passes at similar widths reuse the existing views.
            if (stackedLayout != shouldStack) {
                removeAllViews()
                addView(
                    createPaymentGridHeaderBody(
                        context,
                        name,
                        icon,
                        enabled,
                        hasImage,
                        onToggle,
                        onEnableBlocked,
                        shouldStack,
                        showToggle
                    ),
                    LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT
                    )
                )
                stackedLayout = shouldStack
            }
            // The superclass measure runs after any rebuild, so a freshly added body is measured
            // in the same pass.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}

/**
 * The vertical container's first child is the header row: icon, text block, then the switch when
 * unstacked. A second child, the controls row, is added only when stacked. The unstacked code
 * further down reaches into this row by child index, so the order of addView calls here must not
 * change.
 */
private fun createPaymentGridHeaderBody(
    context: Context,
    name: String,
    icon: PaymentGridIcon,
    enabled: Boolean?,
    hasImage: Boolean,
    onToggle: (Boolean) -> Unit,
    onEnableBlocked: () -> Unit,
    stacked: Boolean,
    showToggle: Boolean
) : LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(context, 48)
                // TEXT tiles use a 48 icon beside a larger title; the other icons use 26.
                val iconSize = if (icon == PaymentGridIcon.TEXT) 48 else 26
                addView(
                    createPaymentGridIcon(context, icon),
                    LinearLayout.LayoutParams(dp(context, iconSize), dp(context, iconSize))
                )
                // For TEXT tiles holding a title and a status, the status is measured at its
                // natural size first. The title's maxWidth is then capped to what is left so the
                // badge is never pushed out. For example, with a width of 300, a status of 90 and
                // an 8 gap of 24, the title is capped at 186. The result is clamped at 0.
                val textBlock = object : LinearLayout(context) {
                    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                        // childCount is 2 only after the unstacked branch has added the status;
                        // until then the title measures without a cap.
                        if (icon == PaymentGridIcon.TEXT && childCount == 2) {
                            val statusView = getChildAt(1)
                            statusView.measure(
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                            )
                            (getChildAt(0) as TextView).maxWidth = (
                                MeasureSpec.getSize(widthMeasureSpec) -
                                    statusView.measuredWidth -
                                    dp(context, 8)
                                ).coerceAtLeast(0)
                        }
                        // Measuring runs after maxWidth is set, so the cap already applies to this
                        // pass.
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                    }
                }.apply {
                    // Text tiles place the status beside the title and allow
                    // three title lines; QR variants stack it below two lines.
                    orientation = if (icon == PaymentGridIcon.TEXT) {
                        LinearLayout.HORIZONTAL
                    } else {
                        LinearLayout.VERTICAL
                    }
                    gravity = Gravity.CENTER_VERTICAL
                    // The title must stay child 0, because the onMeasure above casts that child to
                    // TextView.
                    addView(TextView(context).apply {
                        text = name
                        textSize = if (icon == PaymentGridIcon.TEXT) 17f else 13.5f
                        setTypeface(typeface, Typeface.BOLD)
                        setTextColor(context.getColor(R.color.primary_text))
                        maxLines = if (icon == PaymentGridIcon.TEXT) 3 else 2
                        ellipsize = TextUtils.TruncateAt.END
                        contentDescription = name
                    })
                }
                addView(
                    textBlock,
                    LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                    ).apply { marginStart = dp(context, if (icon == PaymentGridIcon.TEXT) 12 else 6) }
                )
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // A null `enabled` skips everything below, leaving only the icon and title.
        enabled?.let { channelEnabled ->
            val statusRes = when {
                !hasImage -> R.string.payment_grid_unconfigured
                channelEnabled -> R.string.payment_management_channel_enabled
                else -> R.string.payment_management_channel_disabled
            }
            val statusColor = if (channelEnabled) {
                R.color.payment_channel_wechat_bg
            } else {
                R.color.delivery_tabs_background
            }
            val textColor = if (channelEnabled) {
                R.color.payment_channel_wechat_text
            } else {
                R.color.secondary_text
            }
            val status = createPaymentBadgeTag(
                context,
                context.getString(statusRes),
                statusColor,
                textColor
            )
            // Keep the channel status on one compact line.
            status.textSize = if (icon == PaymentGridIcon.TEXT) 11.5f else 10.5f
            status.setSingleLine(true)
            status.setPadding(dp(context, 5), dp(context, 2), dp(context, 5), dp(context, 2))
            // When showToggle is false only the status badge is placed.
            val channelSwitch = if (showToggle) {
                Switch(context).apply {
                    isChecked = channelEnabled
                    showText = false
                    switchMinWidth = dp(context, 34)
                    minimumWidth = 0
                    minimumHeight = dp(context, 44)
                    setPadding(0, 0, 0, 0)
                    contentDescription = context.getString(
                        R.string.payment_management_channel_switch,
                        name
                    )
                    thumbTintList = createPaymentSwitchThumbColors(context)
                    trackTintList = createPaymentSwitchTrackColors(context)
                    // The channel cannot be enabled until an image exists; the
                    // switch is reset and the caller is notified instead.
                    setOnCheckedChangeListener { view, checked ->
                        if (checked && !hasImage) {
                            view.isChecked = false
                            onEnableBlocked()
                        } else if (checked != channelEnabled) {
                            onToggle(checked)
                        }
                    }
                }
            } else {
                null
            }
            // The stacked layout puts the status and switch in their own row under the header row.
            if (stacked) {
                val controls = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(status)
                    // The weighted empty view takes up the free width, pushing the switch to the
                    // row's end edge.
                    addView(
                        View(context),
                        LinearLayout.LayoutParams(0, 1, 1f)
                    )
                    channelSwitch?.let {
                        addView(
                            it,
                            LinearLayout.LayoutParams(
                                dp(context, 40),
                                dp(context, 44)
                            )
                        )
                    }
                }
                addView(
                    controls,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
                // This leaves only the apply block; the container is still returned, without the
                // unstacked placement below.
                return@apply
            }
            // Unstacked: the status joins the text block and the switch is
            // appended to the header row.
            val statusParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // Beside a TEXT title the badge needs a start gap matching the 8 subtracted in the
                // text block's onMeasure; below a QR title it needs a top gap.
                if (icon == PaymentGridIcon.TEXT) {
                    marginStart = dp(context, 8)
                } else {
                    topMargin = dp(context, 3)
                }
            }
            // Child 1 of the header row is the text block.
            ((getChildAt(0) as LinearLayout).getChildAt(1) as LinearLayout).addView(status, statusParams)
            // The switch becomes the header row's last child. Because the text block carries
            // weight 1, the switch keeps its fixed 40 width and the title absorbs any shortage.
            channelSwitch?.let {
                (getChildAt(0) as LinearLayout).addView(
                    it,
                    LinearLayout.LayoutParams(
                        dp(context, 40),
                        dp(context, 44)
                    ).apply {
                        marginStart = dp(context, 2)
                    }
                )
            }
        }
    }
}

/**
 * The else branch maps QR and any other constant to the generic QR drawable. tintRes also sends
 * TEXT to accent through its else branch.
 */
internal fun createPaymentGridIcon(
    context: Context,
    icon: PaymentGridIcon
) : View {
    val iconId = when (icon) {
        PaymentGridIcon.WECHAT -> R.drawable.ic_inventory_wechat
        PaymentGridIcon.ALIPAY -> R.drawable.ic_payment_alipay
        PaymentGridIcon.TEXT -> R.drawable.ic_invitation_text
        else -> R.drawable.ic_payment_qr_code
    }
    val tintRes = when (icon) {
        PaymentGridIcon.WECHAT -> R.color.payment_channel_wechat_text
        PaymentGridIcon.QR -> R.color.secondary_text
        else -> R.color.accent
    }
    // The surface is always created but is applied only to icons other than TEXT, which keep their
    // own colors and stay untinted.
    val surface = BusinessVisualStyle.createSurface(context, tintRes, 7)
    return ImageView(context).apply {
        setImageResource(iconId)
        // Alipay and text icons fill their bounds without padding.
        val padding = if (
            icon == PaymentGridIcon.ALIPAY ||
            icon == PaymentGridIcon.TEXT
        ) {
            0
        } else {
            dp(context, 4)
        }
        // ALIPAY and TEXT get zero padding; the rest get an inset of dp(context, 4) on every side.
        setPadding(padding, padding, padding, padding)
        scaleType = ImageView.ScaleType.FIT_CENTER
        if (icon != PaymentGridIcon.TEXT) {
            // Non-TEXT icons are drawn white over the tinted surface.
            imageTintList = ColorStateList.valueOf(context.getColor(android.R.color.white))
            background = surface
        }
        // The icon is decorative; the title next to it carries the card's name for accessibility.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
}

/**
 * The dashed outline comes from the last two setStroke arguments, which are the dash length and
 * the gap. Tapping the placeholder calls the same onUpload as the upload action in the card's
 * action row.
 */
private fun createPaymentGridUpload(
    context: Context,
    onUpload: () -> Unit
) : LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.message_info_background))
            cornerRadius = dp(context, 10).toFloat()
            setStroke(
                dp(context, 1),
                context.getColor(R.color.message_info_border),
                dp(context, 4).toFloat(),
                dp(context, 3).toFloat()
            )
        }
        addView(TextView(context).apply {
            text = context.getString(R.string.payment_grid_plus)
            textSize = 36f
            setTextColor(context.getColor(R.color.accent))
            gravity = Gravity.CENTER
        })
        addView(TextView(context).apply {
            setText(R.string.payment_grid_upload)
            textSize = 12f
            setTextColor(context.getColor(R.color.accent))
            gravity = Gravity.CENTER
        })
        contentDescription = context.getString(R.string.payment_grid_upload)
        isClickable = true
        isFocusable = true
        setOnClickListener { onUpload() }
    }
}

/**
 * A divider goes only between neighbouring actions, so n actions produce n-1 dividers and an empty
 * list gives an empty row. Every label has width 0 and weight 1, so the actions share the row
 * equally.
 */
internal fun createPaymentGridActions(
    context: Context,
    actions: List<PaymentGridAction>
) : LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        actions.forEachIndexed { index, action ->
            if (index > 0) {
                addView(
                    createPaymentDivider(context),
                    LinearLayout.LayoutParams(
                        dp(context, 1),
                        dp(context, 14)
                    )
                )
            }
            addView(
                TextView(context).apply {
                    setText(action.label)
                    isSingleLine = true
                    textSize = 12.5f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(context.getColor(action.color))
                    gravity = Gravity.CENTER
                    // The minimum height keeps each action's touch target at 44 even though the
                    // label text is small.
                    minHeight = dp(context, 44)
                    background = BusinessVisualStyle.createClickableSurface(
                        context,
                        R.color.card_background,
                        6
                    )
                    isClickable = true
                    isFocusable = true
                    // The tapped view is passed on to the action's onClick.
                    setOnClickListener { action.onClick(it) }
                },
                LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
            )
        }
    }
}

/**
 * `tile` switches between a tall vertical tile, with a filled plus badge and a hint line, and a
 * compact horizontal row with an accent-colored plus.
 */
internal fun createPaymentGridAdd(
    context: Context,
    tile: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) : LinearLayout {
    return LinearLayout(context).apply {
        orientation = if (tile) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        setPadding(dp(context, 12), dp(context, 16), dp(context, 12), dp(context, 16))
        minimumHeight = dp(context, if (tile) 251 else 64)
        background = BusinessVisualStyle.createClickableSurface(
            context,
            R.color.message_info_background,
            14,
            R.color.message_info_border
        )
        addView(TextView(context).apply {
            setText(R.string.payment_grid_plus)
            textSize = if (tile) 40f else 28f
            setTextColor(context.getColor(if (tile) android.R.color.white else R.color.accent))
            gravity = Gravity.CENTER
            if (tile) {
                background = BusinessVisualStyle.createSurface(context, R.color.accent, 30)
            }
        }, LinearLayout.LayoutParams(
            dp(context, if (tile) 60 else 36),
            dp(context, if (tile) 60 else 36)
        ))
        addView(TextView(context).apply {
            setText(R.string.payment_management_add_image)
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setTextColor(context.getColor(if (tile) R.color.primary_text else R.color.accent))
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            // In the tile layout the label sits below the plus; in the row layout it sits to the
            // right of it.
            if (tile) topMargin = dp(context, 14) else marginStart = dp(context, 6)
        })
        if (tile) {
            addView(TextView(context).apply {
                setText(R.string.payment_grid_add_hint)
                textSize = 12f
                gravity = Gravity.CENTER
                setTextColor(context.getColor(R.color.secondary_text))
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(context, 6) })
        }
        tag = "payment_qr_add"
        contentDescription = context.getString(R.string.payment_management_add_image)
        isEnabled = enabled
        alpha = if (enabled) 1f else 0.5f
        // setOnClickListener on the next line marks the view clickable again, so the `enabled`
        // check inside the listener is what keeps a disabled tile from calling onClick.
        isClickable = enabled
        isFocusable = enabled
        // Disabled tiles stay visible at half opacity but never invoke onClick.
        setOnClickListener { if (enabled) onClick() }
    }
}

/**
 * Shows a fixed caption above the caller's content text, on a rounded tinted surface.
 */
internal fun createPaymentTextContent(context: Context, content: String): LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 10))
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.message_info_background,
            8
        )
        addView(TextView(context).apply {
            setText(R.string.payment_grid_content_title)
            textSize = 12f
            setTextColor(context.getColor(R.color.secondary_text))
        })
        addView(TextView(context).apply {
            text = content
            textSize = 14f
            setTextColor(context.getColor(R.color.primary_text))
            setLineSpacing(0f, 1.2f)
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(context, 4) })
    }
}

/**
 * Uses the same dashed rounded outline as the upload placeholder, wrapped in a ripple tinted with
 * the border color.
 */
internal fun createPaymentTextAdd(
    context: Context,
    enabled: Boolean,
    onClick: () -> Unit
) : TextView {
    return TextView(context).apply {
        setText(R.string.payment_grid_add_text)
        textSize = 16f
        setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER
        setTextColor(context.getColor(R.color.accent))
        setPadding(dp(context, 12), dp(context, 16), dp(context, 12), dp(context, 16))
        minimumHeight = dp(context, 56)
        // The null third argument means the ripple has no separate mask layer.
        background = RippleDrawable(
            ColorStateList.valueOf(context.getColor(R.color.message_info_border)),
            GradientDrawable().apply {
                setColor(context.getColor(R.color.message_info_background))
                cornerRadius = dp(context, 10).toFloat()
                setStroke(
                    dp(context, 1),
                    context.getColor(R.color.message_info_border),
                    dp(context, 4).toFloat(),
                    dp(context, 3).toFloat()
                )
            },
            null
        )
        contentDescription = context.getString(R.string.payment_management_add_information)
        isEnabled = enabled
        alpha = if (enabled) 1f else 0.5f
        // As with the image add tile, setOnClickListener below re-marks the view clickable, so the
        // `enabled` check in the listener keeps disabled instances inert.
        isClickable = enabled
        isFocusable = enabled
        setOnClickListener { if (enabled) onClick() }
    }
}
