/*
 * Stand-in for the shop's backend, for tests and local runs: the store's business day (opening, closing,
 * statistics, history), stock and money on hand (inventory snapshots, daily prices, basic settings, fund
 * transfers, temporary balances, retail, operating losses), the store home page, common remarks and
 * personal settings, the information templates. Every money or stock change is kept as a ledger entry; totals
 * are summed from them.
 */
package com.zendalia.deviceinfo.stub

import java.math.BigDecimal
import kotlinx.serialization.json.JsonObject
import java.time.Instant
import java.time.LocalDate

internal const val TIMEZONE = "Asia/Shanghai"
internal val FUNDS = listOf("cashBalance", "wechatBalance", "alipayBalance", "otherBalance")

/** The platform sends a popup message to a store's home page (what a person at the platform would do); for tests and local runs. */
fun BackendStub.sendStorePopup(storeId: String, title: String, content: String) = synchronized(this) {
    val key = newKey()
    table("popups")[key] = rec("messageKey" to key, "storeId" to storeId, "title" to title, "content" to content,
        "recipientCount" to 1L, "createdAt" to now(), "responses" to linkedMapOf<String, Any?>())
    realtime.publish(storeId, "store.popup-message.created", rec("resourceKey" to key))
    key
}

/** The store's open business process, if any. */
internal fun BackendStub.runningProcess(storeId: String): Rec? =
    table("processes").values.lastOrNull { it["storeId"] == storeId && it["status"] == "RUNNING" }

internal fun StubCall.requireRunningProcess(): Rec = stub.runningProcess(storeId)
    ?: throw StubError(409, "BUSINESS_PROCESS_NOT_FOUND", "当前没有营业中的流程，请先开始营业")

internal fun BackendStub.processByKey(storeId: String, key: String): Rec =
    table("processes").values.firstOrNull { it["storeId"] == storeId && (it["processKey"] == key || it["id"] == key) }
        ?: throw StubError(404, "BUSINESS_PROCESS_NOT_FOUND", "营业流程不存在")

internal fun BackendStub.operatorName(userId: String?, storeId: String): String {
    val store = table("stores")[storeId] ?: return ""
    if (store["ownerUserId"] == userId) return store["contactName"] as String
    return table("employees").values.firstOrNull {
        it["storeId"] == storeId && (it["accountUserId"] == userId || it["phone"] == table("users")[userId]?.get("phone"))
    }?.get("name") as String? ?: ""
}

/** The latest inventory snapshot of the store, or an all-zero one before the first stocktake. */
internal fun BackendStub.inventory(storeId: String): Rec =
    table("inventories").values.lastOrNull { it["storeId"] == storeId } ?: rec(
        "id" to "0", "storeId" to storeId, "recordedByUserId" to "", "clientRequestId" to "",
        "currentBoxes" to 0L, "currentLooseItems" to "0", "currentEmptyBoxes" to 0L,
        "cashBalance" to "0.00", "wechatBalance" to "0.00", "alipayBalance" to "0.00", "otherBalance" to "0.00",
        "remark" to "", "recordedAt" to now(), "fundVersion" to 0L, "source" to "NONE",
    )

internal fun Rec.inventoryPayload(): Rec = filterKeys { it !in setOf("fundVersion", "source") }.toMutableMap()

internal fun Rec.inventoryValues(): Rec = rec(
    "currentBoxes" to num("currentBoxes").toString(), "currentLooseItems" to this["currentLooseItems"],
    "currentEmptyBoxes" to num("currentEmptyBoxes").toString(),
    "cashBalance" to dec("cashBalance").yuan(), "wechatBalance" to dec("wechatBalance").yuan(),
    "alipayBalance" to dec("alipayBalance").yuan(), "otherBalance" to dec("otherBalance").yuan(),
)

/** The fund a payment method moves: cash, WeChat, Alipay or other; ledger and deposit move none. */
internal fun fundOf(methodType: String?): String? = when (methodType) {
    "CASH" -> "cashBalance"
    "WECHAT" -> "wechatBalance"
    "ALIPAY" -> "alipayBalance"
    "OTHER", "BANK_TRANSFER" -> "otherBalance"
    else -> null
}

/** Writes a new inventory snapshot from the last one with the given changes. */
internal fun BackendStub.moveInventory(
    storeId: String,
    userId: String,
    clientRequestId: String,
    source: String,
    remark: String = "",
    boxes: Long = 0,
    emptyBoxes: Long = 0,
    looseItems: BigDecimal = BigDecimal.ZERO,
    funds: Map<String, BigDecimal> = emptyMap(),
): Rec {
    val last = inventory(storeId)
    val id = nextId()
    val next = rec(
        "id" to id, "storeId" to storeId, "recordedByUserId" to userId, "clientRequestId" to clientRequestId,
        "currentBoxes" to last.num("currentBoxes") + boxes,
        "currentLooseItems" to (last.dec("currentLooseItems") + looseItems).stripTrailingZeros().toPlainString(),
        "currentEmptyBoxes" to last.num("currentEmptyBoxes") + emptyBoxes,
        "remark" to remark, "recordedAt" to now(),
        "fundVersion" to last.num("fundVersion") + if (funds.values.any { it.signum() != 0 }) 1 else 0,
        "source" to source,
    )
    FUNDS.forEach { next[it] = (last.dec(it) + (funds[it] ?: BigDecimal.ZERO)).yuan() }
    table("inventories")[id] = next
    return next
}

/**
 * One business record: what was delivered, bought, sold or paid, by whom, for how much. Statistics,
 * balances, history and ledgers are all sums over these.
 */
internal fun BackendStub.entry(
    storeId: String,
    userId: String,
    category: String,
    kind: String,
    subject: String,
    amount: BigDecimal,
    paymentMethod: String,
    paymentStatus: String,
    task: Rec? = null,
    customer: Rec? = null,
    boxes: Long = 0,
    emptyBoxes: Long = 0,
    kilograms: BigDecimal = BigDecimal.ZERO,
    remark: String = "",
    extra: Map<String, Any?> = emptyMap(),
): Rec {
    val id = newKey()
    val process = task?.get("businessProcessKey") as String? ?: runningProcess(storeId)?.get("processKey") as String?
    val record = rec(
        "id" to id, "seq" to nextId(), "storeId" to storeId, "category" to category, "kind" to kind, "subject" to subject,
        "businessKey" to (process ?: ""), "taskKey" to (task?.get("taskKey") ?: ""),
        "processKey" to (task?.get("childProcessKey") ?: ""), "taskStatus" to (task?.get("status") ?: ""),
        "assignedUserId" to (task?.get("assignedUserId") ?: ""), "operatorUserId" to userId,
        "operatorName" to operatorName(userId, storeId), "occurredAt" to now(), "date" to today(),
        "historical" to false, "boxes" to boxes, "kilograms" to kilograms.stripTrailingZeros().toPlainString(),
        "emptyBoxes" to emptyBoxes, "amount" to amount.yuan(), "paymentMethod" to paymentMethod,
        "paymentStatus" to paymentStatus, "remark" to remark, "emptyBoxDifference" to 0L, "amountDifference" to "0.00",
        "emptyBoxHandling" to "", "amountHandling" to "", "emptyBoxRemark" to "", "amountRemark" to "",
        "customerId" to customer?.get("id"), "customerName" to customer?.get("name"),
    )
    record.putAll(extra)
    table("entries")[id] = record
    return record
}

private val ENTRY_FIELDS = listOf(
    "id", "category", "kind", "subject", "businessKey", "taskKey", "processKey", "taskStatus", "assignedUserId",
    "operatorUserId", "operatorName", "occurredAt", "historical", "boxes", "kilograms", "emptyBoxes", "amount",
    "paymentMethod", "paymentStatus", "remark", "emptyBoxDifference", "amountDifference", "emptyBoxHandling",
    "amountHandling", "emptyBoxRemark", "amountRemark",
)

/** The record kind the statistics show: settled money, money still open or put on the ledger, or a plain business record. */
internal fun Rec.entryPayload(): Rec = ENTRY_FIELDS.associateWith { this[it] }.toMutableMap().apply {
    val income = this["kind"] == "INCOME"
    put("kind", when {
        dec("amount").signum() == 0 -> "BUSINESS"
        this["paymentStatus"] in setOf("PENDING", "PROCESSING") -> if (income) "PENDING_RECEIVABLE" else "PENDING_PAYABLE"
        this["paymentStatus"] == "LEDGER" -> if (income) "LEDGER_RECEIVABLE" else "LEDGER_PAYABLE"
        else -> this["kind"]
    })
}

internal fun BackendStub.entries(storeId: String, filter: (Rec) -> Boolean = { true }) =
    table("entries").values.filter { it["storeId"] == storeId && it["voided"] != true && filter(it) }

private fun settled(entry: Rec) = entry["paymentStatus"] in setOf("SUCCEEDED", "SETTLED")

private fun BackendStub.processPayload(process: Rec) = process.filterKeys {
    it in setOf("id", "processKey", "storeId", "startedByUserId", "clientRequestId", "status", "startedAt",
        "closedByUserId", "closedAt")
}.toMutableMap().apply { put("servicePoints", servicePointAccount(process["storeId"] as String)) }

internal fun BackendStub.childProcess(task: Rec): Rec = rec(
    "id" to task["childProcessId"], "processKey" to task["childProcessKey"], "storeId" to task["storeId"],
    "businessProcessId" to task["businessProcessId"], "businessProcessKey" to task["businessProcessKey"],
    "createdByUserId" to task["assignedUserId"], "clientRequestId" to task["clientRequestId"],
    "createdAt" to task["createdAt"], "task" to taskPayload(task),
)

private fun BackendStub.processDetails(process: Rec): Rec {
    val tasks = table("tasks").values.filter { it["businessProcessKey"] == process["processKey"] }
    return rec(
        "process" to processPayload(process),
        "purchaseProcesses" to tasks.filter { it["taskType"] == "PURCHASE" }.map { childProcess(it) },
        "deliveryProcesses" to tasks.filter { it["taskType"] == "DELIVERY" }.map { childProcess(it) },
    )
}

private fun BackendStub.closingCheck(storeId: String): Rec {
    val open = table("tasks").values.filter { it["storeId"] == storeId && it["status"] in setOf("PENDING", "IN_PROGRESS") }
    val review = table("tasks").values.count { it["storeId"] == storeId && it["status"] == "PENDING_REVIEW" }
    return rec(
        "todoCounts" to mapOf(
            "PENDING_PAYMENT" to pendingPayments(storeId).size,
            "PENDING_COLLECTION" to pendingCollections(storeId).size,
            "CUSTOMER_PROFILE_UPDATE" to table("profileChanges").values.count { it["storeId"] == storeId && it["status"] == "PENDING" },
            "EMPLOYEE_LEAVE_REQUEST" to 0,
            "EMPLOYEE_TASK_ASSIGNMENT" to table("deliveryTasks").values.count {
                it["storeId"] == storeId && it["status"] == "PENDING" && it["assignedUserId"] == null
            },
        ),
        "pendingReviewCount" to review,
        "runningTasks" to open.map {
            rec("taskKey" to it["taskKey"], "businessProcessKey" to it["businessProcessKey"], "taskType" to it["taskType"],
                "assignedUserId" to it["assignedUserId"], "assignedUserName" to operatorName(it["assignedUserId"] as String, storeId),
                "status" to it["status"])
        },
    )
}

private fun checkVersionOf(check: Rec) = hash(toJson(check).toString()).take(16)

private fun BackendStub.taskTotals(task: Rec): Triple<Long, BigDecimal, BigDecimal> {
    val list = table("entries").values.filter { it["taskKey"] == task["taskKey"] && it["voided"] != true }
    val money = list.filter { settled(it) || it["paymentStatus"] == "PROCESSING" }
    return Triple(
        list.sumOf { it.num("boxes") },
        sum(money.filter { it["kind"] == "INCOME" }.map { it.dec("amount") }),
        sum(money.filter { it["kind"] == "EXPENSE" }.map { it.dec("amount") }),
    )
}

private fun preparation(task: Rec, prefix: String = "") = rec(
    "goodsBoxes" to (task["${prefix}carriedGoodsBoxes"] ?: 0), "emptyBoxes" to (task["${prefix}carriedEmptyBoxes"] ?: 0),
    "cashAmount" to (task["${prefix}carriedCashAmount"] ?: "0.00"),
)

private fun BackendStub.statistics(storeId: String, process: Rec): Rec {
    val list = entries(storeId) { it["businessKey"] == process["processKey"] }
    val income = sum(list.filter { it["kind"] == "INCOME" && settled(it) }.map { it.dec("amount") })
    val expense = sum(list.filter { it["kind"] == "EXPENSE" && settled(it) }.map { it.dec("amount") })
    fun open(kind: String, rows: List<Rec>) = sum(rows.filter { it["kind"] == kind && it["paymentStatus"] == "PENDING" }.map { it.dec("amount") })
    fun ledger(kind: String) = sum(list.filter { it["kind"] == kind && it["paymentStatus"] == "LEDGER" }.map { it.dec("amount") })
    val all = entries(storeId)
    val tasks = table("tasks").values.filter { it["businessProcessKey"] == process["processKey"] }
    val reviewed = tasks.filter { it["status"] == "COMPLETED" }.map { it["taskKey"] }
    val returned = list.sumOf { it.num("emptyBoxes") }
    return rec(
        "storeId" to storeId, "businessKey" to process["processKey"], "status" to process["status"],
        "startedAt" to process["startedAt"], "closedAt" to process["closedAt"], "snapshotAt" to now(),
        "businessTimezone" to TIMEZONE, "activeBusinessKey" to (runningProcess(storeId)?.get("processKey") ?: ""),
        "summary" to rec(
            "income" to income.yuan(), "expense" to expense.yuan(), "net" to (income - expense).yuan(),
            "pendingReceivable" to open("INCOME", list).yuan(), "pendingPayable" to open("EXPENSE", list).yuan(),
            "currentPendingReceivable" to open("INCOME", all).yuan(), "currentPendingPayable" to open("EXPENSE", all).yuan(),
            "ledgerReceivable" to ledger("INCOME").yuan(), "ledgerPayable" to ledger("EXPENSE").yuan(),
            "processCount" to tasks.size,
            "outboundBoxes" to list.filter { it["category"] == "DELIVERY" && it["taskKey"] in reviewed }.sumOf { it.num("boxes") },
            "inboundBoxes" to list.filter { it["category"] == "PURCHASE" && it["taskKey"] in reviewed }.sumOf { it.num("boxes") },
            "returnedEmptyBoxes" to returned,
            "netReturnedEmptyBoxes" to (returned - list.filter { it["category"] == "PURCHASE" }.sumOf { it.num("emptyBoxes") }).coerceIn(0, returned),
        ),
        "categories" to list.groupBy { it["category"] as String }.map { (key, rows) ->
            rec("key" to key, "count" to rows.size, "boxes" to rows.sumOf { it.num("boxes") },
                "kilograms" to sum(rows.map { it.dec("kilograms") }).stripTrailingZeros().toPlainString(),
                "emptyBoxes" to rows.sumOf { it.num("emptyBoxes") },
                "income" to sum(rows.filter { it["kind"] == "INCOME" && settled(it) }.map { it.dec("amount") }).yuan(),
                "expense" to sum(rows.filter { it["kind"] == "EXPENSE" && settled(it) }.map { it.dec("amount") }).yuan())
        },
        "processes" to tasks.map { task ->
            val (boxes, taskIncome, taskExpense) = taskTotals(task)
            rec("taskKey" to task["taskKey"], "processKey" to task["childProcessKey"], "userId" to task["assignedUserId"],
                "userName" to operatorName(task["assignedUserId"] as String, storeId), "taskType" to task["taskType"],
                "status" to task["status"], "startedAt" to task["startedAt"], "stoppedAt" to task["stoppedAt"],
                "completedAt" to task["completedAt"], "boxes" to boxes, "income" to taskIncome.yuan(),
                "expense" to taskExpense.yuan(), "initial" to preparation(task, "initial_"), "balance" to preparation(task))
        },
    )
}

private fun matches(entry: Rec, key: String): Boolean = when (key) {
    "", "CATEGORY_COUNT", "BUSINESS" -> true
    "INCOME", "EXPENSE" -> entry["kind"] == key && settled(entry)
    "CASH" -> settled(entry)
    "CASH_METHOD" -> entry["paymentMethod"] == "CASH" && settled(entry)
    "LEDGER_RECEIVABLE" -> entry["kind"] == "INCOME" && entry["paymentStatus"] == "LEDGER"
    "LEDGER_PAYABLE" -> entry["kind"] == "EXPENSE" && entry["paymentStatus"] == "LEDGER"
    "PENDING_RECEIVABLE" -> entry["kind"] == "INCOME" && entry["paymentStatus"] == "PENDING"
    "PENDING_PAYABLE" -> entry["kind"] == "EXPENSE" && entry["paymentStatus"] == "PENDING"
    "CASH_PENDING" -> entry["paymentMethod"] == "CASH" && entry["paymentStatus"] == "PROCESSING"
    "OUTBOUND_BOXES" -> entry["category"] == "DELIVERY"
    "INBOUND_BOXES" -> entry["category"] == "PURCHASE"
    "RETURNED_EMPTY_BOXES", "NET_RETURNED_EMPTY_BOXES" -> entry.num("emptyBoxes") != 0L
    else -> entry["category"] == key || entry["paymentMethod"] == key
}

/** Cursor paging over a list: the cursor is the index of the next item. */
internal fun <T> page(items: List<T>, cursor: String?, size: Int): Pair<List<T>, String> {
    val from = cursor?.toIntOrNull()?.coerceIn(0, items.size) ?: 0
    val to = (from + size).coerceAtMost(items.size)
    return items.subList(from, to) to if (to < items.size) to.toString() else ""
}

private fun BackendStub.historyTask(task: Rec, storeId: String): Rec {
    val (boxes, income, expense) = taskTotals(task)
    return rec("taskKey" to task["taskKey"], "number" to task["taskNumber"], "businessKey" to task["businessProcessKey"],
        "createdAt" to task["createdAt"], "taskType" to task["taskType"], "status" to task["status"],
        "userId" to task["assignedUserId"], "userName" to operatorName(task["assignedUserId"] as String, storeId),
        "startedAt" to task["startedAt"], "stoppedAt" to task["stoppedAt"], "completedAt" to task["completedAt"],
        "boxes" to boxes, "income" to income.yuan(), "expense" to expense.yuan(), "taskNumber" to task["taskNumber"])
}

private fun BackendStub.historyRecords(storeId: String, date: String, tab: String, cursor: String?, snapshotAt: String = now()): Rec {
    val rows = if (tab == "TASKS") emptyList() else entries(storeId) {
        it["date"] == date && (it["category"] in setOf("RETAIL", "SHIPMENT", "OTHER") || it["category"] == "DEPOSIT" && it["kind"] == "INCOME")
    }
    val tasks = if (tab == "TASKS") table("tasks").values.filter {
        it["storeId"] == storeId && (it["createdAt"] as String).let { at -> Instant.parse(at).atZone(zone).toLocalDate().toString() } == date
    } else emptyList()
    val (slice, next) = page(if (tab == "TASKS") tasks else rows, cursor, 50)
    return rec(
        "storeId" to storeId, "date" to date, "today" to today(), "businessTimezone" to TIMEZONE, "snapshotAt" to snapshotAt,
        "tab" to tab, "records" to if (tab == "TASKS") emptyList() else slice.map { entry ->
            (entry as Rec).entryPayload().apply { if (entry["category"] != "DEPOSIT") put("kind", "BUSINESS") }
        },
        "tasks" to if (tab == "TASKS") slice.map { historyTask(it as Rec, storeId) } else emptyList(),
        "total" to if (tab == "TASKS") tasks.size else rows.size, "nextCursor" to next,
    )
}

/** The day's opening (stock and money when its first business process started) or closing point. */
private fun BackendStub.historyPoint(storeId: String, date: String, closing: Boolean): Rec {
    val processes = table("processes").values.filter { it["storeId"] == storeId && dayOf(it["startedAt"] as String) == date }
    if (processes.isEmpty()) return rec("source" to "MISSING")
    if (closing && processes.any { it["status"] == "RUNNING" }) return rec("source" to "RUNNING")
    val process = if (closing) processes.last() else processes.first()
    val at = process[if (closing) "closedAt" else "startedAt"]
    val values = process[if (closing) "closingValues" else "openingValues"] ?: return rec("source" to "MISSING")
    return rec("at" to at, "source" to "CAPTURED", "values" to values)
}

internal fun BackendStub.dayOf(instant: String): String = Instant.parse(instant).atZone(zone).toLocalDate().toString()

/** The history day asked for; a blank date means the business day before today. */
private fun StubCall.historyDate(): String =
    query("date") ?: LocalDate.now(stub.zone).minusDays(1).toString()

internal fun BackendStub.commonRemarks(userId: String, storeId: String): Rec = rec(
    "userId" to userId, "storeId" to storeId,
    "canManage" to (table("stores")[storeId]?.get("ownerUserId") == userId),
    "items" to table("commonRemarks").values.filter {
        it["storeId"] == storeId && (it["scope"] == "shared" || it["userId"] == userId)
    }.map { rec("id" to it["id"], "sourceId" to it["sourceId"], "text" to it["text"], "version" to it["version"]) },
    "legacyRemarks" to ((table("personalSettings")["$userId:$storeId"]?.get("remarks") as List<*>?) ?: emptyList<String>()),
)

internal fun BackendStub.storeRoutes() {
    get("/api/v1/pages/store-home") {
        val values = stub.inventory(storeId)
        val process = stub.runningProcess(storeId)
        val tasks = stub.table("tasks").values.filter { it["storeId"] == storeId }
        val popup = stub.table("popups").values.lastOrNull { it["storeId"] == storeId && it["responses"].let { r -> (r as Map<*, *>)[session.userId] == null } }
        rec(
            "storeId" to storeId, "businessDate" to stub.today(), "setupStatus" to store["setupStatus"],
            "basicSettingsCompleted" to (stub.table("basicSettings")[storeId] != null),
            "storeInventoryCompleted" to stub.table("inventories").values.any { it["storeId"] == storeId },
            "business" to process?.let { rec("id" to it["id"], "processKey" to it["processKey"], "startedAt" to it["startedAt"]) },
            "inventory" to values.inventoryValues(),
            "inProgressTaskCount" to tasks.count { it["status"] == "IN_PROGRESS" },
            "reviewedTaskCount" to tasks.count { it["status"] == "COMPLETED" },
            "pendingAssignmentCount" to stub.table("deliveryTasks").values.count {
                it["storeId"] == storeId && it["status"] == "PENDING" && stub.assignees(storeId, "DELIVERY").none { (u, _) -> u == it["assignedUserId"] }
            },
            "profileChangeCount" to stub.table("profileChanges").values.count { it["storeId"] == storeId && it["status"] == "PENDING" },
            "pendingPaymentCount" to stub.pendingPayments(storeId).size,
            "pendingCollectionCount" to stub.pendingCollections(storeId).size,
            "activities" to stub.activityPage(storeId, null),
            "notifications" to stub.notificationSummary(session.userId, storeId),
            "pendingPopup" to popup?.let { rec("messageKey" to it["messageKey"], "title" to it["title"], "content" to it["content"]) },
            "pendingEmployeeHandoverCount" to stub.table("receipts").values.count {
                it["storeId"] == storeId && it["handoverStatus"] == "PENDING"
            },
            "publicAssistance" to stub.currentAssistance(storeId),
        )
    }
    get("/api/v1/pages/store-home/activities") { stub.activityPage(storeId, query("cursor")) }
    post("/api/v1/store/popup-messages/{messageKey}/response") {
        val popup = stub.table("popups")[param("messageKey")]?.takeIf { it["storeId"] == storeId }
            ?: throw StubError(404, "POPUP_MESSAGE_NOT_FOUND", "消息不存在")
        @Suppress("UNCHECKED_CAST")
        (popup["responses"] as MutableMap<String, Any?>)[session.userId] = rec("action" to str("action"), "at" to stub.now())
        rec("messageKey" to popup["messageKey"], "storeId" to storeId, "title" to popup["title"], "content" to popup["content"],
            "recipientCount" to popup["recipientCount"], "responseStatus" to str("action"),
            "respondedAt" to stub.now(), "createdAt" to popup["createdAt"])
    }
    get("/api/v1/store/business-processes/current") {
        JsonObject(mapOf("businessProcess" to toJson(stub.runningProcess(storeId)?.let { stub.processDetails(it) }))) // the app reads an explicit null
    }
    post("/api/v1/store/business-processes/start") {
        stub.runningProcess(storeId)?.let { throw StubError(409, "BUSINESS_PROCESS_ALREADY_RUNNING", "已在营业中") }
        val id = stub.nextId()
        val process = rec(
            "id" to id, "processKey" to stub.newKey(), "storeId" to storeId, "startedByUserId" to session.userId,
            "clientRequestId" to str("clientRequestId"), "status" to "RUNNING", "startedAt" to stub.now(),
            "openingValues" to stub.inventory(storeId).inventoryValues(),
        )
        stub.table("processes")[id] = process
        stub.realtime.publish(storeId, "business.changed", rec("resourceType" to "BUSINESS", "resourceKey" to process["processKey"]))
        stub.processPayload(process)
    }
    get("/api/v1/store/business-processes/{key}/closing-preview") {
        val process = stub.processByKey(storeId, param("key"))
        val check = stub.closingCheck(storeId)
        rec("process" to stub.processPayload(process), "check" to check,
            "currentInventory" to stub.inventory(storeId).inventoryValues(), "checkVersion" to checkVersionOf(check))
    }
    post("/api/v1/store/business-processes/{key}/close") {
        val process = stub.processByKey(storeId, param("key"))
        if (process["status"] != "RUNNING") throw StubError(409, "BUSINESS_PROCESS_NOT_FOUND", "营业已结束")
        val check = stub.closingCheck(storeId)
        val expected = optStr("checkVersion").orEmpty()
        if (expected.isNotEmpty() && expected != checkVersionOf(check)) {
            throw StubError(409, "STORE_ACTIVITY_CHANGED", "店铺状态已变化，请重新确认")
        }
        @Suppress("UNCHECKED_CAST")
        val running = (check["runningTasks"] as List<Rec>).map { it["taskKey"] }
        val confirmed = list("confirmedRunningTaskKeys")
        if (!confirmed.containsAll(running)) {
            throw StubError(409, "BUSINESS_PROCESS_HAS_OPEN_TASKS", "还有进行中的任务", mapOf("openTaskCount" to running.size))
        }
        process["status"] = "CLOSED"
        process["closedByUserId"] = session.userId
        process["closedAt"] = stub.now()
        process["closingRemark"] = optStr("closingRemark").orEmpty()
        process["closingValues"] = stub.inventory(storeId).inventoryValues()
        stub.realtime.publish(storeId, "business.closed", rec("resourceType" to "BUSINESS", "resourceKey" to process["processKey"]))
        stub.processPayload(process)
    }
    get("/api/v1/store/business-processes/{key}") { stub.processDetails(stub.processByKey(storeId, param("key"))) }
    get("/api/v1/store/business-processes/{key}/statistics") { stub.statistics(storeId, stub.processByKey(storeId, param("key"))) }
    get("/api/v1/store/business-processes/{key}/statistics/records") {
        val process = stub.processByKey(storeId, param("key"))
        // STORE_BUSINESS: the counter's business records only (retail, shipments, other money, deposits taken).
        val storeBusiness = query("templateId") == "STORE_BUSINESS"
        val rows = stub.entries(storeId) {
            (!storeBusiness || it["category"] in setOf("RETAIL", "SHIPMENT", "OTHER") && it["taskKey"] == "" ||
                it["category"] == "DEPOSIT" && it["kind"] == "INCOME") &&
            it["businessKey"] == process["processKey"] &&
                matches(it, query("category") ?: "") && matches(it, query("kind") ?: "") &&
                (query("userId") == null || it["assignedUserId"] == query("userId") || it["operatorUserId"] == query("userId")) &&
                (query("taskKey") == null || it["taskKey"] == query("taskKey"))
        }.reversed()
        val (slice, next) = page(rows, query("cursor"), 50)
        stub.statistics(storeId, process).filterKeys { it !in setOf("summary", "categories", "processes", "warnings") }
            .toMutableMap().apply {
                put("records", slice.map { entry ->
                    entry.entryPayload().apply { if (storeBusiness && entry["category"] != "DEPOSIT") put("kind", "BUSINESS") }
                }); put("nextCursor", next); put("total", rows.size)
            }
    }
    get("/api/v1/store/business-processes/{key}/purchase-process") {
        val process = stub.processByKey(storeId, param("key"))
        val runs = stub.table("tasks").values.filter { it["businessProcessKey"] == process["processKey"] && it["taskType"] == "PURCHASE" }
        stub.childProcess(runs.lastOrNull { it["assignedUserId"] == session.userId } ?: runs.lastOrNull()
            ?: throw StubError(404, "TASK_NOT_FOUND", "本次营业还没有进货任务"))
    }
    get("/api/v1/store/delivery-processes/{key}") { stub.childProcess(stub.taskByChildKey(storeId, param("key"))) }
    get("/api/v1/store/completed-processes") {
        rec("storeId" to storeId, "businessDate" to stub.today(), "businessTimezone" to TIMEZONE,
            "processes" to stub.table("tasks").values.filter {
                it["storeId"] == storeId && it["status"] == "COMPLETED" && (it["completedAt"] as String?)?.let(stub::dayOf) == stub.today()
            }.sortedByDescending { it["completedAt"] as String }.map { stub.completedSummary(it) })
    }
    get("/api/v1/store/completed-processes/{taskKey}/ledger") {
        val task = stub.taskByKey(storeId, param("taskKey"))
        rec("storeId" to storeId, "businessTimezone" to TIMEZONE, "process" to stub.completedSummary(task),
            "entries" to stub.ledgerEntries(task), "deliveryPreparation" to stub.deliveryPreparation(task))
    }
    get("/api/v1/store/business-history") {
        val date = historyDate()
        val tab = query("tab") ?: "STORE"
        val snapshotAt = stub.now()
        val processes = stub.table("processes").values.filter {
            it["storeId"] == storeId && Instant.parse(it["startedAt"] as String).atZone(stub.zone).toLocalDate().toString() == date
        }
        rec(
            "overview" to rec(
                "storeId" to storeId, "date" to date, "today" to stub.today(), "businessTimezone" to TIMEZONE,
                "snapshotAt" to snapshotAt, "processCount" to processes.size,
                "unclosedCount" to processes.count { it["status"] == "RUNNING" },
                "opening" to stub.historyPoint(storeId, date, closing = false),
                "closing" to stub.historyPoint(storeId, date, closing = true),
                "remarks" to processes.filter { !(it["closingRemark"] as String?).isNullOrBlank() }
                    .map { rec("at" to it["closedAt"], "remark" to it["closingRemark"]) },
                "employees" to stub.table("employees").values.filter { e ->
                    e["storeId"] == storeId && (e["attendance"] as Map<*, *>?)?.get(date) != null
                }.map { e ->
                    val day = (e["attendance"] as Map<*, *>)[date] as Map<*, *>
                    rec("id" to e["id"], "name" to e["name"], "roles" to if (day["worked"] == true) "出勤" else "休息",
                        "remark" to (day["remark"] ?: ""))
                },
            ),
            "page" to stub.historyRecords(storeId, date, tab, null, snapshotAt),
        )
    }
    get("/api/v1/store/business-history/records") {
        stub.historyRecords(storeId, historyDate(), query("tab") ?: "STORE", query("cursor"))
    }
    get("/api/v1/store/inventory") {
        val customers = stub.table("customers").values.filter { it["storeId"] == storeId && it["status"] == "ACTIVE" }
        rec("storeId" to storeId,
            "values" to stub.table("inventories").values.lastOrNull { it["storeId"] == storeId }?.inventoryValues(),
            "customerStatistics" to rec(
                "totalDebt" to sum(customers.map { it.dec("amountBalance") }.filter { it.signum() > 0 }).yuan(),
                "emptyBoxes" to customers.sumOf { it.num("emptyBoxBalance") }.toString(),
            ))
    }
    post("/api/v1/store/inventory") {
        val last = stub.inventory(storeId)
        val id = stub.nextId()
        val next = rec(
            "id" to id, "storeId" to storeId, "recordedByUserId" to session.userId, "clientRequestId" to str("clientRequestId"),
            "currentBoxes" to long("currentBoxes"), "currentLooseItems" to str("currentLooseItems"),
            "currentEmptyBoxes" to long("currentEmptyBoxes"), "remark" to optStr("remark").orEmpty(),
            "recordedAt" to stub.now(), "source" to "STOCKTAKING",
        )
        FUNDS.forEach { next[it] = money(it).yuan() }
        next["fundVersion"] = last.num("fundVersion") + if (FUNDS.any { last.dec(it).compareTo(money(it)) != 0 }) 1 else 0
        stub.table("inventories")[id] = next
        stub.realtime.publish(storeId, "store.inventory.changed", rec("resourceType" to "INVENTORY", "resourceKey" to id))
        next.inventoryPayload()
    }
    get("/api/v1/store/inventory/history") {
        val limit = query("limit")?.toIntOrNull() ?: 20
        val rows = stub.table("inventories").values.filter {
            it["storeId"] == storeId && (query("excludeFundTransfers") != "true" || it["source"] != "FUND_TRANSFER")
        }.reversed()
        val after = query("cursorId")
        val from = after?.let { id -> rows.indexOfFirst { it["id"] == id } + 1 } ?: 0
        val slice = rows.drop(from).take(limit)
        rec("records" to slice.map { it.inventoryPayload() },
            "nextCursor" to slice.lastOrNull()?.takeIf { from + limit < rows.size }?.let {
                rec("recordedAt" to it["recordedAt"], "id" to it["id"])
            })
    }
    get("/api/v1/store/daily-prices/today") {
        val today = stub.today()
        val latest = stub.table("prices").values.lastOrNull { it["storeId"] == storeId && (it["priceDate"] as String) <= today }
        rec("price" to latest?.let { LinkedHashMap(it).apply { put("priceDate", today) } }, "effectiveDate" to today, "sourcePriceDate" to latest?.get("priceDate"),
            "inherited" to (latest != null && latest["priceDate"] != today))
    }
    post("/api/v1/store/daily-prices") {
        val prices = listOf("purchasePrice", "deliveryPrice", "retailPrice").associateWith { money(it) }
        if (prices.values.any { it.signum() < 0 }) throw invalid("price")
        val id = stub.nextId()
        rec("id" to id, "storeId" to storeId, "setByUserId" to session.userId, "clientRequestId" to str("clientRequestId"),
            "priceDate" to stub.today(), "businessTimezone" to TIMEZONE, "setAt" to stub.now())
            .apply { prices.forEach { (k, v) -> put(k, v.yuan()) } }
            .also {
                stub.table("prices").entries.removeIf { (_, p) -> p["storeId"] == storeId && p["priceDate"] == stub.today() }
                stub.table("prices")[id] = it
                stub.realtime.publish(storeId, "store.price.changed", rec("resourceType" to "PRICE", "resourceKey" to id))
            }
    }
    put("/api/v1/store/basic-settings") {
        val weight = money("boxWeightKg")
        if (weight.signum() <= 0) throw invalid("boxWeightKg")
        rec("storeId" to storeId, "boxWeightKg" to weight.stripTrailingZeros().toPlainString(),
            "updatedByUserId" to session.userId, "updatedAt" to stub.now()).also { stub.table("basicSettings")[storeId] = it }
    }
    put("/api/v1/store/information-templates") {
        // The two message texts the client fills in; each save must name the version it was read at.
        requireOwner()
        if (str("storeId") != storeId) throw invalid("storeId")
        val current = stub.table("informationTemplates")[storeId] ?: rec("version" to 0L)
        checkVersion(current, long("version"))
        val texts = listOf("pendingCollection", "customerLedger").associateWith { str(it) }
        if (texts.values.any { it.isBlank() || it.codePointCount(0, it.length) > 4000 }) throw invalid("template")
        rec("version" to current.num("version") + 1).apply { putAll(texts) }
            .also { stub.table("informationTemplates")[storeId] = it }
    }
    get("/api/v1/store/daily-balance") {
        // The counter's own records of today: retail, shipments still to be paid, other income and expense, transfers.
        val rows = stub.entries(storeId) { it["date"] == stub.today() && it["taskKey"] == "" &&
            (it["category"] in setOf("RETAIL", "OTHER") || it["category"] == "SHIPMENT" && it["paymentStatus"] == "PENDING") }
        fun total(category: String, kind: String) = sum(rows.filter { it["category"] == category && it["kind"] == kind }.map { it.dec("amount") })
        val retail = total("RETAIL", "INCOME")
        val otherIncome = total("OTHER", "INCOME")
        val expense = total("OTHER", "EXPENSE")
        val transfers = stub.table("fundTransfers").values.filter { it["storeId"] == storeId && it["date"] == stub.today() }
        rec("storeId" to storeId, "businessDate" to stub.today(), "businessTimezone" to TIMEZONE,
            "summary" to rec(
                "retailIncome" to retail.yuan(),
                "shipmentReceivable" to sum(rows.filter { it["category"] == "SHIPMENT" }.map { it.dec("amount") }).yuan(),
                "otherIncome" to otherIncome.yuan(), "expense" to expense.yuan(),
                "storeIncomeTotal" to (retail + otherIncome).yuan(), "storeExpenseTotal" to expense.yuan(),
            ),
            "records" to rows.map {
                val kind = when (it["category"]) { "OTHER" -> it["kind"]; else -> it["category"] }
                rec("id" to it["seq"], "kind" to kind, "subject" to if (kind == "RETAIL") "" else it["subject"],
                    "quantity" to when (kind) { "RETAIL" -> it["kilograms"]; "SHIPMENT" -> it.num("boxes").toString(); else -> "" },
                    "unitPrice" to if (kind in setOf("RETAIL", "SHIPMENT")) it["unitPrice"] else "", "amount" to it["amount"],
                    "openedBoxes" to if (kind == "RETAIL") it.num("boxes") else 0L,
                    "paymentMethodName" to methodName(it["paymentMethod"] as String?).ifEmpty { "其他" },
                    "status" to when (kind) { "RETAIL" -> "RECEIVED"; "SHIPMENT" -> "PENDING"; "INCOME" -> "RECORDED"; else -> "PAID" },
                    "operatorName" to it["operatorName"], "remark" to it["remark"], "occurredAt" to it["occurredAt"])
            } + transfers.map {
                rec("id" to it["id"], "kind" to "TRANSFER", "subject" to "资金调拨", "quantity" to "", "unitPrice" to "",
                    "amount" to it["amount"], "openedBoxes" to 0, "paymentMethodName" to methodName(it["from"] as String?).ifEmpty { "其他" },
                    "status" to "TRANSFERRED", "operatorName" to stub.operatorName(it["userId"] as String, storeId),
                    "remark" to it["remark"], "occurredAt" to it["recordedAt"], "transferFrom" to it["from"], "transferTo" to it["to"])
            })
    }
    get("/api/v1/store/fund-transfers/context") {
        val values = stub.inventory(storeId)
        rec("storeId" to storeId, "version" to values.num("fundVersion"),
            "cashBalance" to values.dec("cashBalance").yuan(), "wechatBalance" to values.dec("wechatBalance").yuan(),
            "alipayBalance" to values.dec("alipayBalance").yuan(), "otherBalance" to values.dec("otherBalance").yuan(),
            "records" to stub.table("fundTransfers").values.filter { it["storeId"] == storeId && it["date"] == stub.today() }
                .map { it.filterKeys { k -> k !in setOf("userId", "date") } },
            "businessDate" to stub.today(), "businessTimezone" to TIMEZONE)
    }
    post("/api/v1/store/fund-transfers") {
        if (str("expectedStoreId") != storeId || str("expectedAccountId") != session.userId) {
            throw StubError(409, "STORE_ACTIVITY_CHANGED", "当前店铺或账号已切换")
        }
        val values = stub.inventory(storeId)
        if (long("expectedFundVersion") != values.num("fundVersion")) throw StubError(409, "VERSION_CONFLICT", "资金已变化，请刷新后重试")
        val from = fundOf(str("from")) ?: FUNDS.firstOrNull { it.startsWith(str("from").lowercase()) } ?: throw invalid("from")
        val to = fundOf(str("to")) ?: FUNDS.firstOrNull { it.startsWith(str("to").lowercase()) } ?: throw invalid("to")
        val amount = money("amount")
        if (from == to || amount.signum() <= 0) throw invalid("amount")
        if (values.dec(from) < amount) {
            throw StubError(409, "FUND_BALANCE_INSUFFICIENT", "余额不足", mapOf("requiredAmount" to amount.yuan(), "availableAmount" to values.dec(from).yuan()))
        }
        val inventory = stub.moveInventory(storeId, session.userId, str("clientRequestId"), "FUND_TRANSFER",
            optStr("remark").orEmpty(), funds = mapOf(from to amount.negate(), to to amount))
        val id = stub.nextId()
        rec("id" to id, "storeId" to storeId, "clientRequestId" to str("clientRequestId"), "from" to str("from"),
            "to" to str("to"), "amount" to amount.yuan(), "remark" to optStr("remark").orEmpty(), "recordedAt" to stub.now(),
            "fundVersion" to inventory.num("fundVersion"), "inventory" to inventory.inventoryPayload(),
            "userId" to session.userId, "date" to stub.today())
            .also { stub.table("fundTransfers")[id] = it }
            .filterKeys { it !in setOf("userId", "date") }
    }
    post("/api/v1/store/temporary-balances") {
        if (optStr("expectedStoreId")?.ifEmpty { null }?.let { it != storeId } == true) {
            throw StubError(409, "STORE_ACTIVITY_CHANGED", "当前店铺已切换")
        }
        val process = requireRunningProcess()
        val type = str("type")
        val amount = money("amount")
        if (amount.signum() <= 0 || type !in setOf("INCOME", "EXPENSE")) throw invalid("amount")
        val methodType = optStr("paymentMethodType") ?: "CASH"
        val fund = fundOf(methodType) ?: "cashBalance"
        val before = stub.inventory(storeId)
        val delta = if (type == "INCOME") amount else amount.negate()
        if (before.dec(fund) + delta < BigDecimal.ZERO) {
            throw StubError(409, "FUND_BALANCE_INSUFFICIENT", "余额不足", mapOf("requiredAmount" to amount.yuan(), "availableAmount" to before.dec(fund).yuan()))
        }
        val after = stub.moveInventory(storeId, session.userId, str("clientRequestId"), "TEMPORARY_BALANCE",
            optStr("remark").orEmpty(), funds = mapOf(fund to delta))
        stub.entry(storeId, session.userId, "OTHER", type, str("purpose"), amount, methodType, "SUCCEEDED",
            remark = optStr("remark").orEmpty())
        val id = stub.nextId()
        rec("id" to id, "storeId" to storeId, "businessProcessId" to process["id"], "createdByUserId" to session.userId,
            "clientRequestId" to str("clientRequestId"), "type" to type, "purpose" to str("purpose"), "amount" to amount.yuan(),
            "remark" to optStr("remark").orEmpty(), "paymentMethodName" to methodName(methodType),
            "cashBalanceBefore" to before.dec("cashBalance").yuan(), "cashBalanceAfter" to after.dec("cashBalance").yuan(),
            "fundVersionBefore" to before.num("fundVersion"), "fundVersionAfter" to after.num("fundVersion"),
            "inventory" to after.inventoryPayload(), "createdAt" to stub.now(), "paymentMethodType" to methodType,
            "fundBalanceBefore" to before.dec(fund).yuan(), "fundBalanceAfter" to after.dec(fund).yuan())
            .also { stub.table("temporaryBalances")[id] = it }
    }
    post("/api/v1/store/retail-records") {
        val process = requireRunningProcess()
        val price = stub.table("prices").values.lastOrNull { it["storeId"] == storeId }
            ?: throw StubError(409, "DAILY_PRICE_REQUIRED", "请先设置今日价格")
        if (price.dec("retailPrice").compareTo(money("expectedRetailPrice")) != 0) throw StubError(409, "DAILY_PRICE_CHANGED", "零售价已变化，请刷新")
        val kilograms = money("quantityKg")
        val automatic = kilograms * price.dec("retailPrice")
        val receivable = money("receivableAmount")
        val method = stub.paymentMethod(storeId, str("paymentMethodKey"))
        val weight = stub.table("basicSettings")[storeId]?.dec("boxWeightKg") ?: BigDecimal.ONE
        val opened = long("openedBoxes")
        val looseDelta = weight * BigDecimal(opened) - kilograms
        val inventory = stub.moveInventory(storeId, session.userId, str("clientRequestId"), "RETAIL", "零售",
            boxes = -opened, looseItems = looseDelta,
            funds = fundOf(method["type"] as String)?.let { mapOf(it to receivable) } ?: emptyMap())
        stub.entry(storeId, session.userId, "RETAIL", "INCOME", "零售 ${kilograms.stripTrailingZeros().toPlainString()} 公斤",
            receivable, method["type"] as String, "SUCCEEDED", kilograms = kilograms, boxes = opened,
            extra = mapOf("unitPrice" to price.dec("retailPrice").yuan()))
        val id = stub.nextId()
        rec("id" to id, "storeId" to storeId, "businessProcessId" to process["id"], "recordedByUserId" to session.userId,
            "clientRequestId" to str("clientRequestId"), "quantityKg" to kilograms.stripTrailingZeros().toPlainString(),
            "retailUnitPrice" to price.dec("retailPrice").yuan(), "automaticReceivableAmount" to automatic.yuan(),
            "receivableAmount" to receivable.yuan(), "paymentMethodKey" to method["key"], "paymentMethodType" to method["type"],
            "paymentMethodName" to method["name"], "openedBoxes" to opened, "boxWeightKg" to weight.stripTrailingZeros().toPlainString(),
            "inventory" to inventory.inventoryPayload(), "createdAt" to stub.now())
    }
    get("/api/v1/store/operating-losses/context") {
        val values = stub.inventory(storeId)
        val date = query("date") ?: stub.today()
        val rows = stub.table("operatingLosses").values.filter {
            it["storeId"] == storeId && Instant.parse(it["recordedAt"] as String).atZone(stub.zone).toLocalDate().toString() == date
        }.reversed()
        val (slice, next) = page(rows, query("cursor"), 20)
        rec("storeId" to storeId, "accountId" to session.userId, "inventoryId" to values["id"],
            "fundVersion" to values.num("fundVersion"),
            "values" to values.inventoryValues().mapValues { it.value.toString() },
            "businessDate" to stub.today(), "businessTimezone" to TIMEZONE, "records" to slice, "nextCursor" to next,
            "total" to rows.size)
    }
    post("/api/v1/store/operating-losses") {
        if (str("expectedStoreId") != storeId || str("expectedAccountId") != session.userId) {
            throw StubError(409, "STORE_ACTIVITY_CHANGED", "当前店铺或账号已切换")
        }
        val values = stub.inventory(storeId)
        if (str("expectedInventoryId") != values["id"] || long("expectedFundVersion") != values.num("fundVersion")) {
            throw StubError(409, "OPERATIONAL_PAGE_CHANGED", "库存已变化，请刷新后重试")
        }
        val type = str("type")
        val quantity = money("quantity")
        val fund = if (type == "FUND") fundOf(optStr("fundCategory")) ?: throw invalid("fundCategory") else null
        val field = when (type) {
            "BOXES" -> "currentBoxes"
            "EMPTY_BOXES" -> "currentEmptyBoxes"
            "LOOSE_ITEMS" -> "currentLooseItems"
            "FUND" -> fund!!
            else -> throw invalid("type")
        }
        val reversal = optStr("reversalOf")?.ifEmpty { null }?.let { stub.table("operatingLosses")[it] }
        val sign = if (reversal != null) BigDecimal.ONE else BigDecimal.ONE.negate()
        if (reversal == null && values.dec(field) < quantity) throw StubError(409, "INVENTORY_INSUFFICIENT", "库存不足")
        val after = stub.moveInventory(storeId, session.userId, str("clientRequestId"), "OPERATING_LOSS", str("reason"),
            boxes = if (field == "currentBoxes") (quantity * sign).toLong() else 0,
            emptyBoxes = if (field == "currentEmptyBoxes") (quantity * sign).toLong() else 0,
            looseItems = if (field == "currentLooseItems") quantity * sign else BigDecimal.ZERO,
            funds = fund?.let { mapOf(it to quantity * sign) } ?: emptyMap())
        val id = stub.nextId()
        reversal?.set("reversedBy", id)
        rec("id" to id, "storeId" to storeId, "clientRequestId" to str("clientRequestId"), "type" to type,
            "quantity" to quantity.stripTrailingZeros().toPlainString(), "fundCategory" to optStr("fundCategory").orEmpty(),
            "reason" to str("reason"), "referenceAmount" to optStr("referenceAmount").orEmpty(),
            "remark" to optStr("remark").orEmpty(), "occurredAt" to str("occurredAt"), "recordedAt" to stub.now(),
            "beforeValue" to values[field].toString(), "afterValue" to after[field].toString(),
            "evidenceFileKey" to optStr("evidenceFileKey").orEmpty(), "reversedBy" to "",
            "operatorName" to stub.operatorName(session.userId, storeId))
            .also { stub.table("operatingLosses")[id] = it }
    }
    get("/api/v1/store/today-customers") {
        val kind = query("kind") ?: "ALL"
        val rows = stub.entries(storeId) {
            it["date"] == stub.today() && it["customerId"] != null && it["category"] in setOf("DELIVERY", "PURCHASE", "SHIPMENT")
        }
        val chosen = rows.filter { kind == "ALL" || it["category"] == kind || (kind == "DELIVERY" && it["category"] == "SHIPMENT") }
        val (slice, next) = page(chosen.reversed(), query("cursor"), 30)
        rec("storeId" to storeId, "businessDate" to stub.today(), "businessTimezone" to TIMEZONE, "kind" to kind,
            "deliveryCount" to rows.count { it["category"] != "PURCHASE" }, "purchaseCount" to rows.count { it["category"] == "PURCHASE" },
            "customerCount" to rows.map { it["customerId"] }.distinct().size,
            "records" to slice.map {
                rec("id" to (if (it["category"] == "PURCHASE") "P:" else "D:") + it["seq"], "kind" to if (it["category"] == "PURCHASE") "PURCHASE" else "DELIVERY", "customerId" to it["customerId"], "customerName" to it["customerName"],
                    "operatorName" to it["operatorName"], "boxes" to it.num("boxes"), "emptyBoxes" to it.num("emptyBoxes"),
                    "amount" to it["amount"], "completedAt" to it["occurredAt"])
            }, "nextCursor" to next)
    }
    get("/api/v1/store/realtime-snapshot") {
        val key = query("businessProcessKey")
        val process = if (key.isNullOrEmpty()) requireRunningProcess() else stub.processByKey(storeId, key)
        rec("businessProcess" to stub.processPayload(process),
            "tasks" to stub.table("tasks").values.filter {
                it["businessProcessKey"] == process["processKey"] && it["assignedUserId"] == session.userId
            }.map { stub.taskPayload(it) },
            "notifications" to stub.userNotifications(session.userId, storeId)
                .filter { it["dismissedAt"] == null && it["businessProcessKey"] == process["processKey"] },
            "lastEventId" to stub.realtime.lastEventId(storeId))
    }
    get("/api/v1/store/day") {
        val process = stub.runningProcess(storeId)
        rec("storeId" to storeId, "businessDate" to stub.today(), "businessTimezone" to TIMEZONE,
            "businessProcessKey" to process?.get("processKey"), "completed" to (query("completed") == "true"))
    }
    get("/api/v1/store/customers/{customerId}/information-values") {
        val customer = stub.customer(storeId, param("customerId"))
        val values = linkedMapOf(
            "客户名称" to customer["name"] as String, "联系人" to customer["contactName"] as String,
            "联系电话" to customer["contactPhone"] as String, "地址" to customer["address"] as String,
            "欠款" to customer.dec("amountBalance").yuan(), "空箱" to customer.num("emptyBoxBalance").toString(),
            "押金" to customer.dec("depositBalance").yuan(), "店铺" to store["name"] as String,
            "店铺电话" to store["contactPhone"] as String,
        ).filterValues { it.isNotEmpty() }.toMutableMap()
        val sourceKey = query("sourceKey")
        val collection = sourceKey?.let { key -> stub.collectionsOf(key).lastOrNull() }
        // A collection card carries its collection's version; other sources their own.
        val version = sourceKey?.let { key -> collection?.num("version") ?: stub.table("deliveryTasks")[key]?.num("version") ?: stub.table("shipments")[key]?.num("version") }
        // The ledger template's totals: the customer's book, plus what still waits as pending collections.
        val waiting = stub.pendingCollections(storeId).filter { it["customerId"] == customer["id"] }
        val waitingEmpties = waiting.sumOf { if (it["emptyBoxHandling"] == null) it.num("emptyBoxDifference") else 0L }
        values += linkedMapOf("货款总额(含应收)" to (customer.dec("amountBalance") + sum(waiting.map { it.dec("amount") })).yuan(),
            "空箱总额(含应收)" to (customer.num("emptyBoxBalance") + waitingEmpties).toString(),
            "货款总额(不含应收)" to customer.dec("amountBalance").yuan(), "空箱总额(不含应收)" to customer.num("emptyBoxBalance").toString(),
            "押金余额" to customer.dec("depositBalance").yuan())
        // The pending template's values of this collection.
        collection?.let { c ->
            val empties = if (c["emptyBoxHandling"] == null) c.num("emptyBoxDifference") else 0L
            values += linkedMapOf("今日单价" to c.dec("originalUnitPrice").yuan(), "今日合计金额" to c.dec("amount").yuan(),
                "送货箱数" to c.num("deliveredBoxes").toString(), "今日回箱" to c.num("returnedEmptyBoxes").toString(),
                "总共欠款(含本次)" to (customer.dec("amountBalance") + c.dec("amount")).yuan(),
                "总计空箱(含本次)" to (customer.num("emptyBoxBalance") + empties).toString(),
                "账本欠款(不含本次)" to customer.dec("amountBalance").yuan(), "账本空箱(不含本次)" to customer.num("emptyBoxBalance").toString(),
                "备注信息" to (c["completionRemark"] as String?).orEmpty())
        }
        rec("id" to customer["id"], "storeId" to storeId, "informationValues" to values,
            "informationContext" to query("sourceType")?.let {
                rec("sourceType" to it, "sourceKey" to sourceKey.orEmpty(), "sourceVersion" to (version ?: 0L),
                    "amountModified" to (collection != null && collection.dec("amount").compareTo(collection.dec("originalAmount")) != 0),
                    "snapshotToken" to hash(toJson(values).toString() + it + sourceKey + version + collection?.get("amount")))
            })
    }
    get("/api/v1/store/common-remarks") { stub.commonRemarks(session.userId, storeId) }
    route("POST", "/api/v1/store/common-remarks/{scope}") { mutateRemark(null) }
    route("PUT", "/api/v1/store/common-remarks/{scope}/{targetId}") { mutateRemark(param("targetId")) }
    route("DELETE", "/api/v1/store/common-remarks/{scope}/{targetId}") { mutateRemark(param("targetId")) }
    put("/api/v1/session/common-settings") {
        if (str("expectedAccountId") != session.userId) throw StubError(409, "STORE_ACTIVITY_CHANGED", "账号已切换")
        val key = "${session.userId}:$storeId"
        val current = stub.table("personalSettings")[key]
        if (long("version") != (current?.num("version") ?: 0L)) throw StubError(409, "VERSION_CONFLICT", "设置已被修改，请刷新后重试")
        rec("version" to (current?.num("version") ?: 0L) + 1, "remarks" to body["remarks"],
            "useBuiltInKeyboard" to (bool("useBuiltInKeyboard") ?: true),
            "deliveryCollectionPreferences" to (body["deliveryCollectionPreferences"] ?: rec()))
            .also { stub.table("personalSettings")[key] = it }
    }
}

private fun StubCall.mutateRemark(targetId: String?): Rec {
    if (str("expectedUserId") != session.userId || str("expectedStoreId") != storeId) {
        throw StubError(409, "STORE_ACTIVITY_CHANGED", "当前店铺或账号已切换")
    }
    val scope = param("scope")
    if (scope !in setOf("shared", "personal")) throw invalid("scope")
    if (scope == "shared") requireOwner()
    val remarks = stub.table("commonRemarks")
    when (method) {
        "POST" -> {
            val text = str("text").trim().ifEmpty { throw invalid("text") }
            val id = stub.nextId()
            remarks[id] = rec("id" to id, "storeId" to storeId, "userId" to session.userId, "scope" to scope,
                "text" to text, "version" to 1L)
        }
        else -> {
            val remark = remarks[targetId]?.takeIf { it["storeId"] == storeId && it["scope"] == scope &&
                (scope == "shared" || it["userId"] == session.userId) } ?: throw StubError(404, "REMARK_NOT_FOUND", "常用备注不存在")
            checkVersion(remark, optLong("version"))
            if (method == "DELETE") remarks.remove(targetId) else {
                remark["text"] = str("text").trim().ifEmpty { throw invalid("text") }
                remark.bump()
            }
        }
    }
    return stub.commonRemarks(session.userId, storeId)
}

internal fun BackendStub.activityPage(storeId: String, cursor: String?): Rec {
    val tasks = table("tasks").values.filter { it["storeId"] == storeId && it["status"] in setOf("IN_PROGRESS", "PENDING_REVIEW") }
        .reversed()
    val (slice, next) = page(tasks, cursor, 20)
    return rec("items" to slice.map {
        rec("taskKey" to it["taskKey"], "taskType" to it["taskType"], "status" to it["status"],
            "assignedEmployeeName" to operatorName(it["assignedUserId"] as String, storeId),
            "activityProgress" to it.num("progress").coerceIn(0, 100), "activityStage" to activityStage(it))
    }, "nextCursor" to next.ifEmpty { null })
}

/** A run's ledger as the store reviews it: its deliveries or purchases, and the money it took in or paid out, newest first. */
internal fun BackendStub.ledgerEntries(task: Rec): List<Rec> =
    entries(task["storeId"] as String) { it["taskKey"] == task["taskKey"] }.reversed().map {
        val primary = it["category"] == task["taskType"]
        val type = if (primary) it["category"] else it["kind"]
        val status = when {
            type == "INCOME" -> "RECORDED"
            type == "EXPENSE" -> "PAID"
            it["paymentStatus"] in setOf("SUCCEEDED", "SETTLED", "PAID") -> "SETTLED"
            it["paymentStatus"] == "LEDGER" -> "LEDGER"
            it.dec("amount").signum() == 0 -> if (type == "PURCHASE") "NONE" else "SETTLED"
            else -> "PENDING"
        }
        rec("entryKey" to it["id"], "entryType" to type, "subject" to it["subject"],
            "primaryQuantity" to if (primary) it.num("boxes") else 0L, "secondaryQuantity" to if (primary) it.num("emptyBoxes") else 0L,
            "unitPrice" to if (type == "PURCHASE") it["unitPrice"] else "", "amount" to it["amount"], "settlementAmount" to it["amount"],
            "paymentMethodName" to methodName(it["paymentMethod"] as String?).ifEmpty { "其他" }, "paymentStatus" to status,
            "operatorName" to it["operatorName"], "remark" to it["remark"],
            "emptyBoxDifference" to if (type == "DELIVERY") it["emptyBoxDifference"] else 0L,
            "amountDifference" to if (type == "DELIVERY") it["amountDifference"] else "0.00",
            "emptyBoxHandling" to if (type == "DELIVERY") (it["emptyBoxHandling"] as String?)?.ifEmpty { null } else null,
            "emptyBoxRemark" to if (type == "DELIVERY") it["emptyBoxRemark"] else "",
            "amountHandling" to if (type == "DELIVERY") (it["amountHandling"] as String?)?.ifEmpty { null } else null,
            "amountRemark" to if (type == "DELIVERY") it["amountRemark"] else "",
            "occurredAt" to it["occurredAt"])
    }

/** The summary of a completed run, summed from the same ledger the store reviews. */
internal fun BackendStub.completedSummary(task: Rec): Rec {
    val storeId = task["storeId"] as String
    val rows = ledgerEntries(task)
    fun total(vararg types: String) = sum(rows.filter { it["entryType"] in types }.map { it.dec("amount") })
    val primary = rows.filter { it["entryType"] == task["taskType"] }
    return rec("taskKey" to task["taskKey"], "processKey" to task["childProcessKey"], "taskType" to task["taskType"],
        "assignedEmployeeName" to operatorName(task["assignedUserId"] as String, storeId), "startedAt" to task["startedAt"],
        "completedAt" to (task["completedAt"] ?: task["updatedAt"]), "ledgerEntryCount" to rows.size,
        "businessBoxCount" to primary.sumOf { it.num("primaryQuantity") }, "completedCustomerCount" to primary.size,
        "incomeAmount" to total("DELIVERY", "INCOME").yuan(), "expenseAmount" to total("PURCHASE", "EXPENSE").yuan(),
        "temporaryExpenseAmount" to total("EXPENSE").yuan(),
        "initialEmptyBoxes" to task.num("initial_carriedEmptyBoxes"),
        "initialCashAmount" to (task.dec("initial_carriedCashAmount") + task.dec("initial_carriedChangeAmount")).yuan())
}

internal fun methodName(type: String?): String = when (type) {
    "CASH" -> "现金"
    "WECHAT" -> "微信"
    "ALIPAY" -> "支付宝"
    "LEDGER" -> "记账"
    "DEPOSIT" -> "押金"
    "BANK_TRANSFER" -> "银行转账"
    null, "" -> ""
    else -> "其他"
}

internal fun LocalDate.iso(): String = toString()
