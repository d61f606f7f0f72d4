/*
 * Stand-in for the shop's backend, for tests and local runs: the store's collection methods (cash plus the
 * QR codes and transfer texts the owner sets up), the QR shown for a payment, and the collections still
 * open at the store counter (confirmed, put on the ledger, adjusted for breakage, returns and deposits).
 */
package com.zendalia.deviceinfo.stub

import java.math.BigDecimal

private val CASH_METHOD = rec("key" to "CASH", "type" to "CASH", "name" to "现金", "enabled" to true, "available" to true)

/** The store's collection configuration as the client reads it, with each QR file resolved to its public URL. */
internal fun BackendStub.paymentConfiguration(storeId: String, userId: String?): Rec {
    val saved = table("paymentConfigurations")[storeId]
    // Cash is always there and is not listed; the listed methods are the owner's QR codes and transfer texts.
    @Suppress("UNCHECKED_CAST")
    val methods = (saved?.get("methods") as List<Rec>?) ?: emptyList()
    val preference = userId?.let { table("personalSettings")["$it:$storeId"] }?.get("deliveryCollectionPreferences")
    return rec(
        "configured" to (saved != null), "version" to (saved?.num("version") ?: 0L),
        "methods" to methods.map { method ->
            val file = (method["qrFileKey"] as String?)?.takeIf { it.isNotEmpty() }?.let { table("files")[it] }
            method.toMutableMap().apply {
                put("available", method["type"] == "TEXT" || file?.get("status") == "ACTIVE")
                put("unavailableReason", if (this["available"] == true) "" else "收款码未上传")
                put("configuredEnabled", method["enabled"])
                file?.let {
                    put("qrPublicUrl", it["publicUrl"]); put("qrObjectKey", it["objectKey"]); put("qrMimeType", it["mimeType"])
                    put("qrFileSize", it["fileSize"]); put("qrObjectHash", it["objectHash"]); put("qrIntegrityAlgorithm", "QETAG")
                    put("qrFileStatus", it["status"])
                }
            }
        },
        "updatedAt" to saved?.get("updatedAt"), "paymentQRProtocolVersion" to 1,
        "collectionMethodOrder" to saved?.get("collectionMethodOrder"), "collectionOptionOrder" to saved?.get("collectionOptionOrder"),
        "combinedCollectionEnabled" to (saved?.get("combinedCollectionEnabled") ?: true),
        // Channels with both scenes' settings make the full (version 5) channel answer.
        "collectionChannelProtocolVersion" to when {
            saved?.get("collectionChannels") == null -> 0
            (saved["collectionSceneSettings"] as? Map<*, *>)?.keys == setOf("STORE", "DELIVERY") -> 5
            else -> 1
        },
        "collectionChannels" to saved?.get("collectionChannels"),
        "personalDeliveryPreference" to (preference as? Map<*, *>)?.get(storeId),
        "collectionSceneSettings" to saved?.get("collectionSceneSettings"),
        "storeCollectionOptionOrder" to saved?.get("storeCollectionOptionOrder"),
    )
}

/** One enabled collection method of the store by its key; CASH always exists. */
internal fun BackendStub.paymentMethod(storeId: String, key: String): Rec {
    if (key == "CASH") return CASH_METHOD
    @Suppress("UNCHECKED_CAST")
    val methods = paymentConfiguration(storeId, null)["methods"] as List<Rec>
    return methods.firstOrNull { it["key"] == key && it["enabled"] == true }
        ?: throw StubError(409, "CUSTOMER_PAYMENT_METHOD_INVALID", "收款方式不可用，请重新选择")
}

internal fun BackendStub.completionMethods(storeId: String): List<Rec> {
    @Suppress("UNCHECKED_CAST")
    val methods = paymentConfiguration(storeId, null)["methods"] as List<Rec>
    return listOf(rec("key" to "CASH", "type" to "CASH", "name" to "现金")) +
        methods.filter { it["key"] != "CASH" && it["enabled"] == true && it["available"] == true }
            .map { rec("key" to it["key"], "type" to it["type"], "name" to it["name"]) }
}

/** The QR a customer scans for a method; unchanged when the client already holds the same file. */
internal fun BackendStub.paymentQr(storeId: String, key: String?, call: StubCall): Rec? {
    val method = key?.let { k -> runCatching { paymentMethod(storeId, k) }.getOrNull() } ?: return null
    if (method["type"] in setOf("CASH", "TEXT")) return null
    val file = (method["qrFileKey"] as String?)?.let { table("files")[it] }?.takeIf { it["status"] == "ACTIVE" }
        ?: return rec("available" to false, "reason" to "收款码未上传")
    val unchanged = call.query("knownQrFileKey") == file["fileKey"] && call.query("knownQrHash") == file["objectHash"]
    return rec("available" to true, "unchanged" to unchanged, "fileKey" to file["fileKey"], "objectHash" to file["objectHash"],
        "size" to file["fileSize"], "mimeType" to file["mimeType"], "url" to if (unchanged) "" else file["publicUrl"])
}

internal fun BackendStub.pendingCollections(storeId: String): List<Rec> =
    table("collections").values.filter { it["storeId"] == storeId && it["status"] == "PENDING" }

private fun BackendStub.storeCollectionPayload(c: Rec): Rec {
    val customer = table("customers").getValue(c["customerId"] as String)
    val delivery = table("deliveryTasks")[c["sourceKey"]]
    @Suppress("UNCHECKED_CAST")
    val result = delivery?.get("result") as Rec?
    val method = runCatching { paymentMethod(c["storeId"] as String, c["intendedMethodKey"] as String? ?: "CASH") }.getOrNull()
    return rec(
        "automaticPaymentAmount" to c["automaticPaymentAmount"], "deliveryTotalAmount" to c["deliveryTotalAmount"],
        "sourceType" to c["sourceType"], "sourceKey" to c["sourceKey"], "customerId" to customer["id"], "customerName" to customer["name"],
        "deliveredBoxes" to c["deliveredBoxes"], "returnedEmptyBoxes" to c["returnedEmptyBoxes"],
        "paymentMethodType" to (method?.get("type") ?: "UNSELECTED"), "paymentMethodName" to (method?.get("name") ?: "未选择"),
        "paymentMethodKey" to (method?.get("key") ?: ""), "paymentInformation" to (method?.get("paymentInformation") ?: ""),
        "paymentQrPublicUrl" to (method?.get("qrPublicUrl") ?: ""), "paymentAmount" to c["amount"], "depositAmount" to (c["depositAmount"] ?: ""),
        "emptyBoxDifference" to c["emptyBoxDifference"], "amountDifference" to c["amountDifference"],
        "emptyBoxHandling" to c["emptyBoxHandling"], "emptyBoxRemark" to c["emptyBoxRemark"], "amountHandling" to c["amountHandling"],
        "amountRemark" to c["amountRemark"], "returnRefund" to result?.get("returnRefund"), "breakage" to result?.get("breakage"),
        "operatorName" to c["operatorName"], "version" to c.num("version"), "createdAt" to c["deliveredAt"],
        "completionRemark" to c["completionRemark"], "revisionSupported" to false, "depositDeductionAmount" to c["depositDeductionAmount"],
    ).apply {
        // A counter shipment settles its differences when it is made; its collection carries none.
        if (c["sourceType"] == "STORE_SHIPMENT") {
            putAll(rec("emptyBoxDifference" to 0L, "amountDifference" to "0.00", "emptyBoxHandling" to null, "amountHandling" to null,
                "emptyBoxRemark" to "", "amountRemark" to ""))
        }
    }
}

private fun StubCall.storeCollection(): Rec {
    val c = stub.pendingCollections(storeId).firstOrNull { it["sourceType"] == param("sourceType") && it["sourceKey"] == param("sourceKey") }
        ?: throw StubError(409, "SHARED_DELIVERY_RESOLVED", "该收款已处理")
    checkVersion(c, optLong("expectedVersion"), "DELIVERY_ADJUSTMENT_STALE")
    return c
}

private fun StubCall.reduceCollection(c: Rec, amount: BigDecimal, adjustment: Rec) {
    if (amount.signum() < 0 || amount > c.dec("amount")) throw invalid("deductionAmount")
    c["amount"] = (c.dec("amount") - amount).yuan()
    c.bump()
    stub.table("deliveryTasks")[c["sourceKey"]]?.let { d ->
        @Suppress("UNCHECKED_CAST")
        val result = d["result"] as Rec
        result["paymentAmount"] = (result.dec("paymentAmount") - amount).yuan()
        result[if (adjustment["adjustmentType"] == "BREAKAGE") "breakage" else "returnRefund"] = adjustment
        d.bump()
    }
    stub.entries(storeId) { it["sourceKey"] == c["sourceKey"] }.forEach { it["amount"] = (it.dec("amount") - amount).yuan() }
    if (c.dec("amount").signum() == 0) stub.receive(this, c.apply { put("amount", "0.00") }, c["methodType"] as String, "", "STORE")
}

internal fun BackendStub.paymentRoutes() {
    get("/api/v1/store/payment-methods") {
        val configuration = stub.paymentConfiguration(storeId, session.userId)
        val known = query("knownPaymentConfigurationVersion")?.toLongOrNull()
        if (known != null && known == configuration.num("version") && configuration["configured"] == true) {
            rec("configured" to true, "version" to known, "unchanged" to true)
        } else configuration
    }
    put("/api/v1/store/payment-methods") {
        val access = stub.accessContext(session.userId, storeId)
        @Suppress("UNCHECKED_CAST")
        if (access["memberRole"] != "OWNER" && "PAYMENT_MANAGEMENT" !in (access["capabilities"] as List<String>? ?: emptyList())) {
            throw StubError(403, "EMPLOYEE_ACCESS_DENIED", "没有收款设置权限")
        }
        val saved = stub.table("paymentConfigurations")[storeId]
        if (long("expectedVersion") != (saved?.num("version") ?: 0L)) {
            throw StubError(409, "PAYMENT_CONFIGURATION_VERSION_CONFLICT", "收款设置已被修改，请刷新")
        }
        val methods = (body["methods"] as? kotlinx.serialization.json.JsonArray ?: throw invalid("methods")).map { element ->
            val m = element.asRec().mapValues { (_, v) -> (v as? kotlinx.serialization.json.JsonPrimitive)?.let { p -> if (p.isString) p.content else p.content.toBooleanStrictOrNull() ?: p.content } ?: v }.toMutableMap()
            if (m["type"] !in setOf("WECHAT", "ALIPAY", "CUSTOM_QR", "TEXT")) throw invalid("methods.type")
            if (runCatching { java.util.UUID.fromString(m["key"] as String) }.isFailure) throw invalid("methods.key")
            if ((m["name"] as String?).isNullOrBlank()) throw invalid("methods.name")
            val fileKey = m["qrFileKey"] as String?
            if (!fileKey.isNullOrEmpty()) {
                val file = stub.table("files")[fileKey]?.takeIf { it["storeId"] == storeId } ?: throw StubError(409, "FILE_UPLOAD_NOT_FOUND", "收款码文件不存在")
                if (file["status"] == "VERIFIED") file["status"] = "ACTIVE"
            }
            m
        }
        if (methods.map { it["key"] }.distinct().size != methods.size) throw invalid("methods.key")
        rec("version" to (saved?.num("version") ?: 0L) + 1, "methods" to methods, "updatedAt" to stub.now(),
            "combinedCollectionEnabled" to (bool("combinedCollectionEnabled") ?: saved?.get("combinedCollectionEnabled") ?: true),
            "collectionMethodOrder" to (body["collectionMethodOrder"] ?: saved?.get("collectionMethodOrder")),
            "collectionOptionOrder" to (body["collectionOptionOrder"] ?: saved?.get("collectionOptionOrder")),
            "collectionChannels" to (body["collectionChannels"] ?: saved?.get("collectionChannels")),
            "collectionSceneSettings" to (body["collectionSceneSettings"] ?: saved?.get("collectionSceneSettings")),
            "storeCollectionOptionOrder" to (body["storeCollectionOptionOrder"] ?: saved?.get("storeCollectionOptionOrder")))
            .also { stub.table("paymentConfigurations")[storeId] = it }
        stub.realtime.publish(storeId, "payment.configuration.changed",
            rec("resourceType" to "PAYMENT_CONFIGURATION", "resourceVersion" to stub.table("paymentConfigurations").getValue(storeId).num("version")))
        stub.paymentConfiguration(storeId, session.userId)
    }
    get("/api/v1/store/pending-collections") {
        val rows = stub.pendingCollections(storeId)
        rec("storeId" to storeId, "totalCount" to rows.size, "collections" to rows.map { stub.storeCollectionPayload(it) })
    }
    get("/api/v1/store/pending-collections/summary") {
        val rows = stub.pendingCollections(storeId)
        rec("storeId" to storeId, "deliveryCount" to rows.count { it["sourceType"] == "CUSTOMER_DELIVERY" },
            "shipmentCount" to rows.count { it["sourceType"] == "STORE_SHIPMENT" }, "totalCount" to rows.size)
    }
    get("/api/v1/store/pending-collections/{sourceType}/{sourceKey}/payment-context") {
        val c = stub.pendingCollections(storeId).firstOrNull { it["sourceType"] == param("sourceType") && it["sourceKey"] == param("sourceKey") }
            ?: stub.table("collections").values.firstOrNull { it["storeId"] == storeId && it["sourceKey"] == param("sourceKey") }
            ?: throw StubError(404, "COLLECTION_NOT_FOUND", "收款记录不存在")
        val method = runCatching { stub.paymentMethod(storeId, c["intendedMethodKey"] as String? ?: "CASH") }.getOrDefault(CASH_METHOD)
        if (query("knownResultVersion")?.toLongOrNull() == c.num("version")) {
            rec("version" to c.num("version"), "methodName" to method["name"], "methodType" to method["type"],
                "information" to (method["paymentInformation"] ?: ""), "qr" to rec("available" to true, "unchanged" to true))
        } else rec("version" to c.num("version"), "methodName" to method["name"], "methodType" to method["type"],
            "information" to (method["paymentInformation"] ?: ""),
            "qr" to if (query("includePaymentQr") == "true") stub.paymentQr(storeId, method["key"] as String, this) else null)
    }
    post("/api/v1/store/pending-collections/{sourceType}/{sourceKey}/payment-confirmation") {
        val c = storeCollection()
        val key = optStr("paymentMethodKey")?.ifEmpty { null } ?: c["intendedMethodKey"] as String? ?: "CASH"
        val type = optStr("methodType")?.ifEmpty { null } ?: stub.paymentMethod(storeId, key)["type"] as String
        stub.receive(this, c, type, key, "STORE")
        rec("success" to true)
    }
    post("/api/v1/store/pending-collections/{sourceType}/{sourceKey}/payment-ledger") {
        stub.receive(this, storeCollection(), "LEDGER", "", "STORE")
        rec("success" to true)
    }
    post("/api/v1/store/pending-collections/{sourceType}/{sourceKey}/payment-method") {
        val c = storeCollection()
        optLong("expectedPaymentConfigurationVersion")?.let {
            if (it != stub.paymentConfiguration(storeId, null).num("version")) throw StubError(409, "PAYMENT_CONFIGURATION_VERSION_CONFLICT", "收款方式已更新，请重新选择")
        }
        val method = stub.paymentMethod(storeId, str("paymentMethodKey"))
        c["intendedMethodKey"] = method["key"]; c.bump()
        rec("success" to true)
    }
    post("/api/v1/store/pending-collections/{sourceType}/{sourceKey}/breakages") {
        val c = storeCollection()
        val amount = money("deductionAmount")
        reduceCollection(c, amount, rec("adjustmentType" to "BREAKAGE", "deductionAmount" to amount.yuan(), "reason" to str("reason")))
        val customer = stub.table("customers").getValue(c["customerId"] as String)
        customer["cumulativeBreakage"] = (customer.dec("cumulativeBreakage") + amount).yuan()
        rec("success" to true)
    }
    post("/api/v1/store/pending-collections/{sourceType}/{sourceKey}/return-refunds") {
        val c = storeCollection()
        val amount = money("deductionAmount")
        val returned = long("returnedEmptyBoxes")
        reduceCollection(c, amount, rec("adjustmentType" to "RETURN_REFUND", "returnWeightKg" to str("returnWeightKg"),
            "returnedEmptyBoxes" to returned, "deductionAmount" to amount.yuan()))
        stub.adjustCustomer(stub.table("customers").getValue(c["customerId"] as String), emptyBoxes = -returned)
        stub.moveInventory(storeId, session.userId, str("clientRequestId"), "RETURN_REFUND", "退货回箱", emptyBoxes = returned)
        rec("success" to true)
    }
    post("/api/v1/store/pending-collections/{sourceType}/{sourceKey}/deposits") {
        val c = storeCollection()
        val amount = money("depositAmount")
        if (amount.signum() <= 0) throw invalid("depositAmount")
        val customer = stub.table("customers").getValue(c["customerId"] as String)
        stub.adjustCustomer(customer, deposit = amount)
        stub.moveInventory(storeId, session.userId, str("clientRequestId"), "DEPOSIT", "押金", funds = mapOf("cashBalance" to amount))
        stub.entry(storeId, session.userId, "DEPOSIT", "INCOME", "收押金 ${customer["name"]}", amount, "CASH", "SUCCEEDED", customer = customer)
        c["depositAmount"] = ((c["depositAmount"] as String?)?.toBigDecimalOrNull() ?: BigDecimal.ZERO).add(amount).yuan()
        c.bump()
        rec("success" to true)
    }
    post("/api/v1/store/pending-collections/{sourceType}/{sourceKey}/deposit-deductions") {
        val c = storeCollection()
        c["collectionScene"] = "STORE"
        stub.payFromDeposit(this, c, money("deductionAmount"), long("expectedBalanceVersion"))
        rec("success" to true)
    }
}
