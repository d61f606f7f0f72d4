/*
 * Opens the completion form for a pending customer while a delivery is running, and shows a
 * repeat-delivery reminder first when the customer already has earlier deliveries. open checks
 * page and delivery conditions and takes a ticket from DeliveryRepeatOpeningState. read fetches
 * the completion context, rechecks the tab, customer and runtime task, and then lets the state
 * choose between stale, reminder and form. Choosing continue on the reminder rereads with a
 * continued ticket, which opens the form directly. showForm passes payment, balance, coordinate,
 * location-capture and submit wiring to the owner's completion sheet.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.PersonalCommonSettings
import com.zendalia.deviceinfo.data.network.DeliveryCompletionContextPayload
import com.zendalia.deviceinfo.data.validatedPreviousDeliveries
import com.zendalia.deviceinfo.ui.CustomerDeliveryCompletionContext
import com.zendalia.deviceinfo.ui.DeliveryCustomerCoordinate
import com.zendalia.deviceinfo.ui.DeliveryRepeatReminderSheet
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PendingDeliveryCustomer
import com.zendalia.deviceinfo.ui.repeatReminderModel
import java.math.BigDecimal
import java.math.RoundingMode

internal class DeliveryRepeatOpeningController(
    private val owner: CustomerDeliveryWorklistCoordinator,
) {
    /**
     * One state object serves every opening, so only one ticket is in flight at a time across all
     * customers.
     */
    private val state = DeliveryRepeatOpeningState()
    /**
     * The reminder sheet is built once and reused; pause dismisses it.
     */
    private val reminder = DeliveryRepeatReminderSheet(
        owner.context,
        owner.onBottomSafeAreaVisibilityChanged,
    )

    fun open(customer: PendingDeliveryCustomer) {
        // These requests are ignored without any message: another tab is selected, an operation is
        // running, a completion sheet is already showing, or the task key is blank.
        if (owner.pageView.selectedPageTab != "PENDING_DELIVERY" ||
            owner.operationRunning ||
            owner.completionSheet.isShowing() ||
            customer.taskKey.isBlank()
        ) {
            return
        }
        if (!owner.isDeliveryRunning()) {
            owner.showMessage(
                R.string.warning_delivery_not_started,
                MessageType.WARNING,
            )
            return
        }
        // The current runtime task key goes into the ticket, so a reply can be checked against the
        // task still running when it arrives.
        val runtimeKey = owner.currentDeliveryTask()?.taskKey ?: return
        // begin returns null while another opening is active, so a second tap before the first
        // finishes does nothing.
        val ticket = state.begin(customer.taskKey, runtimeKey) ?: return
        read(customer, ticket)
    }

    /**
     * Runs with the ticket from open, and again with the continued ticket after the reminder.
     */
    private fun read(
        customer: PendingDeliveryCustomer,
        ticket: DeliveryOpeningTicket,
    ) {
        // onFailure releases the ticket through finish, which resets state only if this ticket is
        // still the active read, and then refreshes the list without a message.
        owner.homeReads.completionContext(
            taskKey = ticket.taskKey,
            onFinished = { state.finish(ticket) },
            onFailure = {
                state.finish(ticket)
                owner.refresh(false)
            },
            onLoaded = { context ->
                if (owner.pageView.selectedPageTab != "PENDING_DELIVERY") {
                    // Leaving the tab cancels quietly, with no warning and no refresh.
                    state.cancel()
                    return@completionContext
                }
                if (
                    owner.operationRunning ||
                    context.customerId != customer.customerId ||
                    owner.currentDeliveryTask()?.taskKey != ticket.runtimeKey ||
                    !owner.isDeliveryRunning()
                ) {
                    // Drift between the tap and the reply cancels, warns and refreshes. This
                    // covers another customer, a new runtime task, a stopped delivery, or an
                    // operation started in the meantime.
                    changed()
                    return@completionContext
                }
                when (
                    state.accept(
                        ticket = ticket,
                        taskKey = context.taskKey,
                        runtimeKey = context.runtimeTaskKey,
                        previousCount =
                            context.validatedPreviousDeliveries().size,
                    )
                ) {
                    // STALE also covers replies for a ticket that was already cancelled, for
                    // example by pause, and replies whose task key or runtime key differs from the
                    // ticket.
                    DeliveryOpeningDecision.STALE -> changed()
                    DeliveryOpeningDecision.OPEN -> showForm(customer, context)
                    // The ticket stays active while the reminder is shown. onContinue gets a
                    // continued copy and rereads; that accept returns OPEN whatever the
                    // earlier-delivery count is. onReturn releases the ticket.
                    DeliveryOpeningDecision.REMIND -> reminder.showSheet(
                        model = context.repeatReminderModel(),
                        continueAction = {
                            state.continueDelivery()?.let { continuing ->
                                read(customer, continuing)
                            }
                        },
                        cancelAction = { state.cancel() },
                    )
                }
            },
        )
    }

    private fun showForm(
        customer: PendingDeliveryCustomer,
        context: DeliveryCompletionContextPayload,
    ) {
        // Payment configuration, when present, is mapped and handed to payment preparation for the
        // active account and store before the sheet appears.
        context.paymentConfiguration?.let { configuration ->
            owner.paymentPreparation.accept(
                accountId = owner.activeAccountId,
                storeId = owner.activeStoreId,
                configuration =
                    owner.paymentRepository.mapConfiguration(configuration),
            )
        }
        // A negative balance or empty-box count is clamped to zero, so -12.50 and -3 both become
        // 0. Missing personal settings fall back to defaults, and coordinates that do not parse
        // become null. The submitted customer is a copy that carries this context's task version.
        owner.completionSheet.showSheet(
            customerName = context.customerName,
            initialDeliveredBoxes = context.estimatedBoxes,
            deliveryContext = CustomerDeliveryCompletionContext(
                availableGoodsBoxes = context.carriedGoodsBoxes,
                currentCarriedEmptyBoxes = context.carriedEmptyBoxes,
                todayDeliveryPrice =
                    BigDecimal(context.deliveryPrice),
                customerPriceFluctuation =
                    BigDecimal(context.priceFluctuation),
                currentCustomerDebt =
                    BigDecimal(context.customerAmountBalance)
                        .max(BigDecimal.ZERO),
                currentCustomerEmptyBoxes =
                    context.customerEmptyBoxes.coerceAtLeast(0L),
            ),
            personalSettings =
                context.personalCommonSettings
                    ?: PersonalCommonSettings(),
            commonRemarks = context.commonRemarks,
            customerLocation =
                DeliveryCustomerCoordinate.from(
                    context.customerLatitude?.toDoubleOrNull(),
                    context.customerLongitude?.toDoubleOrNull(),
                ),
            saveLocation = {
                    location,
                    shouldContinue,
                    ->
                val customerUpdater = CustomerLocationUpdater(
                    context = owner.context,
                    customerRepository = owner.customerRepository,
                ) {
                    // An unusable location is rejected by throwing, so nothing is saved.
                    if (!location.usable()) {
                        throw IllegalStateException(
                            "定位已过期，请重新核对。",
                        )
                    }
                    // Coordinates are rounded half-up to six decimals, so 31.2304567 becomes
                    // 31.230457.
                    val latitude = BigDecimal.valueOf(location.latitude)
                        .setScale(6, RoundingMode.HALF_UP)
                    val longitude = BigDecimal.valueOf(location.longitude)
                        .setScale(6, RoundingMode.HALF_UP)
                    return@CustomerLocationUpdater CustomerLocationReadResult.Located(
                        latitude,
                        longitude,
                    )
                }
                val result = customerUpdater.update(
                    customerId = context.customerId,
                    customerType = "DELIVERY",
                    expectedTaskKey = context.runtimeTaskKey,
                    isCurrent = shouldContinue,
                )
                when (result) {
                    is CustomerLocationUpdateResult.Saved -> {
                        // The save uses the runtime task key as its idempotency key, so every
                        // capture in one task shares that key. The owner hears of the updated
                        // profile only while shouldContinue still returns true.
                        if (shouldContinue()) {
                            owner.onCustomerProfileUpdated(
                                result.customer.summary,
                            )
                        }
                    }

                    is CustomerLocationUpdateResult.Failure -> {
                        // Failure and ApiFailure both throw with a string resource chosen by
                        // error, stage and the DELIVERY source; any other result throws a fixed
                        // message.
                        throw IllegalStateException(
                            owner.context.getString(
                                customerLocationFailureMessage(
                                    error = result.error,
                                    stage = result.stage,
                                    customerType = "DELIVERY",
                                ),
                            ),
                        )
                    }

                    is CustomerLocationUpdateResult.ApiFailure -> throw (
                        IllegalStateException(
                            owner.context.getString(
                                customerLocationFailureMessage(
                                    error = result.error,
                                    stage = result.stage,
                                    customerType = "DELIVERY",
                                ),
                            ),
                        )
                    )

                    else -> throw IllegalStateException(
                        "暂未取得可用定位，请稍后重试。",
                    )
                }
            },
            sharedLocation =
                (owner.context.applicationContext
                    as ZendaLiaApplication)
                    .appContainer
                    .taskTracking
                    .locationAccess(
                        account = context.userId,
                        store = context.storeId,
                        task = context.runtimeTaskKey,
                    ),
            submit = { draft ->
                owner.submitAllocatedDelivery(
                    customer = customer.copy(
                        taskVersion = context.taskVersion,
                    ),
                    draft = draft,
                )
            },
        )
    }

    /**
     * This is the shared outcome for a reply that no longer matches: release the ticket, warn, and
     * refresh.
     */
    private fun changed() {
        state.cancel()
        owner.showMessage(
            R.string.delivery_repeat_changed,
            MessageType.WARNING,
        )
        owner.refresh(false)
    }

    /**
     * cancel clears the active ticket, so accept returns STALE for a read that is still in flight;
     * the reminder is closed as well.
     */
    fun pause() {
        state.cancel()
        reminder.dismiss()
    }
}
