/*
 * Lets a reviewer look at a completed delivery's revision history and, while the task is still
 * pending review, revise that delivery. open loads the revisions and shows the detail sheet. Its
 * modify action calls edit, which loads the revision context, checks it and shows the completion
 * form. When the form is confirmed, settled combined collections first pass through the combined
 * sheet to split the extra amount, and submit then sends the revision and calls refreshed. A
 * shared busy flag lets only one load or submission run at a time, and a generation counter drops
 * load results that a newer load or close has superseded.
 */
package com.zendalia.deviceinfo

import android.content.Context
import com.zendalia.deviceinfo.data.CustomerDeliveryRepository
import com.zendalia.deviceinfo.data.PersonalCommonSettings
import com.zendalia.deviceinfo.data.network.DeliveryCombinedPayment
import com.zendalia.deviceinfo.data.network.DeliveryCompletionContextPayload
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.CompletedDeliveryDetailSheet
import com.zendalia.deviceinfo.ui.CompletedDeliveryRecord
import com.zendalia.deviceinfo.ui.CustomerDeliveryCompletionContext
import com.zendalia.deviceinfo.ui.CustomerDeliveryCompletionDraft
import com.zendalia.deviceinfo.ui.CustomerDeliveryCompletionSheet
import com.zendalia.deviceinfo.ui.DeliveryCollectionCard
import com.zendalia.deviceinfo.ui.DeliveryCombinedCollectionSheet
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.completedDeliveryDetailModel
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * runtimeKey must equal the runtimeTaskKey of the loaded revision context, history set to true
 * never offers a modify action, and refreshed runs only after a successful submit.
 */
class DeliveryReviewRevisionController(
    private val context: Context,
    private val scope: CoroutineScope,
    private val repository: CustomerDeliveryRepository,
    private val runtimeKey: String,
    private val history: Boolean,
    private val refreshed: () -> Unit,
) {
    private val detail = CompletedDeliveryDetailSheet(context)
    /**
     * The review page reports no bottom safe area, so the form's visibility callback does nothing.
     */
    private val form = CustomerDeliveryCompletionSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = {},
    )
    private val combined = DeliveryCombinedCollectionSheet(context)
    private val message = ActionMessageDialog(context)

    // Bumped on every load and on close so that results of stale loads are dropped.
    private var generation = 0
    /**
     * Set before each coroutine and cleared in its finally block, so open, edit or submit called
     * while another runs is ignored. Internal so that other code can read it.
     */
    internal var busy = false

    fun open(card: DeliveryCollectionCard, source: CompletedDeliveryRecord?) {
        if (busy) return
        busy = true
        val current = ++generation
        scope.launch {
            try {
                // Revisions are fetched only when the card has a reviewRevision; otherwise the
                // timeline is empty and the repository is not called.
                val timeline = if (card.reviewRevision == null) {
                    emptyList()
                } else {
                    repository.reviewRevisions(card.taskKey)
                }
                // If close or another load has bumped generation, this result is dropped; finally
                // still clears busy.
                if (current != generation) return@launch
                detail.showSheet(
                    model = completedDeliveryDetailModel(card, source),
                    revisions = timeline,
                    onReview = if (
                        history ||
                        card.canReviewRevise.not() ||
                        card.reviewTaskStatus != "PENDING_REVIEW"
                    ) {
                        // No modify callback is passed in history mode, when the card cannot be
                        // revised, or when its review status is not PENDING_REVIEW.
                        null
                    } else {
                        { edit(card.taskKey) }
                    },
                )
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so that it propagates instead of being shown as a
                // warning.
                throw exception
            } catch (exception: Exception) {
                // Exceptions without a message fall back to a fixed text.
                warn(exception.message ?: "读取修改记录失败，请重试")
            } finally {
                busy = false
            }
        }
    }

    private fun edit(key: String) {
        if (busy) return
        busy = true
        val current = ++generation
        scope.launch {
            try {
                val context = repository.reviewRevisionContext(key)
                if (current != generation) return@launch
                // Fails with IllegalArgumentException when the context belongs to another runtime
                // task or has no original; the catch below shows that message. It also lets
                // context.original be used as non-null further down.
                require(
                    context.runtimeTaskKey == runtimeKey &&
                        context.original != null
                )
                // The status and revisability are checked again on freshly loaded data, because
                // the card may be out of date.
                if (context.runtimeStatus != "PENDING_REVIEW") {
                    warn("仅待审核任务可以审核修改")
                    return@launch
                }
                if (!context.canRevise) {
                    // A blank disabledReason is replaced by warn's default text.
                    warn(context.disabledReason)
                    return@launch
                }
                form.showSheet(
                    customerName = context.customerName,
                    initialDeliveredBoxes = context.estimatedBoxes,
                    deliveryContext = CustomerDeliveryCompletionContext(
                        availableGoodsBoxes = context.carriedGoodsBoxes.coerceAtMost(9_999_999),
                        currentCarriedEmptyBoxes = context.carriedEmptyBoxes,
                        todayDeliveryPrice = BigDecimal(context.deliveryPrice),
                        customerPriceFluctuation = BigDecimal.ZERO,
                        currentCustomerDebt = BigDecimal(context.customerAmountBalance).max(BigDecimal.ZERO),
                        currentCustomerEmptyBoxes = context.customerEmptyBoxes.coerceAtLeast(0L),
                    ),
                    personalSettings = context.personalCommonSettings ?: PersonalCommonSettings(),
                    commonRemarks = context.commonRemarks,
                    revision = context.original,
                    adjustments = context.adjustments,
                    submit = { draft ->
                        val parts = context.combinedPayments ?: emptyList()
                        if (
                            context.collectionStatus == "SETTLED" &&
                            context.collectionMethod == "COMBINED"
                        ) {
                            // Extra is the new request total minus the original payment. For
                            // example, a draft of 80 plus a collected 50 against an original 120
                            // gives 10, which goes to the combined sheet; a draft of 60 gives −10,
                            // which is rejected.
                            val requestTotal =
                                draft.paymentAmount + BigDecimal(context.collectionAmount)
                            val extra = requestTotal - BigDecimal(context.original.paymentAmount)
                            if (extra.signum() < 0) {
                                // Reports failure to the form so that it stops waiting for a
                                // submission result.
                                form.finishSubmission(false)
                                warn("修改金额不足以保留原抵扣或退款")
                            } else {
                                // Cancelling the combined sheet also reports failure to the form.
                                combined.setOnCancelListener {
                                    form.finishSubmission(false)
                                }
                                combined.showRevision(context.customerName, extra, parts) { choice ->
                                    submit(context, draft, choice.parts)
                                }
                            }
                        } else {
                            // Every other collection state submits with no combined payments.
                            submit(context, draft, emptyList())
                        }
                    },
                )
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                warn(exception.message ?: "读取原送货信息失败，请重试")
            } finally {
                busy = false
            }
        }
    }

    private fun submit(
        value: DeliveryCompletionContextPayload,
        draft: CustomerDeliveryCompletionDraft,
        parts: List<DeliveryCombinedPayment>,
    ) {
        // If another operation is running, failure is reported at once instead of queuing the
        // submission.
        if (busy) {
            form.finishSubmission(false)
            return
        }
        busy = true
        scope.launch {
            try {
                // Sends the task and runtime task versions that were read together with the
                // context.
                repository.reviewRevise(
                    taskKey = value.taskKey,
                    version = value.taskVersion,
                    runtimeVersion = value.runtimeTaskVersion,
                    draft = draft,
                    payments = parts,
                )
                // Success is reported to the form before the caller refreshes.
                form.finishSubmission(true)
                refreshed()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                form.finishSubmission(false)
                warn(exception.message ?: "修改未完成，请重试")
            } finally {
                busy = false
            }
        }
    }

    fun close() {
        // Makes in-flight open or edit loads discard their results. It does not cancel coroutines
        // or clear busy.
        generation += 1
        detail.dismiss()
        form.dismiss()
        combined.dismiss()
        message.dismiss()
    }

    /**
     * Shows a single-button warning and substitutes a fixed default message when the text is
     * blank.
     */
    private fun warn(text: String) {
        message.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                message = text.ifBlank { "记录已变化，请关闭弹窗并重新打开" },
                buttonSet = DialogButtonSet.CONFIRM,
                title = "审核修改",
            ),
        )
    }
}
