/*
 * Collects a name and an image for a payment QR code entry and hands both back through a callback
 * supplied per session. Each showEditor call starts a fresh session: it resets the fields, bumps
 * uploadGeneration and stores the optional prepareImage step. Tapping the image box then asks
 * requestImage for a Uri. With a prepare step, the picked Uri is uploaded and only the returned
 * string becomes selectedImageUri; without one, the Uri string is kept directly. Saving is refused
 * while an upload is pending, and otherwise runs validation before dismissing and calling the
 * submit callback.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.zendalia.deviceinfo.R

internal class PaymentQrCodeEditDialog(
    context: Context,
    private val requestImage: ((Uri) -> Unit) -> Unit
) : Dialog(context) {
    /**
     * Null when the session was opened with a blank name; it is passed to validation together with
     * existingNames.
     */
    private var originalName: String? = null
    private var existingNames: List<String> = emptyList()
    /**
     * Empty means no image is chosen, so renderSelectedImage shows the placeholder and validation
     * sees an empty value.
     */
    private var selectedImageUri: String = ""
    private var submitAction: (String, String) -> Unit = { _, _ -> }
    /**
     * Optional upload step set per session; when it is null, picked Uris are stored as they are.
     */
    private var uploadCandidate: ((Uri, (Result<String>) -> Unit) -> Unit)? = null
    /**
     * True from the start of a prepare call until its matching result arrives; while set, it
     * blocks both new picks and submit.
     */
    private var uploading = false
    /**
     * Incremented by every showEditor call so results from an earlier session can be dropped. For
     * example, an upload started at 3 that returns after the counter reached 4 is ignored.
     */
    private var uploadGeneration = 0

    private val titleView = TextView(context).apply {
        textSize = 19f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.primary_text))
    }
    private val nameInput = createInputView(R.string.payment_management_qr_name_hint, 30, false)
    private val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setPadding(dp(10), dp(10), dp(10), dp(10))
    }
    private val imagePlaceholder = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(
            TextView(context).apply {
                text = "＋"
                textSize = 28f
                gravity = Gravity.CENTER
                setTextColor(context.getColor(R.color.accent))
            }
        )
        addView(
            TextView(context).apply {
                setText(R.string.payment_management_qr_select_image)
                textSize = 13f
                gravity = Gravity.CENTER
                setTextColor(context.getColor(R.color.secondary_text))
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(4) }
        )
    }
    private val imageErrorView = TextView(context).apply {
        textSize = 12f
        setTextColor(context.getColor(R.color.action_stop))
        isVisible = false
    }

    init {
        configureApplicationDialog(createContent())
        // Resize mode shrinks the window when the soft keyboard opens, so the name field and
        // buttons can stay reachable.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    fun showEditor(
        initialName: String,
        initialImageUri: String,
        allExistingNames: List<String>,
        prepareImage: ((Uri, (Result<String>) -> Unit) -> Unit)? = null,
        onSubmit: (String, String) -> Unit
    ) {
        // Bumping the counter first invalidates any upload still running from the previous
        // session. Clearing uploading lets the new session pick and save at once.
        uploadGeneration += 1
        uploading = false
        uploadCandidate = prepareImage
        // A blank initial name marks add mode, and the same test chooses the add title below.
        originalName = initialName.takeIf { it.isNotBlank() }
        existingNames = allExistingNames
        submitAction = onSubmit
        titleView.setText(
            if (initialName.isBlank()) R.string.payment_management_qr_add_title
            else R.string.payment_management_qr_edit_title
        )
        nameInput.setText(initialName)
        nameInput.error = null
        selectedImageUri = initialImageUri
        imageErrorView.isVisible = false
        // Runs after selectedImageUri is assigned so the image or the placeholder matches the new
        // session.
        renderSelectedImage()
        showAtApplicationWidth()
    }

    private fun createContent(): LinearLayout {
        return createKeyboardAwareDialogContent(
            titleView,
            createButtonRow(),
            dp(20),
            dp(18)
        ) {
            addView(
                createFieldLabel(R.string.payment_management_qr_name_label),
                dialogMatchWidthWrapHeightParams().apply { topMargin = dp(14) }
            )
            addView(nameInput, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)).apply { topMargin = dp(6) })
            addView(
                createFieldLabel(R.string.payment_management_qr_image_label),
                dialogMatchWidthWrapHeightParams().apply { topMargin = dp(14) }
            )
            addView(
                createImagePickerBox(),
                LinearLayout.LayoutParams(MATCH_PARENT, dp(140)).apply { topMargin = dp(6) }
            )
            addView(imageErrorView, dialogMatchWidthWrapHeightParams().apply { topMargin = dp(4) })
        }
    }

    /**
     * The image and the placeholder fill the same frame, and renderSelectedImage toggles which of
     * the two is visible.
     */
    private fun createImagePickerBox(): FrameLayout {
        return FrameLayout(context).apply {
            background = BusinessVisualStyle.createClickableSurface(
                context,
                R.color.message_info_background,
                12,
                R.color.page_section_divider
            )
            clipToOutline = true
            isClickable = true
            isFocusable = true
            // Every pick is routed through handleSelectedImage, so the uploading guard applies to
            // each one.
            setOnClickListener { requestImage(::handleSelectedImage) }
            addView(imageView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(imagePlaceholder, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
    }

    private fun createButtonRow(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(
                DialogVisualStyle.createActionButton(context, R.string.action_cancel, R.color.accent, false) { dismiss() },
                LinearLayout.LayoutParams(0, dp(44), 1f)
            )
            addView(
                DialogVisualStyle.createActionButton(context, R.string.action_save, R.color.accent, true) { submit() },
                LinearLayout.LayoutParams(0, dp(44), 1f).apply { marginStart = dp(12) }
            )
        }
    }

    private fun handleSelectedImage(uri: Uri?) {
        if (uri == null || uploading) return
        val prepare = uploadCandidate
        if (prepare == null) {
            selectedImageUri = uri.toString()
            imageErrorView.isVisible = false
            renderSelectedImage()
            return
        }
        // Captured before the asynchronous call so the result handler can compare it with the
        // current counter.
        val generation = uploadGeneration
        uploading = true
        // Reuses the error view as an in-progress status line until the result arrives.
        imageErrorView.text = "图片上传中…"
        imageErrorView.isVisible = true
        prepare(uri) onResult@{ result ->
            // Ignore results for a dismissed dialog or an editor session that has since been replaced
            if (!isShowing || generation != uploadGeneration) return@onResult
            uploading = false
            result.onSuccess { url ->
                selectedImageUri = url
                imageErrorView.isVisible = false
                renderSelectedImage()
            }
            // On failure selectedImageUri is left unchanged, so the earlier image stays shown. A
            // fixed message is used when the exception has no message.
            result.exceptionOrNull()?.let { error ->
                imageErrorView.text = error.message ?: "上传失败，请重新选择"
                imageErrorView.isVisible = true
            }
        }
    }

    private fun renderSelectedImage() {
        // Uses isNotBlank, so a whitespace-only value also counts as no image.
        val hasImage = selectedImageUri.isNotBlank()
        imageView.isVisible = hasImage
        imagePlaceholder.isVisible = !hasImage
        if (hasImage) {
            loadPaymentImage(imageView, selectedImageUri)
        }
    }

    private fun submit() {
        if (uploading) {
            imageErrorView.text = "图片正在上传，请稍候"
            imageErrorView.isVisible = true
            return
        }
        nameInput.error = null
        imageErrorView.isVisible = false
        // Trimming makes leading and trailing spaces affect neither validation nor the saved name.
        val name = nameInput.text?.toString().orEmpty().trim()
        val validationError = validateCustomPaymentQrCode(name, selectedImageUri, existingNames, originalName)
        if (validationError != null) {
            showValidationError(validationError)
            return
        }
        // Dismisses before invoking the callback, so submitAction always runs with the dialog
        // already closed.
        dismiss()
        submitAction(name, selectedImageUri)
    }

    private fun showValidationError(error: PaymentEntryValidationError) {
        // Only a missing QR code is reported under the image. Every other error goes on the name
        // field, which also takes focus.
        if (error == PaymentEntryValidationError.QR_CODE_REQUIRED) {
            imageErrorView.setText(R.string.payment_management_qr_required)
            imageErrorView.isVisible = true
        } else {
            nameInput.error = context.getString(resolvePaymentValidationMessage(error))
            nameInput.requestFocus()
        }
    }

}
