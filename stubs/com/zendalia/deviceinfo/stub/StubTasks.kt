/*
 * Stand-in for the shop's backend, for tests and local runs: runs (the delivery and purchase tasks an
 * employee starts over the realtime socket), what they carry out of and back into the store, their
 * replenishments and temporary balances, locations and telemetry, the task detail page and the
 * recovery analysis that compares what a runner holds with what the bookings say.
 */
package com.zendalia.deviceinfo.stub

import java.math.BigDecimal
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

internal val OPEN_TASK = setOf("PENDING", "IN_PROGRESS")

/** Where a run is: just left, under way, back and waiting for review, or done. */
internal fun activityStage(task: Rec): String = when (task["status"]) {
    "PENDING_REVIEW" -> "PENDING_RETURN"
    "COMPLETED", "CANCELLED" -> "COMPLETED"
    else -> if (task.num("progress") == 0L) "DEPARTED" else "IN_PROGRESS"
}

internal fun BackendStub.taskByKey(storeId: String, key: String): Rec =
    table("tasks").values.firstOrNull { it["storeId"] == storeId && it["taskKey"] == key }
        ?: throw StubError(404, "TASK_NOT_FOUND", "任务不存在")

internal fun BackendStub.taskByChildKey(storeId: String, key: String): Rec =
    table("tasks").values.firstOrNull { it["storeId"] == storeId && (it["childProcessKey"] == key || it["taskKey"] == key) }
        ?: throw StubError(404, "TASK_NOT_FOUND", "任务不存在")

/** The caller's open run of [type] (or any type), if one exists. */
internal fun BackendStub.openTask(userId: String, storeId: String, type: String? = null): Rec? =
    table("tasks").values.lastOrNull {
        it["assignedUserId"] == userId && it["storeId"] == storeId && it["status"] in OPEN_TASK &&
            (type == null || it["taskType"] == type)
    }

internal fun BackendStub.snapshot(task: Rec) = rec(
    "carriedGoodsBoxes" to task.num("carriedGoodsBoxes"), "carriedChangeAmount" to task.dec("carriedChangeAmount").yuan(),
    "carriedEmptyBoxes" to task.num("carriedEmptyBoxes"),
)

internal fun BackendStub.deliveryPreparation(task: Rec): Rec? = if (task["taskType"] != "DELIVERY") null else rec(
    "taskKey" to task["taskKey"], "businessTimezone" to TIMEZONE,
    "initialLoading" to rec(
        "carriedGoodsBoxes" to task.num("initial_carriedGoodsBoxes"),
        "carriedChangeAmount" to task.dec("initial_carriedChangeAmount").yuan(),
        "carriedEmptyBoxes" to task.num("initial_carriedEmptyBoxes"),
    ),
    "replenishments" to replenishments(task),
)

@Suppress("UNCHECKED_CAST")
internal fun replenishments(task: Rec): List<Rec> = task["replenishments"] as List<Rec>? ?: emptyList()

internal fun BackendStub.taskPayload(task: Rec): Rec {
    val storeId = task["storeId"] as String
    return rec(
        "id" to task["id"], "taskKey" to task["taskKey"], "storeId" to storeId,
        "businessProcessId" to task["businessProcessId"], "businessProcessKey" to task["businessProcessKey"],
        "childProcessId" to task["childProcessId"], "childProcessKey" to task["childProcessKey"],
        "assignedUserId" to task["assignedUserId"],
        "assignedEmployeeName" to operatorName(task["assignedUserId"] as String, storeId),
        "taskType" to task["taskType"], "status" to task["status"], "progress" to task.num("progress"),
        "activityProgress" to task.num("progress").coerceIn(0, 100), "activityStage" to activityStage(task), "version" to task.num("version"),
        "cancellationReason" to task["cancellationReason"],
        "preparation" to rec(
            "carriedGoodsBoxes" to task.num("carriedGoodsBoxes"), "carriedChangeAmount" to task.dec("carriedChangeAmount").yuan(),
            "carriedEmptyBoxes" to task.num("carriedEmptyBoxes"), "carriedCashAmount" to task.dec("carriedCashAmount").yuan(),
        ),
        "initialEmptyBoxes" to task.num("initial_carriedEmptyBoxes"),
        "initialCashAmount" to task.dec("initial_carriedCashAmount").yuan(),
        "preparationSource" to "TASK_START", "latestLocation" to task["latestLocation"],
        "trackingStatus" to (task["trackingStatus"] ?: "UNAVAILABLE"),
        "travelledDistanceMeters" to task.num("travelledDistanceMeters"),
        "createdAt" to task["createdAt"], "startedAt" to task["startedAt"], "completedAt" to task["completedAt"],
        "cancelledAt" to task["cancelledAt"], "updatedAt" to task["updatedAt"],
        "deliveryPreparation" to deliveryPreparation(task), "taskNumber" to task["taskNumber"],
        "reviewerName" to (task["reviewerName"] ?: ""),
    )
}

private fun BackendStub.changed(task: Rec) {
    task["updatedAt"] = now()
    realtime.publish(task["storeId"] as String, "task.changed",
        rec("resourceType" to "TASK", "resourceKey" to task["taskKey"], "resourceVersion" to task.num("version")))
}

/** task.start: the run leaves the store with what it carries; the store's stock and cash go down by it. */
internal fun BackendStub.startTask(call: StubCall): Rec {
    val storeId = call.storeId
    val userId = call.session.userId
    val type = call.str("taskType")
    if (type !in setOf("DELIVERY", "PURCHASE")) throw call.invalid("taskType")
    val access = accessContext(userId, storeId)
    @Suppress("UNCHECKED_CAST")
    if (access["memberRole"] != "OWNER" && type !in (access["capabilities"] as List<String>? ?: emptyList())) {
        throw StubError(403, "EMPLOYEE_ACCESS_DENIED", "没有${if (type == "DELIVERY") "送货" else "进货"}权限")
    }
    val process = runningProcess(storeId)?.takeIf { it["processKey"] == call.str("businessProcessKey") }
        ?: throw StubError(409, "BUSINESS_PROCESS_NOT_FOUND", "营业流程已变化，请刷新")
    openTask(userId, storeId)?.let { throw StubError(409, "USER_TASK_ALREADY_RUNNING", "已有进行中的任务") }
    val goods = call.optLong("carriedGoodsBoxes") ?: 0L
    val empty = call.optLong("carriedEmptyBoxes") ?: 0L
    val change = call.optMoney("carriedChangeAmount") ?: BigDecimal.ZERO
    val cash = call.optMoney("carriedCashAmount") ?: BigDecimal.ZERO
    val stock = inventory(storeId)
    if (goods < 0 || empty < 0 || change.signum() < 0 || cash.signum() < 0) throw call.invalid("preparation")
    if (goods > stock.num("currentBoxes") || empty > stock.num("currentEmptyBoxes")) {
        throw StubError(409, "INVENTORY_INSUFFICIENT", "店内库存不足")
    }
    if (change + cash > stock.dec("cashBalance")) {
        throw StubError(409, "TASK_CARRIED_CASH_INSUFFICIENT", "店内现金不足",
            mapOf("requiredAmount" to (change + cash).yuan(), "availableAmount" to stock.dec("cashBalance").yuan()))
    }
    val key = newKey()
    moveInventory(storeId, userId, call.str("clientRequestId"), "TASK_START", "${if (type == "DELIVERY") "送货" else "进货"}出发",
        boxes = -goods, emptyBoxes = -empty, funds = mapOf("cashBalance" to (change + cash).negate()))
    val number = table("tasks").values.count { it["storeId"] == storeId } + 1
    val task = rec(
        "id" to nextId(), "taskKey" to key, "storeId" to storeId, "businessProcessId" to process["id"],
        "businessProcessKey" to process["processKey"], "childProcessId" to nextId(), "childProcessKey" to newKey(),
        "assignedUserId" to userId, "taskType" to type, "status" to "IN_PROGRESS", "progress" to 0, "version" to 1L,
        "clientRequestId" to call.str("clientRequestId"),
        "carriedGoodsBoxes" to goods, "carriedEmptyBoxes" to empty, "carriedChangeAmount" to change.yuan(),
        "carriedCashAmount" to cash.yuan(), "initial_carriedGoodsBoxes" to goods, "initial_carriedEmptyBoxes" to empty,
        "initial_carriedChangeAmount" to change.yuan(), "initial_carriedCashAmount" to cash.yuan(),
        "createdAt" to now(), "startedAt" to now(), "updatedAt" to now(),
        "taskNumber" to number.toString(),
        "replenishments" to mutableListOf<Rec>(), "trackingStatus" to "UNAVAILABLE",
    )
    table("tasks")[task["id"] as String] = task
    call.obj("initialLocation")?.let { storeLocations(task, JsonArray(listOf(it))) }
    changed(task)
    touchAccess(storeId)
    return childProcess(task)
}

/** What goes back to the store when a run ends: the goods, empty boxes and cash still on it. */
private fun BackendStub.returnToStore(task: Rec, userId: String) {
    val cash = task.dec("carriedChangeAmount") + task.dec("carriedCashAmount")
    moveInventory(task["storeId"] as String, userId, task["taskKey"] as String, "TASK_RETURN",
        "${if (task["taskType"] == "DELIVERY") "送货" else "进货"}归还", boxes = task.num("carriedGoodsBoxes"),
        emptyBoxes = task.num("carriedEmptyBoxes"), funds = mapOf("cashBalance" to cash))
}

/** task.update: progress, stop for review, review, cancel, or a replenishment of what the run carries. */
internal fun BackendStub.updateTask(call: StubCall): Rec {
    val storeId = call.storeId
    val task = taskByKey(storeId, call.str("taskKey"))
    val owner = table("stores")[storeId]?.get("ownerUserId") == call.session.userId
    if (task["assignedUserId"] != call.session.userId && !owner) throw StubError(403, "EMPLOYEE_ACCESS_DENIED", "不是你的任务")
    if (call.long("expectedVersion") != task.num("version")) throw StubError(409, "TASK_VERSION_CONFLICT", "任务已变化，请刷新")
    val status = call.str("status")
    val current = task["status"] as String
    val allowed = when (current) {
        "PENDING" -> setOf("PENDING", "IN_PROGRESS", "CANCELLED")
        "IN_PROGRESS" -> setOf("IN_PROGRESS", "PENDING_REVIEW", "CANCELLED")
        "PENDING_REVIEW" -> if (owner) setOf("PENDING_REVIEW", "COMPLETED", "IN_PROGRESS") else setOf("PENDING_REVIEW")
        else -> emptySet()
    }
    if (status !in allowed) throw StubError(409, "TASK_STATUS_INVALID", "任务状态不允许此操作")
    call.obj("preparation")?.let { next ->
        if (current != "IN_PROGRESS") throw StubError(409, "TASK_STATUS_INVALID", "只能为进行中的任务补货")
        val before = snapshot(task)
        val goods = (next["carriedGoodsBoxes"] as JsonPrimitive).contentOrNull!!.toLong()
        val empty = (next["carriedEmptyBoxes"] as JsonPrimitive).contentOrNull!!.toLong()
        val change = (next["carriedChangeAmount"] as JsonPrimitive).contentOrNull!!.toBigDecimal()
        val cash = (next["carriedCashAmount"] as JsonPrimitive).contentOrNull!!.toBigDecimal()
        val stock = inventory(storeId)
        val moreGoods = goods - task.num("carriedGoodsBoxes")
        val moreEmpty = empty - task.num("carriedEmptyBoxes")
        val moreCash = change - task.dec("carriedChangeAmount") + cash - task.dec("carriedCashAmount")
        if (goods < 0 || empty < 0 || moreGoods > stock.num("currentBoxes") || moreEmpty > stock.num("currentEmptyBoxes")) {
            throw StubError(409, "INVENTORY_INSUFFICIENT", "店内库存不足")
        }
        if (moreCash > stock.dec("cashBalance")) throw StubError(409, "TASK_CARRIED_CASH_INSUFFICIENT", "店内现金不足")
        moveInventory(storeId, call.session.userId, task["taskKey"] as String, "TASK_REPLENISHMENT", "补货",
            boxes = -moreGoods, emptyBoxes = -moreEmpty, funds = mapOf("cashBalance" to moreCash.negate()))
        task["carriedGoodsBoxes"] = goods
        task["carriedEmptyBoxes"] = empty
        task["carriedChangeAmount"] = change.yuan()
        task["carriedCashAmount"] = cash.yuan()
        @Suppress("UNCHECKED_CAST")
        (task["replenishments"] as MutableList<Rec>) += rec(
            "id" to nextId(), "taskKey" to task["taskKey"], "before" to before, "after" to snapshot(task),
            "taskVersion" to task.num("version") + 1, "createdAt" to now(),
        )
    }
    task["progress"] = call.optLong("progress") ?: task.num("progress")
    if (status != current) when (status) {
        "PENDING_REVIEW" -> task["stoppedAt"] = now()
        "IN_PROGRESS" -> task["stoppedAt"] = null
        "COMPLETED" -> {
            returnToStore(task, call.session.userId)
            task["completedAt"] = now()
            task["reviewerName"] = operatorName(call.session.userId, storeId)
        }
        "CANCELLED" -> {
            if (table("entries").values.any { it["taskKey"] == task["taskKey"] && it["voided"] != true }) {
                throw StubError(409, "TASK_HAS_RECORDS", "任务已有业务记录，不能取消")
            }
            returnToStore(task, call.session.userId)
            task["cancelledAt"] = now()
            task["cancellationReason"] = call.optStr("cancellationReason")
        }
    }
    task["status"] = status
    task.bump()
    changed(task)
    val kind = if (task["taskType"] == "DELIVERY") "送货" else "进货"
    val runner = operatorName(task["assignedUserId"] as String, storeId)
    if (status != current) when (status) {
        "PENDING_REVIEW" -> notifyUser(table("stores").getValue(storeId)["ownerUserId"] as String, storeId, task, "TASK_REVIEW",
            "${kind}任务待审核", "$runner 的${kind}任务 ${task["taskNumber"]} 已结束，等待审核")
        "COMPLETED" -> if (task["assignedUserId"] != call.session.userId) notifyUser(task["assignedUserId"] as String, storeId, task,
            "TASK_REVIEWED", "${kind}任务已审核", "${kind}任务 ${task["taskNumber"]} 已审核完成")
    }
    if (status != current) touchAccess(storeId)
    return taskPayload(task)
}

private fun BackendStub.storeLocations(task: Rec, samples: JsonArray): Int {
    var accepted = 0
    samples.forEach { sample ->
        val fix = sample as? JsonObject ?: return@forEach
        val lat = (fix["latitude"] as? JsonPrimitive)?.doubleOrNull ?: return@forEach
        val lng = (fix["longitude"] as? JsonPrimitive)?.doubleOrNull ?: return@forEach
        val sequence = (fix["sequence"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: 0L
        @Suppress("UNCHECKED_CAST")
        val last = task["latestLocation"] as Rec?
        if (last != null && sequence <= last.num("lastSequence")) return@forEach
        if (last != null) {
            task["travelledDistanceMeters"] = task.num("travelledDistanceMeters") +
                distance(last["latitude"] as Double, last["longitude"] as Double, lat, lng).toLong()
        }
        task["latestLocation"] = rec(
            "latitude" to lat, "longitude" to lng,
            "accuracyMeters" to ((fix["accuracyMeters"] as? JsonPrimitive)?.doubleOrNull ?: 0.0),
            "capturedAt" to (fix["capturedAt"] as? JsonPrimitive)?.contentOrNull, "syncedAt" to now(), "lastSequence" to sequence,
        )
        accepted++
    }
    return accepted
}

internal fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = Math.sin(dLat / 2).let { it * it } +
        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
    return 2 * r * Math.asin(Math.sqrt(a))
}

internal fun BackendStub.reportLocations(call: StubCall): Rec {
    val task = taskByKey(call.storeId, call.str("taskKey"))
    if (task["assignedUserId"] != call.session.userId) throw StubError(403, "EMPLOYEE_ACCESS_DENIED", "不是你的任务")
    task["trackingStatus"] = call.optStr("trackingStatus") ?: "ACTIVE"
    val accepted = storeLocations(task, call.body["samples"] as? JsonArray ?: JsonArray(emptyList()))
    if (accepted > 0) realtime.publish(call.storeId, "task.location.changed", rec("resourceType" to "TASK", "resourceKey" to task["taskKey"]))
    return rec("accepted" to accepted)
}

/** Stores tracking records by id and revision; a record whose task has ended or is not the caller's is rejected. */
internal fun BackendStub.acceptTelemetry(call: StubCall): Rec {
    val task = taskByKey(call.storeId, call.str("taskKey"))
    val accepted = mutableListOf<Rec>()
    val rejected = mutableListOf<Rec>()
    val records = table("tracking")
    (call.body["records"] as? JsonArray ?: JsonArray(emptyList())).forEach { element ->
        val record = element.asRec()
        val id = record["id"]?.let { (it as JsonPrimitive).content } ?: return@forEach
        val revision = (record["revision"] as JsonPrimitive?)?.contentOrNull?.toLongOrNull() ?: 1L
        val reason = when {
            task["assignedUserId"] != call.session.userId -> "BUSINESS_NOT_CONFIRMED"
            task["status"] !in OPEN_TASK && task["status"] != "PENDING_REVIEW" -> "EXPIRED"
            else -> null
        }
        if (reason != null) {
            rejected += rec("id" to id, "revision" to revision, "reason" to reason)
            return@forEach
        }
        val stored = records["${task["taskKey"]}:$id"]
        if (stored == null || stored.num("revision") < revision) {
            records["${task["taskKey"]}:$id"] = rec("taskKey" to task["taskKey"], "id" to id, "revision" to revision,
                "sequence" to records.size.toLong() + 1, "record" to element)
        }
        accepted += rec("id" to id, "revision" to revision)
    }
    call.obj("latest")?.let { storeLocations(task, JsonArray(listOf(it))) }
    task["trackingStatus"] = call.optStr("trackingStatus") ?: "ACTIVE"
    return rec("batchId" to call.str("batchId"), "accepted" to accepted, "rejected" to rejected)
}

private fun BackendStub.taskStatistics(task: Rec): Rec {
    val rows = entries(task["storeId"] as String) { it["taskKey"] == task["taskKey"] }
    val delivery = task["taskType"] == "DELIVERY"
    return rec(
        "goods" to task.num("carriedGoodsBoxes"), "empty" to task.num("carriedEmptyBoxes"),
        "cash" to (task.dec(if (delivery) "carriedChangeAmount" else "carriedCashAmount")).yuan(),
        "completed" to rows.count { it["category"] == task["taskType"] },
    )
}

internal fun BackendStub.taskBalances(task: Rec): List<Rec> =
    table("taskBalances").values.filter { it["taskKey"] == task["taskKey"] }

internal fun BackendStub.taskRoutes() {
    get("/api/v1/store/tasks/current") {
        val task = stub.openTask(session.userId, storeId)
        rec("task" to task?.let { stub.taskPayload(it) },
            "store" to task?.let { rec("id" to store["id"], "code" to store["code"], "name" to store["name"],
                "role" to if (store["ownerUserId"] == session.userId) "OWNER" else "EMPLOYEE") })
    }
    get("/api/v1/store/tasks") {
        val key = query("businessProcessKey")
        val others = query("includeOthers") == "true"
        rec("tasks" to stub.table("tasks").values.filter {
            it["storeId"] == storeId && (key == null || it["businessProcessKey"] == key) && (others || it["assignedUserId"] == session.userId)
        }.map { stub.taskPayload(it) })
    }
    get("/api/v1/store/tasks/{taskKey}") { stub.taskPayload(stub.taskByKey(storeId, param("taskKey"))) }
    get("/api/v1/tasks/start-context") {
        val type = query("taskType") ?: throw invalid("taskType")
        val running = stub.openTask(session.userId, storeId)
        val process = stub.runningProcess(storeId)
        val configuration = stub.paymentConfiguration(storeId, session.userId)
        val known = query("knownPaymentConfigurationVersion")?.toLongOrNull()
        val unchanged = known != null && known == configuration.num("version")
        val receipts = stub.pendingReceipts(storeId, session.userId)
        // A run still open is recovered instead of starting anew; the client wants both blocks named, even when empty.
        val recovery = running?.let {
            rec("task" to stub.taskPayload(it), "store" to rec("id" to store["id"], "code" to store["code"], "name" to store["name"],
                "role" to if (store["ownerUserId"] == session.userId) "OWNER" else "EMPLOYEE"))
        }
        val business = process?.takeIf { recovery == null }
        val handover = if (business != null && type == "DELIVERY" && receipts.isNotEmpty()) rec(
            "totalAmount" to sum(receipts.map { it.dec("amount") }).yuan(), "receipts" to receipts.map { stub.tripReceipt(it) }) else null
        rec("storeId" to storeId, "userId" to session.userId, "taskType" to type, "businessDate" to stub.today(),
            "snapshotAt" to stub.now(), "recovery" to (recovery ?: JsonNull),
            "business" to (business?.let { rec("id" to it["id"], "processKey" to it["processKey"], "startedAt" to it["startedAt"]) } ?: JsonNull),
            "deliveryPaymentReady" to if (business != null && type == "DELIVERY") configuration["configured"] == true else null,
            "paymentConfiguration" to if (unchanged) null else configuration,
            "paymentConfigurationUnchanged" to unchanged, "paymentConfigurationVersion" to configuration.num("version"),
            "pendingHandover" to handover)
    }
    get("/api/v1/pages/task-detail/{taskKey}") {
        val task = stub.taskByKey(storeId, param("taskKey"))
        val type = task["taskType"] as String
        val requested = query("tab") ?: "INITIAL"
        val tab = if (requested == "INITIAL") (if (type == "DELIVERY") "COMPLETED" else "PENDING_PURCHASE") else requested
        val cursor = query("cursor").orEmpty()
        val (content, next) = if (type == "DELIVERY") {
            stub.deliveryContent(storeId, tab, "all", cursor) { it["runtimeTaskKey"] == task["taskKey"] || (tab != "COMPLETED" && it["assignedUserId"] == task["assignedUserId"]) }
        } else stub.purchaseContent(storeId, task, tab, cursor)
        rec("storeId" to storeId, "userId" to session.userId, "taskKey" to task["taskKey"], "taskType" to type,
            "businessDate" to stub.today(), "snapshotAt" to stub.now(), "tab" to tab, "nextCursor" to next, "content" to content,
            "header" to if (cursor.isNotEmpty()) null else rec(
                "task" to stub.taskPayload(task), "statistics" to stub.taskStatistics(task),
                "temporaryBalances" to if (type == "PURCHASE" && tab in setOf("COMPLETED", "TEMPORARY_BALANCE")) {
                    val balances = stub.taskBalances(task)
                    rec("income" to sum(balances.filter { it["type"] == "INCOME" }.map { it.dec("amount") }).yuan(),
                        "expense" to sum(balances.filter { it["type"] == "EXPENSE" }.map { it.dec("amount") }).yuan())
                } else null))
    }
    get("/api/v1/store/tasks/{taskKey}/temporary-balances") {
        rec("records" to stub.taskBalances(stub.taskByKey(storeId, param("taskKey"))))
    }
    post("/api/v1/store/tasks/{taskKey}/temporary-balances") {
        val task = stub.taskByKey(storeId, param("taskKey"))
        if (task["assignedUserId"] != session.userId || task["status"] != "IN_PROGRESS") {
            throw StubError(409, "TASK_STATUS_INVALID", "只能在进行中的任务里记录")
        }
        if (long("expectedVersion") != task.num("version")) throw StubError(409, "TASK_VERSION_CONFLICT", "任务已变化，请刷新")
        val amount = money("amount")
        val type = str("type")
        if (amount.signum() <= 0 || type !in setOf("INCOME", "EXPENSE")) throw invalid("amount")
        val field = if (task["taskType"] == "DELIVERY") "carriedChangeAmount" else "carriedCashAmount"
        val delta = if (type == "INCOME") amount else amount.negate()
        if (task.dec(field) + delta < BigDecimal.ZERO) {
            throw StubError(409, "TASK_CARRIED_CASH_INSUFFICIENT", "随身现金不足",
                mapOf("requiredAmount" to amount.yuan(), "availableAmount" to (task.dec(field)).yuan()))
        }
        task[field] = (task.dec(field) + delta).yuan()
        task.bump()
        stub.entry(storeId, session.userId, "OTHER", type, str("purpose"), amount, "CASH", "SUCCEEDED", task = task,
            remark = optStr("remark").orEmpty())
        val record = rec("id" to stub.nextId(), "taskKey" to task["taskKey"], "clientRequestId" to str("clientRequestId"),
            "type" to type, "purpose" to str("purpose"), "amount" to amount.yuan(), "remark" to optStr("remark").orEmpty(),
            "taskVersion" to task.num("version"), "createdAt" to stub.now())
        stub.table("taskBalances")[record["id"] as String] = record
        stub.changed(task)
        rec("record" to record, "task" to stub.taskPayload(task))
    }
    post("/api/v1/store/tasks/{taskKey}/telemetry") {
        if (optStr("taskKey") != param("taskKey")) throw invalid("taskKey")
        stub.acceptTelemetry(this)
    }
    get("/api/v1/store/tasks/{taskKey}/tracking") {
        val task = stub.taskByKey(storeId, param("taskKey"))
        val after = query("cursor")?.toLongOrNull() ?: 0L
        val limit = query("limit")?.toIntOrNull() ?: 200
        val rows = stub.table("tracking").values.filter { it["taskKey"] == task["taskKey"] && it.num("sequence") > after }
            .sortedBy { it.num("sequence") }
        val slice = rows.take(limit)
        rec("taskKey" to task["taskKey"], "records" to slice.map { it["record"] },
            "nextCursor" to (slice.lastOrNull()?.num("sequence") ?: after), "hasMore" to (rows.size > limit),
            "routeAvailableSince" to task["startedAt"], "serverTime" to stub.now(),
            "bookkeepingRecords" to if (query("includeBookkeeping") == "true") stub.entries(storeId) {
                it["taskKey"] == task["taskKey"] && it["customerId"] != null
            }.map {
                rec("id" to it["id"], "customerId" to it["customerId"], "customerName" to it["customerName"],
                    "operation" to it["category"], "occurredAt" to it["occurredAt"], "boxes" to it.num("boxes"),
                    "location" to it["location"])
            } else null)
    }
    post("/api/v1/store/tasks/{taskKey}/recovery-analyses") {
        val task = stub.taskByKey(storeId, param("taskKey"))
        if (task["assignedUserId"] != session.userId) throw StubError(403, "EMPLOYEE_ACCESS_DENIED", "不是你的任务")
        val actual = obj("actual") ?: throw invalid("actual")
        stub.recoveryAnalysis(this, task, actual)
    }
    get("/api/v1/store/tasks/{taskKey}/recovery-analyses/{analysisId}") {
        stub.table("recoveryAnalyses")[param("analysisId")]?.takeIf { it["taskKey"] == param("taskKey") && it["storeId"] == storeId }
            ?: throw StubError(404, "RECOVERY_ANALYSIS_NOT_FOUND", "分析记录不存在")
    }
}

/**
 * Compares what the runner says it holds with what the run should hold after its bookings. Missing goods
 * point at deliveries not yet booked: the runner's pending deliveries are ranked by how well their
 * estimated boxes fit. Confirming the fee takes it from the store's service points.
 */
private fun BackendStub.recoveryAnalysis(call: StubCall, task: Rec, actual: JsonObject): Rec {
    val storeId = task["storeId"] as String
    val goods = (actual["goods"] as JsonPrimitive).content.toLong()
    val empty = (actual["empty"] as JsonPrimitive).content.toLong()
    val cash = (actual["cash"] as JsonPrimitive).content.toBigDecimal()
    val cashField = if (task["taskType"] == "DELIVERY") "carriedChangeAmount" else "carriedCashAmount"
    val baseline = rec("goods" to task.num("carriedGoodsBoxes"), "empty" to task.num("carriedEmptyBoxes"),
        "cash" to (task.dec(cashField)).yuan())
    val missing = task.num("carriedGoodsBoxes") - goods
    val pending = table("deliveryTasks").values.filter {
        it["storeId"] == storeId && it["assignedUserId"] == task["assignedUserId"] && it["status"] == "PENDING"
    }
    val candidates = if (missing <= 0) emptyList() else pending.map { delivery ->
        val customer = table("customers").getValue(delivery["customerId"] as String)
        val estimated = delivery.num("estimatedBoxes")
        val percent = if (estimated == 0L) 0 else (100 - (Math.abs(estimated - missing) * 100 / maxOf(estimated, missing))).toInt()
        val last = entries(storeId) { it["customerId"] == customer["id"] && it["category"] == "DELIVERY" }.lastOrNull()
        rec("id" to newKey(), "customerId" to customer["id"], "name" to customer["name"], "stopId" to "",
            "matchPercent" to percent, "expectedBoxes" to estimated,
            "reasons" to listOf(rec("title" to "箱数吻合", "explanation" to "预计 $estimated 箱，少 $missing 箱",
                "status" to if (percent >= 80) "MATCH" else "PARTIAL", "points" to percent / 10, "maximum" to 10)),
            "canBook" to true, "pendingTaskKey" to delivery["taskKey"], "combination" to "",
            "lastDeliveryTime" to last?.get("occurredAt"), "lastDeliveryBoxes" to last?.num("boxes"))
    }.sortedByDescending { it["matchPercent"] as Int }
    val fee = BigDecimal("2.00")
    val confirmation = call.obj("confirmation")
    val balance = servicePointAccountRecord(storeId).dec("balancePoints")
    val matched = missing == 0L && empty == task.num("carriedEmptyBoxes") && cash.compareTo(baseline.dec("cash")) == 0
    val status = when {
        matched -> "MATCHED"
        missing <= 0 -> "INSUFFICIENT"
        balance < fee -> "BALANCE_INSUFFICIENT"
        confirmation == null -> "PAYMENT_CONFIRMATION_REQUIRED"
        candidates.isEmpty() -> "NO_MATCH"
        else -> "FOUND"
    }
    if (status == "FOUND") chargeServicePoints(storeId, call.session.userId, fee, "RECOVERY_ANALYSIS_CHARGE")
    val id = newKey()
    return rec(
        "analysisId" to id, "taskKey" to task["taskKey"], "storeId" to storeId, "userId" to call.session.userId,
        "policyVersion" to 1, "status" to status,
        "message" to when (status) {
            "MATCHED" -> "账实相符"
            "INSUFFICIENT" -> "现有记录不足以判断差异"
            "BALANCE_INSUFFICIENT" -> "服务点余额不足"
            "PAYMENT_CONFIRMATION_REQUIRED" -> "分析需要消耗 ${fee.yuan()} 服务点"
            "NO_MATCH" -> "没有可匹配的待送客户"
            else -> "找到 ${candidates.size} 个可能漏记的客户"
        },
        "baseline" to baseline, "actual" to rec("goods" to goods, "empty" to empty, "cash" to cash.yuan()),
        "snapshotAt" to now(), "candidates" to if (status == "FOUND") candidates else emptyList(),
        "billing" to rec("businessDate" to today(), "policyVersion" to 1L, "ruleVersion" to 1, "feePoints" to fee.yuan(),
            "balancePoints" to servicePointAccountRecord(storeId).dec("balancePoints").yuan(),
            "counted" to (status == "FOUND"), "chargedPoints" to (if (status == "FOUND") fee else BigDecimal.ZERO).yuan()),
    ).also { table("recoveryAnalyses")[id] = it }
}
