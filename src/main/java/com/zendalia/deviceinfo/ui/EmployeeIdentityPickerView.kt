/*
 * Builds a vertical block with an optional bold title above a fixed-height, tappable frame that
 * previews an identity image and lets the user pick a replacement. Tapping the frame calls
 * requestImage, and a non-null Uri it hands back is passed on as a string to onSelected; nothing
 * here updates the preview from that selection. A non-blank imageUri is shown directly. Otherwise,
 * when existingImage is true, the bitmap is fetched later through loadExistingImage behind a
 * loading label. singlePageStyle hides the title, uses a dashed card border and, when there is no
 * image, shows an icon placeholder instead of the action text.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

/**
 * Height of the whole preview frame; the title sits above it.
 */
private const val IDENTITY_IMAGE_HEIGHT_DP = 118

/**
 * Height of the bottom "replace" strip shown over an existing image. It is reused as the loading
 * label's bottom margin so the two never overlap.
 */
private const val IDENTITY_REPLACE_HEIGHT_DP = 34

/**
 * loadExistingImage receives a callback to deliver the stored bitmap, or null to report failure.
 * If loadExistingImage itself is null, no fetch happens and the loading label stays up.
 */
@Suppress("LongParameterList")
fun createEmployeeIdentityPicker(
    context: Context,
    titleRes: Int,
    placeholderRes: Int,
    imageUri: String,
    existingImage: Boolean,
    loadExistingImage: (((Bitmap?) -> Unit) -> Unit)?,
    requestImage: (onSelected: (Uri?) -> Unit) -> Unit,
    onSelected: (String) -> Unit,
    singlePageStyle: Boolean = false,
): LinearLayout {
    val area =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
    area.addView(
        TextView(context).apply {
            setText(titleRes)
            textSize = 13f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.primary_text))
            visibility = if (singlePageStyle) View.GONE else View.VISIBLE
        },
        employeePickerMatchWidthWrapHeight(),
    )

    val image =
        FrameLayout(context).apply {
            background =
                BusinessVisualStyle.createClickableSurface(
                    context,
                    fillColorRes = R.color.message_info_background,
                    cornerRadiusDp = 12,
                    strokeColorRes = R.color.page_section_divider,
                )
            // Clips the preview image to the rounded outline of the frame's background, so the
            // image corners follow the card shape.
            clipToOutline = true
            // Replaces the clickable surface with a plain card fill and a 1dp dashed stroke (4dp
            // dashes, 3dp gaps).
            if (singlePageStyle) {
                background =
                    GradientDrawable().apply {
                        setColor(context.getColor(R.color.card_background))
                        cornerRadius = dp(6).toFloat()
                        setStroke(
                            dp(1),
                            context.getColor(R.color.page_section_divider),
                            dp(4).toFloat(),
                            dp(3).toFloat(),
                        )
                    }
            }
            isClickable = true
            isFocusable = true
            contentDescription = context.getString(titleRes)
            setOnClickListener {
                // A null Uri is dropped, so onSelected only ever receives a real selection.
                requestImage { uri -> uri?.toString()?.let(onSelected) }
            }
        }
    // True for either source. For example, imageUri "" with existingImage true gives true, and the
    // loading label below becomes visible.
    val hasImage = imageUri.isNotBlank() || existingImage
    val loadingView =
        TextView(context).apply {
            setText(R.string.job_management_employee_identity_thumbnail_loading)
            textSize = 11f
            gravity = Gravity.CENTER
            setTextColor(context.getColor(R.color.secondary_text))
            // The label starts visible only when the image must still be fetched rather than read
            // from imageUri.
            visibility = if (existingImage && imageUri.isBlank()) View.VISIBLE else View.GONE
        }
    val imageView =
        ImageView(context).apply {
            ViewedImageMemory.register(this)
            // The generation is captured at creation. If ViewedImageMemory.generation changes
            // before the bitmap arrives, the result is ignored.
            val generation = ViewedImageMemory.generation
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = if (hasImage) View.VISIBLE else View.GONE
            if (imageUri.isNotBlank()) {
                // Parse or decode failures are swallowed, leaving the image view empty with no
                // failure label.
                runCatching { setImageURI(Uri.parse(imageUri)) }
            } else if (existingImage) {
                // Posting defers the fetch until this view's message runs on the UI thread rather
                // than during construction.
                post {
                    loadExistingImage?.invoke { bitmap ->
                        if (!isAttachedToWindow || generation != ViewedImageMemory.generation) {
                            return@invoke
                        }
                        if (bitmap != null) {
                            setImageBitmap(bitmap)
                            loadingView.visibility = View.GONE
                        } else {
                            // On a null bitmap the image view is hidden and the same label
                            // switches to the failure text.
                            visibility = View.GONE
                            loadingView.setText(R.string.job_management_employee_identity_thumbnail_failed)
                            loadingView.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    image.addView(imageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    image.addView(
        loadingView,
        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
            // With an image present, the label is centred in the area above the strip. For
            // example, 118dp − 34dp leaves 84dp.
            bottomMargin = if (hasImage) image.dp(IDENTITY_REPLACE_HEIGHT_DP) else 0
        },
    )
    // The icon placeholder applies only to the single-page style without an image. All other cases
    // get the accent action text.
    if (singlePageStyle && !hasImage) {
        image.addView(
            createSinglePageIdentityPlaceholder(context, titleRes),
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
    } else {
        val actionText =
            TextView(context).apply {
                // The text reads "replace" when an image exists, or the caller's placeholder
                // prompt when there is none. Single-page style then overrides the "replace" case
                // with a title-plus-replace format string.
                setText(if (hasImage) R.string.job_management_employee_identity_replace else placeholderRes)
                if (singlePageStyle && hasImage) {
                    text =
                        context.getString(
                            R.string.employee_create_identity_replace_format,
                            context.getString(titleRes),
                            context.getString(R.string.job_management_employee_identity_replace),
                        )
                }
                textSize = 12f
                gravity = Gravity.CENTER
                setTextColor(context.getColor(R.color.accent))
                setPadding(dp(8), dp(8), dp(8), dp(8))
                if (hasImage) {
                    // Translucent white band (alpha 205 of 255) so the preview stays faintly
                    // visible behind the replace text.
                    setBackgroundColor(Color.argb(205, 255, 255, 255))
                }
            }
        image.addView(
            actionText,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                if (hasImage) image.dp(IDENTITY_REPLACE_HEIGHT_DP) else FrameLayout.LayoutParams.MATCH_PARENT,
                if (hasImage) Gravity.BOTTOM else Gravity.CENTER,
            ),
        )
    }
    area.addView(
        image,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            area.dp(IDENTITY_IMAGE_HEIGHT_DP),
        ).apply { topMargin = if (singlePageStyle) 0 else area.dp(7) },
    )
    return area
}

/**
 * Builds the empty-state content: a tinted identity icon with a round "+" badge overlapping its
 * bottom-right corner inside a 64×48dp box, followed by the title and an upload hint.
 */
private fun createSinglePageIdentityPlaceholder(
    context: Context,
    titleRes: Int,
): LinearLayout =
    LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(5), dp(8), dp(5), dp(8))
        addView(
            FrameLayout(context).apply {
                addView(
                    ImageView(context).apply {
                        setImageResource(R.drawable.ic_employee_create_identity)
                        imageTintList = ColorStateList.valueOf(context.getColor(R.color.secondary_text))
                        alpha = 0.65f
                    },
                    FrameLayout.LayoutParams(dp(54), dp(42), Gravity.START or Gravity.TOP),
                )
                addView(
                    TextView(context).apply {
                        text = "+"
                        textSize = 21f
                        gravity = Gravity.CENTER
                        includeFontPadding = false
                        setTextColor(context.getColor(R.color.card_background))
                        background = BusinessVisualStyle.createSurface(context, R.color.accent, 12)
                    },
                    FrameLayout.LayoutParams(dp(23), dp(23), Gravity.END or Gravity.BOTTOM),
                )
            },
            LinearLayout.LayoutParams(dp(64), dp(48)),
        )
        addView(
            TextView(context).apply {
                setText(titleRes)
                textSize = 13f
                gravity = Gravity.CENTER
                setTextColor(context.getColor(R.color.primary_text))
            },
            employeePickerMatchWidthWrapHeight().apply { topMargin = dp(4) },
        )
        addView(
            TextView(context).apply {
                setText(R.string.employee_create_identity_upload)
                textSize = 11f
                gravity = Gravity.CENTER
                setTextColor(context.getColor(R.color.secondary_text))
            },
            employeePickerMatchWidthWrapHeight().apply { topMargin = dp(3) },
        )
    }

/**
 * Shared full-width, wrap-height params for stacked text rows.
 */
private fun employeePickerMatchWidthWrapHeight(): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    )
