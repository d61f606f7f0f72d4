/*
 * Builds a scrollable payment settings page: a grid of QR cards for the two built-in channels and
 * any custom QR codes, followed by a list of text-based payment methods. The page holds one
 * PaymentManagementState and rebuilds every child view from it after each change. Card actions
 * open edit dialogs, confirmation dialogs or the image replacement controller, and each result
 * goes back through updateState, which stores the state, redraws and reports it through
 * onStateChanged. External callers can adopt state with applySynchronizedImages or replaceState,
 * which redraw without firing the callback. Touches are consumed while an upload is busy, and
 * detaching tears down pending work, the menu and the progress dialog.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.net.Uri
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import com.zendalia.deviceinfo.R

/**
 * requestImage receives a continuation that is handed the picked Uri. uploadImage takes a target,
 * a Uri and a completion carrying a Result<String>. When onPreviewRequested is null,
 * requestPreview falls back to showPaymentQrCodePreview.
 */
class PaymentManagementPageView(
    context: Context,
    initialState: PaymentManagementState,
    private val requestImage: ((Uri) -> Unit) -> Unit,
    private val uploadImage: (PaymentQRUploadTarget, Uri, (Result<String>) -> Unit) -> Unit,
    private val onStateChanged: (PaymentManagementState) -> Unit,
    private val onImageUnavailable: () -> Unit,
    private val onPreviewRequested: ((String, String, String) -> Unit)? = null
) : LinearLayout(context) {
    /**
     * The constructor, updateState and replaceState pass state through
     * sanitizePaymentManagementState. applySynchronizedImages stores the result of
     * applySynchronizedPaymentImages directly.
     */
    private var state = sanitizePaymentManagementState(initialState)
    /**
     * isFillViewport lets the content column stretch to the full viewport height when the content
     * is short. clipToPadding = false lets cards scroll into the padding area.
     */
    private val pageScroll = ScrollView(context).apply {
        isFillViewport = true
        clipToPadding = false
        overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
    }
    /**
     * This controller runs the pick-then-upload flow for the replace actions. Its onBusyChanged
     * shows or hides the progress dialog, and its isBusy value decides touch consumption in init.
     */
    private val replacementController = PaymentImageReplacementController(
        requestImage = requestImage,
        uploadImage = uploadImage,
        onBusyChanged = ::showUploadStatus
    )
    private val contentColumn = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(
            dp(PAGE_MARGIN_DP), dp(PAGE_MARGIN_DP),
            dp(PAGE_MARGIN_DP), dp(PAGE_BOTTOM_PADDING_DP)
        )
    }
    /**
     * One editor instance is reused for both adding and editing QR codes. It receives requestImage
     * so it can pick images itself.
     */
    private val qrCodeEditDialog = PaymentQrCodeEditDialog(context, requestImage)
    private val methodEditDialog = PaymentMethodEditDialog(context)
    private val confirmationDialog = ActionMessageDialog(context)
    private val uploadProgressDialog = PaymentUploadProgressDialog(context)
    /**
     * Tracks the single open popup so that a redraw, a new menu or detaching can dismiss it.
     * Without this, a redraw would remove the menu's anchor view from under an open menu.
     */
    private var activeMenu: PopupMenu? = null

    init {
        orientation = VERTICAL
        // Uses replacementController.isBusy as the condition for consuming touches on the whole
        // page, so no further edit can start while a replacement upload runs.
        consumeTouchesWhile { replacementController.isBusy }
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        pageScroll.addView(contentColumn, FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        ))
        // Height 0 with weight 1 makes the scroll view fill all the vertical space left in this
        // vertical LinearLayout.
        addView(pageScroll, LayoutParams(
            LayoutParams.MATCH_PARENT, 0, 1f
        ))
        renderContent()
    }

    /**
     * This is the single path for user-driven changes: sanitize, redraw, then notify. The callback
     * receives the sanitized state, not the raw argument.
     */
    private fun updateState(updatedState: PaymentManagementState) {
        state = sanitizePaymentManagementState(updatedState)
        renderContent()
        onStateChanged(state)
    }

    /** 按业务键替换同步后的图片地址。 */
    fun applySynchronizedImages(
        imagesByBusinessKey: Map<String, String>
    ): PaymentManagementState = applySynchronizedPaymentImages(state, imagesByBusinessKey).also {
        // The new state is stored before rendering so the cards read the synchronized URIs. The
        // same state is returned to the caller, and onStateChanged is not fired.
        state = it
        renderContent()
    }

    /** 直接采用已确认的状态，不触发 onStateChanged 回调。 */
    fun replaceState(confirmedState: PaymentManagementState) {
        state = sanitizePaymentManagementState(confirmedState)
        renderContent()
    }

    private fun renderContent() {
        // Every render removes and recreates all children. The scroll offset is therefore read
        // before removeAllViews would reset it.
        val scrollPosition = pageScroll.scrollY
        // The open menu is anchored to a card that is about to be removed, so it is dismissed
        // first.
        activeMenu?.dismiss()
        activeMenu = null
        contentColumn.removeAllViews()
        contentColumn.addView(TextView(context).apply {
            setText(R.string.payment_grid_description)
            textSize = 13.5f
            setTextColor(context.getColor(R.color.secondary_text))
            setLineSpacing(0f, 1.15f)
        }, matchWidthWrapHeight())
        val systemTitle = context.getString(R.string.payment_management_section_quick)
        contentColumn.addView(createPaymentSectionHeader(context, systemTitle, null), matchWidthWrapHeight().apply {
            topMargin = dp(SECTION_TOP_MARGIN_DP)
        })
        val cards = mutableListOf<View>(
            createBuiltInChannelCard(BuiltInPaymentChannel.WECHAT),
            createBuiltInChannelCard(BuiltInPaymentChannel.ALIPAY)
        )
        // Custom QR codes always follow the two built-in cards, in list order.
        cards.addAll(state.customQrCodes.map(::createCustomQrCodeCard))
        // An odd card count leaves a free grid cell for the add tile.
        val addAsTile = cards.size % 2 == 1
        if (addAsTile) cards.add(createAddQrCodeAction(tile = true))
        contentColumn.addView(createPaymentQrGrid(context, cards), matchWidthWrapHeight().apply {
            topMargin = dp(CARD_GAP_DP)
        })
        if (!addAsTile) {
            contentColumn.addView(createAddQrCodeAction(tile = false), matchWidthWrapHeight().apply {
                topMargin = dp(CARD_GAP_DP)
            })
        }
        val customTitle = context.getString(R.string.payment_management_section_custom)
        contentColumn.addView(createPaymentSectionHeader(context, customTitle, null), matchWidthWrapHeight().apply {
            topMargin = dp(20)
        })
        // With no text methods, a placeholder is shown instead, and the add action still follows.
        if (state.otherPaymentMethods.isEmpty()) {
            contentColumn.addView(createEmptyCustomView(), matchWidthWrapHeight().apply {
                topMargin = dp(CARD_GAP_DP)
            })
        } else {
            state.otherPaymentMethods.forEach { method ->
                contentColumn.addView(createOtherMethodCard(method), matchWidthWrapHeight().apply {
                    topMargin = dp(CARD_GAP_DP)
                })
            }
        }
        contentColumn.addView(createAddMethodAction(), matchWidthWrapHeight().apply {
            topMargin = dp(CARD_GAP_DP)
        })
        // The restore is posted so it runs after the new children are laid out. Scrolling right
        // away would be clamped against the emptied column's height.
        post { pageScroll.scrollTo(0, scrollPosition) }
    }

    /**
     * The key is "WECHAT" or "ALIPAY" for built-in channels and serverKey for custom codes. It is
     * only forwarded to the external preview callback.
     */
    private fun requestPreview(key: String, name: String, uri: String) {
        if (onPreviewRequested != null) {
            onPreviewRequested.invoke(key, name, uri)
        } else {
            showPaymentQrCodePreview(context, name, uri, onImageUnavailable)
        }
    }

    private fun showUploadStatus(uploading: Boolean) {
        if (uploading) uploadProgressDialog.show() else uploadProgressDialog.dismiss()
    }

    /**
     * Cancels the controller's pending work and closes the menu and the progress dialog, so none
     * of them outlive the detached page.
     */
    override fun onDetachedFromWindow() {
        replacementController.cancelPending()
        activeMenu?.dismiss()
        activeMenu = null
        uploadProgressDialog.dismiss()
        super.onDetachedFromWindow()
    }

    private fun createBuiltInChannelCard(channel: BuiltInPaymentChannel): LinearLayout {
        val isWechat = channel == BuiltInPaymentChannel.WECHAT
        val name = context.getString(
            if (isWechat) R.string.payment_management_wechat else R.string.payment_management_alipay
        )
        // A cleared channel holds an empty URI, because the clear action writes "" into the
        // matching field.
        val uri = if (isWechat) state.wechatQrCodeUri else state.alipayQrCodeUri
        val key = if (isWechat) "WECHAT" else "ALIPAY"
        val actions = listOf(
            PaymentGridAction(R.string.payment_management_view_qr) {
                requestPreview(key, name, uri)
            },
            PaymentGridAction(R.string.payment_management_replace_qr) {
                // The completion reads the state property at upload time, not at card creation, so
                // other changes made while the upload ran are kept in the copy.
                requestUploadedImage(channel.toUploadTarget()) { uploadedUri ->
                    updateState(if (isWechat) state.copy(wechatQrCodeUri = uploadedUri, wechatEnabled = true) else state.copy(alipayQrCodeUri = uploadedUri, alipayEnabled = true))
                }
            },
            PaymentGridAction(R.string.payment_management_clear_qr, R.color.action_stop) {
                confirmClearQrCode(name) {
                    // Runs only after the user confirms the warning dialog.
                    updateState(if (isWechat) state.copy(wechatQrCodeUri = "") else state.copy(alipayQrCodeUri = ""))
                }
            }
        )
        return createPaymentQrGridCard(
            context,
            name,
            if (isWechat) PaymentGridIcon.WECHAT else PaymentGridIcon.ALIPAY,
            uri,
            if (isWechat) state.wechatEnabled else state.alipayEnabled,
            {},
            {},
            { requestPreview(key, name, uri) },
            {
                requestUploadedImage(channel.toUploadTarget()) { uploadedUri ->
                    updateState(if (isWechat) state.copy(wechatQrCodeUri = uploadedUri, wechatEnabled = true) else state.copy(alipayQrCodeUri = uploadedUri, alipayEnabled = true))
                }
            },
            actions,
            false
        )
    }

    /**
     * Text-method headers always use the TEXT icon. Note that the delegated call takes
     * onEnabledChanged before onEnableBlocked, the reverse of this method's parameter order.
     */
    private fun createChannelHeader(
        name: String,
        enabled: Boolean,
        canEnable: Boolean,
        onEnableBlocked: () -> Unit,
        onEnabledChanged: (Boolean) -> Unit
    ): LinearLayout = createPaymentGridHeader(
        context, name, PaymentGridIcon.TEXT, enabled, canEnable, onEnabledChanged, onEnableBlocked, false
    )

    /**
     * Upload targets are derived from qrCode.id, while previews use serverKey. Replaced images are
     * merged back by id through replaceCustomQrCode.
     */
    private fun createCustomQrCodeCard(qrCode: CustomPaymentQrCode): LinearLayout {
        val actions = listOf(
            PaymentGridAction(R.string.payment_management_view_qr) { requestPreview(qrCode.serverKey, qrCode.name, qrCode.imageUri) },
            PaymentGridAction(R.string.payment_management_replace_qr) {
                // The copy is taken from the qrCode captured when the card was built. Because
                // every state change redraws the cards, this is the current entry.
                requestUploadedImage(customPaymentQRUploadTarget(qrCode.id)) { uploadedUri ->
                    replaceCustomQrCode(qrCode.copy(imageUri = uploadedUri))
                }
            },
            PaymentGridAction(R.string.payment_grid_more) { anchor -> showQrCodeMenu(anchor, qrCode) }
        )
        return createPaymentQrGridCard(
            context, qrCode.name, PaymentGridIcon.QR, qrCode.imageUri, null, {}, {},
            { requestPreview(qrCode.serverKey, qrCode.name, qrCode.imageUri) },
            {
                requestUploadedImage(customPaymentQRUploadTarget(qrCode.id)) { uploadedUri ->
                    replaceCustomQrCode(qrCode.copy(imageUri = uploadedUri))
                }
            },
            actions
        )
    }

    /**
     * Item ids 1 and 2 are local to this menu and map to rename and delete. The listener returns
     * true to mark every click as handled.
     */
    private fun showQrCodeMenu(anchor: View, qrCode: CustomPaymentQrCode) {
        activeMenu?.dismiss()
        val menu = PopupMenu(context, anchor, Gravity.END)
        menu.menu.add(Menu.NONE, 1, 0, R.string.payment_management_edit_name)
        menu.menu.add(Menu.NONE, 2, 1, R.string.payment_management_delete_qr)
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> showEditQrCodeDialog(qrCode)
                2 -> confirmQrCodeDeletion(qrCode)
            }
            true
        }
        // Clears the tracker when the menu closes by any means. It is set only after show(), so a
        // dismissal from a redraw also leaves it null.
        menu.setOnDismissListener { activeMenu = null }
        menu.show()
        activeMenu = menu
    }

    /**
     * The third argument is true only while fewer than 12 custom QR codes exist. The tile is still
     * built at the cap.
     */
    private fun createAddQrCodeAction(tile: Boolean): View = createPaymentGridAdd(
        context, tile, state.customQrCodes.size < 12, ::showAddQrCodeDialog
    )

    /**
     * The same pattern applies to text methods, with a cap of 20.
     */
    private fun createAddMethodAction(): View = createPaymentTextAdd(
        context, state.otherPaymentMethods.size < 20, ::showAddMethodDialog
    )

    private fun createOtherMethodCard(method: OtherPaymentMethod): LinearLayout =
        createPaymentCard(context).apply {
            // The tag carries the method id, for example "payment_text_card:7" for id 7, so the
            // card can be identified per method.
            tag = "payment_text_card:${method.id}"
            addView(
                createChannelHeader(
                    method.name,
                    method.enabled,
                    canEnable = true,
                    onEnableBlocked = {}
                ) { enabled -> replaceOtherPaymentMethod(method.copy(enabled = enabled)) },
                matchWidthWrapHeight()
            )
            addView(createPaymentTextContent(context, method.content), matchWidthWrapHeight().apply {
                topMargin = dp(CARD_GAP_DP)
            })
            addView(
                createPaymentDivider(context),
                LayoutParams(LayoutParams.MATCH_PARENT, dp(1)).apply {
                    topMargin = dp(CARD_GAP_DP)
                }
            )
            addView(
                createPaymentGridActions(
                    context,
                    listOf(
                        PaymentGridAction(R.string.customer_action_edit) { showEditMethodDialog(method) },
                        PaymentGridAction(R.string.payment_management_delete_qr, R.color.action_stop) {
                            confirmMethodDeletion(method)
                        }
                    )
                ),
                matchWidthWrapHeight().apply { topMargin = dp(2) }
            )
            // Screen readers announce the method name and content together as one description.
            contentDescription = context.getString(
                R.string.payment_management_method_accessibility, method.name, method.content
            )
        }

    /**
     * Matches entries by id and keeps the list order. If no id matches, the list is unchanged, but
     * the page still redraws and notifies.
     */
    private fun replaceOtherPaymentMethod(updatedMethod: OtherPaymentMethod) {
        updateState(
            state.copy(
                otherPaymentMethods = state.otherPaymentMethods.map { existing ->
                    if (existing.id == updatedMethod.id) updatedMethod else existing
                }
            )
        )
    }

    private fun createEmptyCustomView(): TextView = TextView(context).apply {
        setText(R.string.payment_grid_empty_text)
        textSize = 14f
        gravity = Gravity.CENTER
        setTextColor(context.getColor(R.color.secondary_text))
        setPadding(dp(16), dp(22), dp(16), dp(22))
        background = BusinessVisualStyle.createSurface(
            context,
            R.color.card_background,
            CARD_CORNER_RADIUS_DP,
            R.color.delivery_card_border
        )
    }

    /** 新增收款码时预先分配配置 ID，保存后才追加到列表。 */
    private fun showAddQrCodeDialog() {
        // The id is allocated before the dialog opens, so an image uploaded while editing is
        // stored under the same id the saved entry will use. If the dialog is never saved, nothing
        // is appended.
        val configurationId = resolveNextPaymentConfigurationId(
            existingIds = state.customQrCodes.map { it.id },
            nowEpochMillis = System.currentTimeMillis()
        )
        qrCodeEditDialog.showEditor(
            initialName = "",
            initialImageUri = "",
            allExistingNames = state.customQrCodes.map { it.name },
            prepareImage = { uri, completion ->
                uploadImage(customPaymentQRUploadTarget(configurationId), uri, completion)
            },
            onSubmit = { name, uri ->
                updateState(
                    state.copy(
                        customQrCodes = state.customQrCodes +
                            CustomPaymentQrCode(configurationId, name, uri)
                    )
                )
            }
        )
    }

    private fun showEditQrCodeDialog(qrCode: CustomPaymentQrCode) {
        qrCodeEditDialog.showEditor(
            initialName = qrCode.name,
            initialImageUri = qrCode.imageUri,
            allExistingNames = state.customQrCodes.map { it.name },
            prepareImage = { uri, completion ->
                uploadImage(customPaymentQRUploadTarget(qrCode.id), uri, completion)
            },
            onSubmit = { name, uri ->
                replaceCustomQrCode(qrCode.copy(name = name, imageUri = uri))
            }
        )
    }

    private fun requestUploadedImage(
        target: PaymentQRUploadTarget,
        onUploaded: (String) -> Unit
    ) {
        replacementController.requestAndUpload(target, onUploaded)
    }

    /** 按 ID 替换自定义收款码并更新状态。 */
    private fun replaceCustomQrCode(updatedQrCode: CustomPaymentQrCode) {
        updateState(
            state.copy(
                customQrCodes = state.customQrCodes.map { existing ->
                    if (existing.id == updatedQrCode.id) updatedQrCode else existing
                }
            )
        )
    }

    private fun showAddMethodDialog() {
        methodEditDialog.showEditor(
            initialName = "",
            initialContent = "",
            allExistingNames = state.otherPaymentMethods.map { it.name },
            onSubmit = { name, content ->
                val method = OtherPaymentMethod(
                    id = resolveNextPaymentConfigurationId(
                        existingIds = state.otherPaymentMethods.map { it.id },
                        nowEpochMillis = System.currentTimeMillis()
                    ),
                    name = name,
                    content = content
                )
                updateState(state.copy(otherPaymentMethods = state.otherPaymentMethods + method))
            }
        )
    }

    private fun showEditMethodDialog(method: OtherPaymentMethod) {
        methodEditDialog.showEditor(
            initialName = method.name,
            initialContent = method.content,
            allExistingNames = state.otherPaymentMethods.map { it.name },
            onSubmit = { name, content ->
                replaceOtherPaymentMethod(
                    method.copy(name = name, content = content)
                )
            }
        )
    }

    /**
     * Shared warning confirmation for clearing a built-in channel. onConfirm runs only when the
     * user picks confirm.
     */
    private fun confirmClearQrCode(name: String, onConfirm: () -> Unit) {
        confirmationDialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                message = context.getString(R.string.payment_management_qr_clear_confirmation, name),
                buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                onConfirm = onConfirm
            )
        )
    }

    private fun confirmQrCodeDeletion(qrCode: CustomPaymentQrCode) {
        confirmationDialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                message = context.getString(
                    R.string.payment_management_qr_delete_confirmation,
                    qrCode.name
                ),
                buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                onConfirm = {
                    updateState(
                        state.copy(
                            customQrCodes = state.customQrCodes.filterNot {
                                // Removes by id, so other codes keep their order even if names
                                // repeat.
                                it.id == qrCode.id
                            }
                        )
                    )
                }
            )
        )
    }

    private fun confirmMethodDeletion(method: OtherPaymentMethod) {
        confirmationDialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                message = context.getString(
                    R.string.payment_management_method_delete_confirmation,
                    method.name
                ),
                buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                onConfirm = {
                    updateState(
                        state.copy(
                            otherPaymentMethods = state.otherPaymentMethods.filterNot {
                                // Removes by id, leaving the remaining methods in their original
                                // order.
                                it.id == method.id
                            }
                        )
                    )
                }
            )
        )
    }

    /**
     * Returns a fresh instance on every call, because callers set topMargin on the result. A
     * shared instance would carry one card's margin over to the others.
     */
    private fun matchWidthWrapHeight() =
        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

    private companion object {
        const val PAGE_MARGIN_DP = 16
        const val PAGE_BOTTOM_PADDING_DP = 28
        const val SECTION_TOP_MARGIN_DP = 16
        const val CARD_GAP_DP = 10
        const val ACTION_TOP_MARGIN_DP = 10
        const val CARD_CORNER_RADIUS_DP = 14
    }
}
