/*
 * Fills a payment preview's title and description views in one of three modes: payment
 * information, customer purchase (null payee) or store pending payment. The store mode builds its
 * title in storePaymentPreviewTitle. That title keeps the payee name at full size, shrinks the
 * method and amount details to 75% and colours the amount.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.TextView
import com.zendalia.deviceinfo.R

internal fun bindPaymentPreviewHeader(
    context: Context,
    title: TextView,
    description: TextView,
    method: String,
    descriptionRes: Int,
    payee: String?,
    amount: String?,
    paymentInformation: Boolean,
) {
    // Tags are cleared in the other modes, so a reused view does not keep a marker from an earlier
    // call.
    title.tag = if (paymentInformation) "store.payment.information.amount" else null
    description.tag = if (paymentInformation) "store.payment.information.details" else null
    description.visibility = View.VISIBLE
    if (paymentInformation) {
        // A null or blank amount shows a dash; "12.50" becomes "¥12.50".
        title.text = context.getString(
            R.string.store_payment_information_amount,
            amount?.takeIf { it.isNotBlank() }?.let { "¥$it" } ?: "—",
        )
        // Only this description resource shows the bare method. Otherwise the trimmed payee, or a
        // fixed placeholder when it is null or blank, goes on a line above the method.
        description.text = if (descriptionRes == R.string.customer_purchase_payment_preview_text_description) {
            method
        } else {
            "${context.getString(R.string.store_payment_information_payee, payee?.trim()?.takeIf { it.isNotEmpty() } ?: "未填写")}\n$method"
        }
        // Returning here skips setting descriptionRes as the description text.
        return
    }
    // A null payee picks the customer title; any non-null payee, even a blank one, builds the
    // store title.
    title.text =
        if (payee == null) {
            context.getString(R.string.customer_purchase_payment_preview_title, method)
        } else {
            storePaymentPreviewTitle(context, method, payee, amount)
        }
    description.setText(descriptionRes)
}

private fun storePaymentPreviewTitle(
    context: Context,
    method: String,
    customer: String,
    amount: String?,
): CharSequence {
    val amountText = amount?.takeIf { it.isNotBlank() }?.let {
        context.getString(R.string.store_pending_payment_preview_amount, it)
    }
    val details = context.getString(
        R.string.store_pending_payment_preview_details,
        listOfNotNull(
            context.getString(R.string.store_pending_payment_preview_method, method),
            amountText,
        ).joinToString(" "),
    )
    return SpannableStringBuilder(customer.trim()).apply {
        append(" ")
        // The details start after the trimmed name and one space, so only that tail is shrunk.
        val metadataStart = length
        append(details)
        setSpan(RelativeSizeSpan(0.75f), metadataStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        amountText?.let {
            // lastIndexOf finds the amount inside the details that were appended last, not an
            // identical string in the name.
            val start = lastIndexOf(it)
            setSpan(
                ForegroundColorSpan(context.getColor(R.color.purchase_non_action_statistic_value)),
                start,
                start + it.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
    }
}
