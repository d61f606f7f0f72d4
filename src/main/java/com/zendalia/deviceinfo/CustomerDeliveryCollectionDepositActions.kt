/*
 * Adds a deposit to, or deducts one from, a delivery collection card in two steps.
 * showCollectionDeposit loads the customer's deposit context and works out the largest allowed
 * deduction. It then opens a half-height input sheet whose confirm callback passes the parsed
 * amount to submitCollectionDeposit. That function sends the mutation, reports the outcome and
 * refreshes the home reads. Both steps set the coordinator's operationRunning flag before
 * launching and clear it in finally, so only one of them is in flight at a time.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.ui.DeliveryCollectionCard
import com.zendalia.deviceinfo.ui.HalfHeightInputSheetConfig
import com.zendalia.deviceinfo.ui.MessageType

import java.math.BigDecimal
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

internal fun CustomerDeliveryWorklistCoordinator.showCollectionDeposit(
    card: DeliveryCollectionCard,
    deduct: Boolean
) {
    // Returns silently when another operation is running, the card is busy, the card has no
    // collection key, or mutations are not currently allowed.
    if (operationRunning || card.busy || card.collectionKey.isBlank() || !requireDeliveryMutationAllowed()) return
    operationRunning = true
    scope.launch {
        try {
            val payload = repository.collectionDepositContext(card)
            val balance = BigDecimal(payload.customerDepositBalance)
            // The deduction cap is the smaller of the deposit balance and the card amount. For
            // example, a balance of 30 against an amount of 50 caps the deduction at 30.
            val maximumDeduction = balance.min(card.amount)
            // A balance of zero or less gives a cap of zero or less. In that case a deduction is
            // refused before any sheet opens, while adding a deposit still proceeds.
            if (deduct && maximumDeduction.signum() <= 0) {
                showMessage(R.string.delivery_deposit_deduction_empty, MessageType.WARNING)
                // Leaving the coroutine here still runs the finally block, so operationRunning is
                // cleared.
                return@launch
            }
            val title = if (deduct) R.string.delivery_payment_deduct_deposit
            else R.string.delivery_payment_add_deposit
            val label = if (deduct) R.string.delivery_deposit_deduction_amount
            else R.string.delivery_deposit_amount
            val hint = if (deduct) R.string.delivery_deposit_deduction_hint
            else R.string.delivery_deposit_amount_hint
            val error = if (deduct) R.string.delivery_deposit_deduction_invalid
            else R.string.delivery_deposit_help
            depositSheet.showSheet(
                HalfHeightInputSheetConfig(
                    titleRes = title,
                    fieldLabelRes = label,
                    fieldHintRes = hint,
                    fieldUnitRes = R.string.customer_edit_money_unit,
                    fieldHelpRes = error,
                    initialValue = if (deduct) "" else
                        card.depositAmount?.stripTrailingZeros()?.toPlainString().orEmpty(),
                    maxLength = 12,
                    validate = { input ->
                        val valid = if (deduct) {
                            // Deductions are checked against the cap worked out above. Additions
                            // only need a well-formed deposit amount.
                            isValidDeliveryDepositDeductionInput(input, maximumDeduction)
                        } else {
                            isValidDeliveryDepositInput(input)
                        }
                        when {
                            // A null result marks the input as accepted. Otherwise the validator
                            // returns the string resource to show as the error.
                            valid -> null
                            deduct -> R.string.delivery_deposit_deduction_invalid
                            else -> R.string.delivery_deposit_invalid
                        }
                    },
                    fieldHelpText = if (deduct) context.getString(
                        R.string.delivery_deposit_deduction_help,
                        balance.stripTrailingZeros().toPlainString(),
                        maximumDeduction.stripTrailingZeros().toPlainString()
                    ) else null
                )
            ) { input ->
                submitCollectionDeposit(
                    card,
                    BigDecimal(input),
                    deduct,
                    // The balance version is only sent along with deductions
                    payload.customerBalanceVersion.takeIf { deduct }
                )
            }
        } catch (exception: CancellationException) {
            // Rethrowing cancellation stops it from being caught by the general handler and
            // reported as a deposit failure.
            throw exception
        } catch (_: Exception) {
            showMessage(
                if (deduct)
                    R.string.delivery_deposit_deduction_failed
                else
                    R.string.delivery_deposit_failed,
                MessageType.WARNING
            )
        } finally {
            operationRunning = false
        }
    }
}

private fun CustomerDeliveryWorklistCoordinator.submitCollectionDeposit(
    card: DeliveryCollectionCard,
    amount: BigDecimal,
    deduct: Boolean,
    balanceVersion: Long?
) {
    // The guards are checked again because state can change while the sheet is open.
    if (operationRunning || !requireDeliveryMutationAllowed()) return
    operationRunning = true
    // Marks the card as submitting for the duration of the request. The finally block always
    // clears this mark.
    pageView.setCollectionSubmitting(card.collectionKey, true)
    scope.launch {
        try {
            repository.mutateCollectionDeposit(
                card,
                amount,
                deduct,
                balanceVersion
            )
            showMessage(
                if (deduct)
                    R.string.delivery_deposit_deduction_success
                else
                    R.string.delivery_deposit_success,
                MessageType.TIP
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // When handleTerminalApiFailure reports that it handled the error, the warning message
            // is skipped, but the finally block still resets the state.
            if (exception is ApiException && handleTerminalApiFailure(exception)) return@launch
            showMessage(
                if (deduct)
                    R.string.delivery_deposit_deduction_failed
                else
                    R.string.delivery_deposit_failed,
                MessageType.WARNING
            )
        } finally {
            operationRunning = false
            pageView.setCollectionSubmitting(card.collectionKey, false)
            // Refreshes the data after both success and failure, so the page reflects the server's
            // current deposit state.
            homeReads.refresh()
        }
    }
}
