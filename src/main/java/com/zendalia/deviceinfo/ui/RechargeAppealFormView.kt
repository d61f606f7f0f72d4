/*
 * Builds a scrollable recharge appeal form in code: an amount field, three screenshot slots, an
 * optional note with a live character counter, and an error line. The form places itself inside
 * its own scroll container when it is constructed, so the host attaches `scroll` rather than the
 * form. The form keeps no photo state. Each renderPhotos call rebuilds the slots from the lists
 * passed in, and taps are reported through the callbacks with a zero-based slot index. Between
 * renders, updatePhotoStatus and showError change single views in place.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

/**
 * onRetry defaults to a no-op, so an enabled status label does nothing unless the host supplies a
 * handler.
 */
class RechargeAppealFormView(
    context: Context,
    private val onAddPhoto: () -> Unit,
    private val onPreview: (Int) -> Unit,
    private val onRemove: (Int) -> Unit,
    private val onRetry: (Int) -> Unit = {}
) : LinearLayout(context) {
    // These four views are public so the host can read the typed values, show errors and attach
    // the scroll container.
    val amount = EditText(context)
    val note = EditText(context)
    val feedback = text("", 13, R.color.action_stop)
    val scroll = FocusedInputAwareScrollView(context)

    // photoRow stays empty, and count shows zero, until renderPhotos is first called.
    private val count = text(context.getString(R.string.recharge_appeal_photo_count, 0), 12, R.color.accent)
    private val photoRow = LinearLayout(context)
    private val noteCount = text(context.getString(R.string.recharge_appeal_description_count, 0), 11, R.color.secondary_text)

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)
        setPadding(dp(20), dp(26), dp(20), dp(26))
        scroll.setBackgroundColor(Color.WHITE)
        scroll.isFillViewport = true
        // The form becomes the scroll view's only child, at match width and wrap height;
        // isFillViewport stretches it to the viewport when the content is short. Because the form
        // now has a parent, adding it to any other parent would throw.
        scroll.addView(this, ViewGroup.LayoutParams(-1, -2))

        addView(heading("实际支付", text("人民币", 12, R.color.secondary_text)))
        addView(createMoneyInput(), LinearLayout.LayoutParams(-1, dp(68)).apply { topMargin = dp(13) })
        addView(View(context).apply { setBackgroundColor(context.getColor(R.color.delivery_card_border)) }, LinearLayout.LayoutParams(-1, dp(1)))

        addView(
            heading(
                "付款截图",
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(text("最多3张", 12, R.color.secondary_text))
                    addView(count, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(5) })
                }
            ),
            LinearLayout.LayoutParams(-1, dp(24)).apply { topMargin = dp(30) }
        )
        // Clipping is turned off on the row, and also on each slot, so children may draw outside
        // their bounds.
        photoRow.orientation = HORIZONTAL
        photoRow.clipChildren = false
        photoRow.clipToPadding = false
        addView(photoRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(13) })
        addView(text("请上传至少1张清晰的付款截图", 12, R.color.secondary_text), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(11) })

        addView(heading("补充说明", text("选填", 12, R.color.secondary_text)), LinearLayout.LayoutParams(-1, dp(24)).apply { topMargin = dp(30) })
        addView(createNoteInput(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(13) })

        // The tag lets callers find this view. It stays GONE until showError receives a non-blank
        // message.
        feedback.tag = "recharge-appeal-error"; feedback.visibility = GONE
        addView(feedback, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
    }

    // The title takes all remaining width through weight 1, which pushes the meta view to the end.
    private fun heading(title: String, meta: View) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(text(title, 16, R.color.primary_text).apply { setTypeface(typeface, Typeface.BOLD) }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(meta, LinearLayout.LayoutParams(-2, -2))
    }

    private fun createMoneyInput() = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(4), 0, dp(4), dp(6))
        addView(text("¥", 25, R.color.primary_text))
        amount.tag = "recharge-appeal-amount"; amount.hint = "0.00"; amount.textSize = 33f
        amount.setTextColor(context.getColor(R.color.primary_text)); amount.setHintTextColor(Color.rgb(163, 178, 193))
        // The input type only selects a numeric keyboard with a decimal point. No filter limits
        // length or format, so the text may still be empty.
        amount.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        amount.isSingleLine = true; amount.background = null; amount.setPadding(0, 0, 0, 0)
        addView(amount, LinearLayout.LayoutParams(0, -1, 1f).apply { marginStart = dp(9); marginEnd = dp(8) })
        addView(text("元", 14, R.color.secondary_text))
    }

    private fun createNoteInput() = LinearLayout(context).apply {
        orientation = VERTICAL
        background = android.graphics.drawable.GradientDrawable().apply { setColor(Color.rgb(244, 247, 251)); cornerRadius = dp(7).toFloat() }
        note.tag = "recharge-appeal-description"; note.hint = "可补充付款时间等信息"; note.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        // LengthFilter counts UTF-16 units, while the counter counts code points. For example, 500
        // emoji fill the 1000-unit limit while the counter shows 500.
        note.filters = arrayOf(InputFilter.LengthFilter(1000)); note.gravity = Gravity.TOP or Gravity.START; note.textSize = 14f
        note.setTextColor(context.getColor(R.color.primary_text)); note.setHintTextColor(Color.rgb(139, 156, 175)); note.background = null; note.setPadding(dp(12), dp(12), dp(12), dp(8))
        note.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // codePointCount over the full length counts a surrogate pair once. For example,
                // "a😀" has a length of 3 but is counted as 2.
                noteCount.text = context.getString(R.string.recharge_appeal_description_count, s?.toString().orEmpty().codePointCount(0, s?.length ?: 0))
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        addView(note, LinearLayout.LayoutParams(-1, dp(117)))
        noteCount.tag = "recharge-appeal-description-count"; noteCount.gravity = Gravity.END; noteCount.setPadding(dp(12), 0, dp(12), dp(9))
        addView(noteCount, LinearLayout.LayoutParams(-1, -2))
    }

    // Always builds three slots. For example, with photos.size 1, slot 0 holds the image and a
    // remove button, slot 1 becomes the primary add button, and slot 2 is a numbered add button.
    // With more than three photos, only the first three appear, but count shows the full size.
    fun renderPhotos(photos: List<ByteArray>, editable: Boolean, statuses: List<String> = emptyList(), retryable: Set<Int> = emptySet()) {
        photoRow.removeAllViews(); count.text = context.getString(R.string.recharge_appeal_photo_count, photos.size); count.tag = "recharge-appeal-photo-count"
        repeat(3) { index ->
            val slot = SquareSlot(context)
            val column = LinearLayout(context).apply { orientation = VERTICAL }
            // Weight 1 with zero width gives the three columns equal widths, with a 10dp gap
            // before every column except the first.
            photoRow.addView(column, LinearLayout.LayoutParams(0, -2, 1f).apply { if (index > 0) marginStart = dp(10) })
            column.addView(slot, LinearLayout.LayoutParams(-1, -2))
            // Statuses are matched to slots by index, and a missing entry gives a blank label. The
            // label is enabled only for indices in retryable, and a disabled view does not run its
            // click listener.
            column.addView(text(statuses.getOrNull(index).orEmpty(), 11, R.color.accent).apply {
                tag = "recharge-appeal-upload-status-${index + 1}"; gravity = Gravity.CENTER
                isEnabled = index in retryable
                setOnClickListener { onRetry(index) }
            }, LinearLayout.LayoutParams(-1, dp(44)))
            if (index < photos.size) {
                slot.addView(ImageView(context).apply {
                    tag = "recharge-appeal-photo-${index + 1}"; contentDescription = "预览付款截图${index + 1}"; scaleType = ImageView.ScaleType.FIT_CENTER
                    setPadding(dp(5), dp(5), dp(5), dp(5)); background = BusinessVisualStyle.createSurface(context, R.color.screen_background, 8, R.color.delivery_card_border)
                    // inSampleSize 4 decodes at a quarter of the width and height, so a 1080×2400
                    // image becomes 270×600. If the bytes cannot be decoded, decodeByteArray
                    // returns null and the slot shows no image.
                    setImageBitmap(BitmapFactory.decodeByteArray(photos[index], 0, photos[index].size, BitmapFactory.Options().apply { inSampleSize = 4 }))
                    setOnClickListener { onPreview(index) }
                }, FrameLayout.LayoutParams(-1, -1))
                // The 44dp frame gives a large touch area in the top-end corner, while the visible
                // circle inside it is only 24dp.
                slot.addView(removeButton(index, editable), FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END or Gravity.TOP))
            } else {
                // Only the slot at index photos.size gets the "first" styling. Every add button
                // calls onAddPhoto without an index.
                slot.addView(addButton(index, index == photos.size, editable), FrameLayout.LayoutParams(-1, -1))
            }
        }
    }

    fun updatePhotoStatus(index: Int, value: String, canRetry: Boolean) {
        // This returns silently if renderPhotos has not built the slot or if the index is outside
        // 0..2. The next renderPhotos overwrites the change unless the same status is passed in
        // statuses.
        val status = photoRow.findViewWithTag<TextView>("recharge-appeal-upload-status-${index + 1}") ?: return
        status.text = value; status.isEnabled = canRetry
    }

    private fun addButton(index: Int, first: Boolean, editable: Boolean) = LinearLayout(context).apply {
        // The first empty slot uses an unnumbered tag, and later empty slots carry their 1-based
        // number.
        orientation = VERTICAL; gravity = Gravity.CENTER; tag = if (first) "recharge-appeal-add-photo" else "recharge-appeal-add-photo-${index + 1}"
        contentDescription = "添加第${index + 1}张付款截图"; background = android.graphics.drawable.GradientDrawable().apply {
            setColor(Color.rgb(247, 250, 255)); cornerRadius = dp(8).toFloat(); setStroke(dp(1), Color.rgb(167, 193, 220), dp(3).toFloat(), dp(2).toFloat())
        }
        addView(text("＋", 30, R.color.accent).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-2, dp(40)))
        addView(text(if (first) "上传截图" else "添加图片", 12, R.color.secondary_text).apply { gravity = Gravity.CENTER })
        // When editable is false, the button is dimmed to 45% alpha and ignores taps. The same
        // rule applies to the remove button.
        isEnabled = editable; alpha = if (editable) 1f else 0.45f; setOnClickListener { onAddPhoto() }
    }

    private fun removeButton(index: Int, editable: Boolean) = FrameLayout(context).apply {
        tag = "recharge-appeal-remove-photo-${index + 1}"; contentDescription = "删除付款截图${index + 1}"
        addView(text("×", 18, android.R.color.white).apply {
            gravity = Gravity.CENTER; background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL; setColor(context.getColor(R.color.secondary_text)); setStroke(dp(2), Color.WHITE)
            }
        }, FrameLayout.LayoutParams(dp(24), dp(24), Gravity.END or Gravity.TOP))
        isEnabled = editable; alpha = if (editable) 1f else 0.45f; setOnClickListener { onRemove(index) }
    }

    // A blank message hides the line. For a non-blank message, the scroll request is posted so
    // that it runs after layout, when width and height are measured; the Rect is in the feedback
    // view's own coordinates.
    fun showError(message: String) { feedback.text = message; feedback.visibility = if (message.isBlank()) GONE else VISIBLE; if (message.isNotBlank()) feedback.post { feedback.requestRectangleOnScreen(Rect(0, 0, feedback.width, feedback.height), false) } }
    private fun text(value: String, size: Int, color: Int) = TextView(context).apply { text = value; textSize = size.toFloat(); setTextColor(context.getColor(color)) }
    // The value is rounded to the nearest pixel. For example, 20dp at density 2.625 gives 52.5 +
    // 0.5, which truncates to 53.
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    // Keeps its height equal to the measured width.
    private class SquareSlot(context: Context) : FrameLayout(context) {
        init { clipChildren = false; clipToPadding = false }
        // The parent's height spec is ignored, so a slot with wrap-content height is still square,
        // and children with match_parent fill that square.
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY)
            )
    }
}
