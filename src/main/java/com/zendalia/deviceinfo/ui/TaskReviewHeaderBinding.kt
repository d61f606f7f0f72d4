/*
 * Shows either the statistics view or a review summary at the top of parent, depending on whether
 * the header carries a review summary. A summary is rebuilt only when its presentation differs
 * from the one shown. Delivery data takes precedence; otherwise purchase data must be present, or
 * requireNotNull throws.
 */
package com.zendalia.deviceinfo.ui

import android.view.View
import android.widget.LinearLayout
import com.zendalia.deviceinfo.data.TaskDetailHeaderData
import com.zendalia.deviceinfo.data.TaskReviewSummary

internal class TaskReviewHeaderBinding(
    private val parent: LinearLayout,
    private val statistics: View
) {
    private var summary: TaskReviewSummary? = null
    private var content: View? = null

    fun bind(header: TaskDetailHeaderData) {
        val review = header.reviewSummary
        if (review == null) {
            content?.let(parent::removeView)
            content = null
            summary = null
            statistics.visibility = View.VISIBLE
            return
        }

        statistics.visibility = View.GONE
        // On a match, the old view and the stored summary object are both kept.
        if (summary?.samePresentation(review) == true) {
            return
        }

        content?.let(parent::removeView)
        content = review.delivery?.let { delivery ->
            DeliveryClosingPageView(
                parent.context,
                delivery,
                {},
                stoppedAt = review.stoppedAt,
                reviewSummaryOnly = true
            ).detachReviewSummary()
        } ?: PurchaseClosingPageView(
            parent.context,
            requireNotNull(review.purchase),
            true,
            review.stoppedAt
        ).detachReviewSummary()
        content!!.tag = "task.review.summary"
        // Index 0 places the summary above parent's existing children.
        parent.addView(
            content,
            0,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        summary = review
    }
}
