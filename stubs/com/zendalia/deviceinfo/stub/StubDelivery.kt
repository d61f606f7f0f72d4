/*
 * Stand-in for the shop's backend, for tests and local runs: customer deliveries (the orders a runner
 * delivers), their completion, revision, cancellation and adjustments, the collections that follow a
 * delivery (settled, put on the customer's ledger, paid from deposit), the delivery home page, the closing
 * preview of a delivery run, reassigning pending work, and the cash employees hand over to the store.
 */
package com.zendalia.deviceinfo.stub

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull

internal fun BackendStub.delivery(storeId: String, taskKey: String): Rec =
    table("deliveryTasks")[taskKey]?.takeIf { it["storeId"] == storeId }
        ?: throw StubError(404, "DELIVERY_TASK_NOT_FOUND", "送货任务不存在")

internal fun BackendStub.userPhone(userId: String?): String = table("users")[userId]?.get("phone") as String? ?: ""

internal fun BackendStub.collectionsOf(sourceKey: String): List<Rec> =
    table("collections").values.filter { it["sourceKey"] == sourceKey }

internal fun BackendStub.deliveryTaskPayload(d: Rec): Rec {
    val storeId = d["storeId"] as String
    val customer = table("customers").getValue(d["customerId"] as String)
    val location = customer["location"] as Map<*, *>?
    val scheduled = LocalDate.parse(d["scheduledDate"] as String)
    return rec(
        "taskKey" to d["taskKey"], "storeId" to storeId, "customerId" to customer["id"], "customerName" to customer["name"],
        "customerGroupId" to customer["groupId"], "customerGroupName" to groupName(customer["groupId"] as String?),
        "customerAddress" to customer["address"], "customerHasLocation" to (location != null),
        "customerLatitude" to location?.get("latitude"), "customerLongitude" to location?.get("longitude"),
        "customerContactName" to customer["contactName"], "customerContactPhone" to customer["contactPhone"],
        "customerUserRemark" to customer["userRemark"], "customerPriceFluctuation" to customer.dec("priceFluctuation").yuan(),
        "customerAmountBalance" to customer.dec("amountBalance").yuan(), "customerEmptyBoxes" to customer.num("emptyBoxBalance"),
        "assignedEmployeeId" to employeeOf(d["assignedUserId"] as String, storeId)?.get("id"),
        "assignedUserId" to d["assignedUserId"], "assignedEmployeeName" to operatorName(d["assignedUserId"] as String, storeId),
        "assignedEmployeePhone" to userPhone(d["assignedUserId"] as String), "estimatedBoxes" to d.num("estimatedBoxes"),
        "scheduledDate" to d["scheduledDate"], "priority" to d["priority"], "remark" to d["remark"], "status" to d["status"],
        "version" to d.num("version"), "canCancel" to (d["status"] == "PENDING"),
        "overdueDays" to maxOf(0L, ChronoUnit.DAYS.between(scheduled, LocalDate.now(zone))).toInt(),
        "createdAt" to d["createdAt"], "updatedAt" to d["updatedAt"],
        "customerHasPendingCollection" to hasPendingCollection(customer["id"] as String),
        "cancellationAction" to (d["cancellationAction"] ?: ""), "cancellationRequestId" to (d["cancellationRequestId"] ?: ""),
        "serviceEvidenceStatus" to (d["serviceEvidenceStatus"] ?: ""), "rescheduledTaskKey" to (d["rescheduledTaskKey"] ?: ""),
        "rescheduledDate" to (d["rescheduledDate"] ?: ""),
    )
}

internal fun BackendStub.hasPendingCollection(customerId: String) =
    table("collections").values.any { it["customerId"] == customerId && it["status"] == "PENDING" }

internal fun BackendStub.collectionPayload(c: Rec): Rec {
    val customer = table("customers").getValue(c["customerId"] as String)
    return c.filterKeys { it !in setOf("sourceType", "sourceKey", "storeId", "runtimeTaskKey", "settledByUserId", "intendedMethodKey") }
        .toMutableMap().apply {
            put("customerName", customer["name"])
            put("customerDepositBalance", customer.dec("depositBalance").yuan())
            put("customerBalanceVersion", customer.num("balanceVersion"))
            // Delivered to this customer more than once on the same run.
            put("isRepeatedCustomer", c["runtimeTaskKey"] != null && table("deliveryTasks").values.count {
                it["status"] == "DELIVERED" && it["customerId"] == c["customerId"] && it["runtimeTaskKey"] == c["runtimeTaskKey"]
            } > 1)
        }
}

@Suppress("UNCHECKED_CAST")
internal fun BackendStub.resultPayload(d: Rec): Rec? {
    val result = d["result"] as Rec? ?: return null
    return result.filterKeys { it !in setOf("revisions", "unitPrice", "runtimeTaskKey") }.toMutableMap().apply {
        put("version", d.num("version"))
        put("collections", collectionsOf(d["taskKey"] as String).map { collectionPayload(it) })
    }
}

internal fun BackendStub.workItem(d: Rec, call: StubCall? = null): Rec {
    val customer = table("customers").getValue(d["customerId"] as String)
    @Suppress("UNCHECKED_CAST")
    val result = d["result"] as Rec?
    val qr = if (call?.query("includePaymentQr") == "true" && result != null) {
        paymentQr(d["storeId"] as String, result["paymentMethodKey"] as String?, call)
    } else null
    return rec("task" to deliveryTaskPayload(d), "result" to resultPayload(d), "paymentQr" to qr,
        "customerHasLocation" to (customer["location"] != null))
}

private fun BackendStub.deliveryChanged(d: Rec, extra: Rec = rec()) {
    d["updatedAt"] = now()
    d.bump()
    realtime.publish(d["storeId"] as String, "customer.delivery.changed",
        rec("resourceType" to "CUSTOMER_DELIVERY", "resourceKey" to d["taskKey"], "resourceVersion" to d.num("version"),
            "customerId" to d["customerId"]).apply { putAll(extra) })
}

private fun StubCall.pendingDelivery(): Rec {
    val d = stub.delivery(storeId, param("taskKey"))
    if (d["status"] != "PENDING") throw StubError(409, "SHARED_DELIVERY_RESOLVED", "该送货已处理")
    checkVersion(d, optLong("expectedVersion"), "TASK_VERSION_CONFLICT")
    return d
}

@Suppress("UNCHECKED_CAST")
private fun StubCall.deliveredTask(): Pair<Rec, Rec> {
    val d = stub.delivery(storeId, param("taskKey"))
    val result = d["result"] as Rec? ?: throw StubError(409, "DELIVERY_BREAKAGE_REQUIRES_DELIVERED", "尚未送达")
    checkVersion(d, optLong("expectedVersion"), "DELIVERY_ADJUSTMENT_STALE")
    return d to result
}

/** The open collection of a delivery, for adjustments and payment. */
private fun BackendStub.openCollection(d: Rec): Rec? =
    collectionsOf(d["taskKey"] as String).firstOrNull { it["status"] == "PENDING" }

/** A delivery booked with a payment method waits as a payment card; one booked without waits as its collection. */
private fun BackendStub.bookedWithMethod(d: Rec): Boolean = (d["result"] as Map<*, *>)["paymentMethodKey"] != ""

internal fun BackendStub.newDelivery(
    storeId: String, customer: Rec, assignedUserId: String, estimatedBoxes: Long, scheduledDate: String,
    priority: String, remark: String, createdBy: String, clientRequestId: String,
): Rec {
    if (table("deliveryTasks").values.any { it["customerId"] == customer["id"] && it["status"] == "PENDING" }) {
        throw StubError(409, "CUSTOMER_TASK_EXISTS", "该客户已有待送任务")
    }
    if (accessibleStores(assignedUserId).none { it.first["id"] == storeId }) {
        throw StubError(422, "VALIDATION_ERROR", "指派的员工不可用")
    }
    val key = newKey()
    val d = rec(
        "taskKey" to key, "storeId" to storeId, "customerId" to customer["id"], "assignedUserId" to assignedUserId,
        "estimatedBoxes" to estimatedBoxes, "scheduledDate" to scheduledDate, "priority" to priority, "remark" to remark,
        "status" to "PENDING", "version" to 1L, "createdAt" to now(), "updatedAt" to now(), "createdByUserId" to createdBy,
        "clientRequestId" to clientRequestId, "order" to table("deliveryTasks").size.toLong(),
    )
    table("deliveryTasks")[key] = d
    realtime.publish(storeId, "customer.delivery.changed",
        rec("resourceType" to "CUSTOMER_DELIVERY", "resourceKey" to key, "customerId" to customer["id"]))
    return d
}

/** Books a delivery as done: the run hands over boxes, the customer's ledger takes the differences. */
@Suppress("UNCHECKED_CAST")
private fun StubCall.completeDelivery(d: Rec, revision: Boolean): Rec {
    val customer = stub.table("customers").getValue(d["customerId"] as String)
    val runtime = if (revision) {
        stub.table("tasks").values.firstOrNull { it["taskKey"] == d["runtimeTaskKey"] && it["status"] == "IN_PROGRESS" }
    } else {
        stub.openTask(session.userId, storeId, "DELIVERY")?.takeIf { it["status"] == "IN_PROGRESS" }
            ?: throw StubError(409, "DELIVERY_CASH_REQUIRES_RUNNING_TASK", "请先开始送货任务")
    }
    optLong("expectedRuntimeTaskVersion")?.let { if (runtime != null && it != runtime.num("version")) throw StubError(409, "TASK_VERSION_CONFLICT", "任务已变化，请刷新") }
    val delivered = long("deliveredBoxes")
    val returned = long("returnedEmptyBoxes")
    val paid = money("paymentAmount")
    if (delivered < 0 || returned < 0 || paid.signum() < 0) throw invalid("deliveredBoxes")
    val price = stub.table("prices").values.lastOrNull { it["storeId"] == storeId }?.dec("deliveryPrice")
        ?: throw StubError(409, "DAILY_PRICE_REQUIRED", "请先设置今日价格")
    val unitPrice = price + customer.dec("priceFluctuation")
    if (unitPrice.compareTo(money("expectedUnitPrice")) != 0) throw StubError(409, "DAILY_PRICE_CHANGED", "送货单价已变化，请刷新")
    // An empty key leaves the method open: the collection that follows the delivery settles it.
    val method = optStr("paymentMethodKey")?.takeIf { it.isNotEmpty() }?.let { stub.paymentMethod(storeId, it) }
        ?: rec("key" to "", "type" to "UNSELECTED", "name" to "未选择")
    optLong("expectedPaymentConfigurationVersion")?.let {
        if (it != stub.paymentConfiguration(storeId, session.userId).num("version")) {
            throw StubError(409, "PAYMENT_CONFIGURATION_VERSION_CONFLICT", "收款方式已更新，请重新选择")
        }
    }
    val previous = d["result"] as Rec?
    if (previous != null) stub.undoDelivery(d, previous)
    val automatic = unitPrice * BigDecimal(delivered)
    val emptyDifference = delivered - returned
    val amountDifference = automatic - paid
    // A handling goes with a difference only: none when the numbers match.
    val emptyHandling = if (emptyDifference != 0L) optStr("emptyBoxHandling") ?: "LEDGER" else null
    val amountHandling = if (amountDifference.signum() != 0) optStr("amountHandling") ?: "LEDGER" else null
    if (runtime != null) {
        if (delivered > runtime.num("carriedGoodsBoxes") + (previous?.num("deliveredBoxes") ?: 0)) {
            throw StubError(409, "TASK_CARRIED_GOODS_INSUFFICIENT", "随车货物不足")
        }
        runtime["carriedGoodsBoxes"] = runtime.num("carriedGoodsBoxes") - delivered
        runtime["carriedEmptyBoxes"] = runtime.num("carriedEmptyBoxes") + returned
        runtime.bump()
    }
    stub.adjustCustomer(customer,
        amount = if (amountHandling == "LEDGER") amountDifference else BigDecimal.ZERO,
        emptyBoxes = if (emptyHandling == "LEDGER") emptyDifference else 0)
    val runtimeKey = runtime?.get("taskKey") ?: previous?.get("runtimeTaskKey")
    val result = rec(
        "resultKey" to (previous?.get("resultKey") ?: stub.newKey()),
        "deliveryProcessKey" to (runtime?.get("childProcessKey") ?: previous?.get("deliveryProcessKey")),
        "runtimeTaskKey" to runtimeKey, "deliveredBoxes" to delivered, "returnedEmptyBoxes" to returned,
        "paymentMethodKey" to method["key"], "paymentMethodType" to method["type"], "paymentMethodName" to method["name"],
        "paymentInformation" to method["paymentInformation"], "paymentQrFileKey" to method["qrFileKey"],
        "paymentQrPublicUrl" to method["qrPublicUrl"], "paymentAmount" to paid.yuan(),
        "paymentStatus" to if (paid.signum() == 0) "SETTLED" else "PENDING",
        "settlementOperatorName" to if (paid.signum() == 0) stub.operatorName(session.userId, storeId) else "",
        "settledAt" to if (paid.signum() == 0) stub.now() else null,
        "emptyBoxDifference" to emptyDifference, "amountDifference" to amountDifference.yuan(),
        "emptyBoxHandling" to emptyHandling, "emptyBoxRemark" to optStr("emptyBoxRemark").orEmpty(),
        "amountHandling" to amountHandling, "amountRemark" to optStr("amountRemark").orEmpty(),
        "deliveredAt" to (previous?.get("deliveredAt") ?: stub.now()), "unitPrice" to unitPrice.yuan(),
        "completionRemark" to optStr("completionRemark").orEmpty(), "revisions" to (previous?.get("revisions") ?: mutableListOf<Rec>()),
        "returnRefund" to previous?.get("returnRefund"), "breakage" to previous?.get("breakage"),
        "depositAmount" to previous?.get("depositAmount"),
    )
    d["result"] = result
    d["status"] = "DELIVERED"
    d["runtimeTaskKey"] = runtimeKey
    obj("completionLocation")?.let { d["completionLocation"] = it }
    val task = runtime ?: runtimeKey?.let { key -> stub.table("tasks").values.firstOrNull { it["taskKey"] == key } }
    stub.entry(storeId, session.userId, "DELIVERY", "INCOME", "送货 ${customer["name"]}", paid,
        method["type"] as String, if (paid.signum() == 0) "SETTLED" else "PENDING", task = task, customer = customer,
        boxes = delivered, emptyBoxes = returned,
        extra = mapOf("sourceKey" to d["taskKey"], "unitPrice" to unitPrice.yuan(),
            "emptyBoxDifference" to emptyDifference, "amountDifference" to amountDifference.yuan(),
            "emptyBoxHandling" to (emptyHandling ?: ""), "amountHandling" to (amountHandling ?: ""),
            "emptyBoxRemark" to optStr("emptyBoxRemark").orEmpty(), "amountRemark" to optStr("amountRemark").orEmpty(),
            "location" to obj("completionLocation")))
    if (paid.signum() > 0) {
        val key = stub.newKey()
        stub.table("collections")[key] = rec(
            "collectionKey" to key, "sourceType" to "CUSTOMER_DELIVERY", "sourceKey" to d["taskKey"], "storeId" to storeId,
            "taskKey" to d["taskKey"], "runtimeTaskKey" to runtimeKey, "customerId" to customer["id"],
            "originalAmount" to paid.yuan(), "amount" to paid.yuan(), "status" to "PENDING", "methodType" to "", "collectionScene" to "",
            "version" to 1L, "deliveredBoxes" to delivered, "returnedEmptyBoxes" to returned, "deliveredAt" to result["deliveredAt"],
            "operatorName" to stub.operatorName(session.userId, storeId), "deliveryTotalAmount" to paid.yuan(),
            "automaticPaymentAmount" to automatic.yuan(), "emptyBoxDifference" to emptyDifference,
            "amountDifference" to amountDifference.yuan(), "emptyBoxHandling" to emptyHandling, "amountHandling" to amountHandling,
            "emptyBoxRemark" to optStr("emptyBoxRemark").orEmpty(), "amountRemark" to optStr("amountRemark").orEmpty(),
            "completionRemark" to optStr("completionRemark").orEmpty(), "revisionSupported" to true, "canRevise" to true,
            "paymentMethodKey" to "", "paymentMethodName" to "", "originalUnitPrice" to unitPrice.yuan(),
            "depositDeductionAmount" to "0", "intendedMethodKey" to method["key"],
        )
    }
    customer["lastOrderDate"] = stub.today()
    customer["orderQuantity"] = delivered
    if (customer["autoDeliveryEstimateEnabled"] != false) {
        (customer["deliveryIntervalDays"] as Number?)?.toLong()?.takeIf { it > 0 }?.let {
            customer["nextDeliveryDate"] = LocalDate.now(stub.zone).plusDays(it).toString()
        }
    }
    stub.deliveryChanged(d)
    task?.let { stub.realtime.publish(storeId, "task.changed", rec("resourceType" to "TASK", "resourceKey" to it["taskKey"])) }
    return stub.workItem(d)
}

/** Takes back what a booked delivery did, before it is booked again with revised numbers. */
private fun BackendStub.undoDelivery(d: Rec, previous: Rec) {
    val customer = table("customers").getValue(d["customerId"] as String)
    if (collectionsOf(d["taskKey"] as String).any { it["status"] != "PENDING" }) {
        throw StubError(409, "DELIVERY_ADJUSTMENT_STALE", "收款已处理，不能修改送货")
    }
    table("collections").values.removeIf { it["sourceKey"] == d["taskKey"] }
    table("entries").values.filter { it["sourceKey"] == d["taskKey"] && it["category"] == "DELIVERY" }.forEach { it["voided"] = true }
    adjustCustomer(customer,
        amount = if (previous["amountHandling"] == "LEDGER") previous.dec("amountDifference").negate() else BigDecimal.ZERO,
        emptyBoxes = if (previous["emptyBoxHandling"] == "LEDGER") -previous.num("emptyBoxDifference") else 0)
    table("tasks").values.firstOrNull { it["taskKey"] == previous["runtimeTaskKey"] && it["status"] == "IN_PROGRESS" }?.let {
        it["carriedGoodsBoxes"] = it.num("carriedGoodsBoxes") + previous.num("deliveredBoxes")
        it["carriedEmptyBoxes"] = it.num("carriedEmptyBoxes") - previous.num("returnedEmptyBoxes")
    }
}

/** The method a collection is settled with as the client reads it: the store's own QR or text accounts count as OTHER. */
private fun BackendStub.settledType(storeId: String, requested: String, methodKey: String): String {
    val type = if (methodKey.isNotBlank() && methodKey != "CASH") paymentMethod(storeId, methodKey)["type"] as String else requested
    return when (type) {
        "CASH", "WECHAT", "ALIPAY" -> type
        "OTHER", "CUSTOM_QR", "TEXT" -> "OTHER"
        else -> throw StubError(409, "CUSTOMER_PAYMENT_METHOD_INVALID", "收款方式不可用，请重新选择")
    }
}

/** Money taken in on a delivery: cash goes with the collector's run (or the store till), other methods to the store's accounts. */
private fun BackendStub.credit(call: StubCall, c: Rec, type: String, amount: BigDecimal, scene: String) {
    val storeId = call.storeId
    val customer = table("customers").getValue(c["customerId"] as String)
    val run = openTask(call.session.userId, storeId, "DELIVERY")?.takeIf { it["status"] == "IN_PROGRESS" }
    when {
        type == "CASH" && scene == "DELIVERY" -> {
            run ?: throw StubError(409, "DELIVERY_CASH_REQUIRES_RUNNING_TASK", "现金收款需要进行中的送货任务")
            run["carriedChangeAmount"] = (run.dec("carriedChangeAmount") + amount).yuan()
            run.bump()
        }
        type == "CASH" && table("stores")[storeId]?.get("ownerUserId") != call.session.userId -> {
            val id = nextId()
            table("receipts")[id] = rec("id" to id, "storeId" to storeId, "collectorId" to call.session.userId,
                "customerName" to customer["name"], "amount" to amount.yuan(), "duringTrip" to false, "collectedAt" to now(),
                "parts" to listOf(rec("methodType" to "CASH", "amount" to amount.yuan(), "paymentMethodName" to "现金")), "handoverStatus" to "PENDING")
        }
        else -> moveInventory(storeId, call.session.userId, c["collectionKey"] as String, "COLLECTION", "收款 ${customer["name"]}",
            funds = mapOf(fundOf(type)!! to amount))
    }
}

/**
 * Settles an open collection: put on the customer's ledger, closed by deposit, or paid with one method
 * (or two, COMBINED, as stored on the collection). The delivery's result follows once nothing is open.
 */
internal fun BackendStub.receive(call: StubCall, c: Rec, requested: String, methodKey: String, scene: String) {
    val storeId = call.storeId
    val amount = c.dec("amount")
    val customer = table("customers").getValue(c["customerId"] as String)
    c["collectionScene"] = scene
    c["settledAt"] = now()
    c["settledByName"] = operatorName(call.session.userId, storeId)
    c["settledByUserId"] = call.session.userId
    c["paymentMethodKey"] = ""
    c["paymentMethodName"] = ""
    when (requested) {
        "LEDGER" -> { c["status"] = "LEDGER"; c["methodType"] = ""; adjustCustomer(customer, amount = amount) }
        "DEPOSIT" -> { c["status"] = "CLOSED"; c["methodType"] = "" }
        "COMBINED" -> {
            @Suppress("UNCHECKED_CAST")
            val parts = (c["combinedPayments"] as List<*>? ?: emptyList<Any>()).map { (it as kotlinx.serialization.json.JsonElement).asRec() }
            val total = sum(parts.map { (it["amount"] as kotlinx.serialization.json.JsonPrimitive).content.toBigDecimal() })
            if (parts.size != 2 || total.compareTo(amount) != 0) throw StubError(422, "VALIDATION_ERROR", "组合收款金额不符")
            parts.forEach { part ->
                val key = (part["paymentMethodKey"] as kotlinx.serialization.json.JsonPrimitive?)?.content.orEmpty()
                val type = settledType(storeId, (part["methodType"] as kotlinx.serialization.json.JsonPrimitive).content, key)
                credit(call, c, type, (part["amount"] as kotlinx.serialization.json.JsonPrimitive).content.toBigDecimal(), scene)
            }
            c["status"] = "SETTLED"; c["methodType"] = "COMBINED"
        }
        else -> {
            val type = settledType(storeId, requested, methodKey)
            credit(call, c, type, amount, scene)
            c["status"] = "SETTLED"; c["methodType"] = type
            if (type == "OTHER" && methodKey.isNotBlank()) {
                c["paymentMethodKey"] = methodKey
                c["paymentMethodName"] = paymentMethod(storeId, methodKey)["name"]
            }
        }
    }
    c.bump()
    val status = c["status"] as String
    table("entries").values.filter { it["sourceKey"] == c["sourceKey"] && it["voided"] != true && it["paymentStatus"] == "PENDING" }
        .forEach {
            it["paymentStatus"] = if (status == "LEDGER") "LEDGER" else "SUCCEEDED"
            it["paymentMethod"] = (c["methodType"] as String).ifEmpty { if (status == "LEDGER") "LEDGER" else "DEPOSIT" }
        }
    table("deliveryTasks")[c["sourceKey"]]?.let { d ->
        @Suppress("UNCHECKED_CAST")
        val result = d["result"] as Rec
        if (openCollection(d) == null) {
            result["paymentStatus"] = if (collectionsOf(d["taskKey"] as String).all { it["status"] == "LEDGER" }) "LEDGER" else "SETTLED"
            result["settledAt"] = now()
            result["settlementOperatorName"] = operatorName(call.session.userId, storeId)
        }
        deliveryChanged(d)
    }
}

/** Pays part or all of an open collection from the customer's deposit. */
internal fun BackendStub.payFromDeposit(call: StubCall, c: Rec, amount: BigDecimal, expectedBalanceVersion: Long?) {
    val customer = table("customers").getValue(c["customerId"] as String)
    checkVersion(customer.let { rec("version" to it.num("balanceVersion")) }, expectedBalanceVersion, "CUSTOMER_VERSION_CONFLICT")
    if (amount.signum() <= 0 || amount > c.dec("amount") || amount > customer.dec("depositBalance")) {
        throw StubError(409, "DEPOSIT_INSUFFICIENT", "押金余额不足",
            mapOf("requiredAmount" to amount.yuan(), "availableAmount" to customer.dec("depositBalance").yuan()))
    }
    adjustCustomer(customer, deposit = amount.negate())
    c["amount"] = (c.dec("amount") - amount).yuan()
    c["depositDeductionAmount"] = (c.dec("depositDeductionAmount") + amount).yuan()
    c.bump()
    entry(call.storeId, call.session.userId, "DEPOSIT", "INCOME", "押金抵扣 ${customer["name"]}", amount, "DEPOSIT", "SUCCEEDED",
        customer = customer)
    if (c.dec("amount").signum() == 0) receive(call, c, "DEPOSIT", "", c["collectionScene"] as String? ?: "DELIVERY")
}

/** Money a customer leaves as deposit; cash goes with the run. */
private fun BackendStub.takeDeposit(call: StubCall, customer: Rec, amount: BigDecimal, scene: String) {
    if (amount.signum() <= 0) throw call.invalid("depositAmount")
    adjustCustomer(customer, deposit = amount)
    val run = openTask(call.session.userId, call.storeId, "DELIVERY")?.takeIf { it["status"] == "IN_PROGRESS" }
    if (scene == "DELIVERY" && run != null) run["carriedChangeAmount"] = (run.dec("carriedChangeAmount") + amount).yuan()
    else moveInventory(call.storeId, call.session.userId, call.str("clientRequestId"), "DEPOSIT", "押金",
        funds = mapOf("cashBalance" to amount))
    entry(call.storeId, call.session.userId, "DEPOSIT", "INCOME", "收押金 ${customer["name"]}", amount, "CASH", "SUCCEEDED",
        task = run, customer = customer)
}

private fun BackendStub.deliveryGroups(items: List<Rec>): List<Rec> =
    items.groupBy { (table("customers")[it["customerId"]]?.get("groupId") as String?)?.let { g -> "group:$g" } ?: "ungrouped" }
        .map { (key, rows) ->
            rec("key" to key, "name" to if (key == "ungrouped") "未分组" else groupName(key.removePrefix("group:")),
                "count" to rows.size)
        }

internal fun BackendStub.pendingCardOf(d: Rec, siblings: List<Rec>): Rec = pendingCard(d, siblings)

private fun BackendStub.pendingCard(d: Rec, siblings: List<Rec>): Rec {
    val customer = table("customers").getValue(d["customerId"] as String)
    val index = siblings.indexOf(d)
    val normal = d["priority"] == "NORMAL"
    return rec(
        "taskKey" to d["taskKey"], "version" to d.num("version"), "customerId" to customer["id"], "customerName" to customer["name"],
        "groupId" to (customer["groupId"] ?: JsonNull), "groupName" to groupName(customer["groupId"] as String?), "priority" to d["priority"],
        "estimatedBoxes" to d.num("estimatedBoxes"), "amountBalance" to customer.dec("amountBalance").yuan(),
        "emptyBoxes" to customer.num("emptyBoxBalance"), "hasLocation" to (customer["location"] != null),
        "remark" to d["remark"], "customerRemark" to customer["userRemark"],
        "assignedEmployeeName" to operatorName(d["assignedUserId"] as String, d["storeId"] as String),
        "scheduledDate" to d["scheduledDate"],
        "overdueDays" to maxOf(0L, ChronoUnit.DAYS.between(LocalDate.parse(d["scheduledDate"] as String), LocalDate.now(zone))),
        "canCancel" to true,
        "canMoveUp" to (normal && index > 0 && siblings[index - 1]["priority"] == "NORMAL"),
        "canMoveDown" to (normal && index in 0 until siblings.size - 1),
        "hasPendingCollection" to hasPendingCollection(customer["id"] as String),
    )
}

@Suppress("UNCHECKED_CAST")
private fun BackendStub.paymentCard(d: Rec): Rec {
    val result = d["result"] as Rec
    val customer = table("customers").getValue(d["customerId"] as String)
    return rec("taskKey" to d["taskKey"], "resultVersion" to d.num("version"), "customerId" to customer["id"],
        "customerName" to customer["name"], "deliveredBoxes" to result["deliveredBoxes"],
        "paymentAmount" to (openCollection(d)?.get("amount") ?: result["paymentAmount"]),
        "paymentMethodKey" to result["paymentMethodKey"], "paymentMethodType" to result["paymentMethodType"],
        "paymentMethodName" to result["paymentMethodName"],
        "depositAmount" to ((result["depositAmount"] as String?)?.takeIf { BigDecimal(it).signum() > 0 } ?: JsonNull),
        "emptyBoxDifference" to result["emptyBoxDifference"], "amountDifference" to result["amountDifference"],
        "emptyBoxHandling" to (result["emptyBoxHandling"] ?: JsonNull), "emptyBoxRemark" to result["emptyBoxRemark"],
        "amountHandling" to (result["amountHandling"] ?: JsonNull), "amountRemark" to result["amountRemark"])
}

@Suppress("UNCHECKED_CAST")
internal fun BackendStub.completedCard(d: Rec): Rec {
    val result = d["result"] as Rec
    val customer = table("customers").getValue(d["customerId"] as String)
    val revisions = result["revisions"] as List<Rec>? ?: emptyList()
    return rec("id" to d["taskKey"], "customerName" to customer["name"], "deliveredBoxes" to result["deliveredBoxes"],
        "returnedEmptyBoxes" to result["returnedEmptyBoxes"], "paymentAmount" to sum(collectionsOf(d["taskKey"] as String).map { it.dec("amount") }).yuan(),
        "paymentMethodName" to result["paymentMethodName"], "paymentStatus" to result["paymentStatus"],
        "settlementOperatorName" to (result["settlementOperatorName"] ?: ""), "completedAt" to result["deliveredAt"],
        "depositAmount" to (result["depositAmount"] ?: JsonNull), "emptyBoxDifference" to result["emptyBoxDifference"],
        "amountDifference" to result["amountDifference"], "emptyBoxHandling" to (result["emptyBoxHandling"] ?: JsonNull),
        "emptyBoxRemark" to result["emptyBoxRemark"], "amountHandling" to (result["amountHandling"] ?: JsonNull),
        "amountRemark" to result["amountRemark"], "taskKey" to d["taskKey"],
        "collections" to collectionsOf(d["taskKey"] as String).map { collectionPayload(it) },
        "completionRemark" to result["completionRemark"], "customerId" to customer["id"], "originalUnitPrice" to result["unitPrice"],
        "customerHasLocation" to (customer["location"] != null),
        "reviewRevision" to revisions.lastOrNull()?.let { rec("actorName" to it["actorName"], "modifiedAt" to it["modifiedAt"]) },
        "canReviewRevise" to (table("tasks").values.firstOrNull { it["taskKey"] == d["runtimeTaskKey"] }?.get("status") == "PENDING_REVIEW"),
        "reviewTaskStatus" to (table("tasks").values.firstOrNull { it["taskKey"] == d["runtimeTaskKey"] }?.get("status") ?: ""))
}

/** The cards of one delivery tab: pending orders, deliveries awaiting payment, or what was completed. */
internal fun BackendStub.deliveryContent(
    storeId: String, tab: String, group: String, cursor: String, filter: (Rec) -> Boolean,
): Pair<Any, String> {
    val all = table("deliveryTasks").values.filter { it["storeId"] == storeId && filter(it) }
    fun inGroup(d: Rec) = group == "all" ||
        group == ((table("customers")[d["customerId"]]?.get("groupId") as String?)?.let { "group:$it" } ?: "ungrouped")
    return when (tab) {
        "PENDING_DELIVERY" -> {
            val pending = all.filter { it["status"] == "PENDING" && inGroup(it) }
                .sortedWith(compareBy({ if (it["priority"] == "URGENT") 0 else 1 }, { it.num("order") }))
            val (slice, next) = page(pending, cursor, 50)
            slice.map { pendingCard(it, pending) } to next
        }
        "PENDING_PAYMENT" -> {
            val (slice, next) = page(all.filter { it["status"] == "DELIVERED" && openCollection(it) != null && bookedWithMethod(it) && inGroup(it) }, cursor, 50)
            slice.map { paymentCard(it) } to next
        }
        else -> {
            val done = all.filter { it["status"] == "DELIVERED" && inGroup(it) &&
                Instant.parse((it["result"] as Map<*, *>)["deliveredAt"] as String).atZone(zone).toLocalDate() == LocalDate.now(zone) }
                .reversed()
            val (slice, next) = page(done, cursor, 50)
            val tasks = table("tasks").values.filter { it["storeId"] == storeId && it["taskType"] == "DELIVERY" && it["status"] in OPEN_TASK }
            rec("deliveries" to slice.map { completedCard(it) },
                "replenishments" to if (cursor.isNotEmpty()) emptyList() else tasks.flatMap { replenishments(it) }.map {
                    val before = it["before"] as Map<*, *>
                    val after = it["after"] as Map<*, *>
                    rec("id" to it["id"], "beforeGoodsBoxes" to before["carriedGoodsBoxes"], "afterGoodsBoxes" to after["carriedGoodsBoxes"],
                        "beforeEmptyBoxes" to before["carriedEmptyBoxes"], "afterEmptyBoxes" to after["carriedEmptyBoxes"],
                        "beforeChangeAmount" to before["carriedChangeAmount"], "afterChangeAmount" to after["carriedChangeAmount"],
                        "createdAt" to it["createdAt"])
                },
                "balances" to if (cursor.isNotEmpty()) emptyList() else tasks.flatMap { taskBalances(it) }.map {
                    rec("id" to it["id"], "type" to it["type"], "purpose" to it["purpose"], "amount" to it["amount"],
                        "remark" to it["remark"], "createdAt" to it["createdAt"])
                }) to next
        }
    }
}

private fun BackendStub.collectionPage(storeId: String, userId: String?, cursor: String?, group: String?): Rec {
    val rows = table("collections").values.filter {
        it["storeId"] == storeId && it["status"] == "PENDING" && it["sourceType"] == "CUSTOMER_DELIVERY" &&
            !bookedWithMethod(table("deliveryTasks").getValue(it["sourceKey"] as String)) &&
            (group == null || group == "all" || group == ((table("customers")[it["customerId"]]?.get("groupId") as String?)?.let { g -> "group:$g" } ?: "ungrouped"))
    }
    val (slice, next) = page(rows, cursor, 50)
    return rec("collections" to slice.map { collectionPayload(it) }, "nextCursor" to next, "totalCount" to rows.size)
}

/** The delivery run's closing sheet: what it carried, delivered, collected and still owes. */
@Suppress("UNCHECKED_CAST")
internal fun BackendStub.deliveryClosingOf(task: Rec): Rec {
    val done = table("deliveryTasks").values.filter { it["runtimeTaskKey"] == task["taskKey"] && it["status"] == "DELIVERED" }
    // Every amount by status and by the method it was (or is to be) paid with.
    val shares = done.flatMap { d ->
        val intended = (d["result"] as Rec)["paymentMethodType"] as String
        collectionsOf(d["taskKey"] as String).flatMap { c ->
            when {
                c["status"] == "SETTLED" && c["methodType"] == "COMBINED" -> (c["combinedPayments"] as List<*>).map {
                    val part = (it as kotlinx.serialization.json.JsonElement).asRec()
                    Triple((part["methodType"] as kotlinx.serialization.json.JsonPrimitive).content, "SETTLED",
                        (part["amount"] as kotlinx.serialization.json.JsonPrimitive).content.toBigDecimal())
                }
                c["status"] == "SETTLED" -> listOf(Triple(c["methodType"] as String, "SETTLED", c.dec("amount")))
                c["status"] in setOf("PENDING", "LEDGER") -> listOf(Triple(intended, c["status"] as String, c.dec("amount")))
                else -> emptyList()
            }
        }
    }
    fun total(status: String, filter: (String) -> Boolean = { true }) =
        sum(shares.filter { it.second == status && filter(it.first) }.map { it.third })
    val nonCash: (String) -> Boolean = { it != "CASH" && it != "UNSELECTED" }
    val balances = taskBalances(task)
    val receipts = table("receipts").values.filter { it["taskKey"] == task["taskKey"] }
    val receiptParts = receipts.flatMap { (it["parts"] as List<*>).map { p -> p as Map<*, *> } }
    val employeeCash = sum(receiptParts.filter { it["methodType"] == "CASH" }.map { BigDecimal(it["amount"].toString()) })
    val pendingCash = done.flatMap { collectionsOf(it["taskKey"] as String) }.filter {
        it["status"] == "PENDING" && (table("deliveryTasks")[it["sourceKey"]]?.get("result") as Rec?)?.get("paymentMethodType") == "CASH"
    }
    val handover = listOf(rec("methodKey" to "CASH", "methodType" to "CASH", "methodName" to "现金",
        "amount" to (task.dec("carriedChangeAmount") + employeeCash).yuan())) +
        shares.filter { it.second == "SETTLED" && nonCash(it.first) }.groupBy { it.first }.map { (type, rows) ->
            rec("methodKey" to type, "methodType" to type, "methodName" to methodName(type), "amount" to sum(rows.map { it.third }).yuan())
        }
    return rec(
        "task" to taskPayload(task), "initialLoading" to deliveryPreparation(task)!!["initialLoading"], "snapshotAt" to now(),
        "businessTimezone" to TIMEZONE, "deliveredBoxes" to done.sumOf { (it["result"] as Rec).num("deliveredBoxes") },
        "completedOrders" to done.size, "completedCustomers" to done.map { it["customerId"] }.distinct().size,
        "returnedEmptyBoxes" to done.sumOf { (it["result"] as Rec).num("returnedEmptyBoxes") },
        "orderAmount" to (total("SETTLED") + total("PENDING") + total("LEDGER")).yuan(),
        "receivedAmount" to total("SETTLED").yuan(), "pendingAmount" to total("PENDING").yuan(), "ledgerAmount" to total("LEDGER").yuan(),
        "pendingOrders" to done.count { d -> collectionsOf(d["taskKey"] as String).any { it["status"] == "PENDING" && it.dec("amount").signum() > 0 } },
        "temporaryIncome" to sum(balances.filter { it["type"] == "INCOME" }.map { it.dec("amount") }).yuan(),
        "temporaryExpense" to sum(balances.filter { it["type"] == "EXPENSE" }.map { it.dec("amount") }).yuan(),
        "temporaryBalances" to balances,
        "nonCashReceivedAmount" to total("SETTLED", nonCash).yuan(), "nonCashPendingAmount" to total("PENDING", nonCash).yuan(),
        "payments" to shares.map { it.first }.distinct().map { type ->
            rec("methodType" to type, "methodName" to methodName(type).ifEmpty { type },
                "receivedAmount" to total("SETTLED") { it == type }.yuan(), "pendingAmount" to total("PENDING") { it == type }.yuan(),
                "ledgerAmount" to total("LEDGER") { it == type }.yuan())
        },
        "replenishments" to replenishments(task),
        "customers" to done.map { d ->
            val result = d["result"] as Rec
            rec("taskKey" to d["taskKey"], "customerName" to table("customers").getValue(d["customerId"] as String)["name"],
                "deliveredBoxes" to result["deliveredBoxes"], "returnedEmptyBoxes" to result["returnedEmptyBoxes"],
                "paymentMethodType" to result["paymentMethodType"], "paymentMethodName" to result["paymentMethodName"],
                "paymentAmount" to result["paymentAmount"], "paymentStatus" to result["paymentStatus"],
                "collectorName" to if (result["paymentStatus"] == "PENDING") "" else result["settlementOperatorName"],
                "emptyBoxDifference" to result["emptyBoxDifference"], "amountDifference" to result["amountDifference"],
                "emptyBoxHandling" to result["emptyBoxHandling"], "emptyBoxRemark" to result["emptyBoxRemark"],
                "amountHandling" to result["amountHandling"], "amountRemark" to result["amountRemark"],
                "deliveredAt" to result["deliveredAt"], "unitPrice" to result["unitPrice"], "receivableAmount" to result["paymentAmount"],
                "completionRemark" to result["completionRemark"],
                "collections" to collectionsOf(d["taskKey"] as String).map { collectionPayload(it) })
        },
        // Cash still to be collected blocks closing; the sheet names no blockers once there is none.
        "blockers" to if (pendingCash.isEmpty()) rec("pendingCashCollections" to 0, "pendingCashCollectionAmount" to "0.00") else null,
        "employeeHandover" to rec("totalAmount" to sum(handover.map { it.dec("amount") }).yuan(), "methods" to handover),
        "stoppedAt" to task["stoppedAt"], "employeeReceipts" to receipts.map { tripReceipt(it) },
    )
}

internal fun BackendStub.pendingReceipts(storeId: String, userId: String?): List<Rec> =
    table("receipts").values.filter { it["storeId"] == storeId && it["handoverStatus"] == "PENDING" && (userId == null || it["collectorId"] == userId) }

internal fun BackendStub.tripReceipt(r: Rec) = rec("id" to r["id"], "customerName" to r["customerName"], "amount" to r["amount"],
    "duringTrip" to r["duringTrip"], "collectedAt" to r["collectedAt"], "parts" to r["parts"])

/** Applies the ALL / GROUP / CUSTOMER / TASK rules in order: later rules override earlier ones. */
private fun BackendStub.selected(task: Rec, rules: JsonArray?): Boolean {
    var chosen = false
    rules?.forEach { element ->
        val rule = element.asRec()
        val kind = (rule["kind"] as kotlinx.serialization.json.JsonPrimitive).content
        val value = (rule["value"] as kotlinx.serialization.json.JsonPrimitive?)?.content.orEmpty()
        val on = (rule["selected"] as kotlinx.serialization.json.JsonPrimitive).content == "true"
        val customer = table("customers")[task["customerId"]]
        val groupKey = (customer?.get("groupId") as String?)?.let { "group:$it" } ?: "ungrouped"
        if (kind == "ALL" || (kind == "GROUP" && value == groupKey) || (kind == "CUSTOMER" && value == task["customerId"]) ||
            (kind == "TASK" && value == task["taskKey"])
        ) chosen = on
    }
    return chosen
}

private fun BackendStub.pendingWork(storeId: String, type: String): List<Rec> =
    (if (type == "PURCHASE") table("purchaseTasks") else table("deliveryTasks")).values
        .filter { it["storeId"] == storeId && it["status"] == "PENDING" }

private fun StubCall.snapshotRecord(): Rec {
    val snapshot = stub.table("pendingSnapshots")[param("snapshotKey")]?.takeIf { it["storeId"] == storeId }
        ?: throw StubError(404, "PENDING_SELECTION_EXPIRED", "选择已失效，请重新打开")
    if (Instant.parse(snapshot["expiresAt"] as String).isBefore(Instant.now())) {
        throw StubError(409, "PENDING_SELECTION_EXPIRED", "选择已失效，请重新打开")
    }
    return snapshot
}

private fun StubCall.snapshotTasks(snapshot: Rec): List<Rec> {
    @Suppress("UNCHECKED_CAST")
    val keys = snapshot["taskKeys"] as List<String>
    return stub.pendingWork(storeId, snapshot["taskType"] as String).filter { it["taskKey"] in keys }
}

private fun StubCall.selectionPage(snapshot: Rec): Rec {
    val search = (optStr("search") ?: query("search")).orEmpty()
    val rules = body["rules"] as JsonArray?
    val limit = optLong("limit")?.toInt() ?: 50
    val tasks = snapshotTasks(snapshot).filter {
        search.isEmpty() || (stub.table("customers")[it["customerId"]]?.get("name") as String).contains(search)
    }
    fun groupKey(t: Rec) = (stub.table("customers")[t["customerId"]]?.get("groupId") as String?)?.let { "group:$it" } ?: "ungrouped"
    fun item(t: Rec, index: Int) = rec("taskKey" to t["taskKey"],
        "customerName" to stub.table("customers")[t["customerId"]]?.get("name"), "estimatedBoxes" to t.num("estimatedBoxes"),
        "sortOrder" to index, "selected" to stub.selected(t, rules))
    val group = optStr("groupKey").orEmpty()
    val (slice, next) = page(if (group.isEmpty()) tasks else tasks.filter { groupKey(it) == group }, optStr("cursor"), limit)
    val groups = tasks.groupBy(::groupKey)
    val all = snapshotTasks(snapshot)
    return rec(
        "snapshotKey" to snapshot["snapshotKey"], "storeId" to storeId, "businessDate" to stub.today(),
        "expiresAt" to snapshot["expiresAt"], "taskType" to snapshot["taskType"],
        "tasks" to slice.mapIndexed { i, t -> item(t, i) }, "nextCursor" to next,
        "groupPages" to list("groupKeys").map { key ->
            val (rows, more) = page(groups[key].orEmpty(), null, limit)
            rec("groupKey" to key, "tasks" to rows.mapIndexed { i, t -> item(t, i) }, "nextCursor" to more)
        },
        "summary" to if (bool("includeSummary") == true || method == "GET") rec(
            "deliveryCount" to stub.pendingWork(storeId, "DELIVERY").size, "purchaseCount" to stub.pendingWork(storeId, "PURCHASE").size,
            "selectedTaskCount" to all.count { stub.selected(it, rules) },
            "selectedCustomerCount" to all.filter { stub.selected(it, rules) }.map { it["customerId"] }.distinct().size,
            "groups" to all.groupBy(::groupKey).map { (key, rows) ->
                val matched = rows.filter { it in tasks }
                rec("groupKey" to key, "name" to if (key == "ungrouped") "未分组" else stub.groupName(key.removePrefix("group:")),
                    "taskCount" to rows.size, "customerCount" to rows.map { it["customerId"] }.distinct().size,
                    "matchedTaskCount" to matched.size, "selectedTaskCount" to rows.count { stub.selected(it, rules) },
                    "selectedMatchedTaskCount" to matched.count { stub.selected(it, rules) },
                    "selectedMatchedCustomerCount" to matched.filter { stub.selected(it, rules) }.map { it["customerId"] }.distinct().size)
            }) else null,
    )
}

internal fun BackendStub.deliveryRoutes() {
    get("/api/v1/pages/delivery-home") {
        val tab = query("tab") ?: "PENDING_DELIVERY"
        val group = query("group") ?: "all"
        val cursor = query("cursor").orEmpty()
        val mine: (Rec) -> Boolean = { it["assignedUserId"] == session.userId }
        val pending = stub.table("deliveryTasks").values.filter { it["storeId"] == storeId && mine(it) && it["status"] == "PENDING" }
        val unpaid = stub.table("deliveryTasks").values.filter {
            it["storeId"] == storeId && mine(it) && it["status"] == "DELIVERED" && stub.openCollection(it) != null
        }
        val completed = stub.table("deliveryTasks").values.filter {
            it["storeId"] == storeId && mine(it) && it["status"] == "DELIVERED" &&
                Instant.parse((it["result"] as Map<*, *>)["deliveredAt"] as String).atZone(stub.zone).toLocalDate() == LocalDate.now(stub.zone)
        }
        val tabRows = when (tab) { "PENDING_DELIVERY" -> pending; "PENDING_PAYMENT" -> unpaid; else -> completed }
        val groups = stub.deliveryGroups(tabRows)
        val effective = if (cursor.isEmpty() && group != "all" && groups.none { it["key"] == group }) "all" else group
        val (content, next) = stub.deliveryContent(storeId, tab, effective, cursor, mine)
        val run = stub.openTask(session.userId, storeId, "DELIVERY")
        rec("storeId" to storeId, "userId" to session.userId, "businessDate" to stub.today(), "snapshotAt" to stub.now(),
            "tab" to tab, "group" to effective, "content" to content, "nextCursor" to next,
            "header" to if (cursor.isNotEmpty()) null else rec(
                "businessRunning" to (stub.runningProcess(storeId) != null),
                "otherTaskRunning" to (stub.openTask(session.userId, storeId, "PURCHASE") != null),
                "currentTask" to run?.let { rec("taskKey" to it["taskKey"], "status" to it["status"], "version" to it.num("version"),
                    "carriedGoodsBoxes" to it.num("carriedGoodsBoxes"), "carriedEmptyBoxes" to it.num("carriedEmptyBoxes"),
                    "carriedChangeAmount" to it.dec("carriedChangeAmount").yuan()) },
                "pendingCount" to pending.size, "pendingPaymentCount" to unpaid.size, "completedCount" to completed.size),
            "groups" to if (cursor.isNotEmpty()) null else groups,
            "collectionPage" to if (tab == "PENDING_PAYMENT" && cursor.isEmpty()) stub.collectionPage(storeId, session.userId, null, effective) else null)
    }
    post("/api/v1/store/customer-delivery-tasks") {
        val customer = stub.customer(storeId, str("customerId"))
        if (customer["customerType"] != "DELIVERY") throw StubError(422, "VALIDATION_ERROR", "该客户不是送货客户")
        val offset = optLong("scheduledDayOffset") ?: 0L
        val priority = optStr("priority") ?: "NORMAL"
        if (priority !in setOf("NORMAL", "URGENT")) throw invalid("priority")
        val d = stub.newDelivery(storeId, customer, str("assignedUserId"), optLong("estimatedBoxes") ?: 0L,
            LocalDate.now(stub.zone).plusDays(offset).toString(), priority, optStr("remark").orEmpty(), session.userId,
            str("clientRequestId"))
        stub.deliveryTaskPayload(d)
    }
    get("/api/v1/store/customer-delivery-tasks/{taskKey}") {
        val d = stub.delivery(storeId, param("taskKey"))
        stub.workItem(d, this)
    }
    get("/api/v1/store/customer-delivery-tasks/{taskKey}/completion-context") { completionContext(revision = false, review = false) }
    get("/api/v1/store/customer-delivery-tasks/{taskKey}/revision-context") { completionContext(revision = true, review = false) }
    get("/api/v1/store/customer-delivery-tasks/{taskKey}/review-revision-context") { completionContext(revision = true, review = true) }
    post("/api/v1/store/customer-delivery-tasks/{taskKey}/complete") {
        val d = pendingDelivery()
        if (d["assignedUserId"] != session.userId && store["ownerUserId"] != session.userId) {
            throw StubError(403, "CUSTOMER_SCOPE_DENIED", "这不是你的送货任务")
        }
        d["serviceEvidenceStatus"] = if (obj("serviceEvidence") != null) "RECORDED" else ""
        completeDelivery(d, revision = false)
    }
    post("/api/v1/store/customer-delivery-tasks/{taskKey}/revise") { revise(review = false) }
    post("/api/v1/store/customer-delivery-tasks/{taskKey}/review-revise") { revise(review = true) }
    get("/api/v1/store/customer-delivery-tasks/{taskKey}/review-revisions") {
        val d = stub.delivery(storeId, param("taskKey"))
        @Suppress("UNCHECKED_CAST")
        ((d["result"] as Rec?)?.get("revisions") as List<Rec>?).orEmpty()
    }
    post("/api/v1/store/customer-delivery-tasks/{taskKey}/cancel") {
        val d = pendingDelivery()
        val action = optStr("cancellationAction")
        val customer = stub.table("customers").getValue(d["customerId"] as String)
        d["status"] = "CANCELLED"
        d["cancellationAction"] = action ?: ""
        d["cancellationRequestId"] = str("clientRequestId")
        d["cancellationReason"] = optStr("reason").orEmpty()
        d["serviceEvidenceStatus"] = if (obj("serviceEvidence") != null) "RECORDED" else ""
        when (action) {
            "POSTPONE_1_DAY", "POSTPONE_2_DAYS" -> {
                val days = if (action == "POSTPONE_1_DAY") 1L else 2L
                val next = stub.newDelivery(storeId, customer, d["assignedUserId"] as String, d.num("estimatedBoxes"),
                    LocalDate.now(stub.zone).plusDays(days).toString(), d["priority"] as String, d["remark"] as String,
                    session.userId, str("clientRequestId"))
                d["rescheduledTaskKey"] = next["taskKey"]
                d["rescheduledDate"] = next["scheduledDate"]
            }
            "STOP_AUTO" -> { customer["autoDeliveryEstimateEnabled"] = false; customer["nextDeliveryDate"] = null }
        }
        stub.deliveryChanged(d, rec("sharedDueRemoved" to true))
        stub.deliveryTaskPayload(d)
    }
    post("/api/v1/store/customer-delivery-tasks/{taskKey}/move") {
        val d = pendingDelivery()
        val siblings = stub.table("deliveryTasks").values.filter {
            it["storeId"] == storeId && it["status"] == "PENDING" && it["assignedUserId"] == d["assignedUserId"] && it["priority"] == "NORMAL"
        }.sortedBy { it.num("order") }
        val index = siblings.indexOf(d)
        val other = when (str("direction")) { "UP" -> siblings.getOrNull(index - 1); "DOWN" -> siblings.getOrNull(index + 1); else -> null }
            ?: throw StubError(409, "CUSTOMER_ORDER_CONFLICT", "无法移动")
        val order = d["order"]; d["order"] = other["order"]; other["order"] = order
        stub.deliveryChanged(d)
        stub.deliveryTaskPayload(d)
    }
    post("/api/v1/store/customer-delivery-tasks/{taskKey}/priority") {
        val d = pendingDelivery()
        d["priority"] = str("priority").takeIf { it in setOf("NORMAL", "URGENT") } ?: throw invalid("priority")
        stub.deliveryChanged(d)
        stub.deliveryTaskPayload(d)
    }
    post("/api/v1/store/customer-delivery-tasks/{taskKey}/remark") {
        val d = pendingDelivery()
        d["remark"] = optStr("remark").orEmpty()
        stub.deliveryChanged(d)
        stub.deliveryTaskPayload(d)
    }
    post("/api/v1/store/customer-delivery-tasks/{taskKey}/breakages") {
        val (d, result) = deliveredTask()
        val amount = money("deductionAmount")
        val c = stub.openCollection(d) ?: throw StubError(409, "DELIVERY_ADJUSTMENT_STALE", "收款已处理")
        if (amount.signum() <= 0 || amount > c.dec("amount")) throw invalid("deductionAmount")
        c["amount"] = (c.dec("amount") - amount).yuan(); c.bump()
        result["paymentAmount"] = (result.dec("paymentAmount") - amount).yuan()
        result["breakage"] = rec("adjustmentType" to "BREAKAGE", "deductionAmount" to amount.yuan(), "reason" to str("reason"))
        val customer = stub.table("customers").getValue(d["customerId"] as String)
        customer["cumulativeBreakage"] = (customer.dec("cumulativeBreakage") + amount).yuan()
        stub.entries(storeId) { it["sourceKey"] == d["taskKey"] && it["category"] == "DELIVERY" }
            .forEach { it["amount"] = (it.dec("amount") - amount).yuan() }
        if (c.dec("amount").signum() == 0) { c["status"] = "SETTLED"; result["paymentStatus"] = "SETTLED" }
        stub.deliveryChanged(d)
        stub.workItem(d)
    }
    post("/api/v1/store/customer-delivery-tasks/{taskKey}/return-refunds") {
        val (d, result) = deliveredTask()
        val amount = money("deductionAmount")
        val returned = long("returnedEmptyBoxes")
        val c = stub.openCollection(d) ?: throw StubError(409, "DELIVERY_ADJUSTMENT_STALE", "收款已处理")
        if (amount.signum() < 0 || amount > c.dec("amount") || returned < 0) throw invalid("deductionAmount")
        c["amount"] = (c.dec("amount") - amount).yuan(); c.bump()
        result["paymentAmount"] = (result.dec("paymentAmount") - amount).yuan()
        result["returnRefund"] = rec("adjustmentType" to "RETURN_REFUND", "returnWeightKg" to str("returnWeightKg"),
            "returnedEmptyBoxes" to returned, "deductionAmount" to amount.yuan())
        val customer = stub.table("customers").getValue(d["customerId"] as String)
        stub.adjustCustomer(customer, emptyBoxes = -returned)
        stub.table("tasks").values.firstOrNull { it["taskKey"] == d["runtimeTaskKey"] && it["status"] == "IN_PROGRESS" }
            ?.let { it["carriedEmptyBoxes"] = it.num("carriedEmptyBoxes") + returned }
        if (c.dec("amount").signum() == 0) { c["status"] = "SETTLED"; result["paymentStatus"] = "SETTLED" }
        stub.deliveryChanged(d)
        stub.workItem(d)
    }
    post("/api/v1/store/customer-delivery-tasks/{taskKey}/deposits") {
        val (d, result) = deliveredTask()
        val amount = money("depositAmount")
        stub.takeDeposit(this, stub.table("customers").getValue(d["customerId"] as String), amount, "DELIVERY")
        result["depositAmount"] = ((result["depositAmount"] as String?)?.toBigDecimal() ?: BigDecimal.ZERO).add(amount).yuan()
        stub.deliveryChanged(d)
        stub.workItem(d)
    }
    post("/api/v1/store/customer-delivery-tasks/{taskKey}/deposit-deductions") {
        val (d, _) = deliveredTask()
        val c = stub.openCollection(d) ?: throw StubError(409, "DELIVERY_ADJUSTMENT_STALE", "收款已处理")
        stub.payFromDeposit(this, c, money("deductionAmount"), long("expectedBalanceVersion"))
        stub.deliveryChanged(d)
        stub.workItem(d)
    }
    post("/api/v1/store/customer-delivery-tasks/{taskKey}/payment-method") {
        val (d, result) = deliveredTask()
        val c = stub.openCollection(d) ?: throw StubError(409, "DELIVERY_ADJUSTMENT_STALE", "收款已处理")
        optLong("expectedPaymentConfigurationVersion")?.let {
            if (it != stub.paymentConfiguration(storeId, session.userId).num("version")) {
                throw StubError(409, "PAYMENT_CONFIGURATION_VERSION_CONFLICT", "收款方式已更新，请重新选择")
            }
        }
        val method = stub.paymentMethod(storeId, str("paymentMethodKey"))
        if (method["type"] == "CASH" && stub.openTask(session.userId, storeId, "DELIVERY") == null) {
            throw StubError(409, "DELIVERY_CASH_REQUIRES_RUNNING_TASK", "现金收款需要进行中的送货任务")
        }
        listOf("key" to "paymentMethodKey", "type" to "paymentMethodType", "name" to "paymentMethodName").forEach { (from, to) ->
            result[to] = method[from]
        }
        result["paymentInformation"] = method["paymentInformation"]
        c["intendedMethodKey"] = method["key"]; c.bump()
        stub.deliveryChanged(d)
        stub.workItem(d)
    }
    post("/api/v1/store/customer-delivery-tasks/{taskKey}/payment-confirmation") {
        val (d, result) = deliveredTask()
        val c = stub.openCollection(d) ?: throw StubError(409, "SHARED_DELIVERY_RESOLVED", "收款已处理")
        stub.receive(this, c, optStr("methodType")?.ifEmpty { null } ?: result["paymentMethodType"] as String,
            optStr("paymentMethodKey")?.ifEmpty { null } ?: result["paymentMethodKey"] as String, "DELIVERY")
        stub.workItem(d)
    }
    post("/api/v1/store/customer-delivery-tasks/{taskKey}/payment-ledger") {
        val (d, _) = deliveredTask()
        val c = stub.openCollection(d) ?: throw StubError(409, "SHARED_DELIVERY_RESOLVED", "收款已处理")
        stub.receive(this, c, "LEDGER", "", "DELIVERY")
        stub.workItem(d)
    }
    get("/api/v1/store/customer-delivery-tasks/worklist") {
        val runKey = query("taskKey")
        val mine = stub.table("deliveryTasks").values.filter { it["storeId"] == storeId && it["assignedUserId"] == session.userId }
        val pending = mine.filter { it["status"] == "PENDING" }
        val unpaid = mine.filter { it["status"] == "DELIVERED" && stub.openCollection(it) != null }
        val done = mine.filter { it["status"] == "DELIVERED" && (runKey == null || it["runtimeTaskKey"] == runKey) &&
            Instant.parse((it["result"] as Map<*, *>)["deliveredAt"] as String).atZone(stub.zone).toLocalDate() == LocalDate.now(stub.zone) }
        val run = runKey?.let { stub.taskByKey(storeId, it) } ?: stub.openTask(session.userId, storeId, "DELIVERY")
        rec("businessDate" to stub.today(), "pending" to pending.map { stub.workItem(it) },
            "pendingPayment" to unpaid.map { stub.workItem(it) }, "completedToday" to done.map { stub.workItem(it) },
            "replenishmentAdjustments" to (run?.let { replenishments(it) } ?: emptyList()),
            "temporaryBalances" to (run?.let { stub.taskBalances(it) } ?: emptyList()),
            "pendingCount" to pending.size, "pendingPaymentCount" to unpaid.size, "completedTodayCount" to done.size,
            "completedOperationCount" to done.size)
    }
    get("/api/v1/store/delivery-collections") { stub.collectionPage(storeId, session.userId, query("cursor"), query("group")) }
    get("/api/v1/store/delivery-collections/{collectionKey}") { stub.collectionPayload(collection()) }
    post("/api/v1/store/delivery-collections/{collectionKey}/confirm") {
        val c = collection()
        if (c["status"] != "PENDING") throw StubError(409, "SHARED_DELIVERY_RESOLVED", "收款已处理")
        checkVersion(c, long("expectedVersion"), "DELIVERY_ADJUSTMENT_STALE")
        val parts = body["combinedPayments"] as JsonArray?
        if (str("methodType") == "COMBINED" && parts != null) c["combinedPayments"] = parts
        stub.receive(this, c, str("methodType"), optStr("paymentMethodKey").orEmpty(), optStr("collectionScene") ?: "DELIVERY")
        stub.collectionPayload(c)
    }
    post("/api/v1/store/delivery-collections/{collectionKey}/ledger") {
        val c = collection()
        if (c["status"] != "PENDING") throw StubError(409, "SHARED_DELIVERY_RESOLVED", "收款已处理")
        checkVersion(c, long("expectedVersion"), "DELIVERY_ADJUSTMENT_STALE")
        stub.receive(this, c, "LEDGER", "", optStr("collectionScene") ?: "DELIVERY")
        stub.collectionPayload(c)
    }
    post("/api/v1/store/delivery-collections/{collectionKey}/deposits") {
        val c = collection()
        checkVersion(c, long("expectedVersion"), "DELIVERY_ADJUSTMENT_STALE")
        stub.takeDeposit(this, stub.table("customers").getValue(c["customerId"] as String), money("amount"), optStr("collectionScene") ?: "DELIVERY")
        c["depositAmount"] = ((c["depositAmount"] as String?)?.toBigDecimalOrNull() ?: BigDecimal.ZERO).add(money("amount")).yuan()
        c.bump()
        stub.collectionPayload(c)
    }
    post("/api/v1/store/delivery-collections/{collectionKey}/deposit-deductions") {
        val c = collection()
        if (c["status"] != "PENDING") throw StubError(409, "SHARED_DELIVERY_RESOLVED", "收款已处理")
        checkVersion(c, long("expectedVersion"), "DELIVERY_ADJUSTMENT_STALE")
        stub.payFromDeposit(this, c, money("amount"), optLong("expectedBalanceVersion"))
        stub.collectionPayload(c)
    }
    get("/api/v1/store/tasks/{taskKey}/delivery-closing-preview") { stub.deliveryClosingOf(stub.taskByKey(storeId, param("taskKey"))) }
    get("/api/v1/pages/pending-assignments") {
        val type = query("taskType") ?: "DELIVERY"
        val key = stub.newKey()
        val snapshot = rec("snapshotKey" to key, "storeId" to storeId, "taskType" to type,
            "expiresAt" to Instant.now().plusSeconds(600).toString(),
            "taskKeys" to stub.pendingWork(storeId, type).map { it["taskKey"] })
        stub.table("pendingSnapshots")[key] = snapshot
        selectionPage(snapshot)
    }
    post("/api/v1/pages/pending-assignments/{snapshotKey}/query") { selectionPage(snapshotRecord()) }
    post("/api/v1/pages/pending-assignments/{snapshotKey}/transfer-preview") {
        val snapshot = snapshotRecord()
        val rules = body["rules"] as JsonArray?
        val chosen = snapshotTasks(snapshot).filter { stub.selected(it, rules) }
        rec("snapshotKey" to snapshot["snapshotKey"], "storeId" to storeId, "businessDate" to stub.today(),
            "expiresAt" to snapshot["expiresAt"], "taskCount" to chosen.size,
            "customerCount" to chosen.map { it["customerId"] }.distinct().size,
            "chips" to chosen.groupBy { (stub.table("customers")[it["customerId"]]?.get("groupId") as String?)?.let { g -> "group:$g" } ?: "ungrouped" }
                .map { (key, rows) -> rec("kind" to "GROUP", "value" to key,
                    "name" to if (key == "ungrouped") "未分组" else stub.groupName(key.removePrefix("group:")),
                    "customerCount" to rows.map { it["customerId"] }.distinct().size, "taskCount" to rows.size) },
            "assignees" to stub.assignees(storeId, snapshot["taskType"] as String).map { (userId, name) ->
                rec("userId" to userId, "name" to name,
                    "worked" to (stub.employeeOf(userId, storeId)?.let { stub.employeeArrived(it) } ?: true),
                    "pendingCount" to stub.pendingWork(storeId, snapshot["taskType"] as String).count { it["assignedUserId"] == userId })
            })
    }
    post("/api/v1/pages/pending-assignments/{snapshotKey}/transfer") {
        val snapshot = snapshotRecord()
        val rules = body["rules"] as JsonArray?
        val chosen = snapshotTasks(snapshot).filter { stub.selected(it, rules) }
        if (chosen.size.toLong() != long("expectedTaskCount")) throw StubError(409, "PENDING_SELECTION_EXPIRED", "待分配任务已变化，请刷新")
        val target = str("assignedUserId")
        val name = stub.assignees(storeId, snapshot["taskType"] as String).firstOrNull { it.first == target }?.second
            ?: throw StubError(422, "VALIDATION_ERROR", "指派的员工不可用")
        chosen.forEach { it["assignedUserId"] = target; it["updatedAt"] = stub.now(); it.bump() }
        stub.realtime.publish(storeId, "customer.delivery.changed", rec("resourceType" to "PENDING_ASSIGNMENT"))
        rec("storeId" to storeId, "businessDate" to stub.today(), "taskType" to snapshot["taskType"], "assignedUserId" to target,
            "assignedName" to name, "transferredCount" to chosen.size, "transferredTaskKeys" to chosen.map { it["taskKey"] })
    }
    get("/api/v1/store/employee-handovers") {
        val receipts = stub.pendingReceipts(storeId, null)
        rec("storeId" to storeId, "accountId" to session.userId, "receipts" to receipts.map {
            stub.tripReceipt(it).apply { put("collectorId", it["collectorId"]); put("employeeName", stub.operatorName(it["collectorId"] as String, storeId)) }
        })
    }
    post("/api/v1/store/employee-handovers") {
        if (str("expectedStoreId") != storeId || str("expectedAccountId") != session.userId) {
            throw StubError(409, "STORE_ACTIVITY_CHANGED", "当前店铺或账号已切换")
        }
        requireOwner()
        val pending = stub.pendingReceipts(storeId, str("collectorId"))
        val ids = list("receiptIds")
        val chosen = if (bool("all") == true) pending else pending.filter { it["id"] in ids }
        if (bool("all") != true && chosen.size != ids.size) throw StubError(409, "EMPLOYEE_HANDOVER_CHANGED", "交接记录已变化，请刷新")
        val amount = sum(chosen.map { it.dec("amount") })
        chosen.forEach { it["handoverStatus"] = "ACCEPTED"; it["acceptedAt"] = stub.now() }
        stub.moveInventory(storeId, session.userId, str("clientRequestId"), "EMPLOYEE_HANDOVER", "员工交款",
            funds = mapOf("cashBalance" to amount))
        rec("requestId" to str("clientRequestId"))
    }
}

private fun StubCall.collection(): Rec =
    stub.table("collections")[param("collectionKey")]?.takeIf { it["storeId"] == storeId }
        ?: throw StubError(404, "COLLECTION_NOT_FOUND", "收款记录不存在")

/** The numbers a runner needs to book (or revise) a delivery: price, what the run carries, how the customer may pay. */
@Suppress("UNCHECKED_CAST")
private fun StubCall.completionContext(revision: Boolean, review: Boolean): Rec {
    val d = stub.delivery(storeId, param("taskKey"))
    val customer = stub.table("customers").getValue(d["customerId"] as String)
    val run = if (revision) stub.table("tasks").values.firstOrNull { it["taskKey"] == d["runtimeTaskKey"] }
        else stub.openTask(session.userId, storeId, "DELIVERY")
    if (!revision && d["status"] != "PENDING") throw StubError(409, "SHARED_DELIVERY_RESOLVED", "该送货已处理")
    if (revision && d["status"] != "DELIVERED") throw StubError(409, "DELIVERY_BREAKAGE_REQUIRES_DELIVERED", "尚未送达")
    val configuration = stub.paymentConfiguration(storeId, session.userId)
    val known = query("knownPaymentConfigurationVersion")?.toLongOrNull()
    val price = stub.table("prices").values.lastOrNull { it["storeId"] == storeId }
    val result = d["result"] as Rec?
    val collections = stub.collectionsOf(d["taskKey"] as String)
    val blocked = collections.any { it["status"] != "PENDING" }
    val previous = stub.table("deliveryTasks").values.filter {
        it["customerId"] == customer["id"] && it["status"] == "DELIVERED" && it["taskKey"] != d["taskKey"]
    }.takeLast(3).map { stub.completedCard(it) }
    return rec(
        "commonRemarks" to stub.commonRemarks(session.userId, storeId),
        "personalCommonSettings" to stub.table("personalSettings")["${session.userId}:$storeId"],
        "storeId" to storeId, "userId" to session.userId, "businessDate" to stub.today(), "snapshotAt" to stub.now(),
        "taskKey" to d["taskKey"], "taskVersion" to d.num("version"), "runtimeTaskKey" to (run?.get("taskKey") ?: d["taskKey"]),
        "customerId" to customer["id"], "customerName" to customer["name"], "estimatedBoxes" to d.num("estimatedBoxes"),
        "carriedGoodsBoxes" to (run?.num("carriedGoodsBoxes") ?: 0L), "carriedEmptyBoxes" to (run?.num("carriedEmptyBoxes") ?: 0L),
        "deliveryPrice" to (price?.dec("deliveryPrice") ?: BigDecimal.ZERO).yuan(),
        "priceFluctuation" to customer.dec("priceFluctuation").yuan(),
        "customerAmountBalance" to customer.dec("amountBalance").yuan(), "customerEmptyBoxes" to customer.num("emptyBoxBalance"),
        "methods" to stub.completionMethods(storeId),
        "reviewRevisionMode" to review, "runtimeTaskVersion" to (run?.num("version") ?: 0L),
        "runtimeStatus" to (run?.get("status") ?: ""),
        "collectionStatus" to (collections.lastOrNull()?.get("status") ?: ""),
        "collectionMethod" to (collections.lastOrNull()?.get("methodType") ?: ""),
        "collectionAmount" to (collections.lastOrNull()?.get("amount") ?: "0"),
        "revisionMode" to revision, "canRevise" to (revision && !blocked),
        "disabledReason" to if (revision && blocked) "收款已处理，不能修改" else "",
        "revisionNumber" to ((result?.get("revisions") as List<*>?)?.size ?: 0),
        "original" to result?.let {
            rec("deliveredBoxes" to it["deliveredBoxes"], "returnedEmptyBoxes" to it["returnedEmptyBoxes"],
                "paymentAmount" to it["paymentAmount"], "emptyBoxHandling" to it["emptyBoxHandling"],
                "amountHandling" to it["amountHandling"], "emptyBoxRemark" to it["emptyBoxRemark"],
                "amountRemark" to it["amountRemark"], "completionRemark" to it["completionRemark"])
        },
        "paymentConfiguration" to if (known == configuration.num("version")) null else configuration,
        "paymentConfigurationUnchanged" to (known == configuration.num("version")),
        "paymentConfigurationVersion" to configuration.num("version"),
        "previousDeliveries" to previous,
        "customerLatitude" to (customer["location"] as Map<*, *>?)?.get("latitude"),
        "customerLongitude" to (customer["location"] as Map<*, *>?)?.get("longitude"),
    )
}

@Suppress("UNCHECKED_CAST")
private fun StubCall.revise(review: Boolean): Rec {
    val d = stub.delivery(storeId, param("taskKey"))
    val result = d["result"] as Rec? ?: throw StubError(409, "DELIVERY_BREAKAGE_REQUIRES_DELIVERED", "尚未送达")
    checkVersion(d, long("expectedVersion"), "DELIVERY_ADJUSTMENT_STALE")
    val run = stub.table("tasks").values.firstOrNull { it["taskKey"] == d["runtimeTaskKey"] }
    if (review && (run?.get("status") != "PENDING_REVIEW" || store["ownerUserId"] != session.userId)) {
        throw StubError(409, "TASK_STATUS_INVALID", "只有待审核的送货可以在审核时修改")
    }
    if (!review && d["assignedUserId"] != session.userId) throw StubError(403, "CUSTOMER_SCOPE_DENIED", "这不是你的送货任务")
    fun draft(r: Rec) = rec("deliveredBoxes" to r["deliveredBoxes"], "returnedEmptyBoxes" to r["returnedEmptyBoxes"],
        "paymentAmount" to r["paymentAmount"], "emptyBoxHandling" to r["emptyBoxHandling"], "amountHandling" to r["amountHandling"],
        "emptyBoxRemark" to r["emptyBoxRemark"], "amountRemark" to r["amountRemark"], "completionRemark" to r["completionRemark"])
    val before = draft(result)
    val item = completeDelivery(d, revision = true)
    val after = d["result"] as Rec
    (after["revisions"] as MutableList<Rec>) += rec("id" to stub.nextId(), "actorName" to stub.operatorName(session.userId, storeId),
        "modifiedAt" to stub.now(), "before" to before, "after" to draft(after))
    return item
}
