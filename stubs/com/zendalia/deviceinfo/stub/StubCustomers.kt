/*
 * Stand-in for the shop's backend, for tests and local runs: customers and their groups, balances (debt,
 * empty boxes, deposit), delivery order and estimates, quick search / quick create / quick task, quick
 * collections, history, change requests and the owner's review of employees' changes, deposit refunds,
 * and shipments handed out at the store counter.
 */
package com.zendalia.deviceinfo.stub

import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Serves the customer, group, change-review and counter-shipment routes from in-memory tables,
 * changing records in place. Routes that address one customer fetch it through customer(), which
 * gives 404 unless it is ACTIVE and in the caller's store. Most write routes refuse with 409 when
 * the caller's expected profile, balance or order version differs from the stored one, and raise
 * those numbers on success. Profile edits go through applyProfile, which returns a before/after
 * change list that recordProfileChange keeps for review when the caller is not the store owner. A
 * non-owner's change request is only previewed on a copy, and owner approval later runs its
 * commands only if profileVersion has not moved since. Delivery order is each customer's "order"
 * field, renumbered within a group by moveInGroup.
 */
internal fun BackendStub.customer(storeId: String, id: String): Rec =
    table("customers")[id]?.takeIf { it["storeId"] == storeId && it["status"] == "ACTIVE" }
        ?: throw StubError(404, "CUSTOMER_NOT_FOUND", "客户不存在")

internal fun BackendStub.groupName(groupId: String?): String =
    groupId?.let { table("groups")[it]?.get("name") as String? } ?: ""

/** Moves a customer's balances and numbers the change so that stale edits are refused. */
internal fun BackendStub.adjustCustomer(
    customer: Rec, amount: BigDecimal = BigDecimal.ZERO, emptyBoxes: Long = 0, deposit: BigDecimal = BigDecimal.ZERO,
) {
    if (amount.signum() == 0 && emptyBoxes == 0L && deposit.signum() == 0) return
    customer["amountBalance"] = (customer.dec("amountBalance") + amount).yuan()
    customer["emptyBoxBalance"] = customer.num("emptyBoxBalance") + emptyBoxes
    customer["depositBalance"] = (customer.dec("depositBalance") + deposit).yuan()
    customer["balanceVersion"] = customer.num("balanceVersion") + 1
    customer["updatedAt"] = now()
    realtime.publish(customer["storeId"] as String, "customer.changed",
        rec("resourceType" to "CUSTOMER", "resourceKey" to customer["id"], "customerId" to customer["id"].toString().toLong()))
}

private val PROFILE_FIELDS = listOf(
    "name", "groupId", "contactName", "contactPhone", "address", "priceFluctuation", "settlementMethod",
    "deliveryIntervalDays", "boxesPerDelivery", "dailyExpectedProduction", "preferredPaymentMethod", "userRemark",
    "nextDeliveryDate", "autoDeliveryOrderEnabled", "autoDeliveryEstimateEnabled", "autoPurchaseOrderEnabled",
    "autoPurchaseProductionEnabled",
)

private val FIELD_LABELS = mapOf(
    "name" to "名称", "groupId" to "分组", "contactName" to "联系人", "contactPhone" to "联系电话", "address" to "地址",
    "priceFluctuation" to "价格浮动", "settlementMethod" to "结算方式", "deliveryIntervalDays" to "送货间隔",
    "boxesPerDelivery" to "每次箱数", "dailyExpectedProduction" to "日产量", "userRemark" to "备注",
    "amountBalance" to "欠款", "emptyBoxBalance" to "空箱", "depositBalance" to "押金",
)

private fun JsonElement?.plain(): Any? = when (this) {
    null, is JsonNull -> null
    is JsonPrimitive -> if (isString) content else content.toLongOrNull() ?: content.toBooleanStrictOrNull() ?: content
    else -> this
}

private fun JsonObject.plainRec(): Rec = entries.associate { it.key to it.value.plain() }.toMutableMap()

/** Writes an update request's profile fields onto the customer; balances change only when the caller may. */
private fun BackendStub.applyProfile(customer: Rec, profile: JsonObject, finance: Boolean): List<Rec> {
    val changes = mutableListOf<Rec>()
    fun set(field: String, value: Any?) {
        val before = customer[field]
        if (before?.toString() == value?.toString()) return
        changes += rec("field" to field, "label" to (FIELD_LABELS[field] ?: field),
            "beforeValue" to (if (field == "groupId") groupName(before as String?) else before?.toString() ?: ""),
            "afterValue" to (if (field == "groupId") groupName(value as String?) else value?.toString() ?: ""))
        customer[field] = value
    }
    PROFILE_FIELDS.filter { profile.containsKey(it) }.forEach { field ->
        val value = profile[field].plain()
        set(field, if (field == "priceFluctuation") (value?.toString()?.toBigDecimalOrNull() ?: BigDecimal.ZERO).yuan() else value)
    }
    (profile["groupId"].plain() as String?)?.let { group ->
        val found = table("groups")[group]
        if (found == null || found["storeId"] != customer["storeId"] || found["status"] != "ACTIVE" ||
            found["customerType"] != customer["customerType"]) throw StubError(422, "VALIDATION_ERROR", "分组不存在")
    }
    (profile["location"] as? JsonObject)?.let { set("location", it.plainRec()); customer["addressSource"] = "MANUAL" }
    (profile["locationAddress"] as? JsonObject)?.let { loc ->
        set("location", rec("latitude" to loc["latitude"].plain(), "longitude" to loc["longitude"].plain()))
        set("locationAddress", loc["address"].plain())
        customer["addressSource"] = "LOCATION"
    }
    (profile["paymentMethods"] as? JsonArray)?.let { set("paymentMethods", it.map { m -> (m as JsonObject).plainRec() }) }
    (profile["additionalPaymentMethods"] as? JsonArray)?.let { set("additionalPaymentMethods", it.map { m -> (m as JsonObject).plainRec() }) }
    (profile["storePaymentDefault"] as? JsonObject)?.let { change ->
        val method = change["method"].plain() as String
        set("storePaymentDefaultKey", if (change["enabled"].plain() == true) method else null)
    }
    profile["cumulativeBreakage"].plain()?.let { set("cumulativeBreakage", it.toString().toBigDecimal().yuan()) }
    if (finance) {
        val amount = profile["amountBalance"].plain()?.toString()?.toBigDecimalOrNull()
        val empty = profile["emptyBoxBalance"].plain()?.toString()?.toLongOrNull()
        val deposit = profile["depositBalance"].plain()?.toString()?.toBigDecimalOrNull()
        if (amount != null && amount.compareTo(customer.dec("amountBalance")) != 0 ||
            empty != null && empty != customer.num("emptyBoxBalance") ||
            deposit != null && deposit.compareTo(customer.dec("depositBalance")) != 0
        ) {
            listOf("amountBalance" to amount?.yuan(), "emptyBoxBalance" to empty, "depositBalance" to deposit?.yuan())
                .filter { it.second != null && it.second.toString() != customer[it.first].toString() }
                .forEach { (field, value) ->
                    changes += rec("field" to field, "label" to FIELD_LABELS[field], "beforeValue" to customer[field].toString(),
                        "afterValue" to value.toString())
                    customer[field] = value
                }
            customer["balanceVersion"] = customer.num("balanceVersion") + 1
        }
    }
    return changes
}

internal fun BackendStub.customerFiles(customerId: String): List<Rec> =
    table("customerFiles").values.filter { it["customerId"] == customerId && it["status"] == "ACTIVE" }

internal fun BackendStub.customerSummary(c: Rec, userId: String? = null): Rec {
    val storeId = c["storeId"] as String
    val delivery = table("deliveryTasks").values.firstOrNull { it["customerId"] == c["id"] && it["status"] == "PENDING" }
    val purchase = table("purchaseTasks").values.firstOrNull { it["customerId"] == c["id"] && it["status"] == "PENDING" }
    val responsible = table("employees").values.filter { e ->
        val p = e["permissions"] as Map<*, *>? ?: return@filter false
        e["storeId"] == storeId && e["departedAt"] == null &&
            ((p["deliveryGroupIds"] as List<*>?).orEmpty().contains(c["groupId"]) ||
                (p["purchaseGroupIds"] as List<*>?).orEmpty().contains(c["groupId"]) ||
                (p["deliveryCustomerIds"] as List<*>?).orEmpty().contains(c["id"]) ||
                (p["purchaseCustomerIds"] as List<*>?).orEmpty().contains(c["id"]))
    }.map { it["name"] as String }
    val owner = table("stores")[storeId]?.get("ownerUserId")
    return rec(
        "responsibleEmployeeNames" to responsible, "id" to c["id"], "storeId" to storeId, "customerType" to c["customerType"],
        "groupId" to c["groupId"], "name" to c["name"], "hasLocation" to (c["location"] != null),
        "amountBalance" to c.dec("amountBalance").yuan(), "emptyBoxBalance" to c.num("emptyBoxBalance"),
        "depositBalance" to c.dec("depositBalance").yuan(), "lastOrderDate" to c["lastOrderDate"], "orderQuantity" to c["orderQuantity"],
        "deliveryIntervalDays" to c["deliveryIntervalDays"], "boxesPerDelivery" to c["boxesPerDelivery"],
        "dailyExpectedProduction" to c["dailyExpectedProduction"], "profileVersion" to c.num("profileVersion"),
        "balanceVersion" to c.num("balanceVersion"), "status" to c["status"], "createdAt" to c["createdAt"], "updatedAt" to c["updatedAt"],
        "pendingDeliveryTask" to delivery?.let {
            rec("taskKey" to it["taskKey"], "assignedEmployeeName" to operatorName(it["assignedUserId"] as String, storeId),
                "assignedUserId" to it["assignedUserId"], "estimatedBoxes" to it.num("estimatedBoxes"),
                "scheduledDate" to it["scheduledDate"], "priority" to it["priority"], "version" to it.num("version"),
                "canCancel" to true, "hasRemark" to (it["remark"] as String).isNotEmpty())
        },
        "pendingPurchaseTask" to purchase?.let {
            rec("taskKey" to it["taskKey"], "assignedEmployeeName" to operatorName(it["assignedUserId"] as String, storeId),
                "assignedUserId" to it["assignedUserId"], "estimatedBoxes" to it.num("estimatedBoxes"),
                "scheduledDate" to it["scheduledDate"], "remark" to it["remark"], "version" to it.num("version"),
                "canCancel" to (it["releaseId"] == null))
        },
        "deliveryOrder" to deliveryPosition(c), "hasPendingCollection" to hasPendingCollection(c["id"] as String),
        "canEmployeeCollect" to (userId != null && userId != owner),
    )
}

internal fun BackendStub.customerPayload(c: Rec, userId: String? = null, history: Boolean = false): Rec {
    val storeId = c["storeId"] as String
    val files = customerFiles(c["id"] as String)
    fun urlOf(key: String?) = files.firstOrNull { it["fileKey"] == key }?.get("publicUrl") ?: ""
    val payments = entries(storeId) { it["customerId"] == c["id"] && it["paymentStatus"] == "SUCCEEDED" && it["kind"] == "INCOME" }
    val lastPayment = payments.lastOrNull()
    val owner = table("stores")[storeId]?.get("ownerUserId")
    @Suppress("UNCHECKED_CAST")
    return customerSummary(c, userId).apply {
        putAll(rec(
            "requiresChangeApproval" to (userId != null && userId != owner),
            "changePendingReview" to table("profileChanges").values.any {
                it["customerId"] == c["id"] && it["status"] == "PENDING" && it["reviewMode"] == "APPROVAL_REQUIRED"
            },
            "nextDeliveryDate" to c["nextDeliveryDate"], "lastPaymentDate" to lastPayment?.get("date"),
            "lastPaymentMethodName" to lastPayment?.let { methodName(it["paymentMethod"] as String?) },
            "lastPaymentAmount" to lastPayment?.get("amount"),
            "lastPurchaseDate" to entries(storeId) { it["customerId"] == c["id"] && it["category"] == "PURCHASE" }.lastOrNull()?.get("date"),
            "historySummary" to if (history) rec("available" to true,
                "totalCount" to entries(storeId) { it["customerId"] == c["id"] }.size.toLong()) else null,
            "contactName" to c["contactName"], "contactPhone" to c["contactPhone"], "address" to c["address"],
            "addressSource" to (c["addressSource"] ?: "MANUAL"), "locationAddress" to (c["locationAddress"] ?: ""),
            "location" to c["location"], "priceFluctuation" to c.dec("priceFluctuation").yuan(),
            "cumulativeBreakage" to c.dec("cumulativeBreakage").yuan(), "settlementMethod" to (c["settlementMethod"] ?: ""),
            "preferredPaymentMethod" to c["preferredPaymentMethod"],
            "paymentMethods" to (c["paymentMethods"] as List<Rec>? ?: emptyList()).map { m ->
                m.toMutableMap().apply { put("qrPublicUrl", urlOf(m["qrFileKey"] as String?)) }
            },
            "additionalPaymentMethods" to (c["additionalPaymentMethods"] as List<Rec>? ?: emptyList()).map { m ->
                m.toMutableMap().apply { put("qrPublicUrl", urlOf(m["qrFileKey"] as String?)) }
            },
            "storePaymentDefaultKey" to c["storePaymentDefaultKey"],
            "images" to files.filter { it["purpose"] == "store-image" }.map {
                rec("fileKey" to it["fileKey"], "slot" to it["slot"], "publicUrl" to it["publicUrl"], "thumbnailUrl" to it["publicUrl"],
                    "mimeType" to it["mimeType"], "fileSize" to it["fileSize"], "objectHash" to it["objectHash"],
                    "integrityAlgorithm" to "QETAG")
            },
            "userRemark" to (c["userRemark"] ?: ""),
            "autoDeliveryOrderEnabled" to (c["autoDeliveryOrderEnabled"] != false),
            "autoDeliveryEstimateEnabled" to (c["autoDeliveryEstimateEnabled"] != false),
            "autoPurchaseOrderEnabled" to (c["autoPurchaseOrderEnabled"] != false),
            "autoPurchaseProductionEnabled" to (c["autoPurchaseProductionEnabled"] != false),
        ))
    }
}

/** Customers of one delivery group in delivery order. */
private fun BackendStub.orderedGroup(storeId: String, groupId: String?): List<Rec> =
    table("customers").values.filter {
        it["storeId"] == storeId && it["status"] == "ACTIVE" && it["customerType"] == "DELIVERY" && it["groupId"] == groupId
    }.sortedBy { it.num("order") }

private fun BackendStub.deliveryPosition(c: Rec): Int? =
    if (c["customerType"] != "DELIVERY") null else orderedGroup(c["storeId"] as String, c["groupId"] as String?).indexOf(c) + 1

private fun BackendStub.orderInfo(c: Rec, group: String?, preview: Int?, editable: Boolean): Rec {
    val groupId = group?.takeIf { it.isNotEmpty() && it != "ungrouped" }?.removePrefix("group:") ?: c["groupId"] as String?
    val others = orderedGroup(c["storeId"] as String, groupId).filter { it["id"] != c["id"] }
    val position = if (groupId == c["groupId"]) deliveryPosition(c)!! else others.size + 1
    val at = (preview ?: position).coerceIn(1, others.size + 1)
    return rec("customerId" to c["id"], "customerName" to c["name"], "groupId" to groupId, "groupName" to groupName(groupId).ifEmpty { "未分组" },
        "position" to position, "total" to others.size + 1, "version" to c.num("orderVersion"), "canEdit" to editable,
        "beforeName" to others.getOrNull(at - 2)?.get("name"), "afterName" to others.getOrNull(at - 1)?.get("name"),
        "previewPosition" to preview)
}

private fun BackendStub.moveInGroup(c: Rec, groupId: String?, target: Int) {
    val others = orderedGroup(c["storeId"] as String, groupId).filter { it["id"] != c["id"] }.toMutableList()
    c["groupId"] = groupId
    others.add((target - 1).coerceIn(0, others.size), c)
    others.forEachIndexed { i, row -> row["order"] = i.toLong() }
    c["orderVersion"] = c.num("orderVersion") + 1
}

private fun BackendStub.newCustomer(storeId: String, userId: String, type: String, name: String, contactName: String,
                                    contactPhone: String, groupId: String?): Rec {
    if (type !in setOf("DELIVERY", "PURCHASE")) throw StubError(422, "VALIDATION_ERROR", "客户类型无效")
    val trimmed = name.trim().ifEmpty { throw StubError(422, "VALIDATION_ERROR", "请输入客户名称") }
    if (table("customers").values.any { it["storeId"] == storeId && it["status"] == "ACTIVE" && it["customerType"] == type && it["name"] == trimmed }) {
        throw StubError(409, "CUSTOMER_NAME_EXISTS", "客户名称已存在")
    }
    val id = nextId()
    val customer = rec(
        "id" to id, "storeId" to storeId, "customerType" to type, "groupId" to groupId, "name" to trimmed,
        "contactName" to contactName, "contactPhone" to contactPhone, "address" to "", "amountBalance" to "0.00",
        "emptyBoxBalance" to 0L, "depositBalance" to "0.00", "profileVersion" to 1L, "balanceVersion" to 1L,
        "status" to "ACTIVE", "createdAt" to now(), "updatedAt" to now(), "priceFluctuation" to "0.00",
        "cumulativeBreakage" to "0.00", "userRemark" to "", "createdByUserId" to userId,
        "order" to table("customers").size.toLong(), "orderVersion" to 1L,
    )
    table("customers")[id] = customer
    realtime.publish(storeId, "customer.changed", rec("resourceType" to "CUSTOMER", "resourceKey" to id, "customerId" to id.toLong()))
    return customer
}

/** Records an employee's change for the owner: applied already (the owner may revert) or waiting for approval. */
private fun BackendStub.recordProfileChange(call: StubCall, c: Rec, kind: String, changes: List<Rec>, mode: String,
                                            commands: JsonArray? = null, before: Rec? = null): Rec? {
    if (table("stores")[c["storeId"]]?.get("ownerUserId") == call.session.userId || changes.isEmpty() && kind != "CREATED") return null
    val key = newKey()
    return rec("changeKey" to key, "changeKind" to kind, "reviewMode" to mode, "storeId" to c["storeId"], "customerId" to c["id"],
        "status" to "PENDING", "changes" to changes, "createdAt" to now(), "changedByUserId" to call.session.userId,
        "appliedProfileVersion" to c.num("profileVersion"), "commands" to commands, "before" to before,
        "containsFinance" to changes.any { it["field"] in setOf("amountBalance", "emptyBoxBalance", "depositBalance") })
        .also {
            table("profileChanges")[key] = it
            realtime.publish(c["storeId"] as String, "customer.profile-change.changed", rec("resourceType" to "PROFILE_CHANGE", "resourceKey" to key))
        }
}

private fun BackendStub.profileChangePayload(change: Rec, userId: String): Rec {
    val c = table("customers").getValue(change["customerId"] as String)
    return rec("reviewMode" to change["reviewMode"], "containsFinance" to change["containsFinance"],
        "canReview" to (table("stores")[c["storeId"]]?.get("ownerUserId") == userId),
        "reviewDeniedReason" to if (table("stores")[c["storeId"]]?.get("ownerUserId") == userId) "" else "只有店主可以审核",
        "changeKey" to change["changeKey"], "changeKind" to change["changeKind"], "customerType" to c["customerType"],
        "contactName" to c["contactName"], "contactPhone" to c["contactPhone"], "storeId" to c["storeId"], "customerId" to c["id"],
        "customerName" to c["name"], "customerGroupName" to groupName(c["groupId"] as String?), "address" to c["address"],
        "addressSource" to (c["addressSource"] ?: "MANUAL"), "locationAddress" to (c["locationAddress"] ?: ""),
        "status" to change["status"], "appliedProfileVersion" to change["appliedProfileVersion"],
        "revertedProfileVersion" to change["revertedProfileVersion"],
        "changedByName" to operatorName(change["changedByUserId"] as String, c["storeId"] as String),
        "changes" to change["changes"], "resolvedAt" to change["resolvedAt"], "createdAt" to change["createdAt"])
}

/** Runs the commands of a change request: the profile, then file confirmations and deletions. */
@Suppress("UNCHECKED_CAST")
private fun BackendStub.runCommands(call: StubCall, c: Rec, commands: JsonArray): List<Rec> {
    val changes = mutableListOf<Rec>()
    commands.forEach { element ->
        val command = element as JsonObject
        val payload = command["payload"] as? JsonObject ?: JsonObject(emptyMap())
        when ((command["operation"] as JsonPrimitive).content) {
            "PROFILE" -> {
                changes += applyProfile(c, payload, finance = true)
                c["profileVersion"] = c.num("profileVersion") + 1
            }
            "FILE_CONFIRM" -> {
                val confirmation = payload["confirmation"] as? JsonObject ?: JsonObject(emptyMap())
                confirmCustomerFile(c, payload["purpose"].plain() as String, payload["slot"].plain() as String,
                    payload["fileKey"].plain() as String, confirmation)
                changes += rec("field" to "file", "label" to "图片", "beforeValue" to "", "afterValue" to payload["slot"].plain().toString())
            }
            "FILE_DELETE" -> {
                removeCustomerFile(c, payload["purpose"].plain() as String, payload["slot"].plain() as String)
                changes += rec("field" to "file", "label" to "图片", "beforeValue" to payload["slot"].plain().toString(), "afterValue" to "")
            }
            else -> throw StubError(422, "VALIDATION_ERROR", "不支持的修改")
        }
    }
    c["updatedAt"] = now()
    return changes
}

private fun BackendStub.shipmentPayload(s: Rec) = s.filterKeys { it !in setOf("completionRemark", "paymentMethodNameShort") }.toMutableMap()

internal fun BackendStub.customerRoutes() {
    get("/api/v1/store/customers") { stub.customerList(this, query("customerType")) }
    get("/api/v1/store/customers/{id}") {
        stub.customerPayload(stub.customer(storeId, param("id")), session.userId, query("includeHistorySummary") == "true")
    }
    post("/api/v1/store/customers") {
        if (optStr("expectedStoreId")?.let { it != storeId } == true) throw StubError(409, "STORE_ACTIVITY_CHANGED", "当前店铺已切换")
        val c = stub.newCustomer(storeId, session.userId, str("customerType"), str("name"), optStr("contactName").orEmpty(),
            optStr("contactPhone").orEmpty(), optStr("groupId"))
        obj("initialProfile")?.let { stub.applyProfile(c, it, finance = true) }
        stub.recordProfileChange(this, c, "CREATED", emptyList(), "ALREADY_APPLIED")
        // Only a customer made inside a task's scene (a store shipment) is created for that task alone.
        stub.customerPayload(c, session.userId).apply { put("creationOnly", optStr("creationScene").orEmpty().isNotEmpty()) }
    }
    put("/api/v1/store/customers/{id}") {
        val c = stub.customer(storeId, param("id"))
        if (long("expectedProfileVersion") != c.num("profileVersion")) throw StubError(409, "CUSTOMER_VERSION_CONFLICT", "客户资料已变化，请刷新")
        if (long("expectedBalanceVersion") != c.num("balanceVersion")) throw StubError(409, "CUSTOMER_VERSION_CONFLICT", "客户余额已变化，请刷新")
        val access = stub.accessContext(session.userId, storeId)
        @Suppress("UNCHECKED_CAST")
        val finance = access["memberRole"] == "OWNER" || "CUSTOMER_FINANCE_EDIT" in (access["capabilities"] as List<String>? ?: emptyList())
        val before = c.toMutableMap()
        val changes = stub.applyProfile(c, body, finance)
        obj("deliveryOrderChange")?.let { change ->
            stub.moveInGroup(c, c["groupId"] as String?, (change["targetPosition"] as JsonPrimitive).content.toInt())
        }
        c["profileVersion"] = c.num("profileVersion") + 1
        c["updatedAt"] = stub.now()
        stub.recordProfileChange(this, c, "UPDATED", changes, "ALREADY_APPLIED", before = before)
        stub.realtime.publish(storeId, "customer.changed", rec("resourceType" to "CUSTOMER", "resourceKey" to c["id"], "customerId" to c["id"].toString().toLong()))
        stub.customerPayload(c, session.userId)
    }
    delete("/api/v1/store/customers/{id}") {
        val c = stub.customer(storeId, param("id"))
        query("expectedProfileVersion")?.toLongOrNull()?.let { if (it != c.num("profileVersion")) throw StubError(409, "CUSTOMER_VERSION_CONFLICT", "客户资料已变化，请刷新") }
        query("expectedBalanceVersion")?.toLongOrNull()?.let { if (it != c.num("balanceVersion")) throw StubError(409, "CUSTOMER_VERSION_CONFLICT", "客户余额已变化，请刷新") }
        if (c.dec("amountBalance").signum() != 0 || c.num("emptyBoxBalance") != 0L || c.dec("depositBalance").signum() != 0) {
            throw StubError(409, "CUSTOMER_BALANCE_NOT_CLEARED", "客户还有欠款、空箱或押金，不能删除")
        }
        if (stub.table("deliveryTasks").values.any { it["customerId"] == c["id"] && it["status"] == "PENDING" }) {
            throw StubError(409, "CUSTOMER_HAS_PENDING_DELIVERY_TASK", "客户还有待送货任务，不能删除")
        }
        if (stub.table("purchaseTasks").values.any { it["customerId"] == c["id"] && it["status"] == "PENDING" } ||
            stub.hasPendingCollection(c["id"] as String)
        ) throw StubError(409, "CUSTOMER_HAS_OPEN_TASKS", "客户还有未完成的任务")
        c["status"] = "DISABLED"
        c["updatedAt"] = stub.now()
        c["profileVersion"] = c.num("profileVersion") + 1
        stub.realtime.publish(storeId, "customer.changed", rec("resourceType" to "CUSTOMER", "resourceKey" to c["id"]))
        stub.customerSummary(c, session.userId)
    }
    put("/api/v1/store/customers/{id}/delivery-estimate") {
        val c = stub.customer(storeId, param("id"))
        if (long("expectedProfileVersion") != c.num("profileVersion")) throw StubError(409, "CUSTOMER_VERSION_CONFLICT", "客户资料已变化，请刷新")
        c["deliveryIntervalDays"] = optLong("deliveryIntervalDays")
        c["boxesPerDelivery"] = optLong("boxesPerDelivery")
        optStr("nextDeliveryDate")?.let { c["nextDeliveryDate"] = it }
        bool("autoDeliveryEstimateEnabled")?.let { c["autoDeliveryEstimateEnabled"] = it }
        c["profileVersion"] = c.num("profileVersion") + 1
        stub.customerPayload(c, session.userId)
    }
    put("/api/v1/store/customers/{id}/purchase-estimate") {
        val c = stub.customer(storeId, param("id"))
        if (long("expectedProfileVersion") != c.num("profileVersion")) throw StubError(409, "CUSTOMER_VERSION_CONFLICT", "客户资料已变化，请刷新")
        c["dailyExpectedProduction"] = optLong("dailyExpectedProduction")
        bool("autoPurchaseProductionEnabled")?.let { c["autoPurchaseProductionEnabled"] = it }
        c["profileVersion"] = c.num("profileVersion") + 1
        stub.customerPayload(c, session.userId)
    }
    get("/api/v1/store/customers/{id}/delivery-order") {
        val c = stub.customer(storeId, param("id"))
        stub.orderInfo(c, query("group"), query("position")?.toIntOrNull(), store["ownerUserId"] == session.userId)
    }
    put("/api/v1/store/customers/{id}/delivery-order") {
        val c = stub.customer(storeId, param("id"))
        if (long("expectedVersion") != c.num("orderVersion")) throw StubError(409, "CUSTOMER_ORDER_CONFLICT", "送货顺序已变化，请刷新")
        val group = optStr("group")?.takeIf { it.isNotEmpty() && it != "ungrouped" }?.removePrefix("group:") ?: c["groupId"] as String?
        stub.moveInGroup(c, group, long("targetPosition").toInt())
        stub.orderInfo(c, null, null, store["ownerUserId"] == session.userId)
    }
    get("/api/v1/pages/customer-browse") {
        val mode = query("mode") ?: "LIST"
        val type = query("customerType") ?: "ALL"
        val readable = stub.readableTypes(session.userId, storeId)
        val lists = readable.associateWith { stub.customerList(this, it) }
        val pageTypes = if (mode == "DIRECTORY") emptyList() else readable.filter { type == "ALL" || type == it }
        rec("storeId" to storeId, "businessDate" to stub.today(),
            "directory" to if (mode == "DIRECTORY") stub.groupList(storeId) else null,
            "summaries" to lists.mapValues { it.value["summary"] },
            "matchedCounts" to (if (mode == "SEARCH") readable else pageTypes).associateWith { lists.getValue(it)["matchedCount"] },
            "pages" to pageTypes.associateWith { t -> lists.getValue(t).filterKeys { it !in setOf("summary", "matchedCount") } })
    }
    get("/api/v1/store/customer-groups") { stub.groupList(storeId) }
    post("/api/v1/store/customer-groups") {
        val name = str("name").trim().ifEmpty { throw invalid("name") }
        val type = str("customerType")
        if (stub.table("groups").values.any { it["storeId"] == storeId && it["status"] == "ACTIVE" && it["customerType"] == type && it["name"] == name }) {
            throw StubError(409, "GROUP_NAME_EXISTS", "分组名称已存在")
        }
        val id = stub.nextId()
        rec("description" to optStr("description").orEmpty(), "id" to id, "storeId" to storeId, "customerType" to type,
            "name" to name, "status" to "ACTIVE", "createdAt" to stub.now(), "updatedAt" to stub.now())
            .also { stub.table("groups")[id] = it }
    }
    put("/api/v1/store/customer-groups/{id}") {
        val group = stub.table("groups")[param("id")]?.takeIf { it["storeId"] == storeId && it["status"] == "ACTIVE" }
            ?: throw StubError(404, "GROUP_NOT_FOUND", "分组不存在")
        group["name"] = str("name").trim().ifEmpty { throw invalid("name") }
        optStr("description")?.let { group["description"] = it }
        group["updatedAt"] = stub.now()
        group
    }
    delete("/api/v1/store/customer-groups/{id}") {
        val group = stub.table("groups")[param("id")]?.takeIf { it["storeId"] == storeId && it["status"] == "ACTIVE" }
            ?: throw StubError(404, "GROUP_NOT_FOUND", "分组不存在")
        stub.table("customers").values.filter { it["groupId"] == group["id"] }.forEach { it["groupId"] = null }
        group["status"] = "REMOVED"
        group["updatedAt"] = stub.now()
        group
    }
    get("/api/v1/store/customers/quick-matches") {
        val type = query("customerType") ?: "DELIVERY"
        val nearby = query("mode") == "nearby"
        val name = query("name").orEmpty()
        val all = stub.table("customers").values.filter { it["storeId"] == storeId && it["status"] == "ACTIVE" && it["customerType"] == type }
        val matches = if (nearby) {
            val lat = query("latitude")?.toDouble() ?: throw invalid("latitude")
            val lng = query("longitude")?.toDouble() ?: throw invalid("longitude")
            all.filter { it["location"] != null }.map { c ->
                val loc = c["location"] as Map<*, *>
                c to distance(lat, lng, loc["latitude"].toString().toDouble(), loc["longitude"].toString().toDouble())
            }.filter { it.second < 2000 }.sortedBy { it.second }.take(5).map { it.first }
        } else all.filter { name.isNotEmpty() && (it["name"] as String).contains(name) }
        val (slice, next) = if (nearby) matches to "" else page(matches, query("cursor"), 20)
        rec("storeId" to storeId, "userId" to session.userId, "customerType" to type, "query" to name, "total" to matches.size,
            "items" to slice.map { c -> stub.quickContext(this, c, type).let { ctx ->
                rec("customerId" to c["id"], "name" to c["name"], "groupName" to stub.groupName(c["groupId"] as String?),
                    "action" to ctx["action"], "doneToday" to ctx["doneToday"], "estimatedBoxes" to ctx["estimatedBoxes"],
                    "scheduledDate" to ctx["scheduledDate"], "assignedEmployeeName" to ctx["assignedEmployeeName"])
            } }, "nextCursor" to next, "mode" to if (nearby) "nearby" else "")
    }
    post("/api/v1/store/customers/quick-create") {
        if (str("expectedStoreId") != storeId || str("expectedUserId") != session.userId) {
            throw StubError(409, "STORE_ACTIVITY_CHANGED", "当前店铺或账号已切换")
        }
        val c = stub.newCustomer(storeId, session.userId, str("customerType"), str("name"), optStr("contactName").orEmpty(),
            optStr("contactPhone").orEmpty(), null)
        obj("initialProfile")?.let { stub.applyProfile(c, it, finance = true) }
        stub.recordProfileChange(this, c, "CREATED", emptyList(), "ALREADY_APPLIED")
        // The picker's confirmation also starts today's task for the new customer, one box, at the top of the list.
        val top = (stub.quickQueue(this, c["customerType"] as String, c["groupId"] as String?).minOfOrNull { it.num("order") } ?: 0L) - 1
        val task = if (c["customerType"] == "DELIVERY") stub.newDelivery(storeId, c, session.userId, 1, stub.today(), "NORMAL", "",
            session.userId, str("clientRequestId"))
        else stub.newPurchaseTask(this, c, session.userId, 1, 0, "")
        task["order"] = top
        rec("storeId" to storeId, "userId" to session.userId, "customerType" to c["customerType"], "customerId" to c["id"], "name" to c["name"])
    }
    get("/api/v1/store/customers/quick-task-context") {
        val type = query("customerType") ?: "DELIVERY"
        val name = query("name").orEmpty().trim()
        val c = stub.table("customers").values.firstOrNull {
            it["storeId"] == storeId && it["status"] == "ACTIVE" && it["customerType"] == type && it["name"] == name
        }
        if (c == null) rec("storeId" to storeId, "userId" to session.userId, "customerType" to type, "action" to "NOT_FOUND",
            "businessDate" to stub.today(), "name" to name) else stub.quickContext(this, c, type)
    }
    post("/api/v1/store/customers/{id}/quick-task") {
        if (str("expectedStoreId") != storeId || str("expectedUserId") != session.userId) {
            throw StubError(409, "STORE_ACTIVITY_CHANGED", "当前店铺或账号已切换")
        }
        val c = stub.customer(storeId, param("id"))
        val type = str("customerType")
        val context = stub.quickContext(this, c, type)
        if (context["action"] != str("expectedAction") || context["taskKey"] != (optStr("expectedTaskKey") ?: "") ||
            context["taskVersion"] != (optLong("expectedTaskVersion") ?: 0L) || c.num("profileVersion") != long("expectedProfileVersion")
        ) throw StubError(409, "CUSTOMER_VERSION_CONFLICT", "客户任务已变化，请刷新")
        val top = (stub.quickQueue(this, type, c["groupId"] as String?).minOfOrNull { it.num("order") } ?: 0L) - 1
        val done = when (context["action"]) {
            "CREATE" -> {
                val task = if (type == "DELIVERY") stub.newDelivery(storeId, c, session.userId, c.num("boxesPerDelivery").coerceAtLeast(1),
                    stub.today(), "NORMAL", "", session.userId, str("clientRequestId"))
                else stub.newPurchaseTask(this, c, session.userId, c.num("dailyExpectedProduction").coerceAtLeast(1), 0, "")
                task["order"] = top
                "CREATED"
            }
            "MOVE", "ADVANCE" -> {
                val task = stub.table(if (type == "DELIVERY") "deliveryTasks" else "purchaseTasks").getValue(context["taskKey"] as String)
                task["scheduledDate"] = stub.today(); task["order"] = top; task.bump(); task["updatedAt"] = stub.now()
                if (context["action"] == "MOVE") "MOVED" else "ADVANCED"
            }
            else -> throw StubError(409, "CUSTOMER_VERSION_CONFLICT", "该客户已有任务，无需添加")
        }
        stub.quickContext(this, c, type).apply { put("action", done) }
    }
    post("/api/v1/store/customers/task-preflight") {
        val type = str("customerType")
        rec("storeId" to storeId, "customerType" to type, "items" to list("customerIds").map { id ->
            val c = stub.table("customers")[id]?.takeIf { it["storeId"] == storeId && it["status"] == "ACTIVE" && it["customerType"] == type }
            val pending = stub.table(if (type == "DELIVERY") "deliveryTasks" else "purchaseTasks").values
                .any { it["customerId"] == id && it["status"] == "PENDING" }
            if (c == null) return@map rec("id" to id, "available" to false, "pending" to false)
            rec("id" to id, "available" to true, "name" to c["name"],
                "boxesPerDelivery" to c["boxesPerDelivery"]?.takeIf { (it as Number).toLong() > 0 },
                "dailyExpectedProduction" to c["dailyExpectedProduction"]?.takeIf { (it as Number).toLong() > 0 },
                "orderQuantity" to c["orderQuantity"], "profileVersion" to c.num("profileVersion"), "pending" to pending)
        })
    }
    get("/api/v1/store/customers/{id}/employee-receipts") {
        stub.customer(storeId, param("id"))
        rec("options" to stub.assignees(storeId, null).map { (userId, name) -> rec("key" to userId, "name" to name) })
    }
    post("/api/v1/store/customers/{id}/employee-receipts") { quickCollection(employee = true) }
    post("/api/v1/store/customers/{id}/quick-collections") { quickCollection(employee = false) }
    get("/api/v1/store/customers/{id}/{kind}-history") {
        val c = stub.customer(storeId, param("id"))
        val kind = param("kind")
        val from = query("from")
        val to = query("to")
        val rows = mutableListOf<Rec>()
        if (kind == "delivery") {
            stub.table("deliveryTasks").values.filter { it["customerId"] == c["id"] && it["status"] == "DELIVERED" }.forEach {
                rows += rec("id" to it["taskKey"], "kind" to "DELIVERY", "at" to (it["result"] as Map<*, *>)["deliveredAt"], "delivery" to stub.workItem(it))
            }
            if (query("includeStoreShipments") != "false") stub.table("shipments").values.filter { it["customerId"] == c["id"] }.forEach {
                rows += rec("id" to it["id"], "kind" to "STORE_SHIPMENT", "at" to it["createdAt"], "shipment" to rec(
                    "id" to it["id"], "storeId" to storeId, "customerId" to c["id"], "deliveredBoxes" to it["deliveredBoxes"],
                    "returnedEmptyBoxes" to it["returnedEmptyBoxes"], "receivableAmount" to it["receivableAmount"],
                    "deliveryUnitPrice" to it["deliveryUnitPrice"], "paymentStatus" to stub.shipmentStatus(it),
                    "paymentMethodName" to it["paymentMethodName"], "completionRemark" to (it["completionRemark"] ?: "")))
            }
        } else {
            stub.purchaseActivities(c).forEach { rows += rec("id" to it["id"], "kind" to "PURCHASE", "at" to it["at"], "purchase" to it) }
        }
        if (query("includeQuickCollections") == "true") stub.table("quickCollections").values.filter { it["customerId"] == c["id"] }.forEach {
            rows += rec("id" to it["id"], "kind" to "QUICK_COLLECTION", "at" to it["collectedAt"], "quickCollection" to it)
        }
        val filtered = rows.filter { r ->
            val date = java.time.Instant.parse(r["at"] as String).atZone(stub.zone).toLocalDate().toString()
            (from == null || date >= from) && (to == null || date <= to)
        }.sortedByDescending { it["at"] as String }
        val (slice, next) = page(filtered, query("cursor"), query("limit")?.toIntOrNull() ?: 20)
        rec("storeId" to storeId, "customerId" to c["id"], "collectionMode" to true,
            "records" to slice, "count" to slice.size,
            "totalCount" to if (query("includeSummary") == "true") filtered.size.toLong() else null, "nextCursor" to next.ifEmpty { null })
    }
    get("/api/v1/store/customers/{id}/deliveries") {
        val c = stub.customer(storeId, param("id"))
        val rows = stub.table("deliveryTasks").values.filter { it["customerId"] == c["id"] && it["status"] == "DELIVERED" }.reversed()
        val (slice, next) = page(rows, query("cursor"), query("limit")?.toIntOrNull() ?: 20)
        rec("storeId" to storeId, "customerId" to c["id"], "totalCount" to rows.size.toLong(), "nextCursor" to next.ifEmpty { null },
            "items" to slice.map { stub.workItem(it) }, "count" to slice.size)
    }
    get("/api/v1/store/customers/{id}/purchases") {
        val c = stub.customer(storeId, param("id"))
        val managed = query("managedActivities") == "true"
        val receipts = stub.table("purchaseReceipts").values.filter { it["customerId"] == c["id"] }.reversed()
        val activities = stub.purchaseActivities(c)
        val limit = query("limit")?.toIntOrNull() ?: 20
        val (slice, next) = page(receipts, query("cursor"), limit)
        val (activitySlice, activityNext) = page(activities, query("cursor"), limit)
        rec("storeId" to storeId, "customerId" to c["id"], "items" to if (managed) emptyList() else slice.map { stub.receiptWorkItem(it) },
            "totalCount" to (if (managed) activities.size else receipts.size).toLong(),
            "nextCursor" to (if (managed) activityNext else next).ifEmpty { null },
            "count" to if (managed) activitySlice.size else slice.size,
            "activityMode" to managed, "cycleMode" to managed, "activities" to if (managed) activitySlice else emptyList())
    }
    post("/api/v1/store/customers/{id}/changes") {
        val c = stub.customer(storeId, param("id"))
        val commands = body["commands"] as? JsonArray ?: throw invalid("commands")
        val owner = store["ownerUserId"] == session.userId
        if (owner) {
            stub.runCommands(this, c, commands)
            rec("disposition" to "APPLIED", "customer" to stub.customerPayload(c, session.userId),
                "deliveryOrder" to if (c["customerType"] == "DELIVERY") stub.orderInfo(c, null, null, true) else null)
        } else {
            val preview = c.toMutableMap()
            val changes = stub.runCommandsPreview(preview, commands)
            val change = stub.recordProfileChange(this, c, "UPDATED", changes, "APPROVAL_REQUIRED", commands)
            rec("disposition" to "PENDING_REVIEW", "customer" to stub.customerPayload(c, session.userId),
                "requestKey" to (change?.get("changeKey") ?: str("clientRequestId")))
        }
    }
    get("/api/v1/store/customer-profile-changes") {
        val items = stub.table("profileChanges").values.filter { it["storeId"] == storeId && it["status"] == "PENDING" }
            .map { stub.profileChangePayload(it, session.userId) }
        rec("items" to items, "count" to items.size)
    }
    post("/api/v1/store/customer-profile-changes/{changeKey}/response") {
        requireOwner()
        val change = profileChange()
        val c = stub.table("customers").getValue(change["customerId"] as String)
        when (str("action")) {
            "KEEP" -> change["status"] = "KEPT"
            "DISMISS" -> change["status"] = "DISMISSED"
            "REVERT" -> {
                @Suppress("UNCHECKED_CAST")
                val before = change["before"] as Rec? ?: throw StubError(409, "CUSTOMER_VERSION_CONFLICT", "该修改无法撤销")
                if (c.num("profileVersion") != change.num("appliedProfileVersion")) throw StubError(409, "CUSTOMER_VERSION_CONFLICT", "客户资料已再次修改")
                PROFILE_FIELDS.forEach { c[it] = before[it] }
                c["profileVersion"] = c.num("profileVersion") + 1
                change["status"] = "REVERTED"
                change["revertedProfileVersion"] = c.num("profileVersion")
            }
            else -> throw invalid("action")
        }
        change["resolvedAt"] = stub.now()
        stub.profileChangePayload(change, session.userId)
    }
    post("/api/v1/store/customer-changes/{changeKey}/response") {
        requireOwner()
        val change = profileChange()
        val c = stub.table("customers").getValue(change["customerId"] as String)
        change["resolvedAt"] = stub.now()
        when (str("action")) {
            "APPROVE" -> if (c.num("profileVersion") != change.num("appliedProfileVersion")) change["status"] = "INVALIDATED" else {
                stub.runCommands(this, c, change["commands"] as JsonArray)
                change["status"] = "APPROVED"
            }
            "REJECT" -> change["status"] = "REJECTED"
            else -> throw invalid("action")
        }
        rec("changeKey" to change["changeKey"], "status" to change["status"])
    }
    post("/api/v1/store/customers/{id}/deposit-refunds") {
        val c = stub.customer(storeId, param("id"))
        if (long("expectedBalanceVersion") != c.num("balanceVersion")) throw StubError(409, "CUSTOMER_VERSION_CONFLICT", "客户余额已变化，请刷新")
        val amount = money("refundAmount")
        if (amount.signum() <= 0 || amount > c.dec("depositBalance")) throw StubError(409, "DEPOSIT_INSUFFICIENT", "押金余额不足")
        val run = stub.openTask(session.userId, storeId, "DELIVERY")?.takeIf { it["status"] == "IN_PROGRESS" }
            ?: throw StubError(409, "DELIVERY_CASH_REQUIRES_RUNNING_TASK", "退押金需要进行中的送货任务")
        val cash = run.dec("carriedChangeAmount")
        if (cash < amount) throw StubError(409, "TASK_CARRIED_CASH_INSUFFICIENT", "随身现金不足",
            mapOf("requiredAmount" to amount.yuan(), "availableAmount" to cash.yuan()))
        val before = c.dec("depositBalance")
        val versionBefore = c.num("balanceVersion")
        stub.adjustCustomer(c, deposit = amount.negate())
        run["carriedChangeAmount"] = (run.dec("carriedChangeAmount") - amount).yuan()
        run.bump()
        stub.entry(storeId, session.userId, "DEPOSIT", "EXPENSE", "退押金 ${c["name"]}", amount, "CASH", "SUCCEEDED", task = run, customer = c)
        rec("id" to stub.nextId(), "storeId" to storeId, "customerId" to c["id"], "taskKey" to run["taskKey"],
            "refundAmount" to amount.yuan(), "depositBalanceBefore" to before.yuan(), "depositBalanceAfter" to c.dec("depositBalance").yuan(),
            "taskCashBefore" to cash.yuan(), "taskCashAfter" to (cash - amount).yuan(), "balanceVersionBefore" to versionBefore,
            "balanceVersionAfter" to c.num("balanceVersion"), "taskVersionAfter" to run.num("version"), "createdAt" to stub.now())
    }
    get("/api/v1/pages/customer-risk-warning") {
        val debtors = stub.table("customers").values.filter { it["storeId"] == storeId && it["status"] == "ACTIVE" && it.dec("amountBalance").signum() > 0 }
        val total = sum(debtors.map { it.dec("amountBalance") })
        // The app reads one status: the store's records are not yet enough for a warning model.
        rec("storeId" to storeId, "status" to "INSUFFICIENT_DATA",
            "message" to "经营数据不足，暂不能生成智能预警（${debtors.size} 位客户共欠款 ¥${total.yuan()}）")
    }
    get("/api/v1/store/customers/{id}/task-assignees") {
        stub.customer(storeId, param("id"))
        stub.employeeState(storeId, null)
    }
    get("/api/v1/store/task-assignees") { stub.employeeState(storeId, null) }
    get("/api/v1/store/nearby") {
        val kind = query("kind") ?: "DELIVERY"
        val group = query("group") ?: "all"
        val run = stub.openTask(session.userId, storeId, kind)
        fun groupOf(t: Rec) = (stub.table("customers")[t["customerId"]]?.get("groupId") as String?)?.let { "group:$it" } ?: "ungrouped"
        val tasks = stub.table(if (kind == "DELIVERY") "deliveryTasks" else "purchaseTasks").values
            .filter { it["storeId"] == storeId && it["status"] == "PENDING" && it["assignedUserId"] == session.userId &&
                (group == "all" || groupOf(it) == group) }
            .sortedWith(compareBy({ if (it["priority"] == "URGENT") 0 else 1 }, { it.num("order") }))
        // One revision names this exact list, so pages read across a change are caught.
        val revision = hash(tasks.joinToString { "${it["taskKey"]}:${it.num("version")}" })
        fun item(t: Rec, index: Int): Rec {
            val loc = stub.table("customers")[t["customerId"]]?.get("location") as Map<*, *>?
            return rec("taskKey" to t["taskKey"], "version" to t.num("version"), "group" to groupOf(t),
                "priority" to (t["priority"] ?: "NORMAL"), "baselineOrder" to index + 1L,
                "latitude" to loc?.get("latitude")?.toString()?.toDouble(), "longitude" to loc?.get("longitude")?.toString()?.toDouble(),
                "protected" to (t["priority"] == "URGENT"), "pinToken" to hash("${t["taskKey"]}:${t.num("version")}").take(16))
        }
        val base = rec("storeId" to storeId, "userId" to session.userId, "taskType" to kind, "tripKey" to (run?.get("taskKey") ?: ""),
            "revision" to revision, "group" to group, "enabled" to true)
        val single = query("taskKey")
        if (single != null) {
            val index = tasks.indexOfFirst { it["taskKey"] == single }
            if (index < 0) throw StubError(409, "SHARED_DELIVERY_RESOLVED", "该任务已处理")
            val t = tasks[index]
            base.apply {
                put("items", listOf(item(t, index))); put("nextCursor", "")
                if (kind == "DELIVERY") put("deliveryCard", stub.pendingCardOf(t, tasks))
                else put("purchaseCard", (stub.purchaseContent(storeId, null, "PENDING_PURCHASE", "", session.userId).first as List<*>)
                    .map { it as Rec }.firstOrNull { it["taskKey"] == single })
            }
        } else {
            val (slice, next) = page(tasks, query("cursor"), 50)
            val from = query("cursor")?.toIntOrNull() ?: 0
            base.apply { put("items", slice.mapIndexed { i, t -> item(t, from + i) }); put("nextCursor", next) }
        }
    }
    post("/api/v1/store/shipment-records") { createShipment() }
    get("/api/v1/store/shipment-records/create-context") {
        val price = stub.table("prices").values.lastOrNull { it["storeId"] == storeId }?.dec("deliveryPrice") ?: BigDecimal.ZERO
        rec("storeId" to storeId, "deliveryPrice" to price.yuan(),
            "groups" to stub.table("groups").values.filter { it["storeId"] == storeId && it["status"] == "ACTIVE" && it["customerType"] == "DELIVERY" }
                .map { rec("id" to it["id"], "name" to it["name"]) },
            "paymentConfiguration" to stub.paymentConfiguration(storeId, session.userId),
            "customers" to stub.shipmentOptions(storeId, null, null, null),
            "customer" to query("customerId")?.let { stub.customerPayload(stub.customer(storeId, it), session.userId) })
    }
    get("/api/v1/store/shipment-records/customer-options") {
        stub.shipmentOptions(storeId, query("group"), query("search"), query("cursor"))
    }
}

private fun StubCall.profileChange(): Rec =
    stub.table("profileChanges")[param("changeKey")]?.takeIf { it["storeId"] == storeId && it["status"] == "PENDING" }
        ?: throw StubError(409, "CUSTOMER_VERSION_CONFLICT", "该修改已处理")

/** Works out the change list of a request without applying it, for the owner to approve. */
private fun BackendStub.runCommandsPreview(copy: Rec, commands: JsonArray): List<Rec> =
    commands.flatMap { element ->
        val command = element as JsonObject
        when ((command["operation"] as JsonPrimitive).content) {
            "PROFILE" -> applyProfile(copy, command["payload"] as JsonObject, finance = true)
            else -> listOf(rec("field" to "file", "label" to "图片", "beforeValue" to "",
                "afterValue" to ((command["payload"] as JsonObject)["slot"] as JsonPrimitive).content))
        }
    }

/**
 * One page of a customer type, filtered by group ("" all, "ungrouped" or a group id), name search and
 * "TODAY_PENDING", sorted by delivery order, last order, debt or order quantity; with the type's summary.
 */
internal fun BackendStub.customerList(call: StubCall, type: String?): Rec {
    val storeId = call.storeId
    val today = today()
    val all = table("customers").values.filter { it["storeId"] == storeId && it["status"] == "ACTIVE" && (type == null || it["customerType"] == type) }
    val pendingTable = if (type == "PURCHASE") "purchaseTasks" else "deliveryTasks"
    val pending = table(pendingTable).values.filter { it["storeId"] == storeId && it["status"] == "PENDING" }
    val group = call.query("group").orEmpty()
    val search = call.query("search").orEmpty()
    val todayPending = pending.filter { (it["scheduledDate"] as String) <= today }.map { it["customerId"] }.toSet()
    val chosen = all.filter {
        (group.isEmpty() || (if (group == "ungrouped") it["groupId"] == null else it["groupId"] == group.removePrefix("group:"))) &&
            (search.isEmpty() || (it["name"] as String).contains(search)) &&
            (call.query("taskFilter") != "TODAY_PENDING" || it["id"] in todayPending) &&
            (call.query("taskFilter") != "PENDING" || pending.any { task -> task["customerId"] == it["id"] })
    }
    val ordered = when (call.query("sort") ?: "DELIVERY_ORDER") {
        "LAST_ORDER_TIME" -> chosen.sortedBy { it["lastOrderDate"] as String? ?: "" }
        "TOTAL_DEBT" -> chosen.sortedBy { it.dec("amountBalance") }
        "ORDER_QUANTITY" -> chosen.sortedBy { it.num("orderQuantity") }
        else -> chosen.sortedWith(compareBy({ it["groupId"] as String? ?: "" }, { it.num("order") }))
    }.let { if (call.query("descending") == "true") it.reversed() else it }
    val (slice, next) = page(ordered, call.query("cursor"), (call.query("limit")?.toIntOrNull() ?: 20).coerceIn(1, 20))
    fun counts(rows: List<Rec>) = rows.groupBy { it["groupId"] as String? }.map { (g, r) ->
        rec("groupId" to g, "count" to r.size.toLong())
    }
    return rec("matchedCount" to ordered.size.toLong(), "customers" to slice.map { customerSummary(it, call.session.userId) },
        "nextCursor" to next.ifEmpty { null },
        "summary" to rec("totalCount" to all.size.toLong(),
            "customerDebt" to sum(all.map { it.dec("amountBalance") }.filter { it.signum() > 0 }).yuan(),
            "storeDebt" to sum(all.map { it.dec("amountBalance") }.filter { it.signum() < 0 }).negate().yuan(),
            "emptyBoxBalance" to all.sumOf { it.num("emptyBoxBalance") }, "groupCounts" to counts(all),
            "todayTaskDate" to today,
            "todayTaskGroupCounts" to counts(all.filter { it["id"] in todayPending }),
            "pendingTaskGroupCounts" to counts(all.filter { c -> pending.any { it["customerId"] == c["id"] } })))
}

/** The customer types the caller may read: all for the owner or a store manager, else those of their task permissions. */
private fun BackendStub.readableTypes(userId: String, storeId: String): List<String> {
    val access = accessContext(userId, storeId)
    @Suppress("UNCHECKED_CAST")
    val capabilities = access["capabilities"] as List<String>? ?: emptyList()
    return if (access["memberRole"] == "OWNER" || "STORE_MANAGEMENT" in capabilities) listOf("DELIVERY", "PURCHASE")
    else listOf("DELIVERY", "PURCHASE").filter { it in capabilities }
}

private fun BackendStub.groupList(storeId: String): Rec {
    val groups = table("groups").values.filter { it["storeId"] == storeId && it["status"] == "ACTIVE" }
    return rec("groups" to groups, "responsibilities" to table("employees").values.filter {
        it["storeId"] == storeId && it["departedAt"] == null
    }.flatMap { e ->
        val p = e["permissions"] as Map<*, *>? ?: emptyMap<String, Any>()
        listOf("DELIVERY" to "deliveryGroupIds", "PURCHASE" to "purchaseGroupIds").flatMap { (type, field) ->
            (p[field] as List<*>?).orEmpty().mapNotNull { g -> groups.firstOrNull { it["id"] == g } }.map { g ->
                val members = table("customers").values.filter { it["groupId"] == g["id"] && it["status"] == "ACTIVE" }
                rec("customerCount" to members.size.toLong(), "totalCustomerCount" to members.size.toLong(), "customerType" to type,
                    "groupId" to g["id"], "employeeId" to e["id"], "employeeName" to e["name"])
            }
        }
    })
}

/** What quick add would do with a customer today: create a task, take one over, or nothing (already done or pending). */
private fun BackendStub.quickContext(call: StubCall, c: Rec, type: String): Rec {
    val tasks = table(if (type == "DELIVERY") "deliveryTasks" else "purchaseTasks").values.filter { it["customerId"] == c["id"] }
    val pending = tasks.firstOrNull { it["status"] == "PENDING" }
    val done = entries(call.storeId) { it["customerId"] == c["id"] && it["category"] == type && it["date"] == today() }.isNotEmpty()
    val action = when {
        pending == null -> "CREATE"
        pending["assignedUserId"] != call.session.userId -> "OTHER_TASK"
        (pending["scheduledDate"] as String) > today() -> "ADVANCE"
        quickQueue(call, type, c["groupId"] as String?).firstOrNull() == pending -> "EXISTS"
        else -> "MOVE"
    }
    return rec("storeId" to call.storeId, "userId" to call.session.userId, "customerType" to type, "action" to action,
        "businessDate" to today(), "customerId" to c["id"], "name" to c["name"], "profileVersion" to c.num("profileVersion"),
        "taskKey" to (pending?.get("taskKey") ?: ""), "taskVersion" to (pending?.num("version") ?: 0L),
        "scheduledDate" to (pending?.get("scheduledDate") ?: ""),
        "estimatedBoxes" to (pending?.num("estimatedBoxes") ?: (c["boxesPerDelivery"] ?: c["dailyExpectedProduction"] ?: 1)),
        "doneToday" to done,
        "assignedEmployeeName" to (pending?.let { operatorName(it["assignedUserId"] as String, call.storeId) } ?: ""),
        "lastCompletedDate" to entries(call.storeId) { it["customerId"] == c["id"] && it["category"] == type }.lastOrNull()?.get("date"))
}

/** The caller's pending tasks of one group that are due, in the order they are worked. */
private fun BackendStub.quickQueue(call: StubCall, type: String, groupId: String?): List<Rec> =
    table(if (type == "DELIVERY") "deliveryTasks" else "purchaseTasks").values.filter {
        it["storeId"] == call.storeId && it["status"] == "PENDING" && it["assignedUserId"] == call.session.userId &&
            (it["scheduledDate"] as String) <= today() && table("customers")[it["customerId"]]?.get("groupId") == groupId
    }.sortedBy { it.num("order") }

/** A customer pays toward their debt outside a delivery: to the store, or (as an employee receipt) to the employee who hands it over later. */
private fun StubCall.quickCollection(employee: Boolean): Rec {
    if (str("expectedStoreId") != storeId || str("expectedAccountId") != session.userId) {
        throw StubError(409, "STORE_ACTIVITY_CHANGED", "当前店铺或账号已切换")
    }
    val c = stub.customer(storeId, param("id"))
    if (long("expectedBalanceVersion") != c.num("balanceVersion")) throw StubError(409, "CUSTOMER_VERSION_CONFLICT", "客户余额已变化，请刷新")
    val received = money("receivedAmount")
    if (received.signum() <= 0) throw invalid("receivedAmount")
    val method = str("paymentMethod")
    val before = c.dec("amountBalance")
    val versionBefore = c.num("balanceVersion")
    val remaining = before - received
    val handling = str("differenceHandling")
    stub.adjustCustomer(c, amount = if (handling == "IGNORE" && remaining.signum() > 0) before.negate() else received.negate())
    val fund = fundOf(if (method in setOf("CUSTOM_QR", "TEXT")) "OTHER" else method)
    if (employee && fund == "cashBalance") {
        val id = stub.nextId()
        stub.table("receipts")[id] = rec("id" to id, "storeId" to storeId, "collectorId" to session.userId,
            "customerName" to c["name"], "amount" to received.yuan(),
            "duringTrip" to (stub.openTask(session.userId, storeId) != null), "collectedAt" to stub.now(),
            "taskKey" to stub.openTask(session.userId, storeId, "DELIVERY")?.get("taskKey"),
            "parts" to ((body["parts"] as JsonArray?)?.map { (it as JsonObject).plainRec() }?.takeIf { it.isNotEmpty() }
                ?: listOf(rec("methodType" to method, "amount" to received.yuan())))
                .map { part -> part.apply { if ((this["paymentMethodName"] as String?).isNullOrBlank()) put("paymentMethodName", methodName(this["methodType"] as String?)) } },
            "handoverStatus" to "PENDING")
    } else if (fund != null) {
        stub.moveInventory(storeId, session.userId, str("clientRequestId"), "QUICK_COLLECTION", "收款 ${c["name"]}",
            funds = mapOf(fund to received))
    }
    stub.entry(storeId, session.userId, "OTHER", "INCOME", "收欠款 ${c["name"]}", received, method, "SUCCEEDED", customer = c,
        remark = optStr("remark").orEmpty())
    val id = stub.nextId()
    return rec("id" to id, "clientRequestId" to str("clientRequestId"), "storeId" to storeId, "customerId" to c["id"],
        "createdByUserId" to session.userId, "operatorName" to stub.operatorName(session.userId, storeId),
        "amountBefore" to before.yuan(), "receivedAmount" to received.yuan(), "remainingAmount" to remaining.max(BigDecimal.ZERO).yuan(),
        "balanceAfter" to c.dec("amountBalance").yuan(), "balanceVersionBefore" to versionBefore,
        "balanceVersionAfter" to c.num("balanceVersion"), "paymentMethod" to method, "differenceHandling" to handling,
        "remark" to optStr("remark").orEmpty(), "collectedAt" to stub.now())
        .also { stub.table("quickCollections")[id] = it }
}

internal fun BackendStub.shipmentStatus(s: Rec): String =
    collectionsOf(s["id"] as String).firstOrNull()?.get("status") as String? ?: "SETTLED"

private fun BackendStub.shipmentOptions(storeId: String, group: String?, search: String?, cursor: String?): Rec {
    val rows = table("customers").values.filter {
        it["storeId"] == storeId && it["status"] == "ACTIVE" && it["customerType"] == "DELIVERY" &&
            (group.isNullOrEmpty() || group == "all" || it["groupId"] == group.removePrefix("group:")) &&
            (search.isNullOrEmpty() || (it["name"] as String).contains(search))
    }.sortedBy { it["name"] as String }
    val (slice, next) = page(rows, cursor, 50)
    return rec("storeId" to storeId, "items" to slice.map { rec("id" to it["id"], "name" to it["name"], "groupId" to it["groupId"]) },
        "nextCursor" to next.ifEmpty { null })
}

/** The counter hands boxes to a customer: stock goes down, the customer's ledger takes the differences, payment is collected later. */
private fun StubCall.createShipment(): Rec {
    if (optStr("expectedStoreId")?.ifEmpty { null }?.let { it != storeId } == true ||
        optStr("expectedUserId")?.ifEmpty { null }?.let { it != session.userId } == true
    ) throw StubError(409, "STORE_ACTIVITY_CHANGED", "当前店铺或账号已切换")
    val process = requireRunningProcess()
    val customer = optStr("customerId")?.let { stub.customer(storeId, it) } ?: obj("newCustomer")?.let { n ->
        stub.newCustomer(storeId, session.userId, "DELIVERY", (n["name"] as JsonPrimitive).content,
            (n["contactName"] as JsonPrimitive?)?.contentOrNull.orEmpty(), (n["contactPhone"] as JsonPrimitive?)?.contentOrNull.orEmpty(), null)
    } ?: throw invalid("customerId")
    val delivered = long("deliveredBoxes")
    val returned = long("returnedEmptyBoxes")
    val base = stub.table("prices").values.lastOrNull { it["storeId"] == storeId }?.dec("deliveryPrice")
        ?: throw StubError(409, "DAILY_PRICE_REQUIRED", "请先设置今日价格")
    val unit = base + customer.dec("priceFluctuation")
    if (unit.compareTo(money("expectedDeliveryUnitPrice")) != 0) throw StubError(409, "DAILY_PRICE_CHANGED", "送货单价已变化，请刷新")
    if (delivered > stub.inventory(storeId).num("currentBoxes")) throw StubError(409, "INVENTORY_INSUFFICIENT", "店内库存不足")
    val receivable = money("receivableAmount")
    val automatic = unit * BigDecimal(delivered)
    val method = stub.paymentMethod(storeId, str("paymentMethodKey"))
    val emptyHandling = if (delivered != returned) optStr("emptyBoxHandling") ?: "LEDGER" else null
    val amountHandling = if ((automatic - receivable).signum() != 0) optStr("amountHandling") ?: "LEDGER" else null
    val versionBefore = customer.num("balanceVersion")
    stub.adjustCustomer(customer, amount = if (amountHandling == "LEDGER") automatic - receivable else BigDecimal.ZERO,
        emptyBoxes = if (emptyHandling == "LEDGER") delivered - returned else 0)
    val inventory = stub.moveInventory(storeId, session.userId, str("clientRequestId"), "SHIPMENT", "直接出货 ${customer["name"]}",
        boxes = -delivered, emptyBoxes = returned)
    val id = stub.nextId()
    stub.entry(storeId, session.userId, "SHIPMENT", "INCOME", "直接出货 ${customer["name"]}", receivable, method["type"] as String,
        if (receivable.signum() == 0) "SETTLED" else "PENDING", customer = customer, boxes = delivered, emptyBoxes = returned,
        extra = mapOf("sourceKey" to id, "unitPrice" to unit.yuan(), "emptyBoxDifference" to delivered - returned,
            "amountDifference" to (automatic - receivable).yuan(), "emptyBoxHandling" to (emptyHandling ?: ""), "amountHandling" to (amountHandling ?: "")))
    if (receivable.signum() > 0) {
        val key = stub.newKey()
        stub.table("collections")[key] = rec(
            "collectionKey" to key, "sourceType" to "STORE_SHIPMENT", "sourceKey" to id, "storeId" to storeId, "taskKey" to "",
            "customerId" to customer["id"], "originalAmount" to receivable.yuan(), "amount" to receivable.yuan(), "status" to "PENDING",
            "methodType" to "", "intendedMethodKey" to method["key"], "version" to 1L, "deliveredBoxes" to delivered, "returnedEmptyBoxes" to returned,
            "deliveredAt" to stub.now(), "operatorName" to stub.operatorName(session.userId, storeId),
            "deliveryTotalAmount" to receivable.yuan(), "automaticPaymentAmount" to automatic.yuan(),
            "emptyBoxDifference" to delivered - returned, "amountDifference" to (automatic - receivable).yuan(),
            "emptyBoxHandling" to emptyHandling, "amountHandling" to amountHandling,
            "emptyBoxRemark" to optStr("emptyBoxRemark").orEmpty(), "amountRemark" to optStr("amountRemark").orEmpty(),
            "completionRemark" to optStr("completionRemark").orEmpty(), "collectionScene" to "",
            "paymentMethodKey" to "", "paymentMethodName" to "", "originalUnitPrice" to unit.yuan(),
            "depositDeductionAmount" to "0")
    }
    val shipment = rec(
        "id" to id, "storeId" to storeId, "businessProcessId" to process["id"], "recordedByUserId" to session.userId,
        "clientRequestId" to str("clientRequestId"), "customerId" to customer["id"],
        "customerMode" to if (optStr("customerId") != null) "EXISTING" else "NEW", "deliveredBoxes" to delivered,
        "returnedEmptyBoxes" to returned, "baseDeliveryPrice" to base.yuan(), "customerPriceFluctuation" to customer.dec("priceFluctuation").yuan(),
        "deliveryUnitPrice" to unit.yuan(), "automaticReceivableAmount" to automatic.yuan(), "receivableAmount" to receivable.yuan(),
        "paymentMethodKey" to method["key"], "paymentMethodType" to method["type"], "paymentMethodName" to method["name"],
        "paymentStatus" to if (receivable.signum() == 0) "SETTLED" else "PENDING", "version" to 1L,
        "balanceVersionBefore" to versionBefore, "balanceVersionAfter" to customer.num("balanceVersion"),
        "inventory" to inventory.inventoryPayload(), "createdAt" to stub.now(), "completionRemark" to optStr("completionRemark").orEmpty(),
    )
    stub.table("shipments")[id] = shipment
    customer["lastOrderDate"] = stub.today()
    customer["orderQuantity"] = delivered
    return stub.shipmentPayload(shipment)
}
