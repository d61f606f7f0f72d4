/*
 * Bottom sheet that asks where an image should come from: a row for the camera, a row for the
 * album and a cancel button. Picking a row closes the sheet and reports the source; any other way
 * of closing it (cancel, back, a tap on the tinted area) reports onCancelled. dismiss closes it
 * without reporting anything.
 */
package com.zendalia.deviceinfo.ui

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

class ImageSourceSheet(
    activity: Activity,
    private val onSelected: (ImageSource) -> Unit,
    private val onCancelled: () -> Unit,
) {
    private val dialog = Dialog(activity)
    private var reported = false

    init {
        val sheet = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(16))
            isClickable = true
            background = BusinessVisualStyle.createBottomSheetBackground(activity, 22)
            addView(TextView(activity).apply {
                setText(R.string.image_source_title)
                textSize = 18f
                gravity = Gravity.CENTER
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(activity.getColor(R.color.primary_text))
            }, row(6, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(option(R.drawable.ic_image_source_camera, R.string.image_source_camera, ImageSource.CAMERA), row(14, dp(52)))
            addView(option(R.drawable.ic_image_source_album, R.string.image_source_album, ImageSource.ALBUM), row(10, dp(52)))
            addView(
                DialogVisualStyle.createSingleActionButton(activity, R.string.action_cancel) { dialog.cancel() },
                row(14, dp(46)),
            )
        }
        val root = FrameLayout(activity).apply {
            setBackgroundColor(Color.argb(92, 16, 42, 67))
            setOnClickListener { dialog.cancel() }
            addView(sheet, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setOnCancelListener { report { onCancelled() } }
    }

    fun open() {
        reported = false
        dialog.show()
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun dismiss() {
        reported = true
        dialog.dismiss()
    }

    private fun report(action: () -> Unit) {
        if (reported) return
        reported = true
        dialog.dismiss()
        action()
    }

    private fun option(iconRes: Int, labelRes: Int, source: ImageSource) = LinearLayout(dialog.context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), 0, dp(16), 0)
        background = BusinessVisualStyle.createClickableSurface(context, R.color.card_background, 10, R.color.delivery_card_border)
        tag = "image-source-${source.name.lowercase()}"
        setOnClickListener { report { onSelected(source) } }
        addView(ImageView(context).apply {
            setImageResource(iconRes)
            imageTintList = ColorStateList.valueOf(context.getColor(R.color.accent))
        }, LinearLayout.LayoutParams(dp(24), dp(24)))
        addView(TextView(context).apply {
            setText(labelRes)
            textSize = 16f
            setTextColor(context.getColor(R.color.primary_text))
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(12) })
    }

    private fun row(topMarginDp: Int, height: Int) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height).apply { topMargin = dp(topMarginDp) }

    private fun dp(value: Int) = dialog.context.dp(value)
}
