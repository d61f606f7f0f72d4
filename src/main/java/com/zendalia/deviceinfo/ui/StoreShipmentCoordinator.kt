/*
 * Runs the store shipment flow: a quick picker chooses or creates a delivery customer, a
 * completion sheet collects the shipment, and the shipment request is sent to the server. Control
 * passes from open to create or openForm, then through submit to send. One coroutine job at a time
 * is tracked, and later calls return early while it runs. Each outgoing create or shipment request
 * is saved in shared preferences, under keys scoped by account and store, before it is sent. An
 * unresolved request can therefore be resent later with the same client id, and is dropped only on
 * success or on a definite rejection.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.PersonalCommonSettings
import com.zendalia.deviceinfo.data.StoreBusinessRepository
import com.zendalia.deviceinfo.data.mapDetail
import com.zendalia.deviceinfo.data.shipmentContext
import com.zendalia.deviceinfo.data.shipmentOptions
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.CustomerQuickTaskResolvedFailure
import com.zendalia.deviceinfo.data.network.QuickMatch
import com.zendalia.deviceinfo.data.network.QuickMatchPage
import com.zendalia.deviceinfo.data.network.StoreCustomerCreateRequest
import com.zendalia.deviceinfo.data.network.StoreShipmentRequest
import com.zendalia.deviceinfo.quickadd.BusinessQuickPickerDialog

import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The callbacks let the host hide its menu, adjust the safe area, open a full customer page when
 * one is supplied, and learn whether a shipment was saved.
 */
internal class StoreShipmentCoordinator(
    private val context: Context,
    private val customers: CustomerRepository,
    private val business: StoreBusinessRepository,
    private val safeArea: (Boolean) -> Unit,
    private val menuVisible: (Boolean) -> Unit,
    private val more: ((CustomerPageCreationRequest) -> Unit)?,
    private val saved: () -> Unit,
    private val failed: () -> Unit
) {
    /**
     * Fixed when the coordinator is built, so checkCurrent can detect a later account switch.
     */
    private val account = customers.activeAccountId.orEmpty()
    private val store = customers.expectedStoreId
    /**
     * Calls run on the main thread, and starting immediately when already there keeps the job
     * field updates in order; SupervisorJob stops one failed launch from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val preferences = context.getSharedPreferences("store.shipment.requests", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Prefix for the preference keys, so saved requests from another account or store are never
     * picked up.
     */
    private val prefix = "https://service.example|$account|$store"
    private val form = CustomerDeliveryCompletionSheet(context, safeArea)
    private var picker: BusinessQuickPickerDialog? = null
    private var job: Job? = null
    /**
     * Set from open until finish, and blocks a second open while the flow runs.
     */
    private var active = false
    /**
     * Set while the full customer page is open, so onHostHidden does not tear the flow down during
     * that time.
     */
    private var editingProfile = false
    /**
     * Set while one window is swapped for another, so their dismiss and close callbacks do not end
     * the flow.
     */
    private var transitioning = false
    /**
     * A customer created by this run; a later create call goes straight to that customer instead
     * of creating a duplicate.
     */
    private var createdID: String? = null
    private var paymentMethodKey = "CASH"

    fun open() {
        if (active) return
        active = true
        menuVisible(false)
        // A shipment whose outcome is still unknown is resent before any new work starts, and no
        // picker is shown.
        if (preferences.contains("$prefix.shipment")) return recoverShipment()
        val dialog = BusinessQuickPickerDialog(
            context,
            CustomerBusinessType.DELIVERY,
            customers,
            {},
            {},
            safeArea,
            if (more != null && customerCreationPolicy(employeeAccessContext(context), store, CustomerBusinessType.DELIVERY, null).canManage) {
                { name, contact, phone, resume -> openMore(name, contact, phone, resume) }
            } else null,
            loadQuickMatches = { source, keyword ->
                val page = customers.shipmentOptions("", source, keyword.takeIf { it.isNotBlank() })
                QuickMatchPage(
                    store,
                    account,
                    "DELIVERY",
                    source,
                    page.items.size,
                    page.items.map { QuickMatch(it.id, it.name, "", "SHIPMENT", false, 1) },
                    page.nextCursor.orEmpty()
                )
            },
            onQuickMatchSelected = { match -> openForm(match.customerId) },
            onCompletionConfirmed = ::create
        )
        picker = dialog
        dialog.setOnDismissListener {
            if (picker === dialog) picker = null
            // A dismiss that is not part of moving to the completion sheet ends the flow and shows
            // the menu again.
            if (!transitioning && !form.isShowing) finish()
        }
        dialog.open(true)
        // Blank arguments are fine here, because create decodes the stored request and ignores
        // them.
        if (preferences.contains("$prefix.customer")) create("", "", "")
    }

    /**
     * createdId is captured by both callbacks; when the customer page returns, the flow goes to
     * the new customer's form or resumes the picker.
     */
    private fun openMore(name: String, contact: String, phone: String, resume: () -> Unit) {
        var createdId: String? = null
        editingProfile = true
        more?.invoke(
            CustomerPageCreationRequest(
                CustomerBusinessType.DELIVERY,
                null,
                emptySet(),
                true,
                false,
                onCreated = { created -> createdId = created.customerId },
                initialName = name,
                initialContact = contact,
                initialPhone = phone,
                onClosed = {
                    editingProfile = false
                    menuVisible(false)
                    if (createdId != null) openForm(requireNotNull(createdId)) else resume()
                },
                creationScene = "STORE_SHIPMENT"
            )
        )
    }

    private fun create(name: String, contact: String, phone: String) {
        // Ignores taps while a create or form load is in flight.
        if (job?.isActive == true) return
        createdID?.let { return openForm(it) }
        val key = "$prefix.customer"
        val stored = preferences.getString(key, null)
        // A stored request takes priority over the typed values, so its id and fields stay the
        // same across retries.
        val request = stored?.let { json.decodeFromString<StoreCustomerCreateRequest>(it) }
            ?: StoreCustomerCreateRequest(UUID.randomUUID().toString(), "DELIVERY", null, name = name.trim(), contactName = contact.trim(), contactPhone = phone.trim(), expectedStoreId = store, expectedUserId = account, creationScene = "STORE_SHIPMENT")
        // The pending request is kept until its outcome is known, so a retry reuses the same request id.
        preferences.edit().putString(key, json.encodeToString(request)).commit()
        // Puts the picker into its busy state before the network call starts.
        picker?.setCreationState(true, true)
        job = scope.launch {
            try {
                // The second argument tells the API whether this is a resend of a saved request.
                val created = customers.api.createStoreCustomer(request, stored != null)
                checkCurrent()
                // The server must echo this store and a non-empty id; a mismatch throws and is
                // handled as a failure.
                require(created.storeId == store && created.id.isNotEmpty())
                createdID = created.id
                preferences.edit().remove(key).commit()
                // Posted rather than called directly, because openForm returns early while this
                // job is still active; the post runs after finally has cleared job.
                Handler(Looper.getMainLooper()).post { if (active) openForm(created.id) }
            } catch (error: CancellationException) { throw error
            } catch (error: Exception) {
                if (error.definite()) preferences.edit().remove(key).commit()
                // If the request is still saved, the picker keeps retry available and shows a
                // prompt to confirm again; otherwise it shows the error text.
                picker?.setCreationState(false, preferences.contains(key), preferences.contains(key), if (preferences.contains(key)) "结果待核实，请点确认添加重试" else error.message)
            } finally { job = null }
        }
    }

    private fun openForm(customerID: String) {
        if (job?.isActive == true) return
        picker?.setCreationState(true)
        job = scope.launch { supervisorScope {
            try {
                // The four loads run concurrently, and the awaits below collect them in a fixed
                // order.
                val context = async { customers.shipmentContext(customerID) }
                val inventory = async { business.loadCurrentInventorySnapshot(store) }
                val bootstrap = async { customers.api.bootstrap() }
                val remarks = async { customers.api.commonRemarks().checked(account, store) }
                val value = context.await()
                val detail = customers.mapDetail(requireNotNull(value.customer))
                val stock = requireNotNull(inventory.await().values)
                val bootstrapValue = bootstrap.await()
                val remarkValue = remarks.await()
                // Runs after all loads, so an account or store switch during loading aborts before
                // the sheet appears.
                checkCurrent()
                require(bootstrapValue.user.id == account && bootstrapValue.activeStore?.id == store)
                // Box counts are narrowed to Int, and the delivery price is parsed from its string
                // form, so a malformed price throws here.
                val completionContext = CustomerDeliveryCompletionContext(stock.currentBoxes.toInt(), stock.currentEmptyBoxes.toInt(), BigDecimal(value.deliveryPrice), detail.priceFluctuation, detail.summary.amountBalance, detail.summary.emptyBoxBalance)
                // The picker's dismiss listener and the sheet's close callback both check this
                // flag, so the swap does not call finish.
                transitioning = true
                picker?.dismiss(); picker = null
                form.onClosed = { if (!transitioning) finish() }
                // The shipment is received by the customer's default store payment method.
                paymentMethodKey = detail.storePaymentDefaultKey ?: "CASH"
                form.showSheet(
                    detail.summary.name,
                    initialDeliveredBoxes = 1,
                    completionContext,
                    bootstrapValue.personalCommonSettings ?: PersonalCommonSettings(),
                    remarkValue,
                    // The goods leave from the store, so no delivery location is taken.
                    captureLocation = false,
                    shipmentMode = true
                ) { draft -> submit(customerID, draft) }
                transitioning = false
            } catch (error: CancellationException) { throw error
            } catch (error: Exception) { picker?.setCreationState(false, error = error.message); if (picker == null) { message(error.message); finish() } } finally { job = null } }
        }
    }

    /**
     * Like create, a saved request wins over the new draft, so a resubmission repeats the original
     * clientRequestId and amounts.
     */
    private fun submit(customerID: String, draft: CustomerDeliveryCompletionDraft) {
        if (job?.isActive == true) return
        val key = "$prefix.shipment"
        val stored = preferences.getString(key, null)
        val request = stored?.let { json.decodeFromString<StoreShipmentRequest>(it) } ?: StoreShipmentRequest(
            shipmentProtocolVersion = 2,
            expectedUserId = account,
            expectedStoreId = store,
            emptyBoxHandling = draft.emptyBoxHandling,
            emptyBoxRemark = draft.emptyBoxRemark,
            amountHandling = draft.amountHandling,
            amountRemark = draft.amountRemark,
            completionRemark = draft.completionRemark,
            clientRequestId = UUID.randomUUID().toString(),
            customerId = customerID,
            deliveredBoxes = draft.deliveredBoxes.toLong(),
            returnedEmptyBoxes = draft.returnedEmptyBoxes.toLong(),
            expectedDeliveryUnitPrice = draft.expectedUnitPrice.toPlainString(),
            paymentMethodKey = paymentMethodKey,
            receivableAmount = draft.paymentAmount.toPlainString()
        )
        // commit writes synchronously, so the request is on disk before any network attempt.
        preferences.edit().putString(key, json.encodeToString(request)).commit()
        // A request that was already saved is sent as a recovery.
        send(request, stored != null)
    }

    /**
     * Only called after open has found this key, so requireNotNull holds there.
     */
    private fun recoverShipment() {
        send(json.decodeFromString<StoreShipmentRequest>(requireNotNull(preferences.getString("$prefix.shipment", null))), true)
    }

    private fun send(request: StoreShipmentRequest, recovery: Boolean) {
        // No isActive guard here; submit checks, and recoverShipment runs before any other job is
        // started.
        job = scope.launch {
            try {
                val result = customers.api.createShipmentOnline(request, recovery)
                checkCurrent()
                // The result must match this request's store, client id and customer before the
                // saved copy is removed.
                require(result.storeId == store && result.clientRequestId == request.clientRequestId && result.customerId == request.customerId)
                preferences.edit().remove("$prefix.shipment").commit()
                // The sheet is told of success before saved and finish, so it can close first.
                form.finishSubmission(true); saved(); finish()
            } catch (error: CancellationException) { throw error
            } catch (error: Exception) {
                // For example, a 404 with an ordinary code drops the saved request, but a 409 with
                // a client-request code, a 429 or a 500 keeps it for a later resend.
                if (error.definite()) preferences.edit().remove("$prefix.shipment").commit()
                message(if (preferences.contains("$prefix.shipment")) "出货结果待核实，请再次确定核实原请求" else error.message)
                form.finishSubmission(false)
                // With a request still pending, the sheet switches to its recovery view instead of
                // allowing a fresh shipment.
                if (preferences.contains("$prefix.shipment")) form.showShipmentRecovery()
                // Ends the flow when there is no sheet left on screen to retry from.
                if (!form.isShowing) finish()
            } finally { job = null }
        }
    }

    // True when the server has definitely rejected the request, so the saved copy can be dropped.
    private fun Exception.definite(): Boolean = this is CustomerQuickTaskResolvedFailure || (this is ApiException && statusCode in 400..499 && code !in setOf("CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_UNKNOWN", "CLIENT_REQUEST_CONFLICT") && statusCode !in setOf(401, 403, 408, 429))
    /**
     * require throws IllegalArgumentException, which the callers catch as an ordinary failure.
     */
    private fun checkCurrent() { require(customers.activeAccountId == account && employeeAccessContext(context)?.userId == account && employeeAccessContext(context)?.storeId == store) }
    /**
     * A null error message falls back to a generic shipment-incomplete text.
     */
    private fun message(text: String?) { Toast.makeText(context, text ?: "出货未完成，请重试", Toast.LENGTH_LONG).show() }
    /**
     * Clearing createdID means the next open starts customer creation fresh.
     */
    private fun finish() { active = false; createdID = null; menuVisible(true) }
    /**
     * Hiding the host while the customer page is open is expected, so the flow is kept.
     */
    fun onHostHidden() { if (!editingProfile) close() }
    /**
     * transitioning covers the dismissals so their listeners skip finish; finish then runs once
     * here, only if the flow was active.
     */
    fun close() { transitioning = true; job?.cancel(); job = null; picker?.dismiss(); picker = null; form.dismiss(); transitioning = false; if (active) finish() }
}
