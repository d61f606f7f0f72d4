/*
 * Shows up to three store images in fixed slots and lets the user view, upload, replace or delete
 * them. Every change goes through renderGallery, which clears galleryHost and rebuilds all tiles
 * from imagesBySlot, selectedIndex and the mode flags, then calls the sheet callback. Callers pick
 * a layout after construction with useCompactProfileLayout or usePhotoSheetLayout; until then the
 * default titled strip is shown. Picking an image goes out through requestStoreImage, and the
 * chosen Uri is passed through prepareCustomerSelection before it is stored under its slot.
 * collectImages hands the current set back ordered by slot.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.R
import kotlin.Result

/**
 * initialImages are keyed by their slot field; if two share a slot, associateBy keeps the last
 * one. storeNameProvider is read each time a preview opens. requestStoreImage gets a callback that
 * receives the picked Uri or null. prepareImage is only forwarded to prepareCustomerSelection.
 */
internal class StoreLogoCarouselView(
    context: Context,
    initialImages: List<CustomerStoreImageData>,
    private val storeNameProvider: () -> String,
    private val requestStoreImage: (onSelected: (Uri?) -> Unit) -> Unit,
    private val prepareImage: ((String, String, Uri, (Result<Unit>) -> Unit) -> Unit)? = null
) : LinearLayout(context) {

    private companion object {
        const val PREVIEW_IMAGE_HEIGHT_DP = 330
        const val PREVIEW_PADDING_DP = 18
        const val PREVIEW_CONTENT_GAP_DP = 14
        const val PREVIEW_IMAGE_PADDING_DP = 10
        const val PREVIEW_IMAGE_CORNER_RADIUS_DP = 14
        const val IMAGE_CORNER_RADIUS_DP = 9
        const val SLOT_GAP_DP = 8
        /**
         * Fixes the slot count. Slots are numbered 1..3 while view indexes are 0..2, and this
         * value is also the total shown in the "n of 3" labels.
         */
        const val MAX_IMAGE_COUNT = 3
        const val BADGE_MARGIN_DP = 5
        const val BADGE_CORNER_RADIUS_DP = 6
        /**
         * ARGB with alpha 0x99, about 60% opaque black, so white badge text stays readable over
         * any photo.
         */
        const val BADGE_BACKGROUND_COLOR = 0x99000000.toInt()
        const val UPLOAD_STROKE_WIDTH_DP = 1
        const val GALLERY_HEIGHT_DP = 112
        const val GALLERY_TOP_GAP_DP = 7
        const val UPLOAD_DASH_WIDTH_DP = 5
        const val UPLOAD_DASH_GAP_DP = 4
        const val ACTION_OVERLAY_MARGIN_DP = 5
        const val ACTION_OVERLAY_HEIGHT_DP = 90
        const val ACTION_ELEVATION_DP = 5
        const val ACTION_CORNER_RADIUS_DP = 7
        const val ACTION_DIVIDER_SIDE_MARGIN_DP = 8
    }

    /**
     * Keys are 1-based slot numbers, but selectedIndex, replacementIndex and child positions are
     * 0-based, so every lookup adds 1; index 2 reads slot 3.
     */
    private val imagesBySlot = initialImages.associateBy { it.slot }.toMutableMap()
    private val galleryHost = LinearLayout(context)
    private val titleView = createTitleView()
    /**
     * 0-based index of the tile that shows the action overlay or is the target of sheet actions;
     * null when nothing is selected, and renderGallery clears it if its slot is empty.
     */
    private var selectedIndex: Int? = null
    private var editingEnabled = false
    /**
     * Index that an in-flight replacement targets. The picker result is applied only while this
     * still equals the captured index, so setEditingEnabled can drop a late result by clearing it.
     */
    private var replacementIndex: Int? = null
    /**
     * Holds the open preview so opening another first dismisses it, and detaching from the window
     * closes it.
     */
    private var imagePreviewDialog: Dialog? = null
    private var compact = false
    /**
     * Only takes effect in compact mode, where it selects the smaller staff empty card for a
     * read-only, empty gallery.
     */
    private var staffEmptyState = false
    /**
     * Photo sheet mode: renderImageSlots switches to labelled columns with buttons below each
     * tile, and tiles stop using the overlay.
     */
    private var sheetActions = false
    /**
     * Invoked after every render, including the one done by usePhotoSheetLayout itself.
     */
    private var sheetChanged: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(
            galleryHost,
            LayoutParams(LayoutParams.MATCH_PARENT, dp(GALLERY_HEIGHT_DP)).apply {
                topMargin = dp(GALLERY_TOP_GAP_DP)
            }
        )
        // The first render uses the default layout; the layout methods re-render once their flags
        // are set.
        renderGallery()
        // Sheet tile sizes depend on the host width, so re-render once the width changes.
        galleryHost.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            val width = right - left
            // Only sheet mode sizes tiles from the width, and only a real width change matters.
            // The rebuild is deferred with post, so children are not swapped inside this callback;
            // the inner check skips it if sheet mode ended before it runs.
            if (sheetActions && width > 0 && width != oldRight - oldLeft) {
                galleryHost.post { if (sheetActions) renderGallery() }
            }
        }
    }

    /**
     * Hides the title and fixes the strip at 69 dp. renderImageSlots may shrink it to 52 dp for
     * the staff empty card.
     */
    fun useCompactProfileLayout(staffEmptyState: Boolean = false) {
        compact = true
        this.staffEmptyState = staffEmptyState
        titleView.visibility = View.GONE
        galleryHost.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dp(69))
        renderGallery()
    }

    /**
     * Forces editing on and clears compact mode, because the sheet always edits. Height becomes
     * wrap content because each column stacks a label, a tile and a button row.
     */
    fun usePhotoSheetLayout(changed: () -> Unit) {
        sheetActions = true
        compact = false
        editingEnabled = true
        sheetChanged = changed
        titleView.visibility = View.GONE
        galleryHost.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        renderGallery()
    }

    /**
     * Returns a new list ordered by slot, so slot 1 comes first whatever order images were added
     * in; the entries are the stored objects.
     */
    fun collectImages(): List<CustomerStoreImageData> {
        return imagesBySlot.values.sortedBy { it.slot }
    }

    /**
     * Repeating the current value does nothing. A real toggle clears the selection and the pending
     * replacement, so a picker result that arrives later fails the replacementIndex check and is
     * dropped.
     */
    fun setEditingEnabled(enabled: Boolean) {
        if (editingEnabled == enabled) {
            return
        }
        editingEnabled = enabled
        selectedIndex = null
        replacementIndex = null
        renderGallery()
    }

    /**
     * Screen-coordinate hit test that treats child i as slot i+1. This holds for both slot rows
     * and sheet columns. In the empty states the map is empty, so the result is false. The
     * rectangle includes its left and top edges and excludes its right and bottom edges.
     */
    fun containsImageAt(rawX: Float, rawY: Float): Boolean {
        return imagesBySlot.keys.any { slot ->
            val index = slot - 1
            val tile = galleryHost.getChildAt(index) ?: return@any false
            val location = IntArray(2)
            tile.getLocationOnScreen(location)
            rawX >= location[0] &&
                rawX < location[0] + tile.width &&
                rawY >= location[1] &&
                rawY < location[1] + tile.height
        }
    }

    /**
     * Re-renders only when a selection exists, which avoids a rebuild and a sheetChanged call for
     * nothing.
     */
    fun dismissImageActions() {
        if (selectedIndex != null) {
            selectedIndex = null
            renderGallery()
        }
    }

    private fun renderGallery() {
        val currentSelection = selectedIndex
        // Example: selectedIndex 1 while slot 2 was removed, so the selection is dropped before
        // tiles are built.
        if (currentSelection != null && !imagesBySlot.containsKey(currentSelection + 1)) {
            selectedIndex = null
        }
        renderImageSlots()
        sheetChanged?.invoke()
    }

    private fun createTitleView(): TextView {
        return TextView(context).apply {
            setText(R.string.customer_edit_store_image_title)
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.delivery_control_navy))
        }
    }

    /**
     * Overlay with three equal-weight buttons; each one acts on whatever selectedIndex holds when
     * it is tapped.
     */
    private fun createImageActions(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            elevation = dp(ACTION_ELEVATION_DP).toFloat()
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.card_background,
                ACTION_CORNER_RADIUS_DP,
                R.color.page_section_divider
            )
            addView(
                createActionButton(R.string.customer_edit_store_image_view, R.color.accent, ::showSelectedImage),
                LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
            )
            addView(createActionDivider())
            addView(
                createActionButton(R.string.customer_edit_store_image_replace, R.color.accent, ::requestReplacement),
                LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
            )
            addView(createActionDivider())
            addView(
                createActionButton(R.string.customer_edit_store_image_delete, R.color.action_stop, ::deleteSelectedImage),
                LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
            )
        }
    }

    /**
     * text and textColor are resource ids that are resolved here.
     */
    private fun createActionButton(
        text: Int,
        textColor: Int,
        onClick: () -> Unit
    ): TextView {
        return TextView(context).apply {
            setText(text)
            textSize = 11f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(textColor))
            gravity = Gravity.CENTER
            background = context.resolveBorderlessSelectableBackground()
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }
    }

    private fun createActionDivider(): View {
        return View(context).apply {
            setBackgroundColor(context.getColor(R.color.page_section_divider))
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dp(1)).apply {
                marginStart = dp(ACTION_DIVIDER_SIDE_MARGIN_DP)
                marginEnd = dp(ACTION_DIVIDER_SIDE_MARGIN_DP)
            }
        }
    }

    private fun renderImageSlots() {
        // Children are always rebuilt from scratch. Sheet mode is checked first, then the compact
        // height, then the staff empty card, then the plain empty message, and otherwise the three
        // slots.
        galleryHost.removeAllViews()
        galleryHost.orientation = HORIZONTAL
        if (sheetActions) {
            renderSheetSlots()
            return
        }
        if (compact) {
            // 52 dp when the staff empty card will show, else 69 dp; this mirrors the condition on
            // the next check.
            galleryHost.layoutParams.height =
                dp(if (staffEmptyState && !editingEnabled && imagesBySlot.isEmpty()) 52 else 69)
        }

        if (staffEmptyState && !editingEnabled && imagesBySlot.isEmpty()) {
            galleryHost.addView(
                createCompactEmptyState(),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            )
            return
        }

        // Only read-only mode collapses to one message; while editing, empty slots become upload
        // tiles.
        if (!editingEnabled && imagesBySlot.isEmpty()) {
            galleryHost.addView(
                createEmptyImageState(),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            )
            return
        }

        // Each slot has zero width and weight 1, so the three share the row equally. A read-only
        // empty slot gets an invisible placeholder, so with only slot 3 filled its tile still sits
        // in the third position.
        repeat(MAX_IMAGE_COUNT) { index ->
            val image = imagesBySlot[index + 1]
            val slotView = if (image != null) {
                createImageTile(index, image)
            } else {
                if (editingEnabled) createUploadTile(index) else FrameLayout(context).apply { visibility = View.INVISIBLE }
            }
            val params = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
                setSlotMargins(this, index)
            }
            galleryHost.addView(slotView, params)
        }
    }

    private fun renderSheetSlots() {
        // Width in dp: the measured width divided by density, or before the first layout the
        // screen width in dp minus 36.
        val width = galleryHost.width.takeIf { it > 0 }?.let {
            (it / context.resources.displayMetrics.density).toInt()
        } ?: (context.resources.configuration.screenWidthDp - 36)
        // The 16 equals the two 8 dp start margins between columns. Example: a 360 dp screen gives
        // 324, (324-16)/3 = 102 dp tiles; a 250 dp width gives 78 dp, then stacked buttons. The
        // floor is 44 dp.
        val tileHeight = ((width - 16) / MAX_IMAGE_COUNT).coerceAtLeast(44)
        repeat(MAX_IMAGE_COUNT) { index ->
            val image = imagesBySlot[index + 1]
            val column = LinearLayout(context).apply {
                orientation = VERTICAL
            }
            column.addView(TextView(context).apply {
                text = "图片 ${index + 1}"
                textSize = 11f
                setTextColor(context.getColor(R.color.secondary_text))
            })
            // In the sheet an empty tile is not tappable; uploading goes through the button
            // beneath it.
            val tile = if (image != null) {
                createImageTile(index, image)
            } else {
                createUploadTile(index).apply {
                    isClickable = false
                    isFocusable = false
                }
            }
            column.addView(
                tile,
                LayoutParams(LayoutParams.MATCH_PARENT, dp(tileHeight)).apply {
                    topMargin = dp(8)
                }
            )
            // Below 88 dp the buttons stack when there are two, and the row keeps at least 88 dp,
            // room for two 44 dp buttons.
            val stackedActions = tileHeight < 88
            column.addView(
                LinearLayout(context).apply {
                    orientation = if (stackedActions && image != null) VERTICAL else HORIZONTAL
                    minimumHeight = dp(if (stackedActions) 88 else 48)
                    gravity = Gravity.CENTER
                    addView(
                        createActionButton(
                            if (image == null) R.string.customer_edit_store_image_upload else R.string.customer_edit_store_image_replace,
                            R.color.accent
                        ) {
                            // Editing is checked again at tap time. Replace sets selectedIndex
                            // first because requestReplacement reads the target from it.
                            if (editingEnabled) {
                                if (image == null) requestUpload(index) else {
                                    selectedIndex = index
                                    requestReplacement()
                                }
                            }
                        }.apply {
                            // Tag per slot and action, for example
                            // "customer.master.photo.2.replace" for slot 2; an empty slot's button
                            // then gets a fixed label in place of the resource text.
                            tag = "customer.master.photo.${index + 1}.replace"
                            if (image == null) text = "上传图片"
                        },
                        LayoutParams(
                            if (stackedActions) LayoutParams.MATCH_PARENT else 0,
                            dp(44),
                            if (stackedActions) 0f else 1f
                        )
                    )
                    if (image != null) {
                        addView(
                            createActionButton(R.string.customer_edit_store_image_delete, R.color.action_stop) {
                                if (editingEnabled) {
                                    // Deletion needs confirmation here. onConfirm checks editing
                                    // again and sets selectedIndex, because deleteSelectedImage
                                    // removes the selected slot.
                                    ActionMessageDialog(context).showMessage(
                                        ActionMessageDialogConfig(
                                            type = MessageType.WARNING,
                                            message = "这张图片将在保存后从客户资料中移除。",
                                            buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                                            title = "删除图片 ${index + 1}？",
                                            onConfirm = {
                                                if (editingEnabled) {
                                                    selectedIndex = index
                                                    deleteSelectedImage()
                                                }
                                            }
                                        )
                                    )
                                }
                            }.apply { tag = "customer.master.photo.${index + 1}.delete" },
                            LayoutParams(
                                if (stackedActions) LayoutParams.MATCH_PARENT else 0,
                                dp(44),
                                if (stackedActions) 0f else 1f
                            )
                        )
                    }
                },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(5)
                }
            )
            galleryHost.addView(column, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                // The first column has no start gap; later ones get SLOT_GAP_DP.
                if (index > 0) marginStart = dp(SLOT_GAP_DP)
            })
        }
    }

    /**
     * Staff variant of the empty state: an icon plus a title and a hint. The icon is decorative
     * and is hidden from accessibility.
     */
    private fun createCompactEmptyState(): LinearLayout {
        return LinearLayout(context).apply {
            tag = "customer-staff-image-empty"
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), 0, dp(12), 0)
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.message_info_background,
                9,
                R.color.delivery_card_border
            )
            addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_image_source_album)
                    setColorFilter(context.getColor(R.color.accent))
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                LayoutParams(dp(28), dp(28)).apply {
                    marginEnd = dp(11)
                }
            )
            addView(
                LinearLayout(context).apply {
                    orientation = VERTICAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(TextView(context).apply {
                        setText(R.string.customer_staff_photo_empty)
                        textSize = 13f
                        setTypeface(typeface, Typeface.BOLD)
                        setTextColor(context.getColor(R.color.delivery_control_navy))
                    })
                    addView(TextView(context).apply {
                        setText(R.string.customer_staff_photo_edit_hint)
                        textSize = 11f
                        setTextColor(context.getColor(R.color.secondary_text))
                    }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                        topMargin = dp(3)
                    })
                },
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            )
        }
    }

    /**
     * Plain read-only empty message that fills the whole strip.
     */
    private fun createEmptyImageState(): TextView {
        return TextView(context).apply {
            setText(R.string.customer_view_store_image_empty)
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(context.getColor(R.color.secondary_text))
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.message_info_background,
                9,
                R.color.delivery_card_border
            )
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
    }

    /**
     * The selected tile gets a 2 dp accent border. Tapping a tile while editing outside the sheet
     * selects it and re-renders to show the overlay; in every other case tapping opens the
     * preview.
     */
    private fun createImageTile(index: Int, image: CustomerStoreImageData): FrameLayout {
        return FrameLayout(context).apply {
            val isSelected = selectedIndex == index
            background = BusinessVisualStyle.createSurface(
                context,
                R.color.message_info_background,
                9,
                if (isSelected) R.color.accent else R.color.delivery_card_border,
                if (isSelected) 2 else UPLOAD_STROKE_WIDTH_DP
            )
            clipToOutline = true
            foreground = context.resolveSelectableBackground()
            // The label passes the 1-based position and total, for example 2 and 3.
            contentDescription = context.getString(
                if (editingEnabled && !sheetActions) R.string.customer_edit_store_image_accessibility else R.string.customer_view_store_image_accessibility,
                index + 1,
                MAX_IMAGE_COUNT
            )
            isClickable = true
            isFocusable = true
            setOnClickListener {
                if (editingEnabled && !sheetActions) {
                    selectedIndex = index
                    renderGallery()
                } else {
                    showImage(index)
                }
            }
            // When the thumbnail is reported unavailable, a text placeholder replaces the
            // ImageView.
            val content = if (isCustomerImageUnavailable(image.thumbnailUri)) {
                createOfflineImageState()
            } else {
                ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    loadPaymentImage(image.thumbnailUri)
                }
            }
            addView(
                content,
                FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            )
            addView(
                TextView(context).apply {
                    text = context.getString(
                        R.string.customer_edit_store_image_page,
                        index + 1,
                        MAX_IMAGE_COUNT
                    )
                    textSize = 10f
                    gravity = Gravity.CENTER
                    setTextColor(context.getColor(android.R.color.white))
                    setPadding(dp(6), dp(2), dp(6), dp(2))
                    background = createBadgeBackground()
                },
                FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.END
                ).apply {
                    marginEnd = dp(BADGE_MARGIN_DP)
                    topMargin = dp(BADGE_MARGIN_DP)
                }
            )
            // The edit hint appears only on unselected tiles, because a selected tile shows the
            // overlay in that area.
            if (editingEnabled && !isSelected && !sheetActions) {
                addView(
                    createImageEditHint(),
                    FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                        bottomMargin = dp(BADGE_MARGIN_DP)
                    }
                )
            }
            if (isSelected && !sheetActions) {
                addView(
                    createImageActions(),
                    FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(if (compact) 59 else ACTION_OVERLAY_HEIGHT_DP), Gravity.TOP).apply {
                        marginStart = dp(ACTION_OVERLAY_MARGIN_DP)
                        marginEnd = dp(ACTION_OVERLAY_MARGIN_DP)
                        topMargin = dp(ACTION_OVERLAY_MARGIN_DP)
                    }
                )
            }
        }
    }

    private fun createOfflineImageState(): TextView = TextView(context).apply {
        text = context.getString(R.string.customer_view_store_image_offline_unavailable)
        textSize = 11f
        gravity = Gravity.CENTER
        setTextColor(context.getColor(R.color.secondary_text))
        setPadding(dp(8), dp(8), dp(8), dp(8))
    }

    private fun createImageEditHint(): TextView {
        return TextView(context).apply {
            setText(R.string.customer_edit_store_image_edit_hint)
            textSize = 10f
            gravity = Gravity.CENTER
            setTextColor(context.getColor(android.R.color.white))
            setPadding(dp(6), dp(2), dp(6), dp(2))
            background = createBadgeBackground()
        }
    }

    /**
     * Dashed upload box; tapping it asks for an image for this 0-based slotIndex.
     */
    private fun createUploadTile(slotIndex: Int): LinearLayout {
        return LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            background = createUploadBackground()
            contentDescription = context.getString(R.string.customer_edit_store_image_upload)
            isClickable = true
            isFocusable = true
            foreground = context.resolveSelectableBackground()
            setOnClickListener {
                requestUpload(slotIndex)
            }
            addView(
                TextView(context).apply {
                    text = "+"
                    textSize = 32f
                    gravity = Gravity.CENTER
                    setTextColor(context.getColor(R.color.secondary_text))
                },
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            )
            addView(
                TextView(context).apply {
                    text = context.getString(R.string.customer_edit_store_image_upload)
                    textSize = 12f
                    gravity = Gravity.CENTER
                    setTextColor(context.getColor(R.color.delivery_control_navy))
                },
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(2)
                }
            )
        }
    }

    private fun requestUpload(slotIndex: Int) {
        // Closes any overlay first. A null pick, or one whose string equals an existing
        // previewUri, is ignored before preparation. The prepared Uri is added only if editing is
        // still on when it arrives.
        dismissImageActions()
        requestStoreImage { uri ->
            if (uri != null && imagesBySlot.values.none { it.previewUri == uri.toString() }) {
                prepareCustomerSelection(
                    context,
                    prepareImage,
                    "store-image",
                    (slotIndex + 1).toString(),
                    uri
                ) { prepared ->
                    if (editingEnabled) {
                        addSelectedImage(slotIndex, prepared)
                    }
                }
            }
        }
    }

    /**
     * Rejects a null Uri, an index outside 0..2, a slot that is already filled, or a preview that
     * is already used. A new entry has an empty blob id and the local Uri as both thumbnail and
     * preview, and it becomes selected, so the overlay shows on it at once.
     */
    private fun addSelectedImage(slotIndex: Int, uri: Uri?) {
        if (uri == null || slotIndex !in 0 until MAX_IMAGE_COUNT) {
            return
        }

        val slot = slotIndex + 1
        if (imagesBySlot.containsKey(slot)) {
            return
        }
        if (imagesBySlot.values.any { it.previewUri == uri.toString() }) {
            return
        }

        imagesBySlot[slot] = CustomerStoreImageData(
            slot = slot,
            fileKey = "",
            thumbnailUri = uri.toString(),
            previewUri = uri.toString()
        )
        selectedIndex = slotIndex
        renderGallery()
    }

    private fun requestReplacement() {
        // Nothing is selected, so there is nothing to replace. The captured index travels with the
        // callback, and the result applies only if replacementIndex still matches. A null pick is
        // still passed through preparation.
        val index = selectedIndex ?: return
        replacementIndex = index
        requestStoreImage { uri ->
            prepareCustomerSelection(context, prepareImage, "store-image", (index + 1).toString(), uri) { prepared ->
                if (editingEnabled && replacementIndex == index) {
                    replaceSelectedImage(prepared)
                }
            }
        }
    }

    private fun replaceSelectedImage(uri: Uri?) {
        // replacementIndex is read and cleared before any check, so an early return cannot leave a
        // stale target behind.
        val index = replacementIndex
        val current = index?.let { imagesBySlot[it + 1] }
        replacementIndex = null

        if (uri == null || index == null || current == null) {
            return
        }
        // The duplicate check skips this slot, so picking the same image again for the same slot
        // is allowed; it is refused only if another slot already uses it.
        if (imagesBySlot.any { (slot, image) -> slot != index + 1 && image.previewUri == uri.toString() }) {
            return
        }

        // Keeps the slot but resets the blob id and sets both URIs to the new local Uri, just like
        // a fresh upload.
        imagesBySlot[index + 1] = CustomerStoreImageData(
            slot = current.slot,
            fileKey = "",
            thumbnailUri = uri.toString(),
            previewUri = uri.toString()
        )
        selectedIndex = index
        renderGallery()
    }

    private fun deleteSelectedImage() {
        val index = selectedIndex ?: return
        // Re-renders only when something was actually removed.
        if (imagesBySlot.remove(index + 1) != null) {
            selectedIndex = null
            renderGallery()
        }
    }

    private fun showSelectedImage() {
        selectedIndex?.let(::showImage)
    }

    private fun showImage(index: Int) {
        // An empty slot has nothing to preview.
        if (!imagesBySlot.containsKey(index + 1)) {
            return
        }

        imagePreviewDialog?.dismiss()
        val dialog = Dialog(context)
        imagePreviewDialog = dialog
        // The field is cleared only if it still holds this dialog, so a late dismiss of an older
        // dialog cannot clear a newer one.
        dialog.setOnDismissListener {
            if (imagePreviewDialog === dialog) {
                imagePreviewDialog = null
            }
        }

        dialog.configureApplicationDialog(createPreviewCard(dialog, index), fullScreen = true)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.showAtApplicationWidth()
    }

    override fun onDetachedFromWindow() {
        // The preview is closed with the view so it does not outlive it.
        imagePreviewDialog?.dismiss()
        imagePreviewDialog = null
        super.onDetachedFromWindow()
    }

    /**
     * The title uses the store name as read at open time. If the slot has emptied, the preview Uri
     * becomes an empty string.
     */
    private fun createPreviewCard(dialog: Dialog, index: Int): LinearLayout {
        return LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(
                dp(PREVIEW_PADDING_DP),
                dp(PREVIEW_PADDING_DP),
                dp(PREVIEW_PADDING_DP),
                dp(PREVIEW_PADDING_DP)
            )
            background = DialogVisualStyle.createCardBackground(context)

            addView(
                TextView(context).apply {
                    text = context.getString(R.string.customer_edit_store_image_preview_title, storeNameProvider())
                    textSize = 18f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(context.getColor(R.color.primary_text))
                },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            )
            val image = imagesBySlot[index + 1]
            val previewUri = image?.previewUri.orEmpty()
            val preview =
                if (isCustomerImageUnavailable(previewUri)) {
                    createOfflineImageState()
                } else {
                    ImageView(context).apply {
                        loadPaymentImage(previewUri)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        setPadding(
                            dp(PREVIEW_IMAGE_PADDING_DP),
                            dp(PREVIEW_IMAGE_PADDING_DP),
                            dp(PREVIEW_IMAGE_PADDING_DP),
                            dp(PREVIEW_IMAGE_PADDING_DP)
                        )
                        background = BusinessVisualStyle.createSurface(
                            context,
                            R.color.message_info_background,
                            PREVIEW_IMAGE_CORNER_RADIUS_DP,
                            R.color.delivery_card_border
                        )
                    }
                }
            addView(
                preview,
                LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    dp(PREVIEW_IMAGE_HEIGHT_DP)
                ).apply {
                    topMargin = dp(PREVIEW_CONTENT_GAP_DP)
                }
            )
            addView(
                TextView(context).apply {
                    text = context.getString(R.string.customer_edit_store_image_page, index + 1, MAX_IMAGE_COUNT)
                    textSize = 13f
                    gravity = Gravity.CENTER
                    setTextColor(context.getColor(R.color.secondary_text))
                },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(10)
                }
            )
            addView(
                DialogVisualStyle.createSingleActionButton(
                    context,
                    R.string.customer_edit_store_image_close
                ) { dialog.dismiss() },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(PREVIEW_CONTENT_GAP_DP)
                }
            )
        }
    }

    /**
     * Rounded, semi-transparent fill shared by the page badge and the edit hint.
     */
    private fun createBadgeBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(BADGE_BACKGROUND_COLOR)
            cornerRadius = dp(BADGE_CORNER_RADIUS_DP).toFloat()
        }
    }

    /**
     * Dashed 1 dp outline, 5 dp dashes with 4 dp gaps, which sets empty slots apart from image
     * tiles.
     */
    private fun createUploadBackground(): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(context.getColor(R.color.message_info_background))
            cornerRadius = dp(IMAGE_CORNER_RADIUS_DP).toFloat()
            setStroke(
                dp(UPLOAD_STROKE_WIDTH_DP),
                context.getColor(R.color.secondary_text),
                dp(UPLOAD_DASH_WIDTH_DP).toFloat(),
                dp(UPLOAD_DASH_GAP_DP).toFloat()
            )
        }
    }

    /**
     * Each inner edge gets half the gap (8/2 = 4 dp), so neighbouring tiles sit 8 dp apart while
     * the outer edges of slot 1 and slot 3 stay flush.
     */
    private fun setSlotMargins(params: LayoutParams, slotIndex: Int) {
        params.marginStart = if (slotIndex == 0) 0 else dp(SLOT_GAP_DP / 2)
        params.marginEnd = if (slotIndex == MAX_IMAGE_COUNT - 1) 0 else dp(SLOT_GAP_DP / 2)
    }
}
