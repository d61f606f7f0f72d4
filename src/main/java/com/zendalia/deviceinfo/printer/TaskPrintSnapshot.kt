/*
 * Turns a task's raw JSON payload into a fixed list of receipt rows for printing, either as a
 * delivery task (kind DELIVERY) or, for any other kind, as a stock-receiving task. decode first
 * checks that the nested task still matches the requested key, kind and store and is pending
 * review or completed. It then builds rows in order: opening stock, each replenishment or
 * adjustment, one block per customer, temporary income and expense, totals, remaining balances and
 * the task number. Along the way it cross-checks per-customer figures against the payload's own
 * totals, and require throws IllegalArgumentException on any mismatch, so a receipt is only
 * produced from a self-consistent payload.
 */
package com.zendalia.deviceinfo.printer

import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonObject
import java.math.RoundingMode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Result of decode: subtitle holds the task label and business date, goods and empty are the
 * summed customer boxes and empty boxes, and staff defaults to empty only when built outside
 * decode.
 */
data class TaskPrintSnapshot(
    val key: String,
    val kind: String,
    val subtitle: String,
    val fingerprint: JsonObject,
    val lines: List<TaskPrintLine>,
    val goods: Long,
    val empty: Long,
    val staff: String = "",
) {
    companion object {
        /**
         * Every check runs before the snapshot is returned, so a single failed require discards
         * the whole receipt rather than yielding a partial one.
         */
        fun decode(raw: JsonObject, key: String, kind: String, store: String): TaskPrintSnapshot {
            val task = obj(raw, "task")
            require(
                str(task, "taskKey") == key && str(task, "taskType") == kind &&
                    str(task, "storeId") == store &&
                    str(task, "status") in setOf("PENDING_REVIEW", "COMPLETED"),
            ) { "任务状态或归属已变化，请返回重新打开" }
            // The business date uses the payload's own time zone, not the device's, so an instant
            // of 23:30Z read in a UTC+8 zone prints as the next day.
            val zone = ZoneId.of(str(raw, "businessTimezone"))
            // createdAt is used only when startedAt is empty, and Instant.parse throws if the
            // chosen value is not an ISO instant.
            val effectiveAt = str(task, "startedAt").ifEmpty { str(task, "createdAt") }
            val businessDate = Instant.parse(effectiveAt).atZone(zone).format(DateTimeFormatter.ISO_LOCAL_DATE)
            val staff = str(task, "assignedEmployeeName").ifBlank { "人员未记录" }.clean()
            // Only the exact kind DELIVERY selects delivery fields and wording; every other kind
            // gets the receiving layout.
            val initialBlock = kind == "DELIVERY"
            val rows = mutableListOf<TaskPrintLine>()
            // Every text row passes through clean, so C0 and C1 control characters become spaces
            // before they reach a row.
            fun line(text: String, bold: Boolean = false) = rows.add(TaskPrintLine(text.clean(), bold))
            fun rule() = line("--------------------------------")
            rule()
            if (initialBlock) {
                val load = obj(raw, "initialLoading")
                line("初始装车 ${num(load, "carriedGoodsBoxes")}箱·${num(load, "carriedEmptyBoxes")}个·￥${money(load, "carriedChangeAmount")}")
            } else {
                line("初始空箱 ${num(raw, "initialEmptyBoxes")}个 · 现金 ¥${money(raw, "initialCashAmount")}")
            }
            // Both lists print before and after goods, empty boxes and cash, where cash is
            // carriedChangeAmount for delivery and carriedCashAmount otherwise.
            arr(raw, if (initialBlock) "replenishments" else "adjustments").forEach { item ->
                val before = obj(item, "before")
                val after = obj(item, "after")
                line("补货/调整 货物 ${num(before, "carriedGoodsBoxes")}→${num(after, "carriedGoodsBoxes")}箱")
                line(
                    "空箱 ${num(before, "carriedEmptyBoxes")}→${num(after, "carriedEmptyBoxes")}个 · " +
                        "现金 ${money(before, if (initialBlock) "carriedChangeAmount" else "carriedCashAmount")}" +
                        "→${money(after, if (initialBlock) "carriedChangeAmount" else "carriedCashAmount")}",
                )
            }
            rule()
            val customers = arr(raw, "customers")
            // moneyTotal keeps its per-customer sum only for delivery; receiving tasks overwrite
            // it from payload totals further down.
            var moneyTotal = BigDecimal.ZERO
            var payTotal = BigDecimal.ZERO
            var returnedTotal = 0L
            var customerGoods = 0L
            customers.forEach { c ->
                val name = str(c, "customerName").ifBlank { "客户未记录" }
                val done = if (initialBlock) num(c, "deliveredBoxes") else num(c, "receivedBoxes")
                val vacant = if (initialBlock) num(c, "returnedEmptyBoxes") else num(c, "releasedEmptyBoxes")
                customerGoods += done
                returnedTotal += vacant
                val orderAmount = if (initialBlock) {
                    // A blank unit price or receivable on any delivery customer aborts the whole
                    // receipt.
                    require(str(c, "unitPrice").isNotBlank() && str(c, "receivableAmount").isNotBlank()) {
                        "本笔送货缺少历史单价，无法计算应收，请更新服务端后重试"
                    }
                    val unit = decimal(c, "unitPrice")
                    val amount = decimal(c, "receivableAmount")
                    // The receivable must equal price times delivered boxes by value: 12.50 × 4
                    // accepts 50.00 or 50.0 because compareTo ignores scale, while a zero or
                    // negative price is rejected.
                    require(unit.signum() > 0 && amount.compareTo(unit.multiply(BigDecimal.valueOf(done))) == 0) {
                        "送货数量与单价应收核对不一致，请刷新后重试"
                    }
                    amount
                } else decimal(c, "goodsAmount")
                moneyTotal = moneyTotal.add(orderAmount)
                payTotal = payTotal.add(decimal(c, "paymentAmount"))
                // Receiving customers not in RECEIVED are labelled as cancelled or as an empty-box
                // drop with prepayment, and their next line shows boxes left and returned instead
                // of goods and amount.
                val customerLabel = if (!initialBlock && str(c, "status") != "RECEIVED") {
                    if (str(c, "status") == "CANCELLED") "取消进货 · $name"
                    else "放空箱 · 预付款 · $name"
                } else name
                line(customerLabel, bold = true)
                // Delivery always uses zero here, so the return suffix never appears on delivery
                // rows.
                val returned = if (initialBlock) 0L else num(c, "returnedEmptyBoxes")
                val leftAt = if (!initialBlock && str(c, "status") != "RECEIVED") {
                    "放空箱 ${vacant}个 · 退回 ${returned}个"
                } else {
                    val eggs = if (initialBlock) "实送" else "实收"
                    val empties = if (initialBlock) "回空" else "放空"
                    val amountWord = if (initialBlock) "应收" else "货款"
                    val money = money(orderAmount)
                    val reclaim = if (returned > 0) " · 退回 ${returned}个" else ""
                    "$eggs ${done}箱 · $empties ${vacant}个 · $amountWord ￥$money$reclaim"
                }
                line(leftAt)
                val paid = decimal(c, "paymentAmount")
                // Collected means paymentStatus SETTLED or SUCCEEDED; anything else is printed as
                // ledgered or pending.
                val collected = str(c, "paymentStatus") in setOf("SETTLED", "SUCCEEDED")
                if (initialBlock) {
                    val items = arr(c, "collections")
                    // A delivery customer has at most one collection, whose amount must equal
                    // paymentAmount; with none, paymentAmount must compare equal to zero.
                    require(items.size <= 1)
                    val itemTotal = items.fold(BigDecimal.ZERO) { sum, item -> sum.add(decimal(item, "amount")) }
                    require(itemTotal.compareTo(paid) == 0) { "收款份额合计已变化" }
                    if (items.isEmpty()) line("无需收款")
                    items.forEach { item ->
                        val scene = when (str(item, "collectionScene")) {
                            "DELIVERY" -> "送货人员"
                            "STORE" -> "店铺"
                            else -> "应收"
                        }
                        val settlement = when (str(item, "status")) {
                            "LEDGER" -> "已记账"
                            "CLOSED" -> "已抵扣"
                            "SETTLED" -> "${method(str(item, "methodType"))}已收"
                            else -> "未收"
                        }
                        line("$scene · $settlement ￥${money(item, "amount")}")
                    }
                } else if (str(c, "paymentStatus") != "NONE") {
                    val action = if (initialBlock) "已收" else "已付"
                    val state = if (collected) {
                        " · 已结清"
                    } else {
                        val pending = if (str(c, "paymentStatus") == "LEDGER") "已记账" else if (initialBlock) "待收" else "待付"
                        " · $pending ${money(paid)}"
                    }
                    // The figure after the action word is the paid amount only when collected;
                    // otherwise it reads 0.00 and the real amount follows with the ledger or
                    // pending label.
                    val truthful = if (collected) money(paid) else "0.00"
                    line("${method(str(c, if (initialBlock) "paymentMethodName" else "paymentMethod"))} · $action $truthful$state")
                }
                // The prepayment line appears only on receiving tasks and only for a nonzero
                // prepaymentAmount.
                if (!initialBlock && decimal(c, "prepaymentAmount").signum() != 0) {
                    line(
                        "预付 ${method(str(c, "prepaymentMethod"))} ￥${money(c, "prepaymentAmount")} · " +
                            status(str(c, "prepaymentStatus")),
                    )
                }
                val variances = buildList {
                    if (decimal(c, "amountDifference").signum() != 0) {
                        add("金额差额 ${money(c, "amountDifference")} ${handling(str(c, "amountHandling"))}")
                    }
                    if (num(c, "emptyBoxDifference", signed = true) != 0L) {
                        add("空箱差额 ${num(c, "emptyBoxDifference", signed = true)}个 ${handling(str(c, "emptyBoxHandling"))}")
                    }
                }
                if (variances.isNotEmpty()) line(variances.joinToString("；"))
                // Both remarks are trimmed, blanks dropped and duplicates merged, so identical
                // remarks print once and no remark line appears when both are empty.
                listOf("emptyBoxRemark", "amountRemark")
                    .map { str(c, it).trim() }
                    .filter(String::isNotEmpty)
                    .distinct()
                    .takeIf(List<String>::isNotEmpty)
                    ?.let { line("备注：${it.joinToString("；")}") }
                line("")
            }
            // Summed customer boxes must equal the task's own total field, which guards against a
            // payload whose customer list and summary disagree.
            require(customerGoods == num(raw, if (initialBlock) "deliveredBoxes" else "receivedBoxes")) { "任务数量核对不一致，请刷新后重试" }
            // Delivery additionally requires the returned empty boxes and the summed customer
            // payments to match the task totals.
            if (initialBlock) require(
                returnedTotal == num(raw, "returnedEmptyBoxes") &&
                    payTotal.compareTo(decimal(raw, "orderAmount")) == 0,
            ) { "任务合计已变化，请刷新后重试" }
            // With no customers the goods sum is zero, so this row is reached only when the
            // payload's goods total is zero too.
            if (customers.isEmpty()) line("暂无客户记录")
            val incomeTotal = decimal(raw, "temporaryIncome")
            val expenseTotal = decimal(raw, "temporaryExpense")
            val temporary = arr(raw, "temporaryBalances")
            // Each type's items must sum to its summary field before anything prints; a type other
            // than INCOME or EXPENSE is skipped here but rejected by the loop below.
            listOf("INCOME" to incomeTotal, "EXPENSE" to expenseTotal).forEach { (type, summary) ->
                val sum = temporary.filter { str(it, "type") == type }
                    .fold(BigDecimal.ZERO) { total, item -> total.add(decimal(item, "amount")) }
                require(sum.compareTo(summary) == 0) { "临时收支核对不一致，请刷新后重试" }
            }
            if (temporary.isNotEmpty()) {
                rule()
                line("临时收支", bold = true)
                temporary.forEach { item ->
                    require(str(item, "type") in setOf("INCOME", "EXPENSE"))
                    val category = if (str(item, "type") == "INCOME") "收入" else "支出"
                    line("$category ￥${money(item, "amount")} · ${str(item, "purpose")}")
                    str(item, "remark").takeIf(String::isNotBlank)?.let { line("备注：$it") }
                }
                line("临时收入 ￥${money(incomeTotal)} · 支出 ￥${money(expenseTotal)}")
            }
            val money = decimal(raw, if (initialBlock) "receivedAmount" else "paidAmount")
            val owed = decimal(raw, "pendingAmount")
            // Remaining stock and cash come from the task's preparation object, and the same
            // change figure prints both as current remaining and as cash balance.
            val finalBlock = obj(task, "preparation")
            val change = money(finalBlock, if (initialBlock) "carriedChangeAmount" else "carriedCashAmount")
            val leftGoods = num(finalBlock, "carriedGoodsBoxes")
            val leftEmpty = num(finalBlock, "carriedEmptyBoxes")
            val orders = num(raw, "completedOrders")
            // For receiving tasks the payable total is paid plus pending plus ledger, for example
            // 300 + 50 + 20 = 370.
            if (!initialBlock) moneyTotal = money.add(owed).add(decimal(raw, "ledgerAmount"))
            rule()
            line("合计", bold = true)
            // Totals and balances use two-column rows, each pairing a left and a right cell.
            rows += TaskPrintLine(columns = listOf(
                "${if (initialBlock) "实送" else "实收"}合计 ${customerGoods}箱",
                "${if (initialBlock) "回收" else "放出"}空箱 ${returnedTotal}个",
            ))
            rows += TaskPrintLine(columns = listOf(
                "${if (initialBlock) "应收" else "应付"}合计 ￥${money(moneyTotal)}",
                "${if (initialBlock) "待收款" else "待付款"} ￥${money(owed)}",
            ))
            rows += TaskPrintLine(columns = listOf(
                "${if (initialBlock) "实收" else "实付"}金额 ￥${money(money)}",
                "当前剩余 ￥$change",
            ))
            rule()
            line("任务结余", bold = true)
            rows += TaskPrintLine(columns = listOf(
                "完成任务 ${orders}单",
                if (initialBlock) "剩余货物 ${leftGoods}箱" else "剩余空箱 ${leftEmpty}个",
            ))
            rows += TaskPrintLine(columns = listOf(
                if (initialBlock) "当前空箱 ${leftEmpty}个" else "当前货物 ${leftGoods}箱",
                "结余现金 ￥$change",
            ))
            rule()
            val taskNumber = str(task, "taskNumber")
            // The task number falls back to key when blank; completed tasks add the reviewer name
            // and an approved mark as trailing cells, others a pending-review mark.
            rows += TaskPrintLine(
                text = "任务编号：${taskNumber.ifBlank { key }}",
                trailing = if (str(task, "status") == "COMPLETED") listOf(
                    str(task, "reviewerName").clean().ifBlank { "审核人未记录" },
                    "已审核",
                ) else listOf("待审核"),
            )
            // Fingerprint is the raw payload without its snapshotAt field.
            val body = JsonObject(raw.filterKeys { it != "snapshotAt" })
            return TaskPrintSnapshot(
                key,
                kind,
                "${if (initialBlock) "送货任务" else "进货任务"}  $businessDate",
                body,
                rows,
                customerGoods,
                returnedTotal,
                staff,
            )
        }

        /**
         * Runs after printableText, so any control character it lets through still ends up as a
         * space.
         */
        private fun String.clean() = LanPrinterProtocol.printableText(this)
            .map { if (it < ' ' || it in '\u007f'..'\u009f') ' ' else it }
            .joinToString("")

        /**
         * Unknown method codes print as they are, and the empty code maps to the unpaid label.
         */
        private fun method(value: String) = mapOf(
            "CASH" to "现金",
            "WECHAT" to "微信",
            "ALIPAY" to "支付宝",
            "OTHER" to "其他",
            "COMBINED" to "组合收款",
            "" to "未付款",
        )[value] ?: value

        private fun status(value: String) = mapOf(
            "SUCCEEDED" to "已付",
            "SETTLED" to "已付",
            "PENDING" to "待付",
            "PROCESSING" to "处理中",
            "CANCELLED" to "已取消",
            "FAILED" to "失败",
            "NONE" to "无预付",
        )[value] ?: value

        /**
         * Several codes share the not-ledgered label; an unknown non-blank code prints a generic
         * unknown label instead of the raw code, unlike method and status.
         */
        private fun handling(value: String) = mapOf(
            "LEDGER" to "记入欠账",
            "IGNORE" to "不记欠帐",
            "WAIVED" to "不记欠帐",
            "WAIVE" to "不记欠帐",
            "OTHER" to "不记欠帐",
            "BREAKAGE" to "折损",
            "RETURN_REFUND" to "退货退款",
        )[value] ?: if (value.isBlank()) "未记录" else "处理方式未知"
    }
}

/*
 * Extension helpers that read typed values out of preview JSON for printing, failing with a
 * readable error when a required object, array, amount or count is absent or malformed.
 */
fun obj(value: JsonObject, key: String) = value[key] as? JsonObject ?: error("打印数据缺少$key，请更新服务端后重试")
fun arr(value: JsonObject, key: String) = (value[key] as? JsonArray ?: error("打印数据缺少$key")).map { it.jsonObject }
/**
 * A missing key, a non-primitive or a JSON null gives an empty string, which the numeric readers
 * reject.
 */
fun str(value: JsonObject, key: String) = (value[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
fun decimal(value: JsonObject, key: String) = (str(value, key).toBigDecimalOrNull() ?: error("打印金额不完整：$key"))
    .also { require(it.scale() <= 8 && it.precision() <= 20) }
fun num(value: JsonObject, key: String, signed: Boolean = false) = (str(value, key).toLongOrNull() ?: error("打印数量不完整：$key"))
    .also { require(signed || it >= 0) }
/**
 * Rounds half up to two places, so 2.345 becomes 2.35.
 */
fun money(value: BigDecimal) = value.setScale(2, RoundingMode.HALF_UP).toPlainString()
fun money(value: JsonObject, key: String) = money(decimal(value, key))
