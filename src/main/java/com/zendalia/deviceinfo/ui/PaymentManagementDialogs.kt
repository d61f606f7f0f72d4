/*
 * Builds the payment management dialogs and their form pieces: a full-size QR code preview, a
 * mapping from validation errors to message strings, and styled input fields and labels. The
 * preview puts a title, an image and a close button into one card and shows the dialog before it
 * starts loading the image. If the image cannot be shown, the preview closes itself and calls
 * back. The Dialog extension builders use the dialog's context and return unattached views for the
 * caller's form.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R

private const val DIALOG_PADDING_DP = 20
private const val QR_PREVIEW_HEIGHT_DP = 140
private const val FULL_PREVIEW_HEIGHT_DP = 340
private const val INPUT_CORNER_RADIUS_DP = 10
private const val IMAGE_CORNER_RADIUS_DP = 12
private const val ACTION_TOP_MARGIN_DP = 18
private const val ACTION_BUTTON_HEIGHT_DP = 44
private const val FIELD_TOP_MARGIN_DP = 14
private const val LABEL_INPUT_GAP_DP = 6
private const val SINGLE_INPUT_HEIGHT_DP = 48
private const val CONTENT_INPUT_HEIGHT_DP = 110

internal fun showPaymentQrCodePreview(
    context: Context,
    name: String,
    imageUri: String,
    onImageUnavailable: () -> Unit
) {
    val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setPadding(dp(10), dp(10), dp(10), dp(10))
    }

    val dialog = Dialog(context)
    val content = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(DIALOG_PADDING_DP), dp(DIALOG_PADDING_DP), dp(DIALOG_PADDING_DP), dp(DIALOG_PADDING_DP))
        background = DialogVisualStyle.createCardBackground(context)

        addView(TextView(context).apply {
            text = context.getString(R.string.payment_management_qr_preview_title, name)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.primary_text))
        }, dialogMatchWidthWrapHeightParams())

        addView(imageView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(FULL_PREVIEW_HEIGHT_DP)
        ).apply { topMargin = dp(FIELD_TOP_MARGIN_DP) })

        addView(DialogVisualStyle.createSingleActionButton(
            context = context,
            textRes = R.string.customer_edit_store_image_close
        ) { dialog.dismiss() }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(FIELD_TOP_MARGIN_DP) })
    }

    // The dialog is configured and made cancelable by back press and by touches outside the card
    // before it is shown.
    dialog.configureApplicationDialog(content, true)
    dialog.setCancelable(true)
    dialog.setCanceledOnTouchOutside(true)

    dialog.showAtApplicationWidth()
    // Loading starts only after show, so the dialog is already visible. When the callback reports
    // failure, the dialog is dismissed first and onImageUnavailable runs afterwards; a successful
    // load leaves the dialog open.
    imageView.loadPaymentImage(imageUri) { loaded ->
        if (loaded) return@loadPaymentImage
        dialog.dismiss()
        onImageUnavailable()
    }
}

/**
 * The when lists every enum constant and has no else branch, so adding a validation error will not
 * compile until it is given a message here.
 */
internal fun resolvePaymentValidationMessage(error: PaymentEntryValidationError): Int {
    return when (error) {
        PaymentEntryValidationError.NAME_REQUIRED -> R.string.payment_management_name_required
        PaymentEntryValidationError.NAME_TOO_LONG -> R.string.payment_management_name_too_long
        PaymentEntryValidationError.NAME_DUPLICATE -> R.string.payment_management_name_duplicate
        PaymentEntryValidationError.CONTENT_REQUIRED -> R.string.payment_management_content_required
        PaymentEntryValidationError.CONTENT_TOO_LONG -> R.string.payment_management_content_too_long
        PaymentEntryValidationError.QR_CODE_REQUIRED -> R.string.payment_management_qr_required
    }
}

internal fun Dialog.createInputView(
    hintRes: Int,
    maxLength: Int,
    multiLine: Boolean
): EditText {
    return EditText(context).apply {
        setHint(hintRes)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        setTextColor(context.getColor(R.color.primary_text))
        setHintTextColor(context.getColor(R.color.secondary_text))
        // Single-line fields get no vertical padding and center their text vertically in whatever
        // height the caller sets. Multi-line fields get 10dp top and bottom and start their text
        // at the top start corner.
        setPadding(dp(12), dp(if (multiLine) 10 else 0), dp(12), dp(if (multiLine) 10 else 0))
        inputType = InputType.TYPE_CLASS_TEXT or
            if (multiLine) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0
        gravity = if (multiLine) Gravity.TOP or Gravity.START else Gravity.CENTER_VERTICAL
        isSingleLine = !multiLine
        // LengthFilter rejects typed or pasted characters beyond maxLength, so the field itself
        // never holds more than the limit. Assigning the array replaces any filters set earlier.
        filters = arrayOf(InputFilter.LengthFilter(maxLength))
        background = context.createInputBackground()
    }
}

private fun Context.createInputBackground(): GradientDrawable {
    return BusinessVisualStyle.createSurface(
        context = this,
        fillColorRes = R.color.card_background,
        cornerRadiusDp = INPUT_CORNER_RADIUS_DP,
        strokeColorRes = R.color.page_section_divider
    )
}

internal fun Dialog.createFieldLabel(textRes: Int): TextView {
    return TextView(context).apply {
        setText(textRes)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.primary_text))
    }
}

/**
 * Returns a new object on every call, so a caller can set margins on it without affecting other
 * views.
 */
internal fun dialogMatchWidthWrapHeightParams(): LinearLayout.LayoutParams {
    return LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
}
