/*
 * Decides whether two reads of a task detail show the same thing. Review summaries are compared by
 * presentation and the rest of the header exactly, then the page contents are compared with
 * cursors blanked.
 */
package com.zendalia.deviceinfo.data

// 判断两次读取的任务详情在展示内容上是否一致。
internal fun sameTaskDetailPresentation(
  first: TaskDetailPageData,
  next: TaskDetailPageData
): Boolean {
  val firstHeader = first.header
  val nextHeader = next.header
  // When only one summary is null, plain equality makes the comparison fail.
  val sameReviewSummary = if (firstHeader?.reviewSummary != null && nextHeader?.reviewSummary != null) {
    firstHeader.reviewSummary.samePresentation(nextHeader.reviewSummary)
  } else {
    firstHeader?.reviewSummary == nextHeader?.reviewSummary
  }
  // 核对摘要按展示比较；表头其余字段必须完全一致。
  if (
    !sameReviewSummary ||
    firstHeader?.copy(reviewSummary = null) != nextHeader?.copy(reviewSummary = null)
  ) {
    return false
  }
  // 页面内容在忽略分页游标后比较。
  return visiblePresentation(first) == visiblePresentation(next)
}

// 清空分页游标和表头，只保留用于比较的页面内容。
private fun visiblePresentation(data: TaskDetailPageData): TaskDetailPageData {
  val delivery = data.delivery
  val purchase = data.purchase
  return data.copy(
    nextCursor = "",
    header = null,
    delivery = delivery?.copy(nextCursor = ""),
    purchase = purchase?.copy(nextCursor = "")
  )
}
