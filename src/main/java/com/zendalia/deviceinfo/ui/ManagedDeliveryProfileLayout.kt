/*
 * Builds a customer profile form as Android views (header, basic details and an account section)
 * and switches it between a read-only mode and an editing mode. The caller supplies the EditText
 * widgets by key, and the form reads and writes those shared inputs. The group/order,
 * address/location and delivery-plan panels each open from a summary row. While editing, a panel
 * writes its result into this object's public state and the summaries are refreshed. Otherwise the
 * panel saves a modified copy of `original` at once through `support.saveInline`. `account()` must
 * run before `setEditing`, because only it fills the list of finance rows that `setEditing`
 * toggles.
 */
package com.zendalia.deviceinfo.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.zendalia.deviceinfo.InformationClipboard
import com.zendalia.deviceinfo.R
import kotlin.Result

/**
 * Every `input(key)` call uses `Map.getValue`, so a missing key throws. The map must always hold
 * name, contact, phone, address, remark, interval and boxes. `account()` also needs debt, deposit,
 * empty, price and loss, and purchase customers also need production.
 */
internal class ManagedDeliveryProfileLayout(private val context: Context, private val original: CustomerEditData, private val inputs: Map<String, EditText>, private val images: StoreLogoCarouselView, private val support: ManagedDeliveryProfileSupport, private val financeAllowed: Boolean, private val purchasePayment: PurchaseCustomerPaymentFieldView? = null) {
    /**
     * Decides what every panel callback does: when true it updates local state, and when false it
     * calls `saveQuick`.
     */
    private var editing = false
    /**
     * Only the most recently opened panel is kept, so `close()` can dismiss that one alone.
     */
    private var popup: ManagedDeliveryProfilePanels? = null
    /**
     * Set only by `basic()` for purchase customers, and `setEditing` enables or disables it.
     */
    private var productionAutomation: Switch? = null
    /**
     * `mutate()` gives this icon its own drawable state, so the tint and bounds do not change
     * other users of the same resource. `setEditing` controls the button's visibility.
     */
    private val delete = action(R.string.customer_flat_delete, R.color.action_stop, support.delete).apply {
        val icon = context.getDrawable(R.drawable.ic_customer_group_delete)?.mutate()?.apply {
            setTint(context.getColor(R.color.action_stop))
            setBounds(0, 0, dp(15), dp(15))
        }
        setCompoundDrawablesRelative(icon, null, null, null)
        compoundDrawablePadding = dp(4)
    }
    /**
     * Copies the name into contact, but a name longer than 40 characters is refused with an error
     * on contact and nothing is copied. For example, a 41-character name leaves contact unchanged.
     */
    private val quickFill = action(R.string.customer_flat_use_name) {
        val name = input("name").text
        if (name.length > 40) input("contact").error = context.getString(R.string.customer_flat_contact_too_long)
        else input("contact").setText(name)
    }
    /**
     * These summary labels start empty and are filled only by `refreshSummaries`.
     */
    private val groupSummary = label("", 14f)
    /**
     * Kept to one ellipsized line; `refreshSummaries` already turns line breaks in the address
     * into commas.
     */
    private val addressSummary = label("", 14f).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    private val locationSummary = label("", 12f)
    private val locationIcon = ImageView(context)
    private val dateSummary = label("", 14f, R.color.accent)
    private val boxesSummary = label("", 14f)
    /**
     * Kept so `setEditing` can restyle the contact container. It stays null until `basic()` has
     * run.
     */
    private var contactBox: LinearLayout? = null
    // Per editable finance row: input container, read-only summary text, source input.
    private val financeRows = mutableListOf<Triple<View, View, EditText>>()
    /**
     * Changed only by the group panel callback in editing mode. In quick mode the choice goes
     * straight into the saved copy instead.
     */
    var group = CustomerEditGroupOption(original.categoryId, original.categoryName)
        private set
    /**
     * Null means no reorder was chosen, and `refreshSummaries` then falls back to
     * `original.deliveryOrder`.
     */
    var orderChange = original.deliveryOrderChange
        private set
    /**
     * Non-null only after a location was captured while editing. It then takes priority over the
     * original coordinates and makes the location editable in the address panel.
     */
    var location: ManagedCustomerLocation? = null
        private set
    var addressState = CustomerAddressFormState.create(
        original = original.address,
        source = original.addressSource,
        edited = original.addressEdited,
        resolved = original.locationAddress
    )
    /**
     * Blank dates from the plan panel are stored as null. The summary only shows values that are
     * exactly 10 characters long.
     */
    var nextDate = original.nextDeliveryDate
        private set
    /**
     * Used only when `support.confirmCapture` is null, as the fallback confirmation before a
     * capture.
     */
    private val locationDialog = ActionMessageDialog(context)
    /**
     * Each automation flag starts from `original`; the group and plan panels update only the flag
     * that matches the customer type.
     */
    var autoDeliveryOrderEnabled = original.autoDeliveryOrderEnabled
        private set
    var autoDeliveryEstimateEnabled = original.autoDeliveryEstimateEnabled
        private set
    var autoPurchaseOrderEnabled = original.autoPurchaseOrderEnabled
        private set
    var autoPurchaseProductionEnabled = original.autoPurchaseProductionEnabled
        private set
    init {
        images.useCompactProfileLayout(support.restrictedProfile)
        // Address and remark are skipped so they keep their own heights (remark gets 94dp in
        // `basic()`). Every other input has its text-view minimum cleared and a 44dp view minimum
        // set.
        inputs.values.forEach { if (it !== inputs["address"] && it !== inputs["remark"]) { it.minHeight = 0; it.minimumHeight = dp(44) } }
    }
    fun header() = column().apply {
        setPadding(dp(18), dp(19), dp(18), 0)
        addView(row().apply {
            addView(label(context.getString(R.string.customer_edit_name_label) + " *", 12f, R.color.delivery_control_navy), weight())
            addView(label(context.getString(R.string.customer_edit_id_label) + " " + original.customerId, 12f, R.color.secondary_text).apply {
                contentDescription = context.getString(R.string.customer_edit_id_copy_accessibility, original.customerId)
                // Copies the bare customer id as plain text with an empty clip label.
                setOnClickListener { context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("", original.customerId)) }
                isFocusable = true
                minimumHeight = dp(28)
                compoundDrawablePadding = dp(5)
                setCompoundDrawablesRelative(null, null, context.getDrawable(R.drawable.ic_payment_copy)?.mutate()?.apply {
                    setTint(context.getColor(R.color.secondary_text)); setBounds(0, 0, dp(13), dp(13))
                }, null)
            })
        })
        addView(row().apply {
            addView(input("name").apply { textSize = 17f }, LinearLayout.LayoutParams(0, dp(44), 1f))
            addView(delete, LinearLayout.LayoutParams(dp(63), dp(44)).apply { marginStart = dp(9) })
        }, full().apply { topMargin = dp(7) })
        // Tagged `customer.copyLedger`; a tap hands the customer id to
        // `InformationClipboard.ledger`.
        addView(label("总账复制信息", 13f, R.color.accent).apply {
            minimumHeight = dp(40); gravity = Gravity.CENTER_VERTICAL or Gravity.END
            tag = "customer.copyLedger"
            setOnClickListener { InformationClipboard.ledger(context, original.customerId) }
        }, full())
        addView(images, full().apply { topMargin = dp(7) })
        // The staff summary cards appear only for restricted profiles.
        if (support.restrictedProfile) addView(staffSummary(), full().apply { topMargin = dp(10) })
    }
    fun basic() = section().apply {
        // Below 350dp of width, contact and phone stack vertically with a 12dp gap. At 350dp or
        // more they sit side by side, weighted 1.35 to 1.
        val compactTwo = context.resources.configuration.screenWidthDp < 350
        val two = row().apply { if (compactTwo) orientation = LinearLayout.VERTICAL }
        two.addView(
            field(
                R.string.customer_flat_contact,
                row().apply {
                    tag = "customer-flat-contact-container"
                    // The background reflects `editing` at build time; `setEditing` replaces it
                    // later through `contactBox`.
                    background = createCustomerEditInputBackground(context, editing)
                    addView(input("contact").apply {
                        background = null
                        textSize = 14f
                    }, weight())
                    addView(quickFill, LinearLayout.LayoutParams(-2, dp(44)))
                    // Stored so the container can be restyled without searching the view tree.
                    contactBox = this
                }
            ),
            if (compactTwo) full() else LinearLayout.LayoutParams(0, -2, 1.35f)
        )
        two.addView(field(R.string.customer_edit_phone_label, input("phone")), (if (compactTwo) full() else LinearLayout.LayoutParams(0, -2, 1f)).apply { if (compactTwo) topMargin = dp(12) else marginStart = dp(12) })
        addView(two, full().apply { topMargin = dp(15) })
        // The title depends on the customer type. A tap opens the group/order panel, whose summary
        // text is `groupSummary`.
        addView(field(if (original.isPurchaseCustomer) R.string.customer_flat_purchase_group_order else R.string.customer_flat_group_order, selection(groupSummary) { showGroup() }.apply { tag = "customer-flat-group-order" }), gap())
        addView(
            field(
                R.string.customer_flat_address_location,
                row().apply {
                    // Always drawn in the active style, because the row opens a panel in both
                    // modes.
                    background = createCustomerEditInputBackground(context, true)
                    setPadding(dp(12), 0, dp(9), 0)
                    addView(addressSummary, weight())
                    locationIcon.setImageResource(R.drawable.ic_customer_location)
                    addView(locationIcon, LinearLayout.LayoutParams(dp(15), dp(15)).apply {
                        marginStart = dp(6)
                        marginEnd = dp(4)
                    })
                    addView(locationSummary)
                    minimumHeight = dp(45)
                    setOnClickListener { showAddress() }
                    isFocusable = true
                    tag = "customer-flat-address"
                }
            ),
            gap()
        )
        // Purchase customers get the production block and the optional payment view. Everyone else
        // gets the next-delivery selector instead.
        if (original.isPurchaseCustomer) {
            addView(column().apply {
                addView(row().apply {
                    addView(label("自动计算预计产量", 13f, R.color.delivery_control_navy), weight())
                    addView(
                        Switch(context).apply {
                            tag = "customer-flat-production-auto"
                            // The switch starts from the stored flag and is enabled only while
                            // editing. Its listener writes the flag directly, without a refresh.
                            isChecked = autoPurchaseProductionEnabled
                            isEnabled = editing
                            setOnCheckedChangeListener { _, checked ->
                                autoPurchaseProductionEnabled = checked
                            }
                        }.also { productionAutomation = it }
                    )
                })
                addView(row().apply {
                    addView(
                        label(
                            context.getString(R.string.customer_flat_purchase_production),
                            12f,
                            R.color.delivery_control_navy
                        ),
                        weight()
                    )
                    addView(
                        label(
                            context.getString(
                                R.string.customer_flat_last_purchase,
                                original.lastPurchaseDate
                                    ?: context.getString(R.string.customer_flat_no_purchase)
                            ),
                            12f,
                            R.color.secondary_text
                        ).apply { tag = "customer-flat-last-purchase" }
                    )
                })
                addView(
                    row().apply {
                        tag = "customer-flat-production-container"
                        // Like the contact box, this container is restyled by `setEditing` through
                        // the production input's parent.
                        background = createCustomerEditInputBackground(context, editing)
                        setPadding(dp(11), 0, dp(11), 0)
                        addView(
                            input("production").apply {
                                background = null
                                setPadding(0, 0, 0, 0)
                            },
                            weight()
                        )
                        addView(label("箱 / 天", 13f, R.color.secondary_text))
                    },
                    full().apply { topMargin = dp(7) }
                )
            }, gap())
            // Added only when a payment view was passed in.
            purchasePayment?.let { addView(it, gap()) }
        } else {
            addView(
                field(
                    R.string.customer_flat_next_delivery,
                    selection(row().apply {
                        addView(dateSummary)
                        addView(
                            boxesSummary,
                            LinearLayout.LayoutParams(-2, -2).apply {
                                marginStart = dp(16)
                            }
                        )
                    }) { showPlan() }.apply { tag = "customer-flat-next-delivery" }
                ),
                gap()
            )
        }
        // Both labels are found later by tag in `refreshSummaries`, which updates the interval
        // text and shows the notice once plan values differ.
        if (support.restrictedProfile && !original.isPurchaseCustomer) {
            addView(label(original.deliveryIntervalDays?.let { "每${it}天送货一次" } ?: "未设置送货间隔", 12f, R.color.secondary_text).apply { tag = "customer-staff-plan-interval" }, full().apply { topMargin = dp(6) })
            addView(label("保存后将通知店铺客户资料修改", 12f, R.color.accent).apply { tag = "customer-staff-plan-notice"; visibility = View.GONE }, full().apply { topMargin = dp(6) })
        }
        addView(field(R.string.customer_edit_other_remark_label, input("remark").apply { minHeight = dp(94) }), gap())
        // Fills the summaries as soon as the section is built. The tagged lookups are null-safe,
        // so they simply do nothing while those views are outside the name input's view tree.
        refreshSummaries()
    }
    fun account() = section().apply {
        // The row shows the date, followed by `[method:¥amount]` only when the method is non-empty
        // and the amount is positive. For example, an amount of 0 shows the date alone. A null or
        // blank date shows the no-payment text.
        addView(financeRow(R.string.customer_flat_last_payment, null, original.lastPaymentDate?.takeIf { it.isNotBlank() }?.let {
            val method = original.lastPaymentMethodName?.trim()
            val amount = original.lastPaymentAmount
            if (method.isNullOrEmpty() || amount == null || amount.signum() <= 0) it
            else "$it[$method:¥${formatCustomerEditDecimal(amount)}]"
        } ?: context.getString(R.string.customer_flat_no_payment)))
        // Each entry is a key into `inputs`, a title resource and a unit. `financeRow` registers
        // the bound rows in `financeRows`.
        listOf(Triple("debt", R.string.customer_edit_total_debt_label, "元"), Triple("deposit", R.string.customer_edit_deposit_balance_label, "元"), Triple("empty", R.string.customer_edit_empty_boxes_label, "个"), Triple("price", R.string.customer_edit_price_fluctuation_label, "元"), Triple("loss", R.string.customer_edit_cumulative_breakage_label, "元")).forEach { (key, title, unit) -> addView(financeRow(title, input(key), unit)) }
    }
    /**
     * Can be called repeatedly; each call rebuilds visibility, backgrounds and summaries from
     * `value`.
     */
    fun setEditing(value: Boolean) {
        editing = value
        // Restricted profiles never show the delete action, even while editing.
        delete.visibility = if (value && !support.restrictedProfile) View.VISIBLE else View.GONE
        quickFill.visibility = if (value) View.VISIBLE else View.GONE
        delete.background = BusinessVisualStyle.createSurface(context, R.color.message_error_background, 8, R.color.message_error_border)
        // Finance inputs are shown only when editing and `financeAllowed` are both true; otherwise
        // the read-only text shows. That text is rebuilt from the input with blank treated as "0"
        // and the unit taken from the label's tag. For example, an empty debt input reads "0 元".
        financeRows.forEach { (edit, text, input) ->
            edit.visibility = if (value && financeAllowed) View.VISIBLE else View.GONE
            text.visibility = if (value && financeAllowed) View.GONE else View.VISIBLE
            (text as TextView).text = "${input.text.toString().ifBlank { "0" }} ${text.tag}"
            // The input's own background is cleared because its container row draws the field
            // frame.
            input.background = null
        }
        input("contact").background = null
        contactBox?.background = createCustomerEditInputBackground(context, value)
        if (original.isPurchaseCustomer) {
            productionAutomation?.isEnabled = value
            input("production").background = null
            // The hint explains the field while editing and shows the unset text when read-only.
            input("production").hint = context.getString(
                if (value) R.string.customer_purchase_daily_production_hint
                else R.string.customer_flat_unset
            )
            (input("production").parent as? View)?.background =
                createCustomerEditInputBackground(context, value)
        }
        refreshSummaries()
    }
    /**
     * Dismisses only the last panel plus the location dialog; earlier panels are not tracked.
     */
    fun close() {
        popup?.dismiss()
        locationDialog.dismiss()
    }
    /**
     * A delivery-order conflict is handled by reopening the group panel so a new position can be
     * picked.
     */
    fun handleOrderConflict() = showGroup()
    fun refreshSummaries() {
        // Uses the pending change's target position when a change exists, and otherwise the
        // original order. If the chosen value is null, only the group name is shown, even when a
        // change exists.
        groupSummary.text = orderChange.let { if (it != null) it.targetPosition else original.deliveryOrder }?.let {
            context.getString(R.string.customer_flat_group_value, group.name, it)
        } ?: group.name
        // Line breaks become full-width commas so the address fits on one line, and a blank
        // address shows the unset text.
        addressSummary.text = input("address").text.toString().replace('\n', '，').ifBlank {
            context.getString(R.string.customer_flat_address_unset)
        }
        // Counts as located when a new location was captured or the original already had one. Text
        // and icon share the accent or stop colour.
        val ready = location != null || original.hasLocation
        locationSummary.setText(
            if (ready) R.string.customer_flat_located else R.string.customer_flat_unlocated
        )
        val color = context.getColor(if (ready) R.color.accent else R.color.action_stop)
        locationSummary.setTextColor(color)
        locationIcon.setColorFilter(color)
        // Only a 10-character date is shown, from index 5 on. For example, "aaaa-bb-cc" becomes
        // "bb-cc".
        dateSummary.text = nextDate?.takeIf { it.length == 10 }?.substring(5)
            ?: context.getString(R.string.customer_flat_unset)
        // The notice shows only while editing, and only when the next date, interval text or boxes
        // text differs from the original. A null original compares as an empty string, so an empty
        // input counts as unchanged.
        val notice = input("name")
            .rootView
            .findViewWithTag<View>("customer-staff-plan-notice")
        notice?.visibility = if (
            !editing ||
            (
                nextDate == original.nextDeliveryDate &&
                    input("interval").text.toString() ==
                    original.deliveryIntervalDays?.toString().orEmpty() &&
                    input("boxes").text.toString() ==
                    original.boxesPerDelivery?.toString().orEmpty()
                )
        ) View.GONE else View.VISIBLE
        // Mirrors the current interval input rather than the saved value; a blank input shows the
        // unset text.
        input("name")
            .rootView
            .findViewWithTag<TextView>("customer-staff-plan-interval")
            ?.text = input("interval").text.toString()
            .takeIf(String::isNotBlank)
            ?.let { "每${it}天送货一次" }
            ?: "未设置送货间隔"
        // A dash replaces a blank boxes value.
        boxesSummary.text = context.getString(R.string.customer_flat_expected_boxes, input("boxes").text.toString().ifBlank { "—" })
    }
    /**
     * For creation drafts that have a `creationGroup` callback, that callback runs instead and no
     * panel opens.
     */
    fun showGroup() {
        support.creationGroup?.takeIf { original.creationDraft }?.let { it(); return }
        val panels = ManagedDeliveryProfilePanels(context, support.visibility).apply {
            quickEditing = !editing
            automation(
                if (original.isPurchaseCustomer) "自动调整进货排名" else "自动调整送货排名",
                if (original.isPurchaseCustomer) {
                    autoPurchaseOrderEnabled
                } else {
                    autoDeliveryOrderEnabled
                }
            )
            group(
                original = original,
                name = input("name").text.toString(),
                selected = group,
                change = orderChange,
                loadOrder = support.loadOrder,
                editable = true,
                groupEditable = !support.restrictedProfile
            ) { current, change ->
                if (editing) {
                    // While editing, the choice stays local until the caller saves, and only the
                    // automation flag for this customer type is updated.
                    group = current
                    orderChange = change
                    if (original.isPurchaseCustomer) {
                        autoPurchaseOrderEnabled = automationEnabled
                    } else {
                        autoDeliveryOrderEnabled = automationEnabled
                    }
                    refreshSummaries()
                } else {
                    // Quick save builds a copy. Restricted profiles keep the original category,
                    // and the other type's automation flag is carried over unchanged.
                    saveQuick(
                        this,
                        original.copy(
                            categoryId = if (support.restrictedProfile) {
                                original.categoryId
                            } else {
                                current.categoryId
                            },
                            categoryName =
                                if (support.restrictedProfile) original.categoryName else current.name,
                            deliveryOrderChange = change,
                            autoDeliveryOrderEnabled =
                                if (original.isPurchaseCustomer) autoDeliveryOrderEnabled else automationEnabled,
                            autoPurchaseOrderEnabled =
                                if (original.isPurchaseCustomer) automationEnabled else autoPurchaseOrderEnabled
                        )
                    )
                }
            }
        }
        popup = panels
    }
    fun showAddress() {
        // Quick mode always shows the save actions, so a single change can be saved from the panel
        // itself.
        val panels = ManagedDeliveryProfilePanels(context, support.visibility, false).apply {
            alwaysShowSaveActions = !editing
            quickEditing = !editing
        }
        panels.address(
            name = input("name").text.toString(),
            address = input("address").text.toString(),
            located = location != null || original.hasLocation,
            changed = location != null,
            editable = true,
            capture = { completed ->
                val confirm = support.confirmCapture
                if (confirm != null) {
                    confirm(
                        input("name").text.toString(),
                        { panels.setLocating(true) }
                    ) { result ->
                        panels.setLocating(false)
                        completed(result)
                    }
                } else if (!locationDialog.isShowing) {
                    locationDialog.showMessage(ActionMessageDialogConfig(MessageType.WARNING, context.getString(R.string.customer_location_confirm_message, input("name").text.toString()), DialogButtonSet.CANCEL_CONFIRM, title = context.getString(R.string.customer_location_confirm_title), onConfirm = {
                        panels.setLocating(true)
                        support.capture { result -> panels.setLocating(false); completed(result) }
                    }, confirmLabel = context.getString(R.string.customer_location_confirm_action)))
                }
            },
            viewLocation = { loaded ->
                val latitude = loaded?.latitude ?: location.let { if (it != null) it.latitude else original.latitude }
                val longitude = loaded?.longitude ?: location.let { if (it != null) it.longitude else original.longitude }
                if (latitude != null && longitude != null) support.viewLocation(latitude, longitude)
            },
            initialAddressState = addressState,
            completed = { address, loaded ->
                val saved = requireNotNull(panels.addressState)
                if (editing) {
                    addressState = saved
                    input("address").setText(address)
                    // An existing captured location is kept when this save brings no new one.
                    if (loaded != null) location = loaded
                    refreshSummaries()
                } else {
                    // In quick mode, `hasLocation` stays true if the original had a location, and
                    // each coordinate or task key falls back to the original when nothing was
                    // loaded.
                    saveQuick(panels, original.copy(
                        address = address,
                        addressEdited = saved.editedForRequest,
                        locationAddress = saved.resolvedAddress,
                        hasLocation = loaded != null || original.hasLocation,
                        latitude = loaded?.latitude ?: original.latitude,
                        longitude = loaded?.longitude ?: original.longitude,
                        locationTaskKey = loaded?.taskKey ?: original.locationTaskKey
                    ))
                }
            }
        )
        popup = panels
    }
    fun showPlan() {
        val panels = ManagedDeliveryProfilePanels(context, support.visibility).apply {
            quickEditing = !editing
            automation("自动计算送货预计", autoDeliveryEstimateEnabled)
        }
        // The panel gets the current local plan values, so reopening it during an edit shows the
        // pending changes.
        panels.plan(input("name").text.toString(), nextDate, input("interval").text.toString(), input("boxes").text.toString(), true) { date, interval, boxes ->
            if (editing) {
                autoDeliveryEstimateEnabled = panels.automationEnabled
                // Interval and boxes stay as raw text while editing. Only the quick-save path
                // parses them, and non-numeric text becomes null there.
                nextDate = date.ifBlank { null }
                input("interval").setText(interval)
                input("boxes").setText(boxes)
                refreshSummaries()
            } else {
                saveQuick(panels, original.copy(
                    nextDeliveryDate = date.ifBlank { null },
                    deliveryIntervalDays = interval.toIntOrNull(),
                    boxesPerDelivery = boxes.toIntOrNull(),
                    autoDeliveryEstimateEnabled =
                        panels.automationEnabled
                ))
            }
        }
        popup = panels
    }
    private fun saveQuick(panel: ManagedDeliveryProfilePanels, draft: CustomerEditData) {
        // When `saveInline` is absent, the panel is finished with a failure carrying the retry
        // message. Otherwise its result is mapped to Unit and passed on.
        support.saveInline?.invoke(draft) { panel.finishSaving(it.map { }) } ?: panel.finishSaving(Result.failure(IllegalStateException(context.getString(R.string.customer_flat_retry))))
    }
    /**
     * Three equal-width cards show debt, empty boxes and deposit. The payment row below them is
     * formatted differently from the account section.
     */
    private fun staffSummary() = column().apply {
        addView(row().apply {
            background = BusinessVisualStyle.createSurface(context, R.color.card_background, 8, R.color.delivery_card_border)
            listOf(
                Triple("客户欠款", original.totalDebt.toPlainString(), "元"),
                Triple("客户空箱", original.emptyBoxes.toString(), "个"),
                Triple("押金金额", original.depositBalance.toPlainString(), "元")
            ).forEach { (title, value, unit) ->
                addView(column().apply {
                    gravity = Gravity.CENTER
                    minimumHeight = dp(76)
                    // `stripTrailingZeros` plus `toPlainString` trims decimals without scientific
                    // notation: "12.50" becomes "12.5" and "100.00" becomes "100". Auto-sizing
                    // then shrinks the text from 18 to 11sp to fit.
                    addView(label("${value.toBigDecimal().stripTrailingZeros().toPlainString()} $unit", 18f, R.color.accent).apply {
                        setTypeface(typeface, Typeface.BOLD)
                        gravity = Gravity.CENTER
                        setAutoSizeTextTypeUniformWithConfiguration(
                            11,
                            18,
                            1,
                            TypedValue.COMPLEX_UNIT_SP
                        )
                    }, full().apply { height = dp(28) })
                    addView(label(title, 12f, R.color.secondary_text).apply { gravity = Gravity.CENTER }, full().apply { topMargin = dp(6) })
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }
        })
        addView(row().apply {
            minimumHeight = dp(35)
            addView(label("上次付款", 12f, R.color.secondary_text))
            addView(label(
                original.lastPaymentDate?.let {
                    val amount = original.lastPaymentAmount
                    // Unlike the account row, the amount's sign is not checked here; only a blank
                    // method or a null amount drops the method and amount.
                    if (original.lastPaymentMethodName.isNullOrBlank() || amount == null) {
                        it
                    } else {
                        "$it  ${original.lastPaymentMethodName} · ¥${formatCustomerEditDecimal(amount)}"
                    }
                } ?: context.getString(R.string.customer_flat_no_payment),
                12f,
                R.color.secondary_text
            ).apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
            }, weight().apply { marginStart = dp(10) })
        })
    }
    /**
     * With a null input, `unit` is shown as the value text itself, which is how the last-payment
     * row displays its sentence.
     */
    private fun financeRow(title: Int, input: EditText?, unit: String) = column().apply {
        addView(row().apply { minimumHeight = dp(60); addView(label(context.getString(title), 13f, R.color.delivery_control_navy), weight())
            if (input == null) {
                addView(label(unit, 15f).apply { tag = "customer-flat-last-payment"; gravity = Gravity.END or Gravity.CENTER_VERTICAL }, LinearLayout.LayoutParams(0, -2, 2.5f))
            } else {
                // The unit is stored in the tag so `setEditing` can rebuild this text without
                // knowing the unit.
                val text = label("${input.text} $unit", 15f).apply { tag = unit }
                addView(row().apply { background = createCustomerEditInputBackground(context, true); setPadding(dp(10), 0, dp(10), 0)
                    input.background = null
                    input.minHeight = 0
                    input.minimumHeight = 0
                    input.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    input.textSize = 16f
                    addView(input, weight())
                    addView(label(unit, 13f, R.color.secondary_text), LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) })
                }, LinearLayout.LayoutParams(dp(142), dp(40)))
                // After `text` is added, the second-to-last child is the input container, so the
                // triple holds the container, the read-only text and the input.
                addView(text); financeRows += Triple(getChildAt(childCount - 2), text, input)
            }
        }, full()); addView(View(context).apply { setBackgroundColor(context.getColor(R.color.page_section_divider)) }, LinearLayout.LayoutParams(-1, dp(1)))
    }
    private fun field(title: Int, value: View) = column().apply { addView(label(context.getString(title), 12f, R.color.delivery_control_navy)); addView(value, full().apply { topMargin = dp(7) }) }
    /**
     * Builds a clickable, focusable row with the value stretched before a trailing chevron.
     */
    private fun selection(value: View, click: () -> Unit) = row().apply { minimumHeight = dp(45); setPadding(dp(12), 0, dp(12), 0); background = createCustomerEditInputBackground(context, true); addView(value, weight()); addView(label("⌄", 16f, R.color.secondary_text)); setOnClickListener { click() }; isFocusable = true }
    private fun action(title: Int, color: Int = R.color.accent, click: () -> Unit) = label(context.getString(title), 12f, color).apply { gravity = Gravity.CENTER; setPadding(dp(7), 0, dp(7), 0); minimumHeight = dp(40); isFocusable = true; setOnClickListener { click() } }
    /**
     * Throws `NoSuchElementException` for a key the caller did not supply.
     */
    private fun input(key: String) = inputs.getValue(key)
    private fun label(value: String, size: Float, color: Int = R.color.primary_text) = TextView(context).apply { text = value; textSize = size; setTextColor(context.getColor(color)); gravity = Gravity.CENTER_VERTICAL }
    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private fun row() = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private fun section() = column().apply { setPadding(dp(18), dp(6), dp(18), dp(20)) }
    /**
     * The raw -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
     */
    private fun weight() = LinearLayout.LayoutParams(0, -2, 1f)
    private fun full() = LinearLayout.LayoutParams(-1, -2)
    private fun gap() = full().apply { topMargin = dp(17) }
    private fun dp(value: Int) = context.dp(value)
}
