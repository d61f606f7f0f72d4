/*
 * Runs one bottom half-sheet dialog that is reused for read-only payment QR and text previews and
 * for editing a QR image or a text payment method. Each show* call rebinds the shared title,
 * description, content host and action row, then showHalfSheet re-shows the window and slides the
 * sheet up from below. dismissAnimated slides the sheet down, and only its end action really
 * dismisses the dialog and runs the caller's follow-up. Two flags, isClosing and isSavingImage,
 * are shared by all paths; they block a second close and block closing while a gallery write is
 * pending. The dismiss listener resets both flags and clears the hosts, so every show* must
 * rebuild all the views it needs. PurchaseCustomerPaymentFieldView, the payment block of a purchase
 * customer's detail page that opens this sheet for its QR codes, is at the end of the file.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.isVisible

import com.zendalia.deviceinfo.R

/**
 * 统一承接二维码/文本收款方式从维护、创建到预览的半屏 UI。
 */
class PurchaseCustomerPaymentPreviewSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val onFlashMessage: (Int, MessageType) -> Unit
) : Dialog(context) {
    /**
     * Property initializers run in declaration order, and createSheetView adds titleView,
     * descriptionView, contentHost and actionHost as children. These four must therefore stay
     * above sheetView, or construction would pass uninitialized views into addView.
     */
    private val titleView = createTitleView()
    private val descriptionView = createDescriptionView()
    private val contentHost = FrameLayout(context)
    private val actionHost = LinearLayout(context)
    private val sheetView = createSheetView()
    /**
     * scrimBackgroundView must exist before createScrimView runs, because that factory stacks it
     * beneath sheetView.
     */
    private val scrimBackgroundView = createScrimBackgroundView()
    private val scrimView = createScrimView()
    /**
     * Used only by the QR preview save action; its callback reports whether the bitmap was
     * written.
     */
    private val gallerySaver = PaymentQrGallerySaver(context)

    /**弹窗自己的保存结果提示条；不可用时再交给页面提示。*/
    private val resultMessageBar = DialogFlashMessageBar(context)

    /**
     * Set when the exit animation starts, and cleared on dismiss or on a fresh showHalfSheet.
     * animateEntrance and dismissAnimated read it so that a queued entrance or a second close does
     * nothing.
     */
    private var isClosing = false

    /**相册写入期间阻止关闭和重复保存。*/
    private var isSavingImage = false

    /**
     * Window setup runs once per instance. Back press goes through the overridden cancel, and taps
     * on the dimmed area are handled by scrimBackgroundView's click listener, not by the
     * framework's outside-touch cancel.
     */
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        setCanceledOnTouchOutside(false)
        setContentView(scrimView)

        // The window is transparent and undimmed because scrimBackgroundView draws its own
        // overlay, which fades in and out with the sheet.
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            @Suppress("DEPRECATION")
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // Passes the scrim, the sheet and the bottom padding to the shared bottom-sheet
            // helper. It also registers resizeForKeyboard as the callback that receives an inset
            // value.
            configureBottomSheetSafeArea(
                scrimView,
                sheetView,
                dp(SHEET_BOTTOM_PADDING_DP),
                ::resizeForKeyboard
            )
        }

        // Runs on every real dismiss. It releases the message bar, stops both animations, drops
        // the bound content and buttons and resets both flags, then tells the host the bottom safe
        // area is hidden.
        setOnDismissListener {
            // The listener is delivered later; if a show* already re-showed the sheet, its new
            // content and flags are kept.
            if (isShowing) return@setOnDismissListener
            resultMessageBar.release()
            scrimBackgroundView.animate().cancel()
            sheetView.animate().cancel()
            contentHost.removeAllViews()
            actionHost.removeAllViews()
            isClosing = false
            isSavingImage = false
            onBottomSafeAreaVisibilityChanged(false)
        }
    }

    /**展示二维码；图片无法加载时关闭弹窗并回调 onImageUnavailable。*/
    fun showQrCode(
        methodName: String,
        imageUri: String,
        customerName: String? = null,
        paymentAmount: String? = null,
        preparedBitmap: Bitmap? = null,
        displayCollection: Boolean = false,
        paymentInformationLayout: Boolean = false,
        onImageUnavailable: () -> Unit
    ) {
        // The description depends on the customer: with no customer it uses the purchase-preview
        // text, and with a customer it uses the store pending-payment text.
        bindReadOnlyHeader(
            methodName,
            if (customerName == null) {
                R.string.customer_purchase_payment_preview_qr_description
            } else {
                R.string.store_pending_payment_preview_qr_description
            },
            customerName,
            paymentAmount,
            paymentInformationLayout
        )

        val imageView = createQrImageView()
        if (paymentInformationLayout) {
            // Nothing in this class reads the tag; it is set only in the payment information
            // layout.
            imageView.tag = "store.payment.information.image"
        }
        // The image view becomes contentHost child 0. The async callbacks below compare against
        // child 0 to recognise results that arrive after the content was replaced.
        replaceContent(imageView)

        // The save handler is bound before the image exists, so it reads the bitmap at tap time
        // rather than capturing one now.
        val saveButton = bindQrPreviewActions(paymentInformationLayout) onSave@{
            // A second tap while a gallery write is pending is ignored.
            if (isSavingImage) return@onSave

            // Saves the bitmap actually shown by the view, not the source URI. The result is null
            // if no drawable is set or if the drawable is not a BitmapDrawable.
            val bitmap = (imageView.drawable as? BitmapDrawable)?.bitmap
            if (bitmap == null) {
                // With nothing to save, the sheet closes first and the failure message appears
                // only after the exit animation ends.
                dismissAnimated {
                    showSaveFeedback(R.string.payment_qr_save_failed, MessageType.ERROR)
                }
                return@onSave
            }

            /**保存期间禁止取消并禁用操作按钮。*/
            isSavingImage = true
            // Until finishImageSave runs, back press and the buttons stay inert. The scrim tap is
            // also blocked, because it checks isSavingImage.
            setCancelable(false)
            setActionsEnabled(false)
            LegacyGalleryWritePermission.request(context) { isGranted ->
                if (paymentInformationLayout && (!isShowing || contentHost.getChildAt(0) != imageView)) {
                    return@request
                }
                if (!isGranted) {
                    // The flag is cleared before finishImageSave so that cancel and scrim taps
                    // work again once the buttons are re-enabled.
                    isSavingImage = false
                    finishImageSave(
                        paymentInformationLayout,
                        R.string.payment_qr_storage_permission_required,
                        MessageType.WARNING
                    )
                    return@request
                }
                gallerySaver.save(bitmap, methodName) { savedToGallery ->
                    if (paymentInformationLayout && (!isShowing || contentHost.getChildAt(0) != imageView)) {
                        return@save
                    }
                    isSavingImage = false
                    // Maps the write result to feedback: true shows the saved tip, false shows the
                    // failure error.
                    finishImageSave(
                        paymentInformationLayout,
                        if (savedToGallery) {
                            R.string.payment_qr_saved_to_gallery
                        } else {
                            R.string.payment_qr_save_failed
                        },
                        if (savedToGallery) MessageType.TIP else MessageType.ERROR
                    )
                }
            }
        }
        // After the header and buttons are bound, this replaces the title, the description and the
        // save label with fixed display texts.
        if (displayCollection) {
            titleView.text = methodName
            descriptionView.text = "向客户展示此收款码"
            saveButton.text = "保存图片"
            saveButton.tag = "payment.display.save"
        }
        // Save starts disabled in every variant and is enabled only once an image is in place,
        // either from preparedBitmap or from a successful load.
        saveButton.isEnabled = false
        saveButton.alpha = DISABLED_ACTION_ALPHA

        // The sheet is shown before the image is set, so the load callback below can rely on
        // isShowing when it checks for a stale result.
        showHalfSheet()

        // A ready bitmap skips loading. The return exits showQrCode itself, not just the let
        // block, so loadPaymentImage never runs in this case.
        preparedBitmap?.let { bitmap ->
            imageView.setImageBitmap(bitmap)
            saveButton.isEnabled = true
            saveButton.alpha = 1f
            return
        }

        loadPaymentImage(imageView, imageUri) { loaded ->
            /**异步加载期间弹窗可能已关闭或换了内容，旧结果直接忽略。*/
            if (!isShowing || contentHost.getChildAt(0) != imageView) return@loadPaymentImage
            if (!loaded) {
                // A failed load closes the sheet and runs onImageUnavailable after the slide-out.
                // The guard above ensures the sheet is still showing at this point.
                dismissAnimated(onImageUnavailable)
                return@loadPaymentImage
            }
            saveButton.isEnabled = true
            saveButton.alpha = 1f
        }
    }

    /**优先在弹窗内提示，提示条不可用时交给页面。*/
    private fun showSaveFeedback(message: Int, type: MessageType) {
        // show returns whether the in-dialog bar could display the message; if it could not, the
        // page-level callback shows it instead.
        val messageBarIsAvailable = resultMessageBar.show(context.getString(message), type)
        if (!messageBarIsAvailable) {
            onFlashMessage(message, type)
        }
    }

    /**收款信息布局保持弹窗打开并恢复操作；其他布局先关闭弹窗再提示。*/
    private fun finishImageSave(paymentInformationLayout: Boolean, message: Int, type: MessageType) {
        // Example: in the payment information layout, a successful save keeps the sheet open,
        // restores cancel and the buttons, and shows the tip in place. In any other layout the
        // sheet slides away first and the same message follows.
        if (paymentInformationLayout) {
            // If that sheet already closed, no feedback is shown at all.
            if (!isShowing) return
            setCancelable(true)
            setActionsEnabled(true)
            showSaveFeedback(message, type)
            return
        }
        dismissAnimated {
            showSaveFeedback(message, type)
        }
    }

    /**展示只读文本；复制回调由调用方注入。*/
    fun showText(
        methodName: String,
        information: String,
        customerName: String? = null,
        paymentAmount: String? = null,
        copyInformation: Boolean = false,
        onCopyInformation: ((String) -> Unit)? = null,
        paymentInformationLayout: Boolean = false
    ) {
        bindReadOnlyHeader(
            methodName,
            R.string.customer_purchase_payment_preview_text_description,
            customerName,
            paymentAmount,
            paymentInformationLayout
        )
        // The value is selectable so the user can copy part of it by hand, even when no copy
        // action is bound.
        val valueView = createReadOnlyValue(information, selectable = true)
        if (paymentInformationLayout) {
            valueView.tag = "store.payment.information.text"
        }
        // fillViewport plus the scroll view let long information scroll inside the fixed
        // half-screen height instead of pushing the buttons out of view.
        replaceContent(ScrollView(context).apply {
            isFillViewport = true
            addView(
                valueView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
            )
        })
        // Three action layouts are possible. The payment information layout gets close and copy
        // with its own close label. copyInformation gets the same text actions with display header
        // texts. Otherwise a single close button is bound.
        if (paymentInformationLayout) {
            actionHost.bindPaymentDisplayTextActions(
                methodName,
                information,
                { dismissAnimated() },
                onCopyInformation,
                R.string.store_payment_information_close
            )
            // Tags are assigned by child position, so they depend on the order in which
            // bindPaymentDisplayTextActions adds its buttons.
            actionHost.getChildAt(0).tag = "store.payment.information.close"
            actionHost.getChildAt(1).tag = "store.payment.information.copy"
        } else if (copyInformation) {
            titleView.text = methodName
            descriptionView.text = "向客户展示此收款信息"
            actionHost.bindPaymentDisplayTextActions(
                methodName,
                information,
                { dismissAnimated() },
                onCopyInformation
            )
        } else {
            bindCloseAction()
        }
        showHalfSheet()
    }

    /**二维码编辑只修改弹窗内的局部状态，保存时才回调 onSave。*/
    fun showQrCodeEditor(
        methodName: String,
        initialImageUri: String,
        initiallyDefault: Boolean,
        requestImage: ((Uri?) -> Unit) -> Unit,
        onImageUnavailable: () -> Unit,
        initialContactName: String,
        customerName: String,
        onSave: (String, Boolean, String) -> Unit
    ) {
        // The shared edit header is bound first, then its title is replaced and its description
        // hidden. bindEditHeader makes the description visible again for other editors.
        bindEditHeader(methodName, R.string.customer_purchase_payment_edit_qr_description)
        titleView.text = context.getString(R.string.payment_qr_editor_title, methodName)
        descriptionView.isVisible = false

        // The row is read only on save, through contactName().
        val recipientNameRow = PaymentRecipientNameRow(context, initialContactName, customerName)
        // selectedUri is the editor's working state; a blank value means no image is chosen. It
        // changes only through picker results or load failures.
        var selectedUri = initialImageUri.trim()
        val imageView = createQrImageView()
        val placeholderView = createImagePlaceholder().apply {
            setText(R.string.payment_qr_upload)
            textSize = 16f
            setTextColor(context.getColor(R.color.accent))
        }
        val imageArea = FrameLayout(context).apply {
            background = BusinessVisualStyle.createClickableSurface(
                context,
                R.color.message_info_background,
                10,
                R.color.page_section_divider
            )
            clipToOutline = true
            addView(imageView, matchParentParams())
            addView(placeholderView, matchParentParams())
        }
        val errorView = createErrorView()
        val defaultCheckBox = createDefaultCheckbox(initiallyDefault).apply {
            setText(R.string.payment_qr_default)
        }

        // Toggles between the image and the upload placeholder, updates the accessibility label
        // and starts a load for a non-blank URI.
        fun renderSelectedImage() {
            val hasImage = selectedUri.isNotBlank()
            imageView.isVisible = hasImage
            placeholderView.isVisible = !hasImage
            imageArea.contentDescription = context.getString(
                if (hasImage) R.string.payment_qr_replace
                else R.string.customer_purchase_payment_upload_qr
            )
            if (hasImage) {
                // Captures the URI being loaded. If the user picks B while A is still loading, a
                // late failure of A finds selectedUri equal to B, not A, and is ignored.
                val expectedUri = selectedUri
                loadPaymentImage(imageView, expectedUri) { loaded ->
                    if (loaded || selectedUri != expectedUri) return@loadPaymentImage
                    /**编辑弹窗里的占位图立即恢复为未上传，避免旧的已失效缩略图继续被保存。*/
                    selectedUri = ""
                    // Unlike the read-only preview, a failed load here keeps the editor open. It
                    // resets to the no-image state and shows the required error.
                    imageView.isVisible = false
                    placeholderView.isVisible = true
                    imageArea.contentDescription = context.getString(
                        R.string.customer_purchase_payment_upload_qr
                    )
                    errorView.setText(R.string.customer_purchase_payment_qr_required)
                    errorView.isVisible = true
                    onImageUnavailable()
                }
            }
        }

        // requestImage receives a callback, and the picker result arrives asynchronously through
        // it.
        val chooseImage = {
            requestImage { selectedPaymentQr ->
                /**选择器取消时保持当前预览。*/
                if (selectedPaymentQr == null) return@requestImage
                // A new pick clears any previous required error before the new image is rendered
                // and loaded.
                selectedUri = selectedPaymentQr.toString()
                errorView.isVisible = false
                renderSelectedImage()
            }
        }
        imageArea.isClickable = true
        imageArea.isFocusable = true
        imageArea.setOnClickListener { chooseImage() }

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(recipientNameRow, matchWidthWrapHeightParams())
            addView(imageArea, matchWidthHeightParams(QR_EDITOR_HEIGHT_DP, topMarginDp = 12))
            addView(errorView, matchWidthWrapHeightParams(topMarginDp = 4))
            addView(defaultCheckBox, matchWidthWrapHeightParams(topMarginDp = 8))
        }
        // resizeForKeyboard acts only when the content is a FocusedInputAwareScrollView, so this
        // wrapper is what opts the editor into keyboard resizing.
        replaceContent(FocusedInputAwareScrollView(context).apply { addView(content) })

        bindEditActions {
            // Validation uses selectedUri, so an image whose load failed counts as missing because
            // that URI was already cleared.
            if (selectedUri.isBlank()) {
                /**没有图片时停留在编辑弹窗并显示错误。*/
                errorView.setText(R.string.customer_purchase_payment_qr_required)
                errorView.isVisible = true
                return@bindEditActions
            }
            dismissAnimated {
                // onSave runs only after the exit animation ends. It receives the URI, the default
                // checkbox state and the contact name.
                onSave(selectedUri, defaultCheckBox.isChecked, recipientNameRow.contactName())
            }
        }

        // Renders only after the views are in place. A blank initial URI shows the placeholder and
        // starts no load.
        renderSelectedImage()
        showHalfSheet()
    }

    /**编辑其他收款方式的文本信息。*/
    fun showTextEditor(
        methodName: String,
        initialInformation: String,
        initiallyDefault: Boolean,
        onSave: (String, Boolean) -> Unit
    ) {
        bindEditHeader(methodName, R.string.customer_purchase_payment_edit_text_description)

        // The LengthFilter caps input at 500 characters, so anything longer is cut off while
        // typing or pasting.
        val informationInput = createInput(
            value = initialInformation,
            hintRes = R.string.customer_purchase_payment_other_hint,
            maxLength = 500,
            multiline = true
        )
        val defaultCheckBox = createDefaultCheckbox(initiallyDefault)
        replaceContent(
            FocusedInputAwareScrollView(context).apply {
                isFillViewport = true
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(informationInput, matchWidthWrapHeightParams())
                        addView(defaultCheckBox, matchWidthWrapHeightParams(topMarginDp = 8))
                    },
                    matchParentParams()
                )
            }
        )

        bindEditActions {
            // The value is trimmed, so input that is only whitespace counts as blank and keeps the
            // editor open with an error on the field.
            val savedInformation = informationInput.text?.toString().orEmpty().trim()
            if (savedInformation.isBlank()) {
                /**空白信息时在输入框上提示错误。*/
                informationInput.error =
                    context.getString(R.string.customer_purchase_payment_other_required)
                return@bindEditActions
            }
            dismissAnimated {
                // The trimmed value is what gets saved, not the raw field text.
                onSave(savedInformation, defaultCheckBox.isChecked)
            }
        }
        showHalfSheet()
    }

    /**返回键也走动画关闭；保存图片期间忽略。*/
    override fun cancel() {
        // Replaces Dialog cancel, so the back press animates out instead of dismissing at once,
        // and does nothing while a save is pending.
        if (!isSavingImage) dismissAnimated()
    }

    private fun bindReadOnlyHeader(
        methodName: String,
        descriptionRes: Int,
        customerName: String? = null,
        paymentAmount: String? = null,
        paymentInformationLayout: Boolean = false
    ) {
        bindPaymentPreviewHeader(
            context,
            titleView,
            descriptionView,
            methodName,
            descriptionRes,
            customerName,
            paymentAmount,
            paymentInformationLayout
        )
        // The generic preview label is used only when there is no customer and the layout is not
        // the payment information layout. Otherwise the accessibility label reuses the title text
        // that bindPaymentPreviewHeader just set.
        sheetView.contentDescription = if (customerName == null && !paymentInformationLayout) {
            context.getString(
                R.string.customer_purchase_payment_preview_accessibility,
                methodName
            )
        } else {
            titleView.text
        }
    }

    private fun bindEditHeader(methodName: String, descriptionRes: Int) {
        titleView.text = context.getString(R.string.customer_purchase_payment_edit_title, methodName)
        // The description view is shared, so it is re-shown here in case an earlier QR editor hid
        // it.
        descriptionView.isVisible = true
        descriptionView.setText(descriptionRes)
        sheetView.contentDescription = context.getString(
            R.string.customer_purchase_payment_edit_accessibility,
            methodName
        )
    }

    private fun replaceContent(content: View) {
        // contentHost always holds a single child at index 0, which the staleness checks and
        // resizeForKeyboard rely on.
        contentHost.removeAllViews()
        contentHost.addView(content, matchParentParams())
    }

    private fun bindCloseAction() {
        actionHost.removeAllViews()
        actionHost.addView(
            DialogVisualStyle.createSingleActionButton(
                context,
                R.string.customer_edit_store_image_close
            ) { dismissAnimated() },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
    }

    /**关闭与保存两个按钮；返回保存按钮，由调用方控制其可用状态。*/
    private fun bindQrPreviewActions(paymentInformationLayout: Boolean = false, onSave: () -> Unit): Button {
        // Builds two equal-weight buttons of fixed height with a 12dp gap between them. The save
        // button is returned so the caller controls when it becomes enabled.
        actionHost.removeAllViews()
        val closeButton = DialogVisualStyle.createActionButton(
            context = context,
            textRes = if (paymentInformationLayout) {
                R.string.store_payment_information_close
            } else {
                R.string.customer_edit_store_image_close
            },
            colorRes = R.color.accent,
            primary = false
        ) { dismissAnimated() }
        if (paymentInformationLayout) {
            closeButton.tag = "store.payment.information.close"
        }
        actionHost.addView(
            closeButton,
            LinearLayout.LayoutParams(0, dp(ACTION_BUTTON_HEIGHT_DP), 1f)
        )
        val saveButton = DialogVisualStyle.createActionButton(
            context = context,
            textRes = if (paymentInformationLayout) {
                R.string.store_payment_information_save
            } else {
                R.string.action_save
            },
            colorRes = R.color.accent,
            primary = true,
            onClick = onSave
        )
        if (paymentInformationLayout) {
            saveButton.tag = "store.payment.information.save"
        }
        actionHost.addView(
            saveButton,
            LinearLayout.LayoutParams(0, dp(ACTION_BUTTON_HEIGHT_DP), 1f)
                .apply { marginStart = dp(12) }
        )
        return saveButton
    }

    private fun setActionsEnabled(enabled: Boolean) {
        // Covers every child of actionHost; disabled buttons are dimmed to DISABLED_ACTION_ALPHA.
        for (index in 0 until actionHost.childCount) {
            val child = actionHost.getChildAt(index)
            child.isEnabled = enabled
            child.alpha = if (enabled) 1f else DISABLED_ACTION_ALPHA
        }
    }

    private fun bindEditActions(onSave: () -> Unit) {
        // Same two-button layout as the QR preview. Cancel slides the sheet out without saving,
        // and save runs the caller's validation.
        actionHost.removeAllViews()
        actionHost.addView(
            DialogVisualStyle.createActionButton(
                context = context,
                textRes = R.string.action_cancel,
                colorRes = R.color.accent,
                primary = false
            ) { dismissAnimated() },
            LinearLayout.LayoutParams(0, dp(ACTION_BUTTON_HEIGHT_DP), 1f)
        )
        actionHost.addView(
            DialogVisualStyle.createActionButton(
                context = context,
                textRes = R.string.action_save,
                colorRes = R.color.accent,
                primary = true,
                onClick = onSave
            ),
            LinearLayout.LayoutParams(0, dp(ACTION_BUTTON_HEIGHT_DP), 1f)
                .apply { marginStart = dp(12) }
        )
    }

    private fun showHalfSheet() {
        // Re-showing a visible sheet first dismisses it at once, without animation, so the
        // entrance restarts from the bottom.
        if (isShowing) super.dismiss()
        // Example: with a display height of 2400px, the sheet is 1200px tall, pinned to the bottom
        // and offset 1200px down. The offset puts it just below the screen until animateEntrance
        // slides it to 0.
        val sheetHeight = context.resources.displayMetrics.heightPixels / 2
        sheetView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            sheetHeight,
            Gravity.BOTTOM
        )
        // Flags are reset here as well, so a close animation left unfinished cannot block the new
        // sheet.
        isClosing = false
        isSavingImage = false
        setCancelable(true)
        scrimBackgroundView.alpha = 0f
        sheetView.translationY = sheetHeight.toFloat()
        super.show()
        onBottomSafeAreaVisibilityChanged(true)
        window?.applyBottomSheetStatusBarStyle()
        window?.apply {
            // A full-screen window lets the scrim cover everything while the sheet sits at the
            // bottom.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.BOTTOM)
            decorView.setPadding(0, 0, 0, 0)
        }
        // Posting defers the entrance until after the show has laid out the views.
        scrimView.post { animateEntrance() }
    }

    /**键盘压缩窗口时重新收敛半屏高度，让稳定底部间隔跟随新的可见底边变化。*/
    private fun resizeForKeyboard(keyboardInset: Int) {
        // Read-only previews are skipped; only content wrapped in FocusedInputAwareScrollView is
        // resized.
        val inputScroll = contentHost.getChildAt(0) as? FocusedInputAwareScrollView ?: return
        scrimView.post {
            // The check is repeated inside the post, because the sheet may have closed or its
            // content changed before it runs.
            if (!isShowing || inputScroll.parent != contentHost) return@post
            // Passes half the screen height as the sheet height and 32dp as the bottom spacing,
            // together with the inset, to the shared layout helper.
            applyFixedHeightInputBottomSheetLayout(
                scrimView,
                sheetView,
                inputScroll,
                context.resources.displayMetrics.heightPixels / 2,
                dp(32),
                keyboardInset
            )
        }
    }

    private fun animateEntrance() {
        /**入场动画排队期间已开始关闭时不再执行。*/
        if (!isShowing || isClosing) return
        // The scrim fades in over 160ms while the sheet slides up over 220ms with deceleration.
        scrimBackgroundView.animate().alpha(1f).setDuration(SCRIM_DURATION_MS).start()
        sheetView.animate().translationY(0f).setDuration(SHEET_DURATION_MS)
            .setInterpolator(DecelerateInterpolator()).start()
    }

    private fun dismissAnimated(afterDismiss: () -> Unit = {}) {
        // When the sheet is not showing, the follow-up runs at once, so callers' follow-ups still
        // run after an earlier dismiss.
        if (!isShowing) {
            afterDismiss()
            return
        }
        /**避免把同一关闭路径注册到两个动画结束回调。*/
        if (isClosing) return
        isClosing = true
        scrimBackgroundView.animate().alpha(0f).setDuration(SCRIM_DURATION_MS).start()
        // The sheet slides down by its own current height. The end action is attached only to this
        // longer animation, so the 160ms scrim fade has already finished when it runs.
        sheetView.animate().translationY(sheetView.height.toFloat()).setDuration(SHEET_DURATION_MS)
            .withEndAction {
                // Dialog's own dismiss fires the dismiss listener, which clears the content and
                // the flags before the follow-up runs.
                super.dismiss()
                afterDismiss()
            }
            .start()
    }

    /**
     * The sheet is a vertical stack: drag handle, title, description, contentHost and actionHost.
     * contentHost has weight 1, so it fills whatever height the fixed parts leave.
     */
    private fun createSheetView() = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(
            dp(SHEET_HORIZONTAL_PADDING_DP),
            dp(10),
            dp(SHEET_HORIZONTAL_PADDING_DP),
            dp(SHEET_BOTTOM_PADDING_DP)
        )
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left,
            // so only the top corners are rounded.
            cornerRadii = floatArrayOf(
                dp(SHEET_CORNER_RADIUS_DP).toFloat(),
                dp(SHEET_CORNER_RADIUS_DP).toFloat(),
                dp(SHEET_CORNER_RADIUS_DP).toFloat(),
                dp(SHEET_CORNER_RADIUS_DP).toFloat(),
                0f, 0f, 0f, 0f
            )
            setColor(context.getColor(R.color.card_background))
        }
        elevation = dp(12).toFloat()
        // A clickable sheet consumes taps, so they do not reach the scrim beneath and close it.
        isClickable = true
        isFocusable = true
        addView(
            createHandle(),
            LinearLayout.LayoutParams(dp(42), dp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        )
        addView(titleView, matchWidthWrapHeightParams(topMarginDp = 14))
        addView(descriptionView, matchWidthWrapHeightParams(topMarginDp = 5))
        addView(
            contentHost,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            ).apply { topMargin = dp(14) }
        )
        addView(actionHost, matchWidthWrapHeightParams(topMarginDp = 14))
    }

    private fun createScrimView() = FrameLayout(context).apply {
        addView(scrimBackgroundView, matchParentParams())
        // The sheet is added after the scrim so it draws on top. Its layout params are set by
        // showHalfSheet.
        addView(sheetView)
    }

    private fun createScrimBackgroundView() = View(context).apply {
        setBackgroundColor(Color.argb(97, 0, 0, 0))
        isClickable = true
        isFocusable = true
        // A tap on the dimmed area closes the sheet unless a gallery write is in progress.
        setOnClickListener {
            if (!isSavingImage) dismissAnimated()
        }
    }

    private fun createHandle() = View(context).apply {
        background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = R.color.dialog_secondary_border,
            cornerRadiusDp = 2
        )
    }

    private fun createTitleView() = TextView(context).apply {
        textSize = 21f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.primary_text))
    }

    private fun createDescriptionView() = TextView(context).apply {
        textSize = 13f
        setTextColor(context.getColor(R.color.secondary_text))
    }

    private fun createReadOnlyValue(value: String, selectable: Boolean = false) = TextView(context).apply {
        text = value
        textSize = 15f
        setTextColor(context.getColor(R.color.primary_text))
        setLineSpacing(0f, 1.25f)
        setTextIsSelectable(selectable)
        setPadding(dp(14), dp(12), dp(14), dp(12))
        background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = R.color.customer_readonly_input_background,
            cornerRadiusDp = 8,
            strokeColorRes = R.color.customer_readonly_input_border
        )
    }

    private fun createInput(
        value: String,
        hintRes: Int,
        maxLength: Int,
        multiline: Boolean
    ) = EditText(context).apply {
        setText(value)
        setHint(hintRes)
        textSize = 14f
        setTextColor(context.getColor(R.color.primary_text))
        setHintTextColor(context.getColor(R.color.secondary_text))
        filters = arrayOf(InputFilter.LengthFilter(maxLength))
        // Multiline input gets line breaks and sentence capitalization, single-line input gets
        // word capitalization, and both combine with TYPE_CLASS_TEXT.
        inputType = (
            if (multiline) {
                InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            } else {
                InputType.TYPE_TEXT_FLAG_CAP_WORDS
            }
            ) or InputType.TYPE_CLASS_TEXT
        // Multiline input starts top-left with at least five lines; single-line input is centred
        // vertically with no vertical padding.
        gravity = if (multiline) Gravity.TOP or Gravity.START else Gravity.CENTER_VERTICAL
        minLines = if (multiline) 5 else 1
        setPadding(
            dp(12),
            dp(if (multiline) 10 else 0),
            dp(12),
            dp(if (multiline) 10 else 0)
        )
        background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = R.color.card_background,
            cornerRadiusDp = 8,
            strokeColorRes = R.color.page_section_divider
        )
    }

    private fun createDefaultCheckbox(initiallyDefault: Boolean) = CheckBox(context).apply {
        setText(R.string.customer_purchase_payment_set_default)
        textSize = 13f
        setTextColor(context.getColor(R.color.primary_text))
        isChecked = initiallyDefault
        buttonTintList = ColorStateList.valueOf(context.getColor(R.color.accent))
    }

    private fun createQrImageView() = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setPadding(dp(10), dp(10), dp(10), dp(10))
        background = BusinessVisualStyle.createSurface(
            context = context,
            fillColorRes = R.color.message_info_background,
            cornerRadiusDp = 10,
            strokeColorRes = R.color.page_section_divider
        )
    }

    private fun createImagePlaceholder() = TextView(context).apply {
        setText(R.string.customer_purchase_payment_qr_missing)
        textSize = 13f
        gravity = Gravity.CENTER
        setTextColor(context.getColor(R.color.secondary_text))
    }

    private fun createErrorView() = TextView(context).apply {
        textSize = 12f
        setTextColor(context.getColor(R.color.action_stop))
        // Starts hidden and is shown only when QR validation or a load fails.
        isVisible = false
    }

    private fun matchParentParams() = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
    )

    private fun matchWidthWrapHeightParams(topMarginDp: Int = 0) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply {
        topMargin = dp(topMarginDp)
    }

    /**
     * A fixed-height row, used for the 132dp QR editor area with a top margin.
     */
    private fun matchWidthHeightParams(heightDp: Int, topMarginDp: Int = 0) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        dp(heightDp)
    ).apply {
        topMargin = dp(topMarginDp)
    }

    /**
     * Durations are in milliseconds, and sizes are in dp converted through dp(). The scrim
     * duration is shorter than the sheet duration, so the fade always ends before the slide.
     */
    private companion object {
        const val SCRIM_DURATION_MS = 160L
        const val SHEET_DURATION_MS = 220L
        const val SHEET_HORIZONTAL_PADDING_DP = 20
        const val SHEET_BOTTOM_PADDING_DP = 18
        const val SHEET_CORNER_RADIUS_DP = 22
        const val QR_EDITOR_HEIGHT_DP = 132
        const val ACTION_BUTTON_HEIGHT_DP = 46
        const val DISABLED_ACTION_ALPHA = 0.48f
    }
}

/**
 * The payment details block of a purchase customer's detail page: one chip for each method
 * (WeChat, Alipay, other) telling whether it is configured, the payee contact, and the selected
 * method's QR code or payment text. Read-only, a tap on a configured chip asks onDefaultMethodChange
 * to make it the default and a tap on the QR opens it in the preview sheet. Editing, a chip
 * selects the method to edit, the contact and the other-method text are typed in place and a QR
 * is picked through requestImage. collectValidatedData checks the selected method the way
 * validatePurchaseCustomerPayment does and reports a missing QR or text as a warning.
 */
class PurchaseCustomerPaymentFieldView(
    context: Context,
    preferredMethod: PurchaseCustomerPaymentMethod?,
    wechatQrCodeUri: String,
    alipayQrCodeUri: String,
    otherPaymentInformation: String,
    private val contactName: () -> String,
    private val contactFallback: () -> String,
    private val onContactNameChanged: (String) -> Unit,
    private val requestImage: ((Uri?) -> Unit) -> Unit,
    private val onFlashMessage: (Int, MessageType) -> Unit,
    onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val onDefaultMethodChange: ((PurchaseCustomerPaymentMethod) -> Unit)? = null,
) : LinearLayout(context) {
    private var selected = preferredMethod
    private val qrCodes = mutableMapOf(
        PurchaseCustomerPaymentMethod.WECHAT to wechatQrCodeUri,
        PurchaseCustomerPaymentMethod.ALIPAY to alipayQrCodeUri,
    )
    private var otherInformation = otherPaymentInformation
    private var editing = false
    /** While false every chip, field and button ignores the user. */
    var interactionEnabled = true
        set(value) {
            field = value
            render()
        }
    private val preview = PurchaseCustomerPaymentPreviewSheet(context, onBottomSafeAreaVisibilityChanged, onFlashMessage)
    private val chips = LinearLayout(context).apply { orientation = HORIZONTAL }
    private val contactInput = EditText(context).apply {
        textSize = 15f
        isSingleLine = true
        filters = arrayOf(InputFilter.LengthFilter(30))
        setTextColor(context.getColor(R.color.primary_text))
        background = createCustomerEditInputBackground(context, true)
        setPadding(dp(11), 0, dp(11), 0)
        addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: android.text.Editable?) {
                if (editing && hasFocus()) onContactNameChanged(s?.toString().orEmpty())
            }
        })
    }
    private val contactText = TextView(context).apply {
        textSize = 14f
        setTextColor(context.getColor(R.color.primary_text))
    }
    private val detail = LinearLayout(context).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        tag = "purchase.customer.payment"
        addView(TextView(context).apply {
            setText(R.string.purchase_prepayment_payer_title)
            textSize = 13f
            setTextColor(context.getColor(R.color.delivery_control_navy))
        })
        addView(chips, LayoutParams(LayoutParams.MATCH_PARENT, dp(40)).apply { topMargin = dp(7) })
        addView(contactText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(9) })
        addView(contactInput, LayoutParams(LayoutParams.MATCH_PARENT, dp(44)).apply { topMargin = dp(7) })
        addView(detail, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(9) })
        render()
    }

    fun setEditingEnabled(enabled: Boolean) {
        editing = enabled
        contactInput.setText(contactName().ifBlank { contactFallback() })
        render()
    }

    /** Null, after a warning, when the selected method lacks its QR code or its text. */
    internal fun collectValidatedData(): PurchaseCustomerPaymentDetails? {
        val wechat = qrCodes[PurchaseCustomerPaymentMethod.WECHAT].orEmpty()
        val alipay = qrCodes[PurchaseCustomerPaymentMethod.ALIPAY].orEmpty()
        val error = validatePurchaseCustomerPayment(selected, wechat, alipay, otherInformation)
        if (error != null) {
            onFlashMessage(
                if (error == PurchaseCustomerPaymentValidationError.OTHER_INFORMATION_REQUIRED) {
                    R.string.customer_purchase_payment_other_required
                } else {
                    R.string.customer_purchase_payment_qr_required
                },
                MessageType.WARNING,
            )
            return null
        }
        return PurchaseCustomerPaymentDetails(selected, wechat, alipay, otherInformation.trim())
    }

    private fun configured(method: PurchaseCustomerPaymentMethod) =
        resolvePurchaseCustomerPaymentVisualState(
            method,
            qrCodes[PurchaseCustomerPaymentMethod.WECHAT].orEmpty(),
            qrCodes[PurchaseCustomerPaymentMethod.ALIPAY].orEmpty(),
            otherInformation,
        ) == PurchaseCustomerPaymentVisualState.AVAILABLE

    private fun label(method: PurchaseCustomerPaymentMethod) = context.getString(
        when (method) {
            PurchaseCustomerPaymentMethod.WECHAT -> R.string.purchase_prepayment_wechat
            PurchaseCustomerPaymentMethod.ALIPAY -> R.string.purchase_prepayment_alipay
            PurchaseCustomerPaymentMethod.OTHER -> R.string.purchase_prepayment_other
        },
    )

    private fun render() {
        chips.removeAllViews()
        PurchaseCustomerPaymentMethod.entries.forEach { method ->
            val chosen = method == selected
            chips.addView(TextView(context).apply {
                text = label(method) + if (configured(method)) "" else "（未设置）"
                textSize = 13f
                gravity = Gravity.CENTER
                tag = "purchase.customer.payment.${method.name}"
                setTextColor(context.getColor(if (chosen) R.color.accent else if (configured(method)) R.color.primary_text else R.color.secondary_text))
                background = BusinessVisualStyle.createSurface(context, R.color.card_background, 9, if (chosen) R.color.accent else R.color.page_section_divider)
                isEnabled = interactionEnabled
                setOnClickListener {
                    when {
                        editing -> { selected = method; render() }
                        configured(method) && method != selected -> onDefaultMethodChange?.invoke(method)
                    }
                }
            }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply { if (chips.childCount > 0) marginStart = dp(6) })
        }
        contactText.text = "收款人：${contactName().ifBlank { contactFallback() }}"
        contactText.isVisible = !editing
        contactInput.isVisible = editing
        contactInput.isEnabled = interactionEnabled
        detail.removeAllViews()
        val shown = selected ?: return
        if (shown == PurchaseCustomerPaymentMethod.OTHER) {
            if (editing) {
                detail.addView(EditText(context).apply {
                    setText(otherInformation)
                    setHint(R.string.customer_purchase_payment_other_hint)
                    textSize = 14f
                    minLines = 2
                    filters = arrayOf(InputFilter.LengthFilter(300))
                    isEnabled = interactionEnabled
                    background = createCustomerEditInputBackground(context, true)
                    setPadding(dp(11), dp(8), dp(11), dp(8))
                    addTextChangedListener(object : android.text.TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                        override fun afterTextChanged(s: android.text.Editable?) { otherInformation = s?.toString().orEmpty() }
                    })
                }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            } else {
                detail.addView(TextView(context).apply {
                    text = otherInformation.ifBlank { "--" }
                    textSize = 14f
                    setTextColor(context.getColor(R.color.primary_text))
                })
            }
            return
        }
        val uri = qrCodes[shown].orEmpty()
        if (uri.isBlank()) {
            detail.addView(TextView(context).apply {
                setText(R.string.customer_purchase_payment_qr_missing)
                textSize = 13f
                setTextColor(context.getColor(R.color.secondary_text))
            })
        } else {
            detail.addView(ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = context.getString(R.string.customer_purchase_payment_preview_accessibility, label(shown))
                loadPaymentImage(this, uri)
                setOnClickListener {
                    if (interactionEnabled) preview.showQrCode(label(shown), uri, contactName().ifBlank { contactFallback() }) {
                        onFlashMessage(R.string.customer_purchase_payment_qr_missing, MessageType.WARNING)
                    }
                }
            }, LayoutParams(dp(132), dp(132)))
        }
        if (editing) {
            detail.addView(Button(context).apply {
                setText(R.string.customer_purchase_payment_upload_qr)
                isAllCaps = false
                isEnabled = interactionEnabled
                setOnClickListener {
                    requestImage { picked ->
                        if (picked != null && isAttachedToWindow) {
                            qrCodes[shown] = picked.toString()
                            render()
                        }
                    }
                }
            }, LayoutParams(LayoutParams.WRAP_CONTENT, dp(44)).apply { topMargin = dp(7) })
        }
    }
}
