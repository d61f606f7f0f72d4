/*
 * Builds a customer detail page that shows either a profile view or a history view for a delivery
 * or purchase customer, under a statistics panel. Properties are initialized in declaration order,
 * and the profile page is built once during construction, either read-only or editable. The
 * history page is built lazily the first time its tab is chosen. In edit mode,
 * profileEditingEnabled gates input and image picks, and collectValidatedProfile combines the
 * form, the draft location, the delivery order change, the images and the payment profile into one
 * draft. The location action hands control to the caller, which reports back through
 * setLocationUpdating and applySavedLocation, while history summary changes arrive through an
 * observer that is registered only while the page is attached.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.CustomerDeliveryWorkItemData
import com.zendalia.deviceinfo.data.CustomerPurchaseHistoryData
import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.StoreCustomerImageDraft
import com.zendalia.deviceinfo.data.StoreCustomerProfileDraft
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderInfo

internal class PendingDeliveryCustomerDetailPageView(
  context: Context,
  private var customer: StoreCustomerDetail,
  history: List<CustomerDeliveryWorkItemData> = emptyList(),
  private val editing: Boolean = false,
  startOnHistory: Boolean = false,
  private val onLocationUpdateRequested: (PendingDeliveryCustomerDetailPageView) -> Unit = {},
  private val onDepositRefundRequested: (StoreCustomerDetail) -> Unit = {},
  loadDeliveryOrder: ((onComplete: (Result<CustomerDeliveryOrderInfo>) -> Unit) -> Unit)? = null,
  private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit = {},
  private val purchaseHistory: CustomerPurchaseHistoryData = CustomerPurchaseHistoryData(),
  private val onFlashMessage: (Int, MessageType) -> Unit = { _, _ -> },
  requestImage: ((Uri?) -> Unit) -> Unit = { next -> next(null) },
  private val onDefaultPaymentChangeRequested: (
    (
      PendingDeliveryCustomerDetailPageView,
      PurchaseCustomerPaymentMethod,
    ) -> Unit
  )? = null,
  private val historyPager: CustomerHistoryPager? = null,
) : LinearLayout(context) {
  // Computed before the init block's type check, so any type other than the delivery value is
  // treated as a purchase customer until that check throws.
  private val isDeliveryCustomer = customer.summary.customerType == "DELIVERY"
  // The history tab can only be the starting tab on a read-only page, because the editing page has
  // no tab bar to switch back to the profile.
  private val initialTab =
    if (startOnHistory && !editing) DeliveryCustomerDetailTab.HISTORY else DeliveryCustomerDetailTab.PROFILE
  // Captured once from the constructor list, so the delivery record count in the statistics panel
  // does not change after construction.
  private val deliveryHistoryCount = history.size
  private var selectedTab = initialTab
  // These two fields must be declared before profilePage: building the profile card assigns them,
  // and an initializer that ran later would reset them to null.
  private var locationActionView: TextView? = null
  private var locationIndicatorView: ImageView? = null
  // The draft coordinates start from the saved customer and are replaced only by
  // applySavedLocation; they must be initialized before profilePage because the location row reads
  // them while it is built.
  private var draftLatitude = customer.latitude
  private var draftLongitude = customer.longitude
  private val contentHost = FrameLayout(context)

  private val profileForm = CustomerDetailProfileForm(context, customer)
  private var profileEditingEnabled = editing
  // Image slots share the same attach and editing guard as the payment field, so a picker result
  // that arrives late is discarded instead of being applied to a locked or detached page.
  private val customerImages =
    createCustomerDetailImages(
      context = context,
      customer = customer,
      editing = editing,
      requestImage = { completed ->
        // Picked images are dropped once the page is detached or editing is locked.
        requestImage { uri ->
          if (isAttachedToWindow && profileEditingEnabled) completed(uri)
        }
      },
    )
  // Only delivery customers get a delivery order field; its editing flag is set after construction
  // so that it starts matching the page mode.
  private val deliveryOrderField =
    if (isDeliveryCustomer) {
      CustomerDeliveryOrderField(
        context = context,
        customerName = customer.summary.name,
        initialPosition = customer.summary.deliveryOrder,
        loadDeliveryOrder = loadDeliveryOrder,
        safeAreaChanged = onBottomSafeAreaVisibilityChanged,
        detailStyle = true,
      ).apply { setEditing(editing) }
    } else {
      null
    }
  private val purchasePaymentField =
    if (isDeliveryCustomer) {
      null
    } else {
      // Only purchase customers get payment details, and the contact name is read and written
      // through the shared profile form so that both editors stay in sync.
      createPurchaseCustomerPaymentDetails(
        context = context,
        customer = customer,
        onFlashMessage = onFlashMessage,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
        editing = editing,
        onDefaultMethodChange =
          onDefaultPaymentChangeRequested?.let { request ->
            { method: PurchaseCustomerPaymentMethod -> request(this, method) }
          },
        contactName = { profileForm.contactName.text.toString() },
        onContactNameChanged = { name -> profileForm.contactName.setText(name) },
        requestImage = { completed ->
          requestImage { uri ->
            if (isAttachedToWindow && profileEditingEnabled) completed(uri)
          }
        },
      )
    }
  private val contactLabelRes =
    if (isDeliveryCustomer) {
      R.string.delivery_customer_detail_contact_name
    } else {
      R.string.purchase_customer_detail_contact_name
    }
  // Built eagerly, after every field it reads (form, images, order field, payment field, label)
  // has already been initialized above.
  private val profilePage = if (editing) {
    createEditableProfilePage()
  } else {
    createProfilePage()
  }
  // Precedence: a history pager wins for either customer type; otherwise delivery customers get a
  // static list built from the constructor history, and purchase customers get the purchase
  // history view.
  private val historyPage by lazy {
    historyPager?.let {
      CustomerHistoryPageView(context, it, onBottomSafeAreaVisibilityChanged)
    } ?: if (isDeliveryCustomer) {
      createHistoryPage(history)
    } else {
      PurchaseCustomerHistoryPageView(
        context = context,
        history = purchaseHistory,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
      )
    }
  }
  private val statisticsPanel = createAccountStatistics()
  // Holds the (available, totalCount) pair that was last rendered, so the summary observer
  // rebuilds the panel only when one of the two values changes.
  private var displayedSummary = historyPager?.let { it.available to it.totalCount }

  init {
    // Any customer type outside the two supported values fails construction with an
    // IllegalArgumentException.
    require(customer.summary.customerType in setOf("DELIVERY", "PURCHASE")) {
      "客户类型无效"
    }
    orientation = VERTICAL
    setBackgroundColor(context.getColor(R.color.delivery_page_background))
    // The statistics panel stays on top in both modes; the tab bar is added below it only when the
    // page is not editing.
    addView(statisticsPanel, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    if (!editing) {
      addView(
        SlidingSelectionBar(
          context = context,
          options = listOf(
            SlidingSelectionOption(
              DeliveryCustomerDetailTab.PROFILE,
              context.getString(R.string.delivery_customer_detail_tab_profile),
            ),
            SlidingSelectionOption(
              DeliveryCustomerDetailTab.HISTORY,
              context.getString(
                if (isDeliveryCustomer) {
                  R.string.delivery_customer_detail_tab_history
                } else {
                  R.string.purchase_customer_detail_tab_history
                },
              ),
            ),
          ),
          initialSelection = initialTab,
          onSelectionChanged = ::showTab,
        ),
        LayoutParams(MATCH_PARENT, dp(TAB_HEIGHT_DP)).apply {
          marginStart = dp(PAGE_MARGIN_DP)
          marginEnd = dp(PAGE_MARGIN_DP)
          bottomMargin = dp(SECTION_GAP_DP)
        },
      )
    }
    // Height 0 with weight 1 makes the content host fill whatever height is left below the panel
    // and the tab bar.
    addView(contentHost, LayoutParams(MATCH_PARENT, 0, 1f))
    // Called directly because the sliding bar's initialValue is not assumed to trigger
    // onValueSelected.
    showTab(initialTab)
  }

  val isHistoryVisible: Boolean
    get() = selectedTab == DeliveryCustomerDetailTab.HISTORY

  // Returns the latest customer, which applySavedLocation may have replaced after a location save.
  fun currentCustomerSnapshot(): StoreCustomerDetail = customer

  // A location counts as saved only when both coordinates are present; one coordinate alone is
  // treated as missing.
  fun hasSavedLocation(): Boolean = draftLatitude != null && draftLongitude != null

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // The observer is keyed by this page and removed on detach, which keeps callbacks from
    // arriving while the page is off screen. For example, a summary that moves from (true, null)
    // to (true, 42) refreshes the existing panel in place.
    historyPager?.observeSummary(this) {
      val summary = historyPager.available to historyPager.totalCount
      if (displayedSummary != summary) {
        displayedSummary = summary
        createAccountStatistics(statisticsPanel)
      }
    }
  }

  override fun onDetachedFromWindow() {
    historyPager?.removeSummaryObserver(this)
    super.onDetachedFromWindow()
  }

  // With the default argument a new panel is created; passing statisticsPanel refreshes the
  // already-attached panel without adding another view.
  private fun createAccountStatistics(panel: PageStatisticsPanel = PageStatisticsPanel(context)) =
    panel.apply {
      setDetailStyle()
      showStatistics(
        listOf(
          PageStatisticItem(
            label = context.getString(R.string.delivery_customer_detail_account_debt),
            value = context.getString(
              R.string.delivery_customer_history_money_value,
              customer.summary.amountBalance.toMoneyText(),
            ),
            iconRes = R.drawable.ic_todo_money_bag,
            iconTintColorRes = R.color.delivery_customer_debt_value,
          ),
          PageStatisticItem(
            label = context.getString(R.string.delivery_customer_detail_account_empty_boxes),
            value = context.getString(
              R.string.delivery_customer_empty_boxes_value,
              customer.summary.emptyBoxBalance,
            ),
            iconRes = R.drawable.ic_empty_package_box,
            iconTintColorRes = R.color.delivery_customer_empty_value,
          ),
          if (isDeliveryCustomer) {
            // Delivery customers use the history size captured at construction as the fallback
            // count, while purchase customers use the purchase history total.
            PageStatisticItem(
              label = context.getString(R.string.delivery_customer_detail_account_records),
              value = historyCountText(deliveryHistoryCount.toLong()),
              iconRes = R.drawable.ic_customer_record,
              iconTintColorRes = R.color.accent,
            )
          } else {
            PageStatisticItem(
              label = context.getString(R.string.purchase_customer_detail_account_records),
              value = historyCountText(purchaseHistory.totalCount),
              iconRes = R.drawable.ic_customer_record,
              iconTintColorRes = R.color.accent,
            )
          },
        ),
      )
    }

  // Without a pager, the fallback count is formatted directly. With a pager, an unavailable pager
  // shows fixed text, a pager with no total yet shows different fixed text, and otherwise the
  // pager total is formatted (for example, total 7 gives the records string with 7).
  private fun historyCountText(fallbackCount: Long): String {
    val pager = historyPager
      ?: return context.getString(R.string.delivery_customer_detail_records_value, fallbackCount)
    return when {
      !pager.available -> "不可查看"
      pager.totalCount == null -> "未加载"
      else -> context.getString(R.string.delivery_customer_detail_records_value, pager.totalCount)
    }
  }

  private fun createProfilePage() =
    ScrollView(context).apply {
      isFillViewport = true
      clipToPadding = false
      setPadding(
        dp(PAGE_MARGIN_DP),
        0,
        dp(PAGE_MARGIN_DP),
        dp(PAGE_BOTTOM_PADDING_DP),
      )
      addView(createProfileCard(false), LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

  // The editable page uses the focus-aware scroll view and hides the scrollbar, but it otherwise
  // matches the read-only page's padding.
  private fun createEditableProfilePage() =
    FocusedInputAwareScrollView(context).apply {
      isFillViewport = true
      isVerticalScrollBarEnabled = false
      setPadding(
        dp(PAGE_MARGIN_DP),
        0,
        dp(PAGE_MARGIN_DP),
        dp(PAGE_BOTTOM_PADDING_DP),
      )
      addView(createProfileCard(editable = true), LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

  // The card's own padding is cleared so that the identity header spans the full card width; the
  // body adds the horizontal and bottom padding back.
  private fun createProfileCard(editable: Boolean) = createCard().apply {
    setPadding(0, 0, 0, 0)
    addView(
      createCustomerIdentityHeader(),
      LayoutParams(MATCH_PARENT, dp(IDENTITY_HEADER_HEIGHT_DP)).apply {
        bottomMargin = dp(IDENTITY_HEADER_BODY_GAP_DP)
      },
    )
    val body = LinearLayout(context).apply {
      orientation = VERTICAL
      setPadding(
        dp(CARD_PADDING_DP),
        0,
        dp(CARD_PADDING_DP),
        dp(CARD_PADDING_DP),
      )
      // Image slots come first in both modes, and the same image view serves both modes.
      addView(customerImages)
      if (editable) {
        addEditableInfoRow(contactLabelRes, profileForm.contactName)
        addProfileDivider()
        addEditableInfoRow(R.string.delivery_customer_detail_contact_phone, profileForm.phone)
        addProfileDivider()
        addCustomerLocationRow()
        addProfileDivider()
        // The order field appears only for delivery customers and brings its own trailing divider,
        // so purchase customers do not get a doubled divider.
        deliveryOrderField?.let { field ->
          addView(field)
          addProfileDivider()
        }
        addEditableInfoRow(R.string.delivery_customer_detail_address, profileForm.address)
        addProfileDivider()
        // Deposit refunds are never offered while editing; on the read-only page, only delivery
        // customers get the refund button.
        addDepositInfoRow(allowRefund = false)
        addProfileDivider()
        if (isDeliveryCustomer) {
          addEditableInfoRow(
            R.string.delivery_customer_detail_delivery_interval,
            profileForm.interval,
            unitRes = R.string.customer_edit_delivery_interval_unit,
          )
          addProfileDivider()
          addEditableInfoRow(
            R.string.delivery_customer_detail_boxes_per_delivery,
            profileForm.boxes,
            unitRes = R.string.customer_delivery_estimate_boxes_suffix,
          )
        } else {
          addEditableInfoRow(
            R.string.customer_purchase_daily_production_label,
            profileForm.production,
            unitRes = R.string.customer_purchase_daily_production_unit,
          )
        }
      } else {
      addInfoRow(contactLabelRes, customer.contactName.orUnset())
        addProfileDivider()
      addInfoRow(R.string.delivery_customer_detail_contact_phone, customer.contactPhone.orUnset())
        addProfileDivider()
        addCustomerLocationRow()
        addProfileDivider()
        deliveryOrderField?.let { field ->
          addView(field)
          addProfileDivider()
        }
      addInfoRow(R.string.delivery_customer_detail_address, customer.address.orUnset())
        addProfileDivider()
        addDepositInfoRow(allowRefund = isDeliveryCustomer)
        addProfileDivider()
        if (isDeliveryCustomer) {
        addInfoRow(R.string.delivery_customer_detail_delivery_interval, deliveryIntervalText())
          addProfileDivider()
        addInfoRow(R.string.delivery_customer_detail_boxes_per_delivery, boxesPerDeliveryText())
        } else {
          addInfoRow(
            R.string.customer_purchase_daily_production_label,
            dailyExpectedProductionText(),
          )
        }
      }
      // The payment section is added for purchase customers in both modes; requireNotNull holds
      // because that field is built exactly when the customer is not a delivery customer.
      if (!isDeliveryCustomer) {
        addProfileDivider()
        addView(requireNotNull(purchasePaymentField))
      }
      addProfileDivider()
      if (editable) {
        addEditableInfoRow(R.string.delivery_customer_detail_remark, profileForm.remark, multiline = true)
      } else {
        addInfoRow(R.string.delivery_customer_detail_remark, customer.userRemark.orUnset(), multiline = true)
      }
    }
    addView(body, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
  }

  // Throws on a read-only page. It returns null if payment validation fails, and that check runs
  // before the profile form is collected; it also returns null if the profile form rejects its
  // input. Delivery customers always submit a null payment profile.
  fun collectValidatedProfile(): StoreCustomerProfileDraft? {
    check(editing) { "查看状态不能提交客户资料" }
    val paymentProfile = purchasePaymentField?.let { field ->
      field.collectPaymentProfile(customer.paymentMethods) ?: return null
    }
    return profileForm.collect(
      latitude = draftLatitude,
      longitude = draftLongitude,
      orderChange = deliveryOrderField?.change,
    )?.copy(
      images = customerImages.collectImages().map { image ->
        val existingImage = customer.images.firstOrNull { it.slot == image.slot }
        StoreCustomerImageDraft(
          slot = image.slot,
          // The stored file key is kept only while the slot still shows the saved image.
          originalFileKey = existingImage?.takeIf { it.publicUrl == image.previewUri }?.fileKey.orEmpty(),
          uri = image.previewUri,
        )
      },
      paymentProfile = paymentProfile,
    )
  }

  // The effective flag is true only when the page was built for editing, so calling this with true
  // on a read-only page leaves everything disabled.
  fun setProfileEditingEnabled(enabled: Boolean) {
    profileEditingEnabled = editing && enabled
    listOf(
      profileForm.contactName,
      profileForm.phone,
      profileForm.address,
      profileForm.interval,
      profileForm.boxes,
      profileForm.production,
      profileForm.remark,
    ).forEach { it.isEnabled = profileEditingEnabled }
    customerImages.setEditingEnabled(profileEditingEnabled)
    purchasePaymentField?.interactionEnabled = profileEditingEnabled
    deliveryOrderField?.setEditing(profileEditingEnabled)
    // Locking the profile also greys out the location action; unlocking it re-enables the action.
    setLocationUpdating(!profileEditingEnabled)
  }

  // This toggles only the payment field, independently of profileEditingEnabled, and does nothing
  // for delivery customers.
  fun setPaymentInteractionEnabled(enabled: Boolean) {
    purchasePaymentField?.interactionEnabled = enabled
  }

  // A touch that starts outside every image closes any open image action menu; the event is still
  // dispatched normally afterwards, and raw screen coordinates are used because the images sit in
  // nested views.
  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    if (
      event.actionMasked == MotionEvent.ACTION_DOWN &&
      !customerImages.containsImageAt(event.rawX, event.rawY)
    ) {
      customerImages.dismissImageActions()
    }
    return super.dispatchTouchEvent(event)
  }

  // Delegates to the delivery order field, so this does nothing for purchase customers.
  fun handleDeliveryOrderConflict() {
    deliveryOrderField?.handleConflict()
  }

  // Rejects a result for a different customer id. On success it replaces the snapshot and the
  // draft coordinates, re-enables the action and refreshes only the location indicator; the other
  // read-only rows keep the values they were built with.
  fun applySavedLocation(saved: StoreCustomerDetail) {
    require(saved.summary.id == customer.summary.id) { "定位保存返回了其他客户" }
    customer = saved
    draftLatitude = saved.latitude
    draftLongitude = saved.longitude
    setLocationUpdating(false)
    refreshLocationState()
  }

  // locationActionView exists only for delivery customers, so for purchase customers this does
  // nothing. While updating, the action is disabled and drawn at 0.55 alpha.
  fun setLocationUpdating(updating: Boolean) {
    locationActionView?.apply {
      isEnabled = !updating
      alpha = if (updating) LOCATION_ACTION_DISABLED_ALPHA else 1f
      setText(locationActionTextRes())
    }
  }

  // Builds the static delivery history: an empty list shows one placeholder card, and otherwise
  // each record becomes a card created with this page's card style.
  private fun createHistoryPage(history: List<CustomerDeliveryWorkItemData>) =
    ScrollView(context).apply {
      isFillViewport = true
      clipToPadding = false
      setPadding(
        dp(PAGE_MARGIN_DP),
        0,
        dp(PAGE_MARGIN_DP),
        dp(PAGE_BOTTOM_PADDING_DP),
      )
      addView(
        LinearLayout(context).apply {
          orientation = VERTICAL
          if (history.isEmpty()) {
            addView(createHistoryEmptyView())
          } else {
            history.forEach { record ->
              addView(
                DeliveryCustomerHistoryCardBuilder(context, ::createCard).create(record),
                LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                  bottomMargin = dp(HISTORY_CARD_GAP_DP)
                },
              )
            }
          }
        },
        LayoutParams(MATCH_PARENT, WRAP_CONTENT),
      )
    }

  // The same page instances are swapped in and out of the host, so the profile page is never
  // rebuilt and the lazy history page is built only once.
  private fun showTab(tab: DeliveryCustomerDetailTab) {
    selectedTab = tab
    contentHost.removeAllViews()
    contentHost.addView(
      if (tab == DeliveryCustomerDetailTab.PROFILE) profilePage else historyPage,
      FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT),
    )
  }

  // Also passed to the history card builder, so history cards share the profile card's padding,
  // surface and elevation.
  private fun createCard() = LinearLayout(context).apply {
    orientation = VERTICAL
    setPadding(
      dp(CARD_PADDING_DP),
      dp(CARD_PADDING_DP),
      dp(CARD_PADDING_DP),
      dp(CARD_PADDING_DP),
    )
    background = BusinessVisualStyle.createSurface(
      context,
      R.color.card_background,
      CARD_CORNER_RADIUS_DP,
      R.color.delivery_card_border,
    )
    elevation = dp(1).toFloat()
  }

  private fun createCustomerIdentityHeader() = LinearLayout(context).apply {
    orientation = HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    setPadding(
      dp(IDENTITY_HEADER_HORIZONTAL_PADDING_DP),
      0,
      dp(IDENTITY_HEADER_HORIZONTAL_PADDING_DP),
      0,
    )
    background = createCustomerIdentityHeaderBackground()
    addView(
      createIdentityValue(customer.summary.name, textSizeSp = 16f),
      LayoutParams(0, MATCH_PARENT, 1f),
    )
    addView(
      createIdentityValue(customer.summary.id, textSizeSp = 14f),
      LayoutParams(WRAP_CONTENT, MATCH_PARENT).apply {
        marginStart = dp(IDENTITY_ITEM_GAP_DP)
      },
    )
  }

  // Only the top two corners are rounded, to the card radius, so the header sits flush against the
  // card's rounded top edge.
  private fun createCustomerIdentityHeaderBackground() = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    setColor(context.getColor(R.color.customer_readonly_input_background))
    // GradientDrawable reads these as x/y radius pairs for top-left, top-right, bottom-right and
    // bottom-left, so the first four values round the top corners.
    cornerRadii = floatArrayOf(
      dp(CARD_CORNER_RADIUS_DP).toFloat(),
      dp(CARD_CORNER_RADIUS_DP).toFloat(),
      dp(CARD_CORNER_RADIUS_DP).toFloat(),
      dp(CARD_CORNER_RADIUS_DP).toFloat(),
      0f,
      0f,
      0f,
      0f,
    )
  }

  private fun createIdentityValue(value: String, textSizeSp: Float) = TextView(context).apply {
    text = value
    setTextSize(textSizeSp)
    gravity = Gravity.CENTER_VERTICAL
    maxLines = 1
    ellipsize = TextUtils.TruncateAt.END
    setTypeface(typeface, Typeface.BOLD)
    setTextColor(context.getColor(R.color.primary_text))
  }

  // Assigns the indicator and action fields as a side effect; the tappable action is created only
  // for delivery customers and hands this page to the caller's location callback.
  private fun LinearLayout.addCustomerLocationRow() {
    addView(
      LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(
          createInfoLabel(R.string.customer_edit_location_label),
          LayoutParams(0, WRAP_CONTENT, 1f),
        )
        locationIndicatorView = ImageView(context).apply {
          setImageResource(R.drawable.ic_customer_location)
          importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }.also { indicator ->
          addView(indicator, LayoutParams(dp(LOCATION_STATUS_ICON_DP), dp(LOCATION_STATUS_ICON_DP)))
        }
        if (isDeliveryCustomer) {
          locationActionView = TextView(context).apply {
            setText(locationActionTextRes())
            textSize = 13f
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(context.getColor(R.color.accent))
            setPadding(dp(LOCATION_ACTION_HORIZONTAL_PADDING_DP), 0, 0, 0)
            isClickable = true
            isFocusable = true
            contentDescription = context.getString(locationActionTextRes())
            setOnClickListener { onLocationUpdateRequested(this@PendingDeliveryCustomerDetailPageView) }
          }.also { action ->
            addView(action, LayoutParams(WRAP_CONTENT, MATCH_PARENT).apply { marginStart = dp(LOCATION_ACTION_GAP_DP) })
          }
        }
        // Runs after both views are assigned, so the icon tint, the descriptions and the action
        // text match the current draft coordinates from the start.
        refreshLocationState()
      },
      LayoutParams(MATCH_PARENT, dp(LOCATION_ROW_HEIGHT_DP)),
    )
  }

  private fun refreshLocationState() {
    val hasSavedLocation = hasSavedLocation()
    locationIndicatorView?.apply {
      setColorFilter(
        context.getColor(
          if (hasSavedLocation) R.color.customer_location_saved else R.color.customer_location_missing,
        ),
      )
      alpha = 1f
      contentDescription = context.getString(
        if (hasSavedLocation) R.string.delivery_customer_detail_location_saved
        else R.string.delivery_customer_detail_location_not_saved,
      )
    }
    locationActionView?.apply {
      setText(locationActionTextRes())
      contentDescription = context.getString(locationActionTextRes())
    }
  }

  // Chooses the relocate text when both coordinates exist and the first-time update text
  // otherwise.
  private fun locationActionTextRes(): Int = if (hasSavedLocation()) {
    R.string.delivery_customer_detail_location_relocate_current
  } else {
    R.string.delivery_customer_detail_location_update_current
  }

  private fun LinearLayout.addInfoRow(labelRes: Int, value: String, multiline: Boolean = false) {
    val row = LinearLayout(context).apply {
      orientation = VERTICAL
      minimumHeight = dp(INFO_ROW_MIN_HEIGHT_DP)
      setPadding(
        0,
        dp(INFO_ROW_VERTICAL_PADDING_DP),
        0,
        dp(INFO_ROW_VERTICAL_PADDING_DP),
      )
      addView(createInfoLabel(labelRes))
      addView(
        createReadOnlyValue(value, multiline),
        LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
          topMargin = dp(INFO_LABEL_VALUE_GAP_DP)
        },
      )
    }
    addView(row, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
  }

  private fun LinearLayout.addDepositInfoRow(allowRefund: Boolean) {
    val row = LinearLayout(context).apply {
      orientation = VERTICAL
      minimumHeight = dp(INFO_ROW_MIN_HEIGHT_DP)
      setPadding(
        0,
        dp(INFO_ROW_VERTICAL_PADDING_DP),
        0,
        dp(INFO_ROW_VERTICAL_PADDING_DP),
      )
      addView(createInfoLabel(R.string.delivery_customer_detail_account_deposit))
      addView(
        LinearLayout(context).apply {
          orientation = HORIZONTAL
          gravity = Gravity.CENTER_VERTICAL
          addView(
            createReadOnlyValue(depositText(), multiline = false),
            LayoutParams(0, WRAP_CONTENT, 1f),
          )
          if (allowRefund) {
            addView(
              createDepositRefundButton(),
              LayoutParams(
                dp(DEPOSIT_REFUND_BUTTON_WIDTH_DP),
                dp(TAB_HEIGHT_DP),
              ).apply {
                marginStart = dp(DEPOSIT_REFUND_BUTTON_GAP_DP)
              },
            )
          }
        },
        LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
          topMargin = dp(INFO_LABEL_VALUE_GAP_DP)
        },
      )
    }
    addView(row, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
  }

  private fun createDepositRefundButton() =
    DialogVisualStyle.createActionButton(
      context = context,
      textRes = R.string.delivery_customer_deposit_refund_action,
      colorRes = R.color.accent,
      primary = false,
      cornerRadiusDp = 6,
    ) {
      onDepositRefundRequested(customer)
    }

  // Multiline rows get a taller minimum height (143dp instead of 97dp) so that a three-line input
  // fits under the label.
  private fun LinearLayout.addEditableInfoRow(
    labelRes: Int,
    input: EditText,
    multiline: Boolean = false,
    unitRes: Int? = null,
  ) {
    val row = LinearLayout(context).apply {
      orientation = VERTICAL
      minimumHeight = dp(
        if (multiline) {
          MULTILINE_INFO_ROW_MIN_HEIGHT_DP
        } else {
          INFO_ROW_MIN_HEIGHT_DP
        },
      )
      setPadding(
        0,
        dp(INFO_ROW_VERTICAL_PADDING_DP),
        0,
        dp(INFO_ROW_VERTICAL_PADDING_DP),
      )
      addView(createInfoLabel(labelRes))
      addView(
        createEditableValue(input, multiline, unitRes),
        LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
          topMargin = dp(INFO_LABEL_VALUE_GAP_DP)
        },
      )
    }
    addView(row, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
  }

  private fun createInfoLabel(labelRes: Int) = TextView(context).apply {
    text = context.getString(labelRes)
    textSize = 13f
    setTypeface(typeface, Typeface.BOLD)
    setTextColor(context.getColor(R.color.delivery_control_navy))
  }

  // Mirrors styleInlineInput's sizing and padding so that read-only values line up with the edit
  // page, but it uses the non-editable input background.
  private fun createReadOnlyValue(value: String, multiline: Boolean) = TextView(context).apply {
    text = value
    textSize = 15f
    gravity = if (multiline) Gravity.TOP or Gravity.START else Gravity.START or Gravity.CENTER_VERTICAL
    minLines = if (multiline) 3 else 1
    maxLines = if (multiline) 5 else 1
    minimumHeight = dp(
      if (multiline) {
        INLINE_MULTILINE_INPUT_HEIGHT_DP
      } else {
        INLINE_INPUT_HEIGHT_DP
      },
    )
    setTextColor(context.getColor(R.color.secondary_text))
    setLineSpacing(0f, 1.15f)
    setPadding(
      dp(INLINE_INPUT_HORIZONTAL_PADDING_DP),
      dp(if (multiline) INLINE_MULTILINE_VERTICAL_PADDING_DP else 0),
      dp(INLINE_INPUT_HORIZONTAL_PADDING_DP),
      dp(if (multiline) INLINE_MULTILINE_VERTICAL_PADDING_DP else 0),
    )
    background = createCustomerEditInputBackground(context, false)
  }

  // The `return editText` is a non-local return from this function through the inline let: when
  // there is no unit, the styled input itself is returned; otherwise it sits in a row with a fixed
  // 42dp unit label.
  private fun createEditableValue(
    input: EditText,
    multiline: Boolean,
    unitRes: Int?,
  ): View = styleInlineInput(input, multiline).let { editText ->
    val unitRes = unitRes ?: return editText
    LinearLayout(context).apply {
      orientation = HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      addView(editText, LayoutParams(0, WRAP_CONTENT, 1f))
      addView(
        TextView(context).apply {
          setText(unitRes)
          textSize = 14f
          gravity = Gravity.CENTER
          setTextColor(context.getColor(R.color.secondary_text))
        },
        LayoutParams(
          dp(42),
          MATCH_PARENT,
        ).apply {
          marginStart = dp(8)
        },
      )
    }
  }

  // Restyles the form's own EditText instance in place, so these settings apply to the same view
  // that collectValidatedProfile later reads.
  private fun styleInlineInput(input: EditText, multiline: Boolean) = input.apply {
    textSize = 15f
    gravity = if (multiline) Gravity.TOP or Gravity.START else Gravity.START or Gravity.CENTER_VERTICAL
    minLines = if (multiline) 3 else 1
    maxLines = if (multiline) 5 else 1
    minimumHeight = dp(
      if (multiline) {
        INLINE_MULTILINE_INPUT_HEIGHT_DP
      } else {
        INLINE_INPUT_HEIGHT_DP
      },
    )
    setPadding(
      dp(INLINE_INPUT_HORIZONTAL_PADDING_DP),
      dp(if (multiline) INLINE_MULTILINE_VERTICAL_PADDING_DP else 0),
      dp(INLINE_INPUT_HORIZONTAL_PADDING_DP),
      dp(if (multiline) INLINE_MULTILINE_VERTICAL_PADDING_DP else 0),
    )
  }

  private fun LinearLayout.addProfileDivider() {
    addView(
      View(context).apply { setBackgroundColor(context.getColor(R.color.page_section_divider)) },
      LayoutParams(MATCH_PARENT, dp(1)),
    )
  }

  // Sets its own layout params, so the addView call without params in createHistoryPage keeps the
  // 150dp height.
  private fun createHistoryEmptyView() = TextView(context).apply {
    text = context.getString(R.string.delivery_customer_history_empty)
    textSize = 15f
    gravity = Gravity.CENTER
    setTextColor(context.getColor(R.color.secondary_text))
    background = BusinessVisualStyle.createSurface(
      context,
      R.color.card_background,
      CARD_CORNER_RADIUS_DP,
      R.color.delivery_card_border,
    )
    layoutParams = LinearLayout.LayoutParams(
      MATCH_PARENT,
      dp(EMPTY_HEIGHT_DP),
    )
  }

  // A null value shows the shared unset text; otherwise the day count is formatted.
  private fun deliveryIntervalText(): String {
    val days = customer.deliveryIntervalDays ?: return context.getString(R.string.delivery_customer_detail_unset)
    return context.getString(R.string.delivery_customer_detail_days_value, days)
  }

  private fun boxesPerDeliveryText(): String {
    val boxes = customer.boxesPerDelivery ?: return context.getString(R.string.delivery_customer_detail_unset)
    // Boxes are converted to Long before formatting.
    return context.getString(R.string.delivery_customer_detail_boxes_value, boxes.toLong())
  }

  private fun dailyExpectedProductionText(): String {
    val production = customer.dailyExpectedProduction
      ?: return context.getString(R.string.delivery_customer_detail_unset)
    // Production is concatenated with a suffix using toString instead of being passed through a
    // format string.
    return production.toString() + context.getString(R.string.customer_purchase_estimate_suffix)
  }

  // Uses the same money format as the debt statistic.
  private fun depositText(): String = context.getString(
    R.string.delivery_customer_history_money_value,
    customer.summary.depositBalance.toMoneyText(),
  )

  // Blank values, including whitespace-only ones, show the unset text; other values are shown
  // trimmed.
  private fun String.orUnset() =
    trim().ifEmpty { context.getString(R.string.delivery_customer_detail_unset) }

  // All sizes here are in dp and are converted with dp() at the point of use, except the alpha
  // used for the disabled location action.
  private companion object {
    const val CARD_PADDING_DP = 16
    const val CARD_CORNER_RADIUS_DP = 8
    const val PAGE_MARGIN_DP = 8
    const val SECTION_GAP_DP = 10
    const val PAGE_BOTTOM_PADDING_DP = 24
    const val TAB_HEIGHT_DP = 48
    const val IDENTITY_HEADER_HEIGHT_DP = 48
    const val IDENTITY_HEADER_HORIZONTAL_PADDING_DP = 12
    const val IDENTITY_HEADER_BODY_GAP_DP = 6
    const val IDENTITY_ITEM_GAP_DP = 16
    const val LOCATION_ROW_HEIGHT_DP = 56
    const val LOCATION_STATUS_ICON_DP = 20
    const val LOCATION_ACTION_HORIZONTAL_PADDING_DP = 4
    const val LOCATION_ACTION_GAP_DP = 6
    const val LOCATION_ACTION_DISABLED_ALPHA = 0.55f
    const val INFO_ROW_MIN_HEIGHT_DP = 97
    const val MULTILINE_INFO_ROW_MIN_HEIGHT_DP = 143
    const val INFO_ROW_VERTICAL_PADDING_DP = 13
    const val INFO_LABEL_VALUE_GAP_DP = 7
    const val INLINE_ROW_VERTICAL_PADDING_DP = 13
    const val INLINE_MULTILINE_INPUT_HEIGHT_DP = 94
    const val INLINE_INPUT_HEIGHT_DP = 48
    const val INLINE_INPUT_HORIZONTAL_PADDING_DP = 12
    const val INLINE_MULTILINE_VERTICAL_PADDING_DP = 10
    const val DEPOSIT_REFUND_BUTTON_WIDTH_DP = 72
    const val DEPOSIT_REFUND_BUTTON_GAP_DP = 10
    const val HISTORY_CARD_GAP_DP = 10
    const val EMPTY_HEIGHT_DP = 150
  }
}
