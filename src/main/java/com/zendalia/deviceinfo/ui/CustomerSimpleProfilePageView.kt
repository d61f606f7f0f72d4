/*
 * Builds a scrollable form for editing a customer's simple profile from the stored detail and a
 * starting draft. The init block binds the starting values, wires the address watcher and lays out
 * cards. What the cards hold depends on whether the customer is a purchase or a delivery customer
 * and on creation-only mode. Callers feed location results through located and setLocating, read
 * the edited draft with collect, and test for edits with hasChanges. The released flag, set by
 * release, makes every later image, payment and location callback a no-op, so release should be
 * the last call.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zendalia.deviceinfo.CustomerNavigationController
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.StoreCustomerImageDraft
import com.zendalia.deviceinfo.data.network.CustomerLocationAddressPayload

import java.math.BigDecimal

internal class CustomerSimpleProfilePageView(
    context: Context,
    private val original: StoreCustomerDetail,
    private val otherNames: Set<String>,
    requestImage: ((Uri?) -> Unit) -> Unit,
    onMessage: (Int, MessageType) -> Unit,
    safeArea: (Boolean) -> Unit,
    private val onLocate: () -> Unit,
    initial: CustomerSimpleProfileDraft = original.simpleProfileDraft(),
    private val creationOnly: Boolean = false,
    private val contactRequired: Boolean = false,
    private val prepareImage: ((String, String, Uri, (Result<Unit>) -> Unit) -> Unit)? = null
) : LinearLayout(context) {
    private val content = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 24))
    }
    internal val scroll = FocusedInputAwareScrollView(context).apply {
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        addView(content)
    }
    /**
     * Once true it stays true, and it is checked before any asynchronous result is applied to the
     * form.
     */
    private var released = false
    /**
     * Chooses the root tag, the second card's title and whether that card shows production and
     * payments or delivery interval and boxes.
     */
    private val purchase = original.summary.customerType == "PURCHASE"
    /**
     * A page seeded from a draft that differs from the stored detail reports changes even before
     * the user touches anything.
     */
    private val seededWithChanges = initial != original.simpleProfileDraft()
    private val selectionPreparation = CustomerImageSelectionPreparation(context, prepareImage)
    /**
     * The picker only opens while the page is live and no earlier image preparation blocks
     * submission. A result that arrives after release is dropped rather than passed on.
     */
    private val guardedImage = { completed: (Uri?) -> Unit ->
        if (!released && selectionPreparation.canSubmit()) requestImage {
            if (!released) completed(it)
        }
    }
    private val name = createCustomerEditInput(
        context, initial.name, R.string.customer_edit_name_hint, 1, 60
    ).also { it.tag = "simple-name" }
    private val fields = CustomerDetailProfileForm(context, original)
    private val gallery = StoreLogoCarouselView(
        context = context,
        initialImages = initial.images.map { draft ->
            val stable = original.images.firstOrNull {
                it.slot == draft.slot && it.fileKey == draft.originalFileKey &&
                    it.publicUrl == draft.uri
            }
            CustomerStoreImageData(
                draft.slot,
                draft.originalFileKey,
                stable?.thumbnailUrl ?: draft.uri,
                draft.uri
            )
        },
        storeNameProvider = { name.text.toString() },
        requestStoreImage = guardedImage,
        prepareImage = selectionPreparation.prepare
    ).apply {
        setEditingEnabled(true)
    }
    /**
     * Keyed by payment method, so each method holds at most one draft. With associateBy, a later
     * duplicate replaces an earlier one.
     */
    private val payments = initial.paymentMethods.associateBy { it.method }.toMutableMap()
    private val paymentButtons = linkedMapOf<String, TextView>()
    private val paymentSheet = CustomerSimplePaymentSheet(context, safeArea, guardedImage, selectionPreparation.prepare)
    private val navigation = CustomerNavigationController(context, safeArea, onMessage)
    /**
     * Combines the stored address and its source with the draft's address, its edited flag and any
     * location-resolved address. This gives collect the resolved address and the edited flag to
     * send.
     */
    private var addressState = CustomerAddressFormState.create(
        original.address,
        original.addressSource,
        initial.profile.address,
        initial.profile.addressEdited,
        initial.profile.locationAddress?.address
    )
    /**
     * True only while located writes the resolved address into the field, so the watcher skips
     * that write.
     */
    private var applyingAddress = false
    private var latitude = initial.profile.latitude
    private var longitude = initial.profile.longitude
    private val locationIndicator = ImageView(context).apply {
        tag = "simple-location"
        setImageResource(R.drawable.ic_customer_location)
        setPadding(dp(context, 10), dp(context, 10), dp(context, 10), dp(context, 10))
    }
    private val locate = context.simpleCustomerText("", 13f, true).apply {
        tag = "simple-location-action"
        gravity = Gravity.CENTER
        isSingleLine = true
        minimumHeight = dp(context, 48)
        setPadding(dp(context, 4), dp(context, 12), 0, dp(context, 12))
        setTextColor(context.getColor(R.color.accent))
        isClickable = true
        isFocusable = true
    }
    private val status = context.simpleCustomerText("", 13f).apply {
        tag = "simple-status"
        visibility = GONE
        setTextColor(context.getColor(R.color.action_stop))
    }
    /**
     * Captured as the last step of init, after every programmatic setText, so the initial bindings
     * never count as user changes.
     */
    private lateinit var initialFingerprint: List<Any?>

    init {
        orientation = VERTICAL
        tag = if (purchase) "simple-purchase-customer" else "simple-delivery-customer"
        setBackgroundColor(context.getColor(R.color.delivery_page_background))
        bindInitialFields(initial)
        // Registered after bindInitialFields, so seeding the address text does not mark it as
        // edited.
        fields.address.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!applyingAddress) addressState = addressState.edit(s?.toString().orEmpty())
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        addView(scroll, LayoutParams(-1, -1))
        // In creation-only mode the image gallery is left out. The contact label gains an asterisk
        // only when a contact is required, matching the check in collect.
        content.addView(
            context.simpleCustomerCard(
                "基础信息",
                listOf(context.simpleCustomerField("名称 *", name)) +
                    (if (creationOnly) emptyList() else listOf(gallery)) +
                    listOf(
                        context.simpleCustomerField(if (contactRequired) "联系人 *" else "联系人（选填）", fields.contactName),
                        context.simpleCustomerField("电话（选填）", fields.phone)
                    )
            ),
            LayoutParams(-1, -2)
        )
        // Creation-only pages build neither card, so paymentButtons stays empty and the location
        // row is never attached.
        if (!creationOnly) {
            content.addView(
                context.simpleCustomerCard(
                    if (purchase) "进货信息" else "送货信息",
                    if (purchase) listOf(context.simpleCustomerField("每日产量(箱)", fields.production), createPayments())
                    else listOf(
                        context.simpleCustomerField("送货间隔（天）", fields.interval),
                        context.simpleCustomerField("每次送货(箱)", fields.boxes)
                    )
                ),
                LayoutParams(-1, -2).apply { topMargin = dp(context, 12) }
            )
            content.addView(
                context.simpleCustomerCard(
                    "位置与备注",
                    listOf(
                        createLocation(),
                        context.simpleCustomerField("用户地址", fields.address),
                        context.simpleCustomerField("用户备注", fields.remark)
                    )
                ),
                LayoutParams(-1, -2).apply { topMargin = dp(context, 12) }
            )
        }
        // Inserted at index 0 of the root, above the scroll view, so status messages stay visible
        // while the content scrolls.
        addView(status, 0, LayoutParams(-1, -2))
        renderLocation()
        initialFingerprint = fingerprint()
    }

    private fun bindInitialFields(draft: CustomerSimpleProfileDraft) {
        fields.contactName.setText(draft.profile.contactName)
        fields.phone.setText(draft.profile.contactPhone)
        fields.address.setText(draft.profile.address)
        fields.interval.setText(draft.profile.deliveryIntervalDays?.toString().orEmpty())
        fields.boxes.setText(draft.profile.boxesPerDelivery?.toString().orEmpty())
        fields.production.setText(draft.profile.dailyExpectedProduction?.toString().orEmpty())
        fields.remark.setText(draft.profile.userRemark)
        listOf(
            "contact" to fields.contactName, "phone" to fields.phone, "address" to fields.address,
            "interval" to fields.interval, "boxes" to fields.boxes,
            "production" to fields.production, "remark" to fields.remark
        ).forEach { (suffix, field) -> field.tag = "simple-$suffix" }
    }

    /**
     * Returns null on the first failed check and focuses the offending field. A pending image
     * preparation also yields null without showing an error.
     */
    fun collect(): CustomerSimpleProfileDraft? {
        if (!selectionPreparation.canSubmit()) return null
        name.error = null
        val trimmed = name.text.toString().trim()
        // The duplicate check ignores case but is skipped when the trimmed name equals the stored
        // name exactly. For example, typing "farm b" when otherNames holds "Farm B" is rejected,
        // while keeping the customer's own name is accepted.
        if (trimmed.isEmpty() || (trimmed != original.summary.name && otherNames.any { it.equals(trimmed, true) })) {
            name.error = if (trimmed.isEmpty()) "请输入客户名称" else "已存在同名客户"
            name.requestFocus()
            return null
        }
        if (contactRequired && fields.contactName.text.isNullOrBlank()) {
            fields.contactName.error = "请输入联系人姓名"
            fields.contactName.requestFocus()
            return null
        }
        // Null from the profile form means one of its own fields failed validation, so the whole
        // collect fails.
        val profile = fields.collect(latitude, longitude, null) ?: return null
        val resolved = addressState.resolvedAddress
        // Sent only when there is both a resolved address and a full coordinate pair.
        // toPlainString avoids exponent notation: a BigDecimal of 1E-7 becomes "0.0000001".
        val locationAddress = resolved?.takeIf { latitude != null && longitude != null }?.let {
            CustomerLocationAddressPayload(
                latitude!!.toPlainString(),
                longitude!!.toPlainString(),
                it
            )
        }
        return CustomerSimpleProfileDraft(
            name = trimmed,
            profile = profile.copy(
                addressEdited = addressState.editedForRequest,
                locationAddress = locationAddress
            ),
            images = gallery.collectImages().map { image ->
                StoreCustomerImageDraft(
                    image.slot,
                    original.images.firstOrNull { it.slot == image.slot }?.takeIf {
                        // The stored file key survives only if the original image in the same slot
                        // still has this exact public URL. A replaced or new image gets an empty
                        // key via orEmpty.
                        it.publicUrl == image.previewUri
                    }?.fileKey.orEmpty(),
                    image.previewUri
                )
            },
            paymentMethods = payments.values.sortedBy { it.method }
        )
    }

    /**
     * Compares the current snapshot with the one taken at the end of init.
     */
    fun hasChanges(): Boolean = seededWithChanges || fingerprint() != initialFingerprint

    /**
     * payments.toMap() snapshots the mutable map into a new map, so later payment edits cannot
     * alter the stored initial fingerprint.
     */
    private fun fingerprint() = listOf(
        name.text.toString(), fields.contactName.text.toString(), fields.phone.text.toString(),
        fields.address.text.toString(), fields.interval.text.toString(), fields.boxes.text.toString(),
        fields.production.text.toString(), fields.remark.text.toString(), gallery.collectImages(),
        payments.toMap(), latitude, longitude
    )

    /**
     * Keeps the resolved address in addressState and rewrites the field only when the text
     * differs, which avoids needless text events. It then stores the coordinates and refreshes the
     * indicator.
     */
    fun located(lat: BigDecimal, lon: BigDecimal, resolvedAddress: String? = null) {
        if (released) return
        addressState = addressState.resolved(resolvedAddress)
        // Keep the watcher from treating the resolved address as a manual edit.
        applyingAddress = true
        if (fields.address.text.toString() != addressState.text) fields.address.setText(addressState.text)
        applyingAddress = false
        latitude = lat
        longitude = lon
        renderLocation()
    }

    /**
     * While loading, the action is dimmed to 55% alpha and disabled. Afterwards its label reads
     * relocate if both coordinates exist, or update otherwise.
     */
    fun setLocating(loading: Boolean) {
        locate.isEnabled = !loading
        locate.alpha = if (loading) .55f else 1f
        locate.text = if (loading) "正在定位…"
        else context.getString(if (latitude != null && longitude != null) R.string.delivery_customer_detail_location_relocate_current else R.string.delivery_customer_detail_location_update_current)
    }

    /**
     * A null or blank message hides the bar. Padding is applied on each call, whether the bar is
     * shown or hidden.
     */
    fun showStatus(message: String?) {
        status.text = message.orEmpty()
        status.visibility = if (message.isNullOrBlank()) GONE else VISIBLE
        status.setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10))
    }

    /**
     * Only views under content are toggled, so the status bar stays as it is. The gallery also
     * gets its editing flag set explicitly.
     */
    fun setFormEnabled(enabled: Boolean) {
        setEnabledRecursively(content, enabled)
        gallery.setEditingEnabled(enabled)
    }

    private fun setEnabledRecursively(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        if (view is ViewGroup) for (i in 0 until view.childCount) setEnabledRecursively(view.getChildAt(i), enabled)
    }

    /**
     * Three buttons of equal weight 1 share the row width. Every button after the first gets a 6dp
     * start margin.
     */
    private fun createPayments(): View = LinearLayout(context).let { row ->
        listOf("WECHAT", "ALIPAY", "OTHER").forEachIndexed { index, method ->
            row.context.simpleCustomerAction("", false).apply {
                tag = "simple-payment-$method"
                setOnClickListener {
                    // A null draft from the sheet removes that method. Any other draft replaces
                    // the method's entry, and the buttons are then redrawn.
                    paymentSheet.edit(method, payments[method]) { draft ->
                        if (!released) {
                            if (draft == null) payments.remove(method) else payments[method] = draft
                            renderPayments()
                        }
                    }
                }
            }.also { button ->
                paymentButtons[method] = button
                row.addView(button, LinearLayout.LayoutParams(0, -2, 1f).apply {
                    if (index > 0) marginStart = dp(row.context, 6)
                })
            }
        }
        renderPayments()
        context.simpleCustomerField("收款方式和收款码", row)
    }

    /**
     * Each button shows the method name and whether it is set, using accent colours when set and
     * muted colours when not.
     */
    private fun renderPayments() = paymentButtons.forEach { (method, button) ->
        val added = method in payments
        button.text = "${simplePaymentName(method)}\n${if (added) "已设置" else "未设置"}"
        button.setTextColor(context.getColor(if (added) R.color.card_background else R.color.detail_muted_action_foreground))
        button.background = BusinessVisualStyle.createClickableSurface(
            context, if (added) R.color.accent else R.color.detail_muted_action_background, 8,
            if (added) R.color.accent else R.color.detail_muted_action_border
        )
    }

    private fun createLocation(): View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(context, 56)
        addView(
            context.simpleCustomerText("客户定位", 13f, true).apply {
                isSingleLine = true
                // Lets the label shrink from 13sp down to 10sp in 1sp steps so it stays on one
                // line.
                setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1, TypedValue.COMPLEX_UNIT_SP)
            },
            LinearLayout.LayoutParams(0, -2, 1f)
        )
        locationIndicator.setOnClickListener {
            // Navigation opens only with both coordinates present. renderLocation also makes the
            // indicator unclickable when either is missing.
            if (latitude != null && longitude != null) navigation.open(name.text.toString(), latitude, longitude)
        }
        locate.setOnClickListener { onLocate() }
        addView(locationIndicator, LinearLayout.LayoutParams(dp(context, 44), dp(context, 44)))
        addView(locate, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(context, 6) })
    }

    /**
     * Ends with setLocating(false), so the action label also switches between update and relocate
     * once coordinates change.
     */
    private fun renderLocation() {
        val saved = latitude != null && longitude != null
        locationIndicator.setColorFilter(
            locationIndicator.context.getColor(
                if (saved) R.color.customer_location_saved else R.color.customer_location_missing
            )
        )
        locationIndicator.contentDescription = if (saved) "已定位，点击查看定位" else "未定位"
        locationIndicator.tooltipText = if (saved) "查看定位" else "未定位"
        locationIndicator.isClickable = saved
        locationIndicator.isFocusable = saved
        setLocating(false)
    }

    /**
     * Marks the page released first, so callbacks racing with teardown are ignored, then dismisses
     * the payment sheet and releases navigation.
     */
    fun release() {
        released = true
        paymentSheet.dismiss()
        navigation.release()
    }
}
