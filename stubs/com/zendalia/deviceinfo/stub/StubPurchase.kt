/*
 * Stand-in for the shop's backend, for tests and local runs: purchases from suppliers. The owner plans a
 * purchase for a supplier; on a purchase run the runner leaves empty boxes (with an optional prepayment),
 * later takes in the filled boxes and pays for them in cash or leaves the payment to the store. Payments
 * the store still owes are its pending payments; a payment lock keeps two payment windows apart.
 */
package com.zendalia.deviceinfo.stub

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonNull

internal fun BackendStub.newPurchaseTask(call: StubCall, customer: Rec, assignedUserId: String, estimatedBoxes: Long,
                                         dayOffset: Long, remark: String): Rec {
    if (customer["customerType"] != "PURCHASE") throw StubError(422, "VALIDATION_ERROR", "该客户不是进货客户")
    if (table("purchaseTasks").values.any { it["customerId"] == customer["id"] && it["status"] == "PENDING" }) {
        throw StubError(409, "CUSTOMER_TASK_EXISTS", "该客户已有待进货任务")
    }
    val storeId = customer["storeId"] as String
    if (accessibleStores(assignedUserId).none { it.first["id"] == storeId }) throw StubError(422, "VALIDATION_ERROR", "指派的员工不可用")
    val key = newKey()
    return rec("id" to nextId(), "taskKey" to key, "storeId" to storeId, "customerId" to customer["id"], "assignedUserId" to assignedUserId,
        "estimatedBoxes" to estimatedBoxes, "scheduledDate" to LocalDate.now(zone).plusDays(dayOffset).toString(),
        "remark" to remark, "status" to "PENDING", "version" to 1L, "createdAt" to now(), "updatedAt" to now(),
        "createdByUserId" to call.session.userId, "order" to table("purchaseTasks").size.toLong())
        .also {
            table("purchaseTasks")[key] = it
            realtime.publish(storeId, "customer.purchase.changed", rec("resourceType" to "CUSTOMER_PURCHASE", "resourceKey" to key))
        }
}

private fun BackendStub.purchaseTaskPayload(t: Rec): Rec {
    val c = table("customers").getValue(t["customerId"] as String)
    val loc = c["location"] as Map<*, *>?
    val storeId = t["storeId"] as String
    return rec("taskKey" to t["taskKey"], "storeId" to storeId, "customerId" to c["id"], "customerName" to c["name"],
        "customerHasLocation" to (loc != null), "customerLatitude" to loc?.get("latitude"), "customerLongitude" to loc?.get("longitude"),
        "customerAmountBalance" to c.dec("amountBalance").yuan(), "customerEmptyBoxes" to c.num("emptyBoxBalance"),
        "assignedEmployeeId" to employeeOf(t["assignedUserId"] as String, storeId)?.get("id"), "assignedUserId" to t["assignedUserId"],
        "assignedEmployeeName" to operatorName(t["assignedUserId"] as String, storeId), "estimatedBoxes" to t.num("estimatedBoxes"),
        "scheduledDate" to t["scheduledDate"], "remark" to t["remark"], "status" to t["status"], "version" to t.num("version"),
        "canCancel" to (t["status"] == "PENDING" && t["releaseId"] == null))
}

private fun BackendStub.release(storeId: String, id: String): Rec =
    table("releases")[id]?.takeIf { it["storeId"] == storeId } ?: throw StubError(404, "RELEASE_NOT_FOUND", "放箱记录不存在")

private fun BackendStub.receiptByKey(storeId: String, key: String): Rec =
    table("purchaseReceipts").values.firstOrNull { it["storeId"] == storeId && (it["receiptKey"] == key || it["id"] == key || it["emptyBoxReleaseId"] == key) }
        ?: throw StubError(404, "RECEIPT_NOT_FOUND", "收货记录不存在")

private fun StubCall.purchaseRun(): Rec {
    val run = stub.taskByKey(storeId, param("taskKey"))
    if (run["taskType"] != "PURCHASE" || run["status"] != "IN_PROGRESS") throw StubError(409, "TASK_STATUS_INVALID", "进货任务不在进行中")
    if (run["assignedUserId"] != session.userId) throw StubError(403, "EMPLOYEE_ACCESS_DENIED", "不是你的任务")
    return run
}

private fun StubCall.checkRunVersion(run: Rec) {
    if (long("expectedVersion") != run.num("version")) throw StubError(409, "TASK_VERSION_CONFLICT", "任务已变化，请刷新")
}

/** Cash the runner still holds for payments: carried cash less what is promised to open cash payments. */
/** A receipt paid in cash from the run and not yet confirmed: its runner may still change it. */
private fun Rec.paidFromRunCash() = this["paymentStatus"] == "PENDING" && this["paymentPayer"] == "CARRIER" && this["paymentMethod"] == "CASH"

private fun BackendStub.availableCash(run: Rec): BigDecimal = run.dec("carriedCashAmount") - run.dec("reservedCash")

private fun BackendStub.releasePayload(r: Rec) = r.filterKeys {
    it in setOf("id", "taskKey", "customerId", "clientRequestId", "emptyBoxes", "prepaymentAmount", "prepaymentMethod",
        "prepaymentStatus", "taskVersion", "createdAt", "prepaymentPayer")
}.toMutableMap()

private fun BackendStub.receiptPayload(r: Rec): Rec {
    val customer = table("customers").getValue(r["customerId"] as String)
    return r.filterKeys { it !in setOf("storeId", "paymentLedgerAmount", "paymentLedgerRecorded", "runtimeStatus") }.toMutableMap().apply {
        put("customerDepositBalance", customer.dec("depositBalance").yuan())
        put("customerBalanceVersion", customer.num("balanceVersion"))
    }
}

private fun BackendStub.paymentDetails(method: String, customer: Rec, storeTransfer: Boolean): Rec {
    @Suppress("UNCHECKED_CAST")
    val profile = (customer["paymentMethods"] as List<Rec>?)?.firstOrNull { it["method"] == method }
    return rec("method" to method, "name" to methodName(method),
        "payeeName" to (profile?.get("payeeName") ?: customer["contactName"]),
        "paymentInformation" to (profile?.get("paymentInformation") ?: ""), "qrFileKey" to (profile?.get("qrFileKey") ?: ""),
        "customerProfileVersion" to customer.num("profileVersion"), "storeTransfer" to storeTransfer)
}

internal fun BackendStub.receiptWorkItem(r: Rec): Rec {
    val customer = table("customers").getValue(r["customerId"] as String)
    val release = table("releases")[r["emptyBoxReleaseId"]]
    return rec("record" to receiptPayload(r), "customerName" to customer["name"], "remark" to (release?.get("remark") ?: ""),
        "applicantName" to operatorName(r["createdByUserId"] as String?, r["storeId"] as String),
        "prepaymentDetail" to release?.takeIf { it.dec("prepaymentAmount").signum() > 0 }?.let {
            rec("requestedAmount" to it["prepaymentAmount"], "appliedAmount" to r["prepaymentAmount"], "method" to it["prepaymentMethod"],
                "status" to it["prepaymentStatus"], "requestedByName" to operatorName(it["createdByUserId"] as String?, it["storeId"] as String),
                "requestedAt" to it["createdAt"], "handledByName" to it["handledByName"], "handledAt" to it["handledAt"])
        },
        "paymentDetail" to rec("amount" to r["paymentAmount"], "method" to r["paymentMethod"], "status" to r["paymentStatus"],
            "operatorName" to r["paidByName"], "operatedAt" to r["paidAt"]),
        "customerHasLocation" to (customer["location"] != null))
}

/** One store payment still owed: a prepayment left to the store, or a receipt the runner did not pay in cash. */
private fun BackendStub.paymentItem(reason: String, source: Rec): Rec {
    val storeId = source["storeId"] as String
    val customer = table("customers").getValue(source["customerId"] as String)
    val release = if (reason == "PREPAYMENT") source else table("releases").getValue(source["emptyBoxReleaseId"] as String)
    val run = table("tasks").values.first { it["taskKey"] == source["taskKey"] }
    val amount = if (reason == "PREPAYMENT") source["prepaymentAmount"] else source["paymentAmount"]
    val method = (if (reason == "PREPAYMENT") source["prepaymentMethod"] else source["paymentMethod"]) as String? ?: "CASH"
    return rec(
        "id" to if (reason == "PREPAYMENT") source["id"] else source["receiptKey"], "taskKey" to source["taskKey"],
        "customerId" to customer["id"], "customerName" to customer["name"], "emptyBoxes" to release.num("emptyBoxes"),
        "estimatedBoxes" to (table("purchaseTasks")[release["purchaseTaskKey"]]?.num("estimatedBoxes") ?: 0L),
        // A receipt payment travels in the prepayment fields; the receipt's own prepayment is receiptPrepaymentAmount.
        "remark" to (release["remark"] ?: ""), "prepaymentAmount" to amount,
        "suggestedPaymentAmount" to source["suggestedPaymentAmount"], "receiptUnitPrice" to source["unitPrice"],
        "receiptPrepaymentAmount" to if (reason == "RECEIPT") source["prepaymentAmount"] else null,
        "prepaymentMethod" to method, "prepaymentStatus" to if (reason == "PREPAYMENT") release["prepaymentStatus"] else "PROCESSING",
        "applicantName" to operatorName(source["createdByUserId"] as String?, storeId), "paymentReason" to reason,
        "paymentAmountModified" to (source["paymentAmountModified"] == true), "amountHandling" to source["amountHandling"],
        "amountRemark" to (source["amountRemark"] ?: ""), "paymentLedgerRecorded" to (source["paymentLedgerRecorded"] == true),
        "paymentLedgerAmount" to source["paymentLedgerAmount"], "customerAmountBalance" to customer.dec("amountBalance").yuan(),
        "customerEmptyBoxes" to customer.num("emptyBoxBalance"), "priceFluctuation" to customer.dec("priceFluctuation").yuan(),
        "taskVersion" to run.num("version"), "paymentVersion" to source.num("paymentVersion").coerceAtLeast(1),
        "createdAt" to source["createdAt"], "prepaymentPayer" to if (reason == "RECEIPT") source["paymentPayer"] else release["prepaymentPayer"],
        "paymentInformationViewed" to (source["informationViewed"] == true), "paymentMethodName" to methodName(method),
        "storeTransfer" to (source["storeTransfer"] == true), "paymentDetails" to source["paymentDetails"],
        "returnedForModification" to (source["returnedForModification"] == true), "returnReason" to (source["returnReason"] ?: ""),
        "canReturn" to (reason == "RECEIPT"), "paymentMethod" to method, "paymentAmount" to amount,
    )
}

internal fun BackendStub.pendingPayments(storeId: String): List<Rec> =
    table("releases").values.filter { it["storeId"] == storeId && it["prepaymentPayer"] == "STORE" && it["prepaymentStatus"] == "PROCESSING" }
        .map { paymentItem("PREPAYMENT", it) } +
        table("purchaseReceipts").values.filter { it["storeId"] == storeId && it["paymentStatus"] == "PENDING" && it["paymentPayer"] == "STORE" }
            .map { paymentItem("RECEIPT", it) }

private fun BackendStub.cancellationCard(c: Rec): Rec = rec("id" to c["id"], "customerName" to table("customers").getValue(c["customerId"] as String)["name"],
    "source" to c["sourceType"], "estimatedBoxes" to c["estimatedBoxes"], "releasedEmptyBoxes" to c["releasedEmptyBoxes"],
    "prepaymentAmount" to c["prepaymentAmount"], "amountLedgerDelta" to c["amountLedgerDelta"], "emptyBoxLedgerDelta" to c["emptyBoxLedgerDelta"],
    "createdAt" to c["createdAt"], "customerId" to c["customerId"], "returnedEmptyBoxes" to c["returnedEmptyBoxes"],
    "refundedPrepaymentAmount" to c["refundedPrepaymentAmount"], "emptyBoxHandling" to c["emptyBoxHandling"],
    "amountHandling" to c["amountHandling"], "remark" to c["remark"])

private fun BackendStub.receiptCard(r: Rec): Rec {
    val c = table("customers").getValue(r["customerId"] as String)
    return rec("id" to r["id"], "taskKey" to r["taskKey"], "customerName" to c["name"], "releasedEmptyBoxes" to r["releasedEmptyBoxes"],
        "receivedBoxes" to r["receivedBoxes"], "totalPaymentAmount" to (r.dec("prepaymentAmount") + r.dec("paymentAmount")).yuan(),
        "paymentStatus" to when (r["paymentStatus"]) { "SETTLED", "LEDGER", "PENDING" -> r["paymentStatus"]; else -> "NONE" },
        "emptyBoxDifference" to r["emptyBoxDifference"], "amountDifference" to r["amountDifference"],
        "emptyBoxHandling" to (r["emptyBoxHandling"] ?: JsonNull), "amountHandling" to (r["amountHandling"] ?: JsonNull), "emptyBoxRemark" to r["emptyBoxRemark"],
        "amountRemark" to r["amountRemark"], "customerId" to c["id"], "customerHasLocation" to (c["location"] != null))
}

/** The cards of one purchase tab for a run (or, with no run, for the caller's own planned purchases). */
internal fun BackendStub.purchaseContent(storeId: String, run: Rec?, tab: String, cursor: String, userId: String? = null): Pair<Any, String> {
    val owner = userId ?: run?.get("assignedUserId")
    fun card(t: Rec?, r: Rec?, customerId: String): Rec {
        val c = table("customers").getValue(customerId)
        // A released customer belongs to the run that released to it: its card carries that run's key and version.
        val releasedBy = r?.let { released -> table("tasks").values.firstOrNull { it["taskKey"] == released["taskKey"] } }
        return rec("customerId" to c["id"], "customerName" to c["name"], "taskKey" to (releasedBy?.get("taskKey") ?: t?.get("taskKey")),
            "taskVersion" to (releasedBy?.num("version") ?: t?.num("version") ?: run?.num("version") ?: 1L), "estimatedBoxes" to (t?.num("estimatedBoxes") ?: 0L),
            // A card shows the ledger before its own release: the app adds the released boxes and a paid prepayment.
            "amountBalance" to (c.dec("amountBalance") - (r?.takeIf { it["prepaymentStatus"] == "SUCCEEDED" }?.dec("prepaymentAmount") ?: BigDecimal.ZERO)).yuan(),
            "emptyBoxes" to c.num("emptyBoxBalance") - (r?.num("emptyBoxes") ?: 0L), "hasLocation" to (c["location"] != null),
            "remark" to (t?.get("remark") ?: r?.get("remark") ?: ""), "canCancel" to true,
            "releaseId" to (r?.get("id") ?: ""), "releasedEmptyBoxes" to r?.num("emptyBoxes"), "prepaymentAmount" to r?.get("prepaymentAmount"),
            "prepaymentMethod" to r?.get("prepaymentMethod"), "prepaymentStatus" to r?.get("prepaymentStatus"), "prepaymentPayer" to r?.get("prepaymentPayer"))
    }
    return when (tab) {
        "PENDING_PURCHASE" -> {
            val rows = table("purchaseTasks").values.filter { it["storeId"] == storeId && it["status"] == "PENDING" && it["releaseId"] == null && it["assignedUserId"] == owner }
            val (slice, next) = page(rows, cursor, 50)
            slice.map { card(it, null, it["customerId"] as String) } to next
        }
        "PENDING_RECEIPT" -> {
            val rows = table("releases").values.filter { it["storeId"] == storeId && it["status"] == "OPEN" && it["createdByUserId"] == owner }
            val (slice, next) = page(rows, cursor, 50)
            slice.map { card(table("purchaseTasks")[it["purchaseTaskKey"]], it, it["customerId"] as String) } to next
        }
        "PENDING_PAYMENT" -> {
            // The run's own cash payments wait for the runner to confirm them, beside what the store still owes.
            val cash = table("releases").values.filter { it["storeId"] == storeId && it["prepaymentPayer"] == "CARRIER" && it["prepaymentStatus"] == "PROCESSING" }
                .map { paymentItem("PREPAYMENT", it) } + table("purchaseReceipts").values
                .filter { it["storeId"] == storeId && it["paymentStatus"] == "PENDING" && it["paymentPayer"] == "CARRIER" }.map { paymentItem("RECEIPT", it) }
            val rows = (pendingPayments(storeId) + cash).filter { run == null || it["taskKey"] == run["taskKey"] }
            val (slice, next) = page(rows, cursor, 50)
            slice.map {
                rec("id" to it["id"], "taskKey" to it["taskKey"], "taskVersion" to it["taskVersion"], "customerId" to it["customerId"],
                    "customerName" to it["customerName"], "paymentMethod" to it["paymentMethod"], "paymentAmount" to it["paymentAmount"],
                    "releasedEmptyBoxes" to it["emptyBoxes"], "paymentReason" to it["paymentReason"], "paymentVersion" to it["paymentVersion"],
                    "prepaymentPayer" to it["prepaymentPayer"], "returnedForModification" to it["returnedForModification"],
                    "returnReason" to it["returnReason"], "paymentInformationViewed" to it["paymentInformationViewed"],
                    "storeTransfer" to it["storeTransfer"])
            } to next
        }
        "TEMPORARY_BALANCE" -> {
            val rows = run?.let { taskBalances(it) }.orEmpty()
            val (slice, next) = page(rows, cursor, 50)
            slice.map { rec("id" to it["id"], "type" to it["type"], "purpose" to it["purpose"], "amount" to it["amount"],
                "remark" to it["remark"], "createdAt" to it["createdAt"]) } to next
        }
        else -> {
            val receipts = table("purchaseReceipts").values.filter { it["storeId"] == storeId && (run == null && it["createdByUserId"] == owner && it["date"] == today() || it["taskKey"] == run?.get("taskKey")) }
            val cancellations = table("purchaseCancellations").values.filter { it["storeId"] == storeId && (run == null && it["createdByUserId"] == owner && it["date"] == today() || it["taskKey"] == run?.get("taskKey")) }
            val (slice, next) = page(receipts.reversed(), cursor, 50)
            rec("receipts" to slice.map { receiptCard(it) },
                "cancellations" to if (cursor.isEmpty()) cancellations.map { cancellationCard(it) } else emptyList(),
                "balances" to if (cursor.isEmpty()) run?.let { taskBalances(it) }.orEmpty().map {
                    rec("id" to it["id"], "type" to it["type"], "purpose" to it["purpose"], "amount" to it["amount"],
                        "remark" to it["remark"], "createdAt" to it["createdAt"])
                } else emptyList()) to next
        }
    }
}

/**
 * A supplier's purchase cycles, newest first: a planned purchase (or a release made without a plan),
 * its release of empty boxes, and its receipt or cancellation, each as a stage.
 */
internal fun BackendStub.purchaseActivities(c: Rec): List<Rec> {
    val storeId = c["storeId"] as String
    val releases = table("releases").values.filter { it["customerId"] == c["id"] }
    fun stage(kind: String, at: Any?, by: String?, extra: Rec = rec()) =
        rec("kind" to kind, "at" to at, "operatorName" to operatorName(by, storeId)).apply { putAll(extra) }
    fun cycle(id: String, planned: Rec?, release: Rec?): Rec {
        val receipt = release?.let { r -> table("purchaseReceipts").values.firstOrNull { it["emptyBoxReleaseId"] == r["id"] } }
        val cancelled = table("purchaseCancellations").values.firstOrNull {
            (release != null && it["emptyBoxReleaseId"] == release["id"]) || (planned != null && it["customerPurchaseTaskKey"] == planned["taskKey"])
        }
        val stages = listOfNotNull(
            planned?.let { stage("PLANNED", it["createdAt"], it["createdByUserId"] as String?, rec("estimatedBoxes" to it.num("estimatedBoxes"))) },
            release?.let { stage("RELEASED", it["createdAt"], it["createdByUserId"] as String?,
                rec("releasedEmptyBoxes" to it.num("emptyBoxes"), "paymentAmount" to it["prepaymentAmount"],
                    "paymentMethodName" to methodName(it["prepaymentMethod"] as String?), "paymentStatus" to it["prepaymentStatus"])) },
            receipt?.let { stage("RECEIVED", it["createdAt"], it["createdByUserId"] as String?,
                rec("receivedBoxes" to it.num("receivedBoxes"), "returnedEmptyBoxes" to it.num("returnedEmptyBoxes"),
                    "paymentAmount" to it["paymentAmount"], "paymentMethodName" to methodName(it["paymentMethod"] as String?),
                    "paymentStatus" to it["paymentStatus"],
                    "ledgerAmount" to (if (it["amountHandling"] == "LEDGER") it.dec("amountDifference").max(BigDecimal.ZERO) else BigDecimal.ZERO).yuan(),
                    "ledgerEmptyBoxes" to if (it["emptyBoxHandling"] == "LEDGER") maxOf(0L, it.num("emptyBoxDifference")) else 0L)) },
            cancelled?.let { stage(if (it["sourceType"] == "PENDING_PURCHASE") "CANCELLED_PURCHASE" else "CANCELLED_RECEIPT",
                it["createdAt"], it["createdByUserId"] as String?, rec("returnedEmptyBoxes" to (it["returnedEmptyBoxes"] ?: 0L),
                    "ledgerAmount" to it["amountLedgerDelta"], "ledgerEmptyBoxes" to it["emptyBoxLedgerDelta"], "remark" to it["remark"])) },
        )
        val tail = stages.last()["kind"] as String
        val status = when (tail) { "PLANNED" -> "PENDING_RELEASE"; "RELEASED" -> "PENDING_RECEIPT"; else -> tail }
        val first = stages.first()
        val last = stages.last()
        return rec("id" to id, "customerId" to c["id"], "kind" to "PURCHASE_CYCLE", "at" to last["at"], "startedAt" to first["at"],
            "operatorName" to last["operatorName"], "paymentStatus" to (receipt?.get("paymentStatus") ?: "NONE"),
            "paymentMethodName" to methodName(receipt?.get("paymentMethod") as String?), "paymentAmount" to (receipt?.get("paymentAmount") ?: "0.00"),
            "receivedBoxes" to (receipt?.num("receivedBoxes") ?: 0L), "returnedEmptyBoxes" to (receipt?.num("returnedEmptyBoxes") ?: 0L),
            "releasedEmptyBoxes" to (release?.num("emptyBoxes") ?: 0L), "cycleStatus" to status, "stages" to stages, "customerName" to c["name"],
            "receiptCard" to if (status.startsWith("CANCELLED")) null else receipt?.let { receiptCard(it) } ?: rec(
                "id" to (release?.get("id") ?: planned?.get("id")), "taskKey" to (release?.get("taskKey") ?: planned?.get("taskKey")),
                "customerName" to c["name"], "releasedEmptyBoxes" to (release?.num("emptyBoxes") ?: 0L), "receivedBoxes" to 0,
                "totalPaymentAmount" to (release?.get("prepaymentAmount") ?: "0.00"), "paymentStatus" to "NONE", "emptyBoxDifference" to 0L,
                "amountDifference" to "0.00", "emptyBoxRemark" to "", "amountRemark" to "", "customerId" to c["id"]),
            "cancellationCard" to if (status.startsWith("CANCELLED")) cancelled?.let { cancellationCard(it) } else null,
            "receiptDetail" to receipt?.let { receiptWorkItem(it) })
    }
    val planned = table("purchaseTasks").values.filter { it["customerId"] == c["id"] }
        .map { t -> cycle("CYCLE_TASK-${t["id"]}", t, releases.firstOrNull { it["purchaseTaskKey"] == t["taskKey"] }) }
    val unplanned = releases.filter { it["purchaseTaskKey"] == null }.map { r -> cycle("CYCLE_RELEASE-${r["id"]}", null, r) }
    return (planned + unplanned).sortedByDescending { it["at"] as String }
}

private fun StubCall.receiptResult(r: Rec, run: Rec, extra: Rec = rec()) = rec(
    "record" to stub.receiptPayload(r), "task" to stub.taskPayload(run), "availableCashAmount" to stub.availableCash(run).yuan(),
).apply { putAll(extra) }

private fun StubCall.checkLock() {
    val lock = stub.table("paymentLocks")[storeId] ?: return
    if (Instant.parse(lock["expiresAt"] as String).isBefore(Instant.now())) return
    val token = headers["X-Payment-Interlock"]
    if (token == null) throw StubError(409, "PAYMENT_INTERLOCK_BUSY", "另一个付款窗口正在处理")
    if (token != lock["token"]) throw StubError(409, "PAYMENT_INTERLOCK_LOST", "付款窗口已失效，请重新打开")
}

/** The store pays what it owes from its funds: cash or the chosen account. */
private fun StubCall.storePays(customer: Rec, amount: BigDecimal, method: String, fundMethod: String?): Rec {
    val fund = fundOf(fundMethod ?: method) ?: "otherBalance"
    val before = stub.inventory(storeId)
    if (before.dec(fund) < amount) {
        throw StubError(409, "PURCHASE_CARRIED_CASH_INSUFFICIENT", "店内资金不足",
            mapOf("paymentMethod" to method, "requiredAmount" to amount.yuan(), "availableAmount" to before.dec(fund).yuan()))
    }
    return stub.moveInventory(storeId, session.userId, str("clientRequestId"), "PURCHASE_PAYMENT", "付款 ${customer["name"]}",
        funds = mapOf(fund to amount.negate()))
}

internal fun BackendStub.purchaseRoutes() {
    get("/api/v1/pages/purchase-home") {
        val tab = query("tab") ?: "PENDING_PURCHASE"
        val cursor = query("cursor").orEmpty()
        val run = stub.openTask(session.userId, storeId, "PURCHASE")
            ?: stub.table("tasks").values.lastOrNull { it["assignedUserId"] == session.userId && it["taskType"] == "PURCHASE" && it["status"] == "PENDING_REVIEW" }
        val (content, next) = stub.purchaseContent(storeId, if (tab in setOf("PENDING_PURCHASE", "PENDING_RECEIPT")) null else run, tab, cursor, session.userId)
        rec("storeId" to storeId, "userId" to session.userId, "businessDate" to stub.today(), "snapshotAt" to stub.now(), "tab" to tab,
            "content" to content, "nextCursor" to next,
            "header" to if (cursor.isNotEmpty()) null else rec("businessRunning" to (stub.runningProcess(storeId) != null),
                "otherTaskRunning" to (stub.openTask(session.userId, storeId, "DELIVERY") != null),
                "currentTask" to run?.let { rec("taskKey" to it["taskKey"], "taskType" to "PURCHASE", "status" to it["status"],
                    "version" to it.num("version"), "carriedGoodsBoxes" to it.num("carriedGoodsBoxes"),
                    "carriedEmptyBoxes" to it.num("carriedEmptyBoxes"), "carriedCashAmount" to it.dec("carriedCashAmount").yuan()) },
                "completedTaskCount" to stub.table("tasks").values.count {
                    it["assignedUserId"] == session.userId && it["taskType"] == "PURCHASE" && it["status"] == "COMPLETED"
                }))
    }
    post("/api/v1/store/customer-purchase-tasks") {
        val c = stub.customer(storeId, str("customerId"))
        stub.purchaseTaskPayload(stub.newPurchaseTask(this, c, str("assignedUserId"), optLong("estimatedBoxes") ?: 0L,
            optLong("scheduledDayOffset") ?: 0L, optStr("remark").orEmpty()))
    }
    post("/api/v1/store/customer-purchase-tasks/{taskKey}/cancel") {
        val t = purchaseTask()
        if (t["releaseId"] != null) throw StubError(409, "TASK_STATUS_INVALID", "已放箱，请在进货任务中取消")
        t["status"] = "CANCELLED"; t["cancellationReason"] = optStr("reason").orEmpty(); t.bump(); t["updatedAt"] = stub.now()
        stub.purchaseTaskPayload(t)
    }
    post("/api/v1/store/customer-purchase-tasks/{taskKey}/remark") {
        val t = purchaseTask()
        t["remark"] = optStr("remark").orEmpty(); t.bump(); t["updatedAt"] = stub.now()
        stub.purchaseTaskPayload(t)
    }
    get("/api/v1/store/tasks/{taskKey}/purchase-work-lists") {
        val run = stub.taskByKey(storeId, param("taskKey"))
        val releases = stub.table("releases").values.filter { it["taskKey"] == run["taskKey"] }
        fun item(r: Rec) = stub.paymentItem("PREPAYMENT", r)
        rec("receipts" to releases.filter { it["status"] == "OPEN" }.map { item(it) },
            "payments" to stub.pendingPayments(storeId).filter { it["taskKey"] == run["taskKey"] && it["paymentReason"] == "PREPAYMENT" },
            "completedReceipts" to stub.table("purchaseReceipts").values.filter { it["taskKey"] == run["taskKey"] }.map { stub.receiptWorkItem(it) },
            "cancellations" to stub.table("purchaseCancellations").values.filter { it["taskKey"] == run["taskKey"] }.map { x ->
                x.toMutableMap().apply { put("customerName", stub.table("customers")[x["customerId"]]?.get("name")); put("taskVersion", run.num("version")) }
            })
    }
    post("/api/v1/store/tasks/{taskKey}/purchase-empty-box-releases") {
        val run = purchaseRun()
        checkRunVersion(run)
        checkLock()
        val c = stub.customer(storeId, str("customerId"))
        val boxes = long("emptyBoxes")
        if (boxes <= 0 || boxes > run.num("carriedEmptyBoxes")) throw StubError(409, "TASK_CARRIED_EMPTY_INSUFFICIENT", "随车空箱不足")
        val prepayment = optMoney("prepaymentAmount") ?: BigDecimal.ZERO
        val method = optStr("prepaymentMethod") ?: "CASH"
        val payer = optStr("prepaymentPayer") ?: if (method == "CASH" && bool("storeTransfer") != true) "CARRIER" else "STORE"
        if (payer == "CARRIER" && prepayment > stub.availableCash(run)) {
            throw StubError(409, "PURCHASE_CARRIED_CASH_INSUFFICIENT", "随身现金不足",
                mapOf("paymentMethod" to "CASH", "requiredAmount" to prepayment.yuan(), "availableAmount" to stub.availableCash(run).yuan()))
        }
        val planned = stub.table("purchaseTasks").values.firstOrNull { it["customerId"] == c["id"] && it["status"] == "PENDING" && it["releaseId"] == null }
        run["carriedEmptyBoxes"] = run.num("carriedEmptyBoxes") - boxes
        if (payer == "CARRIER" && prepayment.signum() > 0) run["reservedCash"] = (run.dec("reservedCash") + prepayment).yuan()
        run.bump()
        stub.adjustCustomer(c, emptyBoxes = boxes)
        val id = stub.nextId()
        val release = rec("id" to id, "storeId" to storeId, "taskKey" to run["taskKey"], "customerId" to c["id"],
            "clientRequestId" to str("clientRequestId"), "emptyBoxes" to boxes, "prepaymentAmount" to prepayment.yuan(),
            "prepaymentMethod" to if (prepayment.signum() > 0) method else null,
            "prepaymentStatus" to if (prepayment.signum() > 0) "PROCESSING" else "NONE", "prepaymentPayer" to if (prepayment.signum() > 0) payer else null,
            "taskVersion" to run.num("version"), "createdAt" to stub.now(), "status" to "OPEN", "purchaseTaskKey" to planned?.get("taskKey"),
            "createdByUserId" to session.userId, "paymentVersion" to 1L, "storeTransfer" to (bool("storeTransfer") == true),
            "paymentDetails" to stub.paymentDetails(method, c, bool("storeTransfer") == true), "remark" to (planned?.get("remark") ?: ""))
        stub.table("releases")[id] = release
        planned?.let { it["releaseId"] = id; it.bump() }
        stub.realtime.publish(storeId, "task.changed", rec("resourceType" to "TASK", "resourceKey" to run["taskKey"]))
        rec("record" to stub.releasePayload(release), "task" to stub.taskPayload(run),
            "createdStorePaymentRequest" to (payer == "STORE" && prepayment.signum() > 0),
            "cashReservedAmount" to (if (payer == "CARRIER") prepayment else BigDecimal.ZERO).yuan(),
            "paymentRequestStatus" to if (payer == "STORE" && prepayment.signum() > 0) "PENDING" else "")
    }
    post("/api/v1/store/tasks/{taskKey}/purchase-empty-box-releases/{releaseId}/empty-boxes") {
        val run = purchaseRun()
        checkRunVersion(run)
        val release = stub.release(storeId, param("releaseId")).takeIf { it["status"] == "OPEN" } ?: throw StubError(409, "TASK_STATUS_INVALID", "已收货")
        val boxes = long("emptyBoxes")
        val delta = boxes - release.num("emptyBoxes")
        if (boxes <= 0 || delta > run.num("carriedEmptyBoxes")) throw StubError(409, "TASK_CARRIED_EMPTY_INSUFFICIENT", "随车空箱不足")
        run["carriedEmptyBoxes"] = run.num("carriedEmptyBoxes") - delta
        run.bump()
        stub.adjustCustomer(stub.table("customers").getValue(release["customerId"] as String), emptyBoxes = delta)
        release["emptyBoxes"] = boxes; release["taskVersion"] = run.num("version")
        rec("record" to stub.releasePayload(release), "task" to stub.taskPayload(run))
    }
    post("/api/v1/store/tasks/{taskKey}/purchase-empty-box-releases/{releaseId}/receipts") {
        val run = purchaseRun()
        checkRunVersion(run)
        checkLock()
        val release = stub.release(storeId, param("releaseId")).takeIf { it["status"] == "OPEN" }
            ?: throw StubError(409, "TASK_STATUS_INVALID", "该放箱已收货")
        stub.bookReceipt(this, run, release, null)
    }
    post("/api/v1/store/tasks/{taskKey}/purchase-receipts/{receiptKey}/resubmit") {
        val run = purchaseRun()
        val receipt = stub.receiptByKey(storeId, param("receiptKey"))
        if (receipt["returnedForModification"] != true && !receipt.paidFromRunCash()) throw StubError(409, "TASK_STATUS_INVALID", "该收货未退回修改")
        stub.bookReceipt(this, run, stub.release(storeId, receipt["emptyBoxReleaseId"] as String), receipt)
    }
    post("/api/v1/store/purchase-receipts/{receiptKey}/return") {
        requireOwner()
        val receipt = stub.receiptByKey(storeId, param("receiptKey"))
        if (long("expectedVersion") != receipt.num("paymentVersion")) throw StubError(409, "STORE_PENDING_PAYMENT_CHANGED", "付款已变化，请刷新")
        if (receipt["paymentStatus"] != "PENDING") throw StubError(409, "STORE_PENDING_PAYMENT_CHANGED", "付款已处理")
        receipt["returnedForModification"] = true
        receipt["returnReason"] = str("reason")
        receipt["paymentVersion"] = receipt.num("paymentVersion") + 1
        val run = stub.table("tasks").values.first { it["taskKey"] == receipt["taskKey"] }
        stub.realtime.publish(storeId, "task.changed", rec("resourceType" to "TASK", "resourceKey" to run["taskKey"]))
        receiptResult(receipt, run)
    }
    get("/api/v1/store/tasks/{taskKey}/purchase-receipts/{receiptId}") {
        val receipt = stub.receiptByKey(storeId, param("receiptId"))
        if (receipt["taskKey"] != param("taskKey")) throw StubError(404, "RECEIPT_NOT_FOUND", "收货记录不存在")
        stub.receiptWorkItem(receipt)
    }
    get("/api/v1/store/tasks/{taskKey}/purchase-receipts/{releaseId}/modification-context") {
        val receipt = stub.receiptByKey(storeId, param("releaseId"))
        val run = stub.taskByKey(storeId, param("taskKey"))
        // The cash this receipt holds back is free again for its modification.
        val own = if (receipt.paidFromRunCash()) receipt.dec("paymentAmount") else BigDecimal.ZERO
        receiptResult(receipt, run, rec("availableCashAmount" to (stub.availableCash(run) + own).yuan()))
    }
    post("/api/v1/store/tasks/{taskKey}/purchase-receipts/{releaseId}/deposits") { receiptDeposit(deduct = false) }
    post("/api/v1/store/tasks/{taskKey}/purchase-receipts/{releaseId}/deposit-deductions") { receiptDeposit(deduct = true) }
    post("/api/v1/store/tasks/{taskKey}/purchase-receipts/{receiptKey}/confirm-cash") {
        val run = stub.taskByKey(storeId, param("taskKey"))
        val receipt = stub.receiptByKey(storeId, param("receiptKey"))
        if (long("expectedVersion") != receipt.num("paymentVersion")) throw StubError(409, "STORE_PENDING_PAYMENT_CHANGED", "付款已变化，请刷新")
        if (receipt["paymentStatus"] != "PENDING" || receipt["paymentPayer"] != "CARRIER") throw StubError(409, "STORE_PENDING_PAYMENT_CHANGED", "付款已处理")
        val amount = receipt.dec("paymentAmount")
        run["reservedCash"] = (run.dec("reservedCash") - amount).yuan()
        run["carriedCashAmount"] = (run.dec("carriedCashAmount") - amount).yuan()
        run.bump()
        receipt["paymentStatus"] = "SETTLED"; receipt["paidAt"] = stub.now(); receipt["paidByName"] = stub.operatorName(session.userId, storeId)
        receipt["paymentVersion"] = receipt.num("paymentVersion") + 1
        stub.entries(storeId) { it["sourceKey"] == receipt["receiptKey"] }.forEach { it["paymentStatus"] = "SUCCEEDED" }
        receiptResult(receipt, run)
    }
    post("/api/v1/store/purchase-receipts/{receiptKey}/payment-amount") {
        val receipt = stub.receiptByKey(storeId, param("receiptKey"))
        if (long("expectedVersion") != receipt.num("paymentVersion")) throw StubError(409, "STORE_PENDING_PAYMENT_CHANGED", "付款已变化，请刷新")
        if (receipt["paymentStatus"] != "PENDING") throw StubError(409, "STORE_PENDING_PAYMENT_CHANGED", "付款已处理")
        val amount = money("paymentAmount")
        val suggested = receipt.dec("suggestedPaymentAmount")
        val customer = stub.table("customers").getValue(receipt["customerId"] as String)
        if (receipt["amountHandling"] == "LEDGER") stub.adjustCustomer(customer, amount = receipt.dec("amountDifference"))
        val handling = if ((suggested - amount).signum() != 0) optStr("amountHandling") ?: "LEDGER" else null
        receipt["paymentAmount"] = amount.yuan()
        receipt["amountDifference"] = (suggested - amount).yuan()
        receipt["amountHandling"] = handling
        receipt["amountRemark"] = optStr("amountRemark").orEmpty()
        receipt["paymentAmountModified"] = amount.compareTo(suggested) != 0
        if (handling == "LEDGER") stub.adjustCustomer(customer, amount = (suggested - amount).negate())
        receipt["paymentVersion"] = receipt.num("paymentVersion") + 1
        stub.entries(storeId) { it["sourceKey"] == receipt["receiptKey"] }.forEach { it["amount"] = (receipt.dec("prepaymentAmount") + amount).yuan() }
        rec("receiptKey" to receipt["receiptKey"], "suggestedPaymentAmount" to suggested.yuan(), "paymentAmount" to amount.yuan(),
            "amountDifference" to receipt["amountDifference"], "amountHandling" to handling, "amountRemark" to receipt["amountRemark"],
            "paymentStatus" to receipt["paymentStatus"], "paymentVersion" to receipt.num("paymentVersion"))
    }
    post("/api/v1/store/purchase-receipts/{receiptKey}/payment-method") {
        val receipt = stub.receiptByKey(storeId, param("receiptKey"))
        if (long("expectedVersion") != receipt.num("paymentVersion")) throw StubError(409, "STORE_PENDING_PAYMENT_CHANGED", "付款已变化，请刷新")
        val method = str("paymentMethod").takeIf { it in setOf("CASH", "WECHAT", "ALIPAY", "OTHER") } ?: throw invalid("paymentMethod")
        receipt["paymentMethod"] = method
        receipt["paymentDetails"] = stub.paymentDetails(method, stub.table("customers").getValue(receipt["customerId"] as String), receipt["storeTransfer"] == true)
        receipt["paymentVersion"] = receipt.num("paymentVersion") + 1
        rec("receiptKey" to receipt["receiptKey"], "paymentMethod" to method, "paymentVersion" to receipt.num("paymentVersion"))
    }
    post("/api/v1/store/purchase-receipts/{receiptKey}/payment-ledger") {
        val receipt = stub.receiptByKey(storeId, param("receiptKey"))
        if (long("expectedVersion") != receipt.num("paymentVersion")) throw StubError(409, "STORE_PENDING_PAYMENT_CHANGED", "付款已变化，请刷新")
        if (money("expectedPaymentAmount").compareTo(receipt.dec("paymentAmount")) != 0) throw StubError(409, "STORE_PENDING_PAYMENT_CHANGED", "付款金额已变化")
        if (receipt["paymentStatus"] != "PENDING") throw StubError(409, "STORE_PENDING_PAYMENT_CHANGED", "付款已处理")
        val customer = stub.table("customers").getValue(receipt["customerId"] as String)
        stub.adjustCustomer(customer, amount = receipt.dec("paymentAmount").negate())
        receipt["paymentStatus"] = "LEDGER"; receipt["paymentLedgerRecorded"] = true; receipt["paymentLedgerAmount"] = receipt["paymentAmount"]
        receipt["paymentVersion"] = receipt.num("paymentVersion") + 1
        stub.entries(storeId) { it["sourceKey"] == receipt["receiptKey"] }.forEach { it["paymentStatus"] = "LEDGER" }
        rec("ledgerKey" to stub.newKey(), "receiptKey" to receipt["receiptKey"], "paymentAmount" to receipt["paymentAmount"],
            "paymentStatus" to "LEDGER", "paymentLedgerRecorded" to true, "paymentLedgerAmount" to receipt["paymentAmount"],
            "paymentVersion" to receipt.num("paymentVersion"), "recordedAt" to stub.now())
    }
    post("/api/v1/store/tasks/{taskKey}/purchase-empty-box-releases/{releaseId}/confirm-cash") {
        val run = stub.taskByKey(storeId, param("taskKey"))
        val release = stub.release(storeId, param("releaseId"))
        if (release["prepaymentStatus"] != "PROCESSING" || release["prepaymentPayer"] != "CARRIER") throw StubError(409, "PURCHASE_PREPAYMENT_PROCESSING", "预付款已处理")
        checkRunVersion(run)
        val amount = release.dec("prepaymentAmount")
        run["reservedCash"] = (run.dec("reservedCash") - amount).yuan()
        run["carriedCashAmount"] = (run.dec("carriedCashAmount") - amount).yuan()
        run.bump()
        release["prepaymentStatus"] = "SUCCEEDED"; release["handledAt"] = stub.now(); release["handledByName"] = stub.operatorName(session.userId, storeId)
        release["paymentVersion"] = release.num("paymentVersion") + 1; release["taskVersion"] = run.num("version")
        stub.adjustCustomer(stub.table("customers").getValue(release["customerId"] as String), amount = amount)
        stub.entry(storeId, session.userId, "PURCHASE", "EXPENSE", "预付款 ${stub.table("customers")[release["customerId"]]?.get("name")}",
            amount, "CASH", "SUCCEEDED", task = run, customer = stub.table("customers")[release["customerId"]])
        rec("record" to stub.releasePayload(release), "task" to stub.taskPayload(run))
    }
    post("/api/v1/store/purchase-empty-box-releases/{releaseId}/cancel-prepayment") {
        val release = stub.release(storeId, param("releaseId"))
        val run = stub.taskByKey(storeId, str("taskKey"))
        if (release["prepaymentStatus"] != "PROCESSING") throw StubError(409, "PURCHASE_PREPAYMENT_PROCESSING", "预付款已处理")
        checkRunVersion(run)
        // From the run (taskOnly) a prepayment whose payment information the store has opened can't be withdrawn.
        if (query("taskOnly") == "true" && release["informationViewed"] == true) throw StubError(409, "STORE_PAYMENT_ALREADY_VIEWED", "门店已查看付款信息")
        if (release["prepaymentPayer"] == "CARRIER") run["reservedCash"] = (run.dec("reservedCash") - release.dec("prepaymentAmount")).yuan()
        release["prepaymentStatus"] = "FAILED"; release["handledAt"] = stub.now()
        release["paymentVersion"] = release.num("paymentVersion") + 1
        run.bump()
        release["taskVersion"] = run.num("version")
        rec("record" to stub.releasePayload(release), "task" to stub.taskPayload(run))
    }
    post("/api/v1/store/tasks/{taskKey}/purchase-empty-box-releases/{releaseId}/prepayment-method") {
        val run = stub.taskByKey(storeId, param("taskKey"))
        val release = stub.release(storeId, param("releaseId"))
        if (release["prepaymentStatus"] != "PROCESSING") throw StubError(409, "PURCHASE_PREPAYMENT_PROCESSING", "预付款已处理")
        checkRunVersion(run)
        val method = str("prepaymentMethod").takeIf { it in setOf("CASH", "WECHAT", "ALIPAY", "OTHER") } ?: throw invalid("prepaymentMethod")
        release["prepaymentMethod"] = method
        release["paymentDetails"] = stub.paymentDetails(method, stub.table("customers").getValue(release["customerId"] as String), release["storeTransfer"] == true)
        release["paymentVersion"] = release.num("paymentVersion") + 1
        run.bump()
        release["taskVersion"] = run.num("version")
        rec("record" to stub.releasePayload(release), "task" to stub.taskPayload(run))
    }
    post("/api/v1/store/tasks/{taskKey}/purchase-cancellations") {
        val run = stub.taskByKey(storeId, param("taskKey"))
        if (run["status"] != "IN_PROGRESS") throw StubError(409, "TASK_STATUS_INVALID", "进货任务不在进行中")
        checkRunVersion(run)
        val source = str("sourceType")
        val planned = optStr("customerPurchaseTaskKey")?.let { stub.table("purchaseTasks")[it] }
        val release = optStr("emptyBoxReleaseId")?.let { stub.release(storeId, it) }
        val customerId = (release?.get("customerId") ?: planned?.get("customerId")) as String? ?: throw invalid("sourceType")
        val customer = stub.table("customers").getValue(customerId)
        var amountDelta = BigDecimal.ZERO
        var emptyDelta = 0L
        if (source == "PENDING_RECEIPT") {
            release ?: throw invalid("emptyBoxReleaseId")
            if (release["status"] != "OPEN") throw StubError(409, "TASK_STATUS_INVALID", "该放箱已收货")
            val returned = optLong("returnedEmptyBoxes") ?: release.num("emptyBoxes")
            if (returned !in 0..release.num("emptyBoxes")) throw invalid("returnedEmptyBoxes")
            val paid = if (release["prepaymentStatus"] == "SUCCEEDED") release.dec("prepaymentAmount") else BigDecimal.ZERO
            val refunded = optMoney("refundedPrepaymentAmount") ?: BigDecimal.ZERO
            if (refunded.signum() < 0 || refunded > paid) throw invalid("refundedPrepaymentAmount")
            // What the supplier keeps stays on their ledger, unless the runner chose to let it go.
            val kept = release.num("emptyBoxes") - returned
            run["carriedEmptyBoxes"] = run.num("carriedEmptyBoxes") + returned
            stub.adjustCustomer(customer, emptyBoxes = -returned - if (optStr("emptyBoxHandling") == "IGNORE") kept else 0)
            emptyDelta = if (optStr("emptyBoxHandling") == "IGNORE") 0 else kept
            run["carriedCashAmount"] = (run.dec("carriedCashAmount") + refunded).yuan()
            // A prepayment is booked as money the supplier owes until goods come; a refund takes that back.
            stub.adjustCustomer(customer, amount = -refunded - if (optStr("amountHandling") == "IGNORE") paid - refunded else BigDecimal.ZERO)
            amountDelta = if (optStr("amountHandling") == "IGNORE") BigDecimal.ZERO else paid - refunded
            if (release["prepaymentStatus"] == "PROCESSING" && release["prepaymentPayer"] == "CARRIER") {
                run["reservedCash"] = (run.dec("reservedCash") - release.dec("prepaymentAmount")).yuan()
            }
            if (release["prepaymentStatus"] == "PROCESSING") release["prepaymentStatus"] = "FAILED"
            release["status"] = "CANCELLED"
        }
        planned?.let { it["status"] = "CANCELLED"; it.bump() }
            ?: release?.get("purchaseTaskKey")?.let { stub.table("purchaseTasks")[it] }?.let { it["status"] = "CANCELLED"; it.bump() }
        run.bump()
        val id = stub.nextId()
        val record = rec("id" to id, "storeId" to storeId, "taskKey" to run["taskKey"], "customerId" to customerId,
            "customerPurchaseTaskKey" to planned?.get("taskKey"), "emptyBoxReleaseId" to release?.get("id"), "sourceType" to source,
            "estimatedBoxes" to (planned?.num("estimatedBoxes") ?: 0L), "releasedEmptyBoxes" to (release?.num("emptyBoxes") ?: 0L),
            "prepaymentAmount" to (release?.get("prepaymentAmount") ?: "0.00"), "prepaymentStatus" to (release?.get("prepaymentStatus") ?: "NONE"),
            "amountLedgerDelta" to amountDelta.yuan(), "emptyBoxLedgerDelta" to emptyDelta, "taskVersion" to run.num("version"),
            "createdAt" to stub.now(), "returnedEmptyBoxes" to optLong("returnedEmptyBoxes"),
            "refundedPrepaymentAmount" to optMoney("refundedPrepaymentAmount")?.yuan(), "emptyBoxHandling" to optStr("emptyBoxHandling"),
            "amountHandling" to optStr("amountHandling"), "remark" to optStr("remark").orEmpty(), "createdByUserId" to session.userId,
            "date" to stub.today())
        stub.table("purchaseCancellations")[id] = record
        rec("record" to record.toMutableMap().apply { put("customerName", customer["name"]) }, "task" to stub.taskPayload(run))
    }
    get("/api/v1/store/tasks/{taskKey}/purchase-closing-preview") { stub.purchaseClosing(stub.taskByKey(storeId, param("taskKey"))) }
    get("/api/v1/store/pending-payments") { rec("payments" to stub.pendingPayments(storeId)) }
    post("/api/v1/store/pending-payments/{reason}/{id}/information") {
        val (source, reason) = pendingSource()
        if (optLong("expectedVersion")?.let { it != source.num("paymentVersion") } == true) throw StubError(409, "STORE_PENDING_PAYMENT_CHANGED", "付款已变化，请刷新")
        source["informationViewed"] = true
        val item = stub.paymentItem(reason, source)
        rec("paymentId" to item["id"], "paymentReason" to reason, "version" to source.num("paymentVersion"), "amount" to item["paymentAmount"],
            "method" to item["paymentMethod"], "paymentDetails" to source["paymentDetails"])
    }
    post("/api/v1/store/pending-payments/settlements") {
        checkLock()
        val reason = str("paymentReason")
        val source = if (reason == "PREPAYMENT") stub.release(storeId, str("paymentId")) else stub.receiptByKey(storeId, str("paymentId"))
        val item = stub.pendingPayments(storeId).firstOrNull { it["id"] == str("paymentId") && it["paymentReason"] == reason }
            ?: throw StubError(409, "STORE_PENDING_PAYMENT_CHANGED", "付款已处理")
        if (money("expectedAmount").compareTo(BigDecimal(item["paymentAmount"] as String)) != 0 || str("expectedPaymentMethod") != item["paymentMethod"] ||
            optLong("expectedPaymentVersion")?.let { it != source.num("paymentVersion") } == true
        ) throw StubError(409, "STORE_PENDING_PAYMENT_CHANGED", "付款已变化，请刷新")
        val customer = stub.table("customers").getValue(source["customerId"] as String)
        val amount = BigDecimal(item["paymentAmount"] as String)
        val before = stub.inventory(storeId)
        val after = storePays(customer, amount, item["paymentMethod"] as String, optStr("settlementFundMethod"))
        val run = stub.table("tasks").values.first { it["taskKey"] == source["taskKey"] }
        if (reason == "PREPAYMENT") {
            source["prepaymentStatus"] = "SUCCEEDED"; source["handledAt"] = stub.now(); source["handledByName"] = stub.operatorName(session.userId, storeId)
            stub.adjustCustomer(customer, amount = amount)
            stub.entry(storeId, session.userId, "PURCHASE", "EXPENSE", "预付款 ${customer["name"]}", amount, item["paymentMethod"] as String,
                "SUCCEEDED", task = run, customer = customer)
        } else {
            source["paymentStatus"] = "SETTLED"; source["paidAt"] = stub.now(); source["paidByName"] = stub.operatorName(session.userId, storeId)
            stub.entries(storeId) { it["sourceKey"] == source["receiptKey"] }.forEach { it["paymentStatus"] = "SUCCEEDED" }
        }
        source["paymentVersion"] = source.num("paymentVersion") + 1
        val fund = fundOf(optStr("settlementFundMethod") ?: item["paymentMethod"] as String) ?: "otherBalance"
        stub.realtime.publish(storeId, "store.payment.changed", rec("resourceType" to "STORE_PAYMENT", "resourceKey" to item["id"]))
        rec("id" to stub.nextId(), "settlementKey" to stub.newKey(), "storeId" to storeId, "businessProcessId" to run["businessProcessId"],
            "customerId" to customer["id"], "paymentId" to item["id"], "paymentReason" to reason, "clientRequestId" to str("clientRequestId"),
            "paymentAmount" to amount.yuan(), "paymentMethod" to (optStr("settlementFundMethod") ?: item["paymentMethod"]),
            "balanceBefore" to before.dec(fund).yuan(),
            "balanceAfter" to after.dec(fund).yuan(), "fundVersionBefore" to before.num("fundVersion"), "fundVersionAfter" to after.num("fundVersion"),
            "inventoryRecordId" to after["id"], "createdByUserId" to session.userId, "createdAt" to stub.now())
    }
    post("/api/v1/store/purchase-payment-lock") {
        val token = str("token")
        val locks = stub.table("paymentLocks")
        val current = locks[storeId]?.takeIf { Instant.parse(it["expiresAt"] as String).isAfter(Instant.now()) }
        when (str("action")) {
            "acquire", "renew" -> {
                if (current != null && current["token"] != token) throw StubError(409, "PAYMENT_INTERLOCK_BUSY", "另一个付款窗口正在处理")
                if (str("action") == "renew" && current == null) throw StubError(409, "PAYMENT_INTERLOCK_LOST", "付款窗口已失效，请重新打开")
                locks[storeId] = rec("token" to token, "mode" to str("mode"), "userId" to session.userId,
                    "expiresAt" to Instant.now().plusSeconds(60).toString())
            }
            "release" -> if (current?.get("token") == token) locks.remove(storeId)
            else -> throw invalid("action")
        }
        rec("token" to token, "mode" to str("mode"), "leaseSeconds" to if (str("action") == "release") 0 else 60)
    }
}

private fun StubCall.purchaseTask(): Rec {
    val t = stub.table("purchaseTasks")[param("taskKey")]?.takeIf { it["storeId"] == storeId }
        ?: throw StubError(404, "TASK_NOT_FOUND", "进货任务不存在")
    if (t["status"] != "PENDING") throw StubError(409, "TASK_STATUS_INVALID", "该进货任务已处理")
    if (long("expectedVersion") != t.num("version")) throw StubError(409, "TASK_VERSION_CONFLICT", "任务已变化，请刷新")
    return t
}

private fun StubCall.pendingSource(): Pair<Rec, String> {
    val reason = param("reason")
    return when (reason) {
        "PREPAYMENT" -> stub.release(storeId, param("id"))
        "RECEIPT" -> stub.receiptByKey(storeId, param("id"))
        else -> throw invalid("reason")
    } to reason
}

/** Deposit money the supplier leaves (or has taken from their deposit) against a receipt. */
private fun StubCall.receiptDeposit(deduct: Boolean): Rec {
    val run = stub.taskByKey(storeId, param("taskKey"))
    val receipt = stub.receiptByKey(storeId, param("releaseId"))
    val customer = stub.table("customers").getValue(receipt["customerId"] as String)
    if (long("expectedPaymentVersion") != receipt.num("paymentVersion")) throw StubError(409, "STORE_PENDING_PAYMENT_CHANGED", "付款已变化，请刷新")
    if (long("expectedBalanceVersion") != customer.num("balanceVersion")) throw StubError(409, "CUSTOMER_VERSION_CONFLICT", "客户余额已变化，请刷新")
    val amount = money("depositAmount")
    if (amount.signum() <= 0) throw invalid("depositAmount")
    if (deduct && amount > customer.dec("depositBalance")) throw StubError(409, "DEPOSIT_INSUFFICIENT", "押金余额不足")
    stub.adjustCustomer(customer, deposit = if (deduct) amount.negate() else amount)
    val field = "carriedCashAmount"
    run[field] = (run.dec(field) + if (deduct) amount.negate() else amount).yuan()
    run.bump()
    receipt["netDepositAmount"] = (receipt.dec("netDepositAmount") + if (deduct) amount.negate() else amount).yuan()
    receipt["paymentVersion"] = receipt.num("paymentVersion") + 1
    stub.entry(storeId, session.userId, "DEPOSIT", if (deduct) "EXPENSE" else "INCOME",
        "${if (deduct) "退押金" else "收押金"} ${customer["name"]}", amount, "CASH", "SUCCEEDED", task = run, customer = customer)
    return receiptResult(receipt, run)
}

/** Books the filled boxes taken in for a release: the run gains goods and empties, the supplier is paid or owed. */
private fun BackendStub.bookReceipt(call: StubCall, run: Rec, release: Rec, previous: Rec?): Rec {
    val storeId = call.storeId
    val customer = table("customers").getValue(release["customerId"] as String)
    val received = call.long("receivedBoxes")
    val returned = call.long("returnedEmptyBoxes")
    if (received <= 0 || returned < 0 || received + returned > release.num("emptyBoxes") + customer.num("emptyBoxBalance")) {
        throw call.invalid("receivedBoxes")
    }
    val price = table("prices").values.lastOrNull { it["storeId"] == storeId }?.dec("purchasePrice")
        ?: throw StubError(409, "DAILY_PRICE_REQUIRED", "请先设置今日价格")
    val unit = price + customer.dec("priceFluctuation")
    if (unit.compareTo(call.money("expectedUnitPrice")) != 0) throw StubError(409, "DAILY_PRICE_CHANGED", "进货单价已变化，请刷新")
    if (previous != null) {
        run["carriedGoodsBoxes"] = run.num("carriedGoodsBoxes") - previous.num("receivedBoxes")
        run["carriedEmptyBoxes"] = run.num("carriedEmptyBoxes") - previous.num("returnedEmptyBoxes")
        adjustCustomer(customer, emptyBoxes = previous.num("receivedBoxes") + previous.num("returnedEmptyBoxes"),
            amount = previous.dec("prepaymentAmount") + if (previous["amountHandling"] == "LEDGER") previous.dec("amountDifference") else BigDecimal.ZERO)
        if (previous["emptyBoxHandling"] == "IGNORE") adjustCustomer(customer, emptyBoxes = previous.num("emptyBoxDifference"))
        table("entries").values.filter { it["sourceKey"] == previous["receiptKey"] }.forEach { it["voided"] = true }
        if (previous.paidFromRunCash()) run["reservedCash"] = (run.dec("reservedCash") - previous.dec("paymentAmount")).yuan()
    }
    val goods = unit * BigDecimal(received)
    val prepayment = if (release["prepaymentStatus"] == "SUCCEEDED") release.dec("prepaymentAmount") else BigDecimal.ZERO
    val paid = call.money("paymentAmount")
    val suggested = (goods - prepayment).max(BigDecimal.ZERO)
    val method = call.str("paymentMethod")
    val payer = call.optStr("paymentPayer") ?: if (method == "CASH" && call.bool("storeTransfer") != true) "CARRIER" else "STORE"
    if (payer == "CARRIER" && paid > availableCash(run)) {
        throw StubError(409, "PURCHASE_CARRIED_CASH_INSUFFICIENT", "随身现金不足",
            mapOf("paymentMethod" to "CASH", "requiredAmount" to paid.yuan(), "availableAmount" to availableCash(run).yuan()))
    }
    val emptyDifference = release.num("emptyBoxes") - received - returned
    val amountDifference = suggested - paid
    val emptyHandling = if (emptyDifference != 0L) call.optStr("emptyBoxHandling") ?: "LEDGER" else null
    val amountHandling = if (amountDifference.signum() != 0) call.optStr("amountHandling") ?: "LEDGER" else null
    run["carriedGoodsBoxes"] = run.num("carriedGoodsBoxes") + received
    run["carriedEmptyBoxes"] = run.num("carriedEmptyBoxes") + returned
    if (payer == "CARRIER" && paid.signum() > 0) run["reservedCash"] = (run.dec("reservedCash") + paid).yuan()
    run.bump()
    adjustCustomer(customer, emptyBoxes = -(received + returned))
    if (emptyHandling == "IGNORE") adjustCustomer(customer, emptyBoxes = -emptyDifference)
    // The prepayment is used up by the goods; what stays unpaid goes on the ledger as owed to the supplier.
    adjustCustomer(customer, amount = (prepayment + if (amountHandling == "LEDGER") amountDifference else BigDecimal.ZERO).negate())
    val receipt = previous ?: rec("id" to nextId(), "receiptKey" to newKey(), "storeId" to storeId, "createdAt" to now(), "paymentVersion" to 0L,
        "netDepositAmount" to "0.00", "date" to today(), "createdByUserId" to call.session.userId)
    receipt.putAll(rec(
        "emptyBoxReleaseId" to release["id"], "taskKey" to run["taskKey"], "customerId" to customer["id"],
        "clientRequestId" to call.str("clientRequestId"), "releasedEmptyBoxes" to release.num("emptyBoxes"), "receivedBoxes" to received,
        "returnedEmptyBoxes" to returned, "unitPrice" to unit.yuan(), "goodsAmount" to goods.yuan(), "prepaymentAmount" to prepayment.yuan(),
        "paymentAmount" to paid.yuan(), "suggestedPaymentAmount" to suggested.yuan(), "paymentMethod" to method,
        "paymentStatus" to if (paid.signum() == 0) "NONE" else "PENDING", "paymentPayer" to payer,
        "emptyBoxDifference" to emptyDifference, "amountDifference" to amountDifference.yuan(), "emptyBoxHandling" to emptyHandling,
        "amountHandling" to amountHandling, "emptyBoxRemark" to call.optStr("emptyBoxRemark").orEmpty(),
        "amountRemark" to call.optStr("amountRemark").orEmpty(), "taskVersion" to run.num("version"),
        "paymentVersion" to receipt.num("paymentVersion") + 1, "returnedForModification" to false, "returnReason" to "",
        "storeTransfer" to (call.bool("storeTransfer") == true), "paymentAmountModified" to (paid.compareTo(suggested) != 0),
        "paymentDetails" to paymentDetails(method, customer, call.bool("storeTransfer") == true),
    ))
    table("purchaseReceipts")[receipt["id"] as String] = receipt
    release["status"] = "RECEIVED"
    release["purchaseTaskKey"]?.let { table("purchaseTasks")[it] }?.let { it["status"] = "COMPLETED"; it.bump() }
    entry(storeId, call.session.userId, "PURCHASE", "EXPENSE", "进货 ${customer["name"]}", paid, method,
        if (paid.signum() == 0) "SETTLED" else "PENDING", task = run, customer = customer, boxes = received, emptyBoxes = returned,
        extra = mapOf("sourceKey" to receipt["receiptKey"], "unitPrice" to unit.yuan(), "emptyBoxDifference" to emptyDifference,
            "amountDifference" to amountDifference.yuan(), "emptyBoxHandling" to (emptyHandling ?: ""), "amountHandling" to (amountHandling ?: "")))
    customer["lastOrderDate"] = today()
    realtime.publish(storeId, "task.changed", rec("resourceType" to "TASK", "resourceKey" to run["taskKey"]))
    return rec("record" to receiptPayload(receipt), "task" to taskPayload(run),
        "createdStorePaymentRequest" to (payer == "STORE" && paid.signum() > 0),
        "cashReservedAmount" to (if (payer == "CARRIER") paid else BigDecimal.ZERO).yuan(),
        "paymentRequestStatus" to if (payer == "STORE" && paid.signum() > 0) "PENDING" else "",
        "availableCashAmount" to availableCash(run).yuan())
}

/** The purchase run's closing sheet: boxes released and taken in, what was paid, what is still open. */
private fun BackendStub.purchaseClosing(run: Rec): Rec {
    val releases = table("releases").values.filter { it["taskKey"] == run["taskKey"] }
    val receipts = table("purchaseReceipts").values.filter { it["taskKey"] == run["taskKey"] }
    val cancellations = table("purchaseCancellations").values.filter { it["taskKey"] == run["taskKey"] }
    val balances = taskBalances(run)
    val customers = releases.map { r ->
        val receipt = receipts.firstOrNull { it["emptyBoxReleaseId"] == r["id"] }
        val cancelled = cancellations.firstOrNull { it["emptyBoxReleaseId"] == r["id"] }
        val status = when (r["status"]) { "RECEIVED" -> "RECEIVED"; "CANCELLED" -> "CANCELLED"; else -> "PENDING_RECEIPT" }
        rec("key" to r["id"], "customerId" to r["customerId"], "customerName" to table("customers")[r["customerId"]]?.get("name"),
            "status" to status, "releasedEmptyBoxes" to r.num("emptyBoxes"),
            "receivedBoxes" to (receipt?.num("receivedBoxes") ?: 0L),
            "returnedEmptyBoxes" to (receipt?.num("returnedEmptyBoxes") ?: cancelled?.num("returnedEmptyBoxes") ?: 0L),
            "prepaymentAmount" to r["prepaymentAmount"], "prepaymentMethod" to (r["prepaymentMethod"] ?: ""),
            "prepaymentStatus" to r["prepaymentStatus"], "paymentAmount" to (receipt?.get("paymentAmount") ?: "0.00"),
            "paymentMethod" to (receipt?.get("paymentMethod") ?: ""),
            "paymentStatus" to (receipt?.get("paymentStatus") ?: "NONE"),
            "payerName" to operatorName(r["createdByUserId"] as String?, r["storeId"] as String),
            "amountLedgerDelta" to (cancelled?.get("amountLedgerDelta") ?: receipt?.get("amountDifference") ?: "0.00"),
            "emptyBoxLedgerDelta" to (cancelled?.num("emptyBoxLedgerDelta") ?: receipt?.num("emptyBoxDifference") ?: 0L),
            "emptyBoxDifference" to (receipt?.num("emptyBoxDifference") ?: 0L), "amountDifference" to (receipt?.get("amountDifference") ?: "0.00"),
            "emptyBoxRemark" to (receipt?.get("emptyBoxRemark") ?: ""), "amountRemark" to (receipt?.get("amountRemark") ?: ""),
            "createdAt" to r["createdAt"], "emptyBoxHandling" to receipt?.get("emptyBoxHandling"), "amountHandling" to receipt?.get("amountHandling"),
            "goodsAmount" to receipt?.get("goodsAmount"), "prepaymentPayer" to r["prepaymentPayer"],
            "refundedPrepaymentAmount" to cancelled?.get("refundedPrepaymentAmount"))
    }
    // Paid, pending and ledger money by method and kind, summed from the same rows the sheet lists.
    val slots = linkedMapOf<Pair<String, String>, Array<BigDecimal>>()
    fun add(method: String, kind: String, status: String, amount: BigDecimal) {
        val slot = when (status) {
            "SUCCEEDED", "SETTLED" -> 0
            "CASH_PENDING", "PROCESSING", "PENDING" -> 1
            "LEDGER" -> 2
            else -> return
        }
        slots.getOrPut(method to kind) { arrayOf(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO) }[slot] += amount
    }
    customers.forEach { c ->
        add(c["prepaymentMethod"] as String, "PREPAYMENT", c["prepaymentStatus"] as String,
            c.dec("prepaymentAmount") - ((c["refundedPrepaymentAmount"] as String?)?.toBigDecimal() ?: BigDecimal.ZERO))
        add(c["paymentMethod"] as String, "RECEIPT", c["paymentStatus"] as String, c.dec("paymentAmount"))
    }
    fun total(slot: Int) = sum(slots.values.map { it[slot] })
    val content = rec(
        "task" to taskPayload(run), "snapshotAt" to now(), "businessTimezone" to TIMEZONE,
        "initialEmptyBoxes" to run.num("initial_carriedEmptyBoxes"), "initialCashAmount" to run.dec("initial_carriedCashAmount").yuan(),
        "completedOrders" to receipts.size, "completedCustomers" to receipts.map { it["customerId"] }.distinct().size,
        "receivedBoxes" to receipts.sumOf { it.num("receivedBoxes") },
        "returnedEmptyBoxes" to customers.filter { it["status"] != "PENDING_RECEIPT" }.sumOf { it.num("returnedEmptyBoxes") },
        "paidAmount" to total(0).yuan(), "pendingAmount" to total(1).yuan(), "ledgerAmount" to total(2).yuan(),
        "temporaryIncome" to sum(balances.filter { it["type"] == "INCOME" }.map { it.dec("amount") }).yuan(),
        "temporaryExpense" to sum(balances.filter { it["type"] == "EXPENSE" }.map { it.dec("amount") }).yuan(),
        "temporaryBalances" to balances,
        "adjustments" to replenishments(run).map {
            rec("id" to it["id"], "taskKey" to run["taskKey"], "before" to it["before"], "after" to it["after"],
                "taskVersion" to it["taskVersion"], "createdAt" to it["createdAt"])
        },
        "payments" to slots.map { (key, values) ->
            rec("method" to key.first, "kind" to key.second, "paidAmount" to values[0].yuan(), "pendingAmount" to values[1].yuan(),
                "ledgerAmount" to values[2].yuan())
        },
        "customers" to customers,
        "blockers" to rec("pendingReceipts" to releases.count { it["status"] == "OPEN" },
            "pendingCashPrepayments" to releases.count { it["prepaymentStatus"] == "PROCESSING" && it["prepaymentPayer"] == "CARRIER" } +
                receipts.count { it["paymentStatus"] == "PENDING" && it["paymentPayer"] == "CARRIER" },
            "conflicts" to 0),
        "stoppedAt" to run["stoppedAt"],
    )
    content["contentVersion"] = hash(toJson(content.filterKeys { it != "snapshotAt" }).toString())
    return content
}
