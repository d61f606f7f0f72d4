/*
 * Shows a full-screen dialog that lists customer profile change records for review. Each record
 * becomes a card with either a before/after comparison table or the new customer's contact
 * details, followed by two action buttons that report the chosen action and record through
 * onAction. show() fills the list and sets up the window only on the first open, while update()
 * rebuilds the list in place. All closing goes through dismissPage, which uses the closing flag,
 * and the dismiss listener closes any child dialogs and releases navigation. Location cells open a
 * map sheet or start navigation, and image cells open a preview dialog; only one of each is
 * tracked at a time.
 */
package com.zendalia.deviceinfo.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.updatePadding

import com.zendalia.deviceinfo.CustomerNavigationController
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.CustomerProfileChangeData
import com.zendalia.deviceinfo.data.CustomerProfileFieldChangeData

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlin.text.isBlank
import kotlin.text.trim

/**
 * The sheet never changes the record list itself; a new list arrives only through show or update.
 * onBottomSafeAreaVisibilityChanged receives true when the window first opens and false on every
 * dismiss. While navigation is in use it receives the combined visibility of the sheet and the
 * navigation map.
 */
internal class CustomerProfileChangeSheet(
    context: Context,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val onAction: (CustomerProfileChangeAction, CustomerProfileChangeData) -> Unit,
    private val onMessage: (Int, MessageType) -> Unit = { _, _ -> },
    private val onClosed: () -> Unit = {}
) : Dialog(context, R.style.Theme_ZendaLiaMain) {
    // Hosts the title bar, the page body from createPageBody and the single back action; it is the
    // dialog's content view.
    private val page = DetailPageView(context)
    // Scrolls listContainer, which bind clears and refills on every show or update call.
    private val listView = FocusedInputAwareScrollView(context)
    private val listContainer = column().apply {
        setPadding(dp(16), 0, dp(16), dp(18))
        setBackgroundColor(context.getColor(R.color.card_background))
    }
    // Set by dismissPage just before dismiss() and reset in the dismiss listener and in show(). It
    // stops repeated dismiss calls and ignores location clicks while the sheet is closing.
    private var closing = false
    // Created on the first navigation click, then reused; it is released and cleared in the
    // dismiss listener.
    private var navigation: CustomerNavigationController? = null
    // Non-null only while a map sheet opened from this dialog is alive; its own close callback and
    // the dismiss listener both clear it.
    private var locationMap: CustomerLocationMapSheet? = null
    private var imagePreview: Dialog? = null

    init {
        // Must be requested before setContentView, which is called later in this block.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(true)
        // A touch outside does not close the sheet; back presses reach cancel(), which goes
        // through dismissPage.
        setCanceledOnTouchOutside(false)
        listView.isFillViewport = true
        listView.clipToPadding = true
        listView.addView(
            listContainer,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        // A fixed tag so the page can be found with findViewWithTag.
        page.tag = "store.profileChanges.page"
        page.setBackgroundColor(context.getColor(R.color.delivery_header_background))
        // The back button and the page's back callback both go through dismissPage, so the closing
        // guard covers both.
        page.showPage(
            title = context.getString(R.string.store_customer_profile_change_sheet_title),
            content = createPageBody(),
            bottomActions = listOf(
                DetailPageBottomAction(
                    text = context.getString(R.string.action_back),
                    onClick = ::dismissPage,
                    primary = true
                )
            ),
            onBack = ::dismissPage
        )
        setContentView(page)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(context.getColor(R.color.delivery_header_background)))
            // The window is full-screen and opaque, so dimming the content behind it is turned
            // off.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        // Top and bottom insets become vertical padding on the page, and left and right insets
        // become horizontal padding. This keeps content clear of the system bars the window is
        // laid out behind.
        observeAuthSafeInsets(
            page,
            { top, bottom -> page.updatePadding(top = top, bottom = bottom) },
            { left, _, right, _ ->
                page.updatePadding(left = left, right = right)
            }
        )
        // Runs for every dismiss path. It notifies the caller, closes the map sheet and image
        // preview, releases navigation and resets closing so the same instance can be shown again.
        setOnDismissListener {
            onClosed()
            locationMap?.dismiss()
            locationMap = null
            imagePreview?.dismiss()
            imagePreview = null
            navigation?.release()
            navigation = null
            closing = false
            onBottomSafeAreaVisibilityChanged(false)
        }
    }

    // Binds first so the content is ready before the window appears. When the dialog is already
    // showing, this call only rebinds and leaves the window as it is.
    fun show(changes: List<CustomerProfileChangeData>) {
        bind(changes)
        if (!isShowing) {
            closing = false
            super.show()
            onBottomSafeAreaVisibilityChanged(true)
            // The window is stretched to full size with no decor padding, so the page alone
            // decides its spacing.
            window?.apply {
                setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                )
                decorView.setPadding(0, 0, 0, 0)
                // These flags let the layout extend under the status and navigation bars.
                // requestApplyInsets then re-dispatches insets so the observer set in init pads
                // the page.
                decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    )
                statusBarColor = Color.TRANSPARENT
                applyBottomSheetStatusBarStyle(this)
                applySystemNavigationBarStyle(this)
                decorView.requestApplyInsets()
            }
        }
    }

    fun update(changes: List<CustomerProfileChangeData>) {
        bind(changes)
    }

    // Routing cancel through dismissPage makes the back key obey the same closing guard as the
    // buttons.
    override fun cancel() {
        dismissPage()
    }

    private fun dismissPage() {
        // A second call while already closing, or after the dialog is hidden, does nothing.
        if (isShowing && !closing) {
            closing = true
            dismiss()
        }
    }

    // Holds a header row above the list; the list gets height 0 with weight 1, so it fills the
    // remaining height and scrolls.
    private fun createPageBody(): LinearLayout {
        return column().apply {
            setBackgroundColor(context.getColor(R.color.screen_background))
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(12), dp(16), dp(12))
                // The title takes weight 1, which pushes the hint text on its right to the end of
                // the row.
                addView(text(context.getString(R.string.profile_changes_compare_title), 12f, R.color.secondary_text), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(text("请按每项状态处理", 12f, R.color.secondary_text))
            })
            addView(
                listView,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            )
        }
    }

    // The title badge and the accessibility description both use the record count. The whole list
    // is rebuilt, so views from an earlier call are never reused.
    private fun bind(changes: List<CustomerProfileChangeData>) {
        page.updateTitleStatus(context.getString(R.string.store_customer_profile_change_sheet_count, changes.size))
        page.contentDescription = context.getString(
            R.string.store_customer_profile_change_sheet_count,
            changes.size
        )
        listContainer.removeAllViews()
        // With no records, only the placeholder text is added and the loop below adds nothing.
        if (changes.isEmpty()) {
            listContainer.addView(
                text(context.getString(R.string.profile_changes_empty), 14f, R.color.secondary_text).apply {
                    gravity = Gravity.CENTER
                    setPadding(dp(10), dp(64), dp(10), dp(64))
                    tag = "store.profileChanges.empty"
                },
                full()
            )
        }
        // Dividers go only between cards. For example, three records produce card, divider, card,
        // divider, card: two 2dp dividers, each with a 20dp top margin.
        changes.forEachIndexed { index, change ->
            if (index > 0) {
                listContainer.addView(
                    divider(),
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dp(2)
                    ).apply {
                        topMargin = dp(20)
                    }
                )
            }
            listContainer.addView(createChangeCard(change), full())
        }
    }

    private fun createChangeCard(change: CustomerProfileChangeData): LinearLayout {
        return column().apply {
            // The tag includes changeKey, so each card and its cells can be found per record.
            tag = "profileChange.record.${change.changeKey}"
            setPadding(0, dp(18), 0, 0)
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(text(change.customerName, 17f, bold = true), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // The badge's text, text colour and background all depend on isNewCustomer:
                // created styling when it is true, updated styling otherwise.
                addView(text(
                    context.getString(if (change.isNewCustomer) R.string.profile_changes_created else R.string.profile_changes_updated),
                    11f,
                    if (change.isNewCustomer) R.color.store_balance_income_accent else R.color.accent
                ).apply {
                    setPadding(dp(7), dp(3), dp(7), dp(3))
                    background = BusinessVisualStyle.createSurface(
                        context,
                        if (change.isNewCustomer) R.color.store_balance_income_background else R.color.message_info_background,
                        5
                    )
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(8) })
            }, full())
            // Only the exact value "PURCHASE" gets the purchase label; every other value, blank
            // included, gets the delivery label.
            val type = context.getString(
                if (change.customerType == "PURCHASE") R.string.profile_changes_purchase else R.string.profile_changes_delivery
            )
            // The format arguments are the actor's name and createdAt after formatTime.
            val actor = context.getString(
                if (change.isNewCustomer) R.string.store_customer_created_by else R.string.store_customer_profile_change_modified_by,
                change.changedByName,
                formatTime(change.createdAt)
            )
            addView(text("$type  $actor", 12f, R.color.secondary_text), full().apply { topMargin = dp(5) })
            if (change.requiresApproval) {
                // The finance suffix is appended only when containsFinance is true.
                addView(
                    text("公开协助修改申请 · 审批通过后生效${if (change.containsFinance) " · 含账务" else ""}", 12f, R.color.accent),
                    full().apply { topMargin = dp(8) }
                )
            }
            // The reason is shown whenever the record cannot be reviewed; createActionRow disables
            // the buttons in the same case.
            if (!change.canReview) {
                addView(text(change.reviewDeniedReason, 12f, R.color.secondary_text), full())
            }
            // New customers show their contact details instead of a comparison table, because
            // there are no before values.
            if (change.isNewCustomer) {
                addView(createNewCustomerContent(change), full())
            } else {
                addView(comparisonRow(
                    text(context.getString(R.string.profile_changes_field), 11f, R.color.secondary_text),
                    text(context.getString(R.string.profile_changes_before), 11f, R.color.secondary_text),
                    text(context.getString(R.string.profile_changes_after), 11f, R.color.secondary_text)
                ).apply {
                    setPadding(0, dp(8), 0, dp(8))
                    setBackgroundColor(context.getColor(R.color.screen_background))
                    tag = "profileChange.table.header"
                }, full().apply { topMargin = dp(14) })
                // Every field row is followed by a 1dp divider, including the last one.
                change.changes.forEach { field ->
                    addView(createDifferenceRow(change, field), full())
                    addView(divider(), LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dp(1)
                    ))
                }
            }
            // The buttons come last on every card, for both card layouts.
            addView(createActionRow(change), full().apply { topMargin = dp(14) })
        }
    }

    // Each row pairs a fixed 74dp label with a value that takes the remaining width. Values are
    // trimmed before display.
    private fun createNewCustomerContent(change: CustomerProfileChangeData): LinearLayout =
        column().apply {
            addView(
                text(context.getString(R.string.store_customer_created_message), 12f, R.color.secondary_text),
                full().apply {
                    topMargin = dp(11)
                    bottomMargin = dp(12)
                }
            )
            listOf(
                context.getString(R.string.store_customer_created_contact) to change.contactName,
                context.getString(R.string.store_customer_created_phone) to change.contactPhone,
                context.getString(R.string.profile_changes_group) to change.customerGroupName.ifBlank {
                    context.getString(R.string.customer_category_ungrouped)
                }
            ).forEach { (label, value) ->
                if (value.isBlank()) return@forEach
                addView(LinearLayout(context).apply {
                    gravity = Gravity.TOP
                    addView(
                        text(label, 12f, R.color.secondary_text),
                        LinearLayout.LayoutParams(dp(74), LinearLayout.LayoutParams.WRAP_CONTENT)
                    )
                    addView(
                        text(value.trim(), 14f),
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    )
                }, full().apply { bottomMargin = dp(10) })
            }
        }

    // Each cell is chosen by priority: an image URL first, then the location field, then plain
    // text. For example, a location field that has an image URL shows an image link, not a map
    // link.
    private fun createDifferenceRow(change: CustomerProfileChangeData, field: CustomerProfileFieldChangeData): View {
        val isMap = field.field == "location"
        val before = when {
            field.beforeImageUrl.isNotBlank() ->
                imageLink("${field.label} · 修改前", field.beforeImageUrl)
            isMap -> locationLink(change.customerName, "旧定位", field.beforeValue)
            else -> text(field.beforeValue.visibleValue(), 13f, R.color.secondary_text)
        }
        val after = when {
            field.afterImageUrl.isNotBlank() ->
                imageLink("${field.label} · 修改后", field.afterImageUrl)
            // Only the after cell passes the change record, so it opens the map sheet; the before
            // cell starts navigation.
            isMap -> locationLink(change.customerName, "新定位", field.afterValue, change)
            else -> text(field.afterValue.visibleValue(), 13f, bold = true)
        }
        before.tag = "profileChange.${change.changeKey}.${field.field}.before"
        after.tag = "profileChange.${change.changeKey}.${field.field}.after"
        // Map links keep the description locationLink set. For the other cells, the description is
        // rebuilt from the field label and the cell's shown text.
        if (!isMap) {
            before.contentDescription = "${field.label}，修改前，${before.text}"
            after.contentDescription = "${field.label}，修改后，${after.text}"
        }
        // For map rows, the label gets the same 44dp minimum height as the link and is centred
        // vertically beside it.
        val label = text(field.label, 12f, R.color.secondary_text).apply {
            if (isMap) {
                minHeight = dp(44)
                gravity = Gravity.CENTER_VERTICAL
            }
        }
        return comparisonRow(label, before, after).apply {
            minimumHeight = dp(44)
            // Text rows get 9dp vertical padding; map rows get none because their 44dp links
            // already set the height.
            setPadding(0, if (isMap) 0 else dp(9), 0, if (isMap) 0 else dp(9))
        }
    }

    // Each click closes any earlier preview and opens a new dialog with a 280dp image area and a
    // back button.
    private fun imageLink(title: String, url: String?): TextView = text(
        "查看图片",
        13f,
        R.color.accent
    ).apply {
        minHeight = dp(44)
        gravity = Gravity.CENTER_VERTICAL
        contentDescription = "$title，查看图片"
        setOnClickListener {
            imagePreview?.dismiss()
            val dialog = Dialog(context)
            imagePreview = dialog
            val card = column().apply {
                setPadding(dp(20), dp(20), dp(20), dp(20))
                background = DialogVisualStyle.createCardBackground(context)
                addView(text(title, 16f, bold = true), full())
                val preview = ImageView(context).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }
                loadPaymentImage(preview, url.orEmpty())
                addView(preview, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(280)
                ))
                addView(DialogVisualStyle.createSingleActionButton(context, R.string.action_back) {
                    dialog.dismiss()
                }, full())
            }
            // The field is cleared only if it still points to this dialog. Without that check, an
            // older preview's dismissal, triggered by the dismiss() above, would clear the
            // reference to the newer one.
            dialog.setOnDismissListener { if (imagePreview === dialog) imagePreview = null }
            dialog.configureApplicationDialog(card, true)
            dialog.showAtApplicationWidth()
        }
    }

    // Each cell gets 5dp side padding while its own vertical padding is kept. The label column is
    // a fixed 58dp, and the before and after cells split the remaining width equally through
    // weight 1.
    private fun comparisonRow(
        label: View,
        before: View,
        after: View
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.TOP
        listOf(label, before, after).forEach {
            it.setPadding(dp(5), it.paddingTop, dp(5), it.paddingBottom)
        }
        addView(label, LinearLayout.LayoutParams(dp(58), LinearLayout.LayoutParams.WRAP_CONTENT))
        addView(before, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(after, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }

    private fun locationLink(
        customerName: String,
        label: String,
        value: String,
        change: CustomerProfileChangeData? = null
    ): TextView {
        // The parse result decides the text, colour and clickability: a parsed location gives an
        // accent-coloured clickable link. A blank value and an unparseable value give different
        // non-clickable grey texts.
        val location = parseProfileChangeLocation(value)
        return text(
            when {
                location != null -> "查看$label"
                value.isBlank() -> "未填写"
                else -> "无法查看"
            },
            12f,
            if (location != null) R.color.accent else R.color.secondary_text
        ).apply {
            minHeight = dp(44)
            gravity = Gravity.CENTER_VERTICAL
            contentDescription = "$label，${if (location != null) "点击查看" else text}"
            isClickable = location != null
            isFocusable = location != null
            if (location != null) setOnClickListener {
                // Clicks are ignored once the sheet is hidden or closing, so no new window opens
                // over a dialog that is going away.
                if (!isShowing || closing) return@setOnClickListener
                // With a change record the location is shown on the map sheet; otherwise navigation is started.
                if (change != null) {
                    // While a map sheet is already open, further clicks do nothing, so at most one
                    // is alive.
                    if (locationMap?.isShowing == true) return@setOnClickListener
                    locationMap = CustomerLocationMapSheet(
                        context,
                        customerName,
                        location.first.toDouble(),
                        location.second.toDouble(),
                        change.address,
                        change.addressSource,
                        change.locationAddress
                    ) { locationMap = null }.also { it.show() }
                    return@setOnClickListener
                }
                // The controller is created on the first click and kept, so later clicks reuse it
                // until the dismiss listener releases it.
                val controller = navigation ?: CustomerNavigationController(
                    context = context,
                    onBottomSafeAreaVisibilityChanged = { mapVisible ->
                        onBottomSafeAreaVisibilityChanged(isShowing || mapVisible)
                    },
                    onMessage = onMessage
                ).also { navigation = it }
                controller.open("$customerName（$label）", location.first, location.second)
            }
        }
    }

    // The button pair is chosen by priority. requiresApproval gives reject and approve, even for a
    // new customer. Otherwise a new customer gets dismiss and supplement, and an existing customer
    // gets revert and keep. The first button is secondary, the second primary.
    private fun createActionRow(change: CustomerProfileChangeData): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        listOf(
            Triple(
                if (change.requiresApproval) R.string.customer_change_reject
                else if (change.isNewCustomer) R.string.store_customer_created_dismiss else R.string.store_customer_profile_change_revert,
                if (change.requiresApproval) CustomerProfileChangeAction.REJECT
                else if (change.isNewCustomer) CustomerProfileChangeAction.DISMISS else CustomerProfileChangeAction.REVERT,
                false
            ),
            Triple(
                if (change.requiresApproval) R.string.customer_change_approve
                else if (change.isNewCustomer) R.string.store_customer_created_supplement else R.string.store_customer_profile_change_keep,
                if (change.requiresApproval) CustomerProfileChangeAction.APPROVE
                else if (change.isNewCustomer) CustomerProfileChangeAction.SUPPLEMENT else CustomerProfileChangeAction.KEEP,
                true
            )).forEachIndexed { index, (label, action, primary) ->
            addView(DialogVisualStyle.createActionButton(
                context,
                label,
                R.color.accent,
                primary
            ) { onAction(action, change) }.apply {
                // When the record cannot be reviewed, both buttons are disabled and drawn at 45%
                // opacity.
                isEnabled = change.canReview
                alpha = if (change.canReview) 1f else 0.45f
                elevation = 0f
                stateListAnimator = null
                // The default elevation, press animation and typeface are replaced so the buttons
                // match the flat card style.
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                minimumHeight = dp(44)
                maxLines = 3
                isSingleLine = false
                textSize = 13f
                setPadding(dp(4), dp(8), dp(4), dp(8))
                background = BusinessVisualStyle.createSurface(
                    context,
                    if (primary) R.color.accent else R.color.card_background,
                    cornerRadiusDp = 5,
                    strokeColorRes = if (primary) null else R.color.dialog_secondary_border
                )
                // The primary button uses the card background colour as text on its accent fill,
                // revert uses the stop colour, and the others use normal text colour.
                setTextColor(
                    context.getColor(
                        when {
                            primary -> R.color.card_background
                            action == CustomerProfileChangeAction.REVERT -> R.color.action_stop
                            else -> R.color.primary_text
                        }
                    )
                )
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                // Only the second button gets a start margin, giving a 10dp gap between the two
                // equal-width buttons.
                if (index > 0) marginStart = dp(10)
            })
        }
    }

    // Shared text factory; the size is in sp because it is set through textSize.
    private fun text(value: String, size: Float, colorRes: Int = R.color.primary_text, bold: Boolean = false) =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(context.getColor(colorRes))
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    private fun column() =
        LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    private fun divider() = View(context).apply {
        setBackgroundColor(context.getColor(R.color.page_section_divider))
    }

    private fun full() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    )

    // Blank values show the empty-value placeholder, so a cleared field still shows something in
    // the table.
    private fun String.visibleValue(): String =
        ifBlank { context.getString(R.string.store_customer_profile_change_empty_value) }

    // Parses an ISO-8601 instant, converts it to the device time zone and formats it as month-day
    // hour:minute. If parsing fails, for example on a blank string, the raw value is returned
    // unchanged.
    private fun formatTime(value: String): String = runCatching {
        TIME_FORMAT.format(Instant.parse(value).atZone(ZoneId.systemDefault()))
    }.getOrDefault(value)

    // Converts through the Context extension, using this dialog's context.
    private fun dp(value: Int): Int = context.dp(value)

    companion object {
        // Has no year or seconds, so records are told apart only by month, day, hour and minute.
        private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm")
    }
}
