/*
 * Stand-in for the shop's backend, for tests and local runs: help requests and the support conversation
 * reachable before sign-in, notifications to users (raised by stored changes) and platform notices,
 * tutorials, referrals and staff withdrawals, and service points: the account and its ledger, recharge
 * orders (billing: an order stays unpaid, the stand-in takes no payment) and recharge appeals.
 */
package com.zendalia.deviceinfo.stub

import java.math.BigDecimal
import java.time.Instant

/** Platform staff answer a help request (what a person at the platform would do); for tests and local runs. */
fun BackendStub.answerHelpRequest(requestKey: String, content: String, close: Boolean = false) = synchronized(this) {
    val request = table("helpRequests").getValue(requestKey)
    addMessage(request, "ADMIN", "平台客服", content, newKey())
    request["status"] = if (close) "CLOSED" else "REPLIED"
    if (close) request["closedAt"] = now()
}

/** Publishes a tutorial with its video (what the platform's staff would do; the object store serves the video); for tests and local runs. */
fun BackendStub.publishTutorial(title: String, content: String, audiences: List<String>, video: ByteArray) = synchronized(this) {
    val key = newKey()
    storage.put("tutorials/$key/video.mp4", video, "video/mp4")
    table("tutorials")[key] = rec("tutorialKey" to key, "title" to title, "audiences" to audiences, "content" to content,
        "videoUrl" to storage.publicUrl("tutorials/$key/video.mp4"), "snippet" to content.take(40), "status" to "PUBLISHED", "version" to 1L)
    key
}

/** The platform approves a referred store's reward, crediting the inviter [staffCash] yuan; for tests and local runs. */
fun BackendStub.approveReferralReward(storeId: String, staffCash: String) = synchronized(this) {
    table("referrals").getValue(storeId).apply { this["staffCash"] = staffCash; this["state"] = "APPROVED"; bump() }
}

/** Publishes a platform notice to every store; for tests and local runs. */
fun BackendStub.publishPlatformNotice(
    title: String, content: String, category: String = "ANNOUNCEMENT", interaction: Map<String, Any?> = emptyMap(),
) = synchronized(this) {
    val key = newKey()
    table("platformNotices")[key] = rec("notificationKey" to key, "category" to category, "title" to title, "content" to content,
        "interaction" to interaction,
        "version" to 1L, "createdAt" to now(), "updatedAt" to now(), "reads" to linkedMapOf<String, String>(),
        "responses" to linkedMapOf<String, Rec>())
    table("stores").keys.forEach { realtime.publish(it, "platform.notification.changed", rec("resourceKey" to key)) }
    key
}

/** Platform support asks for remote access to a store (what a person at the platform would do); for tests and local runs. */
fun BackendStub.requestPublicAssistance(storeId: String, targetName: String, targetPhone: String) = synchronized(this) {
    val id = newKey()
    table("assistance")[id] = rec("requestId" to id, "storeId" to storeId,
        "accountUserId" to table("stores").getValue(storeId)["ownerUserId"], "targetKind" to "PLATFORM_SUPPORT",
        "targetName" to targetName, "targetPhone" to targetPhone, "status" to "PENDING", "version" to 1L, "createdAt" to now(),
        "requestExpiresAt" to Instant.now().plusSeconds(600).toString())
    realtime.publish(storeId, "public.assistance.changed", rec("storeId" to storeId))
    id
}

/** The store's current assistance request with the seconds it has left. */
internal fun BackendStub.currentAssistance(storeId: String): Rec? {
    val now = Instant.now()
    return table("assistance").values.lastOrNull {
        it["storeId"] == storeId && (it["status"] == "PENDING" && Instant.parse(it["requestExpiresAt"] as String).isAfter(now) ||
            it["status"] == "AUTHORIZED" && Instant.parse(it["expiresAt"] as String).isAfter(now))
    }?.let { a ->
        val until = Instant.parse((a["expiresAt"] ?: a["requestExpiresAt"]) as String)
        a.toMutableMap().apply {
            put("activeSessions", if (a["status"] == "AUTHORIZED") 1L else 0L)
            put("remainingSeconds", maxOf(0L, until.epochSecond - now.epochSecond))
        }
    }
}

private fun BackendStub.addMessage(request: Rec, authorType: String, authorName: String, content: String, messageKey: String) {
    @Suppress("UNCHECKED_CAST")
    (request["messages"] as MutableList<Rec>) += rec("messageKey" to messageKey, "authorType" to authorType,
        "authorName" to authorName, "content" to content, "createdAt" to now())
    request["lastMessage"] = content; request["lastAuthorType"] = authorType; request["lastMessageAt"] = now()
    request["updatedAt"] = now(); request.bump()
}

internal fun BackendStub.createHelpRequest(call: StubCall, type: String, title: String, content: String,
                                           contactName: String?, contactPhone: String?, key: String = newKey(),
                                           userId: String = call.session.userId, storeId: String? = call.session.storeId,
                                           messageKey: String = newKey()): Rec {
    val user = table("users").getValue(userId)
    val store = storeId?.let { table("stores")[it] }
    val request = rec("requestKey" to key, "storeId" to (store?.get("id")?.toString()?.toLong() ?: 0L), "storeName" to (store?.get("name") ?: ""),
        "userId" to user["id"], "userName" to (store?.let { operatorName(user["id"] as String, it["id"] as String) } ?: ""),
        "userPhone" to user["phone"], "requestType" to type, "title" to title, "contactName" to contactName, "contactPhone" to contactPhone,
        "preferredContactAt" to call.optStr("preferredContactAt"), "status" to "OPEN", "version" to 0L, "createdAt" to now(),
        "messages" to mutableListOf<Rec>())
    table("helpRequests")[key] = request
    addMessage(request, "USER", request["userName"].toString().ifEmpty { user["phone"] as String }, content, messageKey)
    return request
}

/** Adds the user's message once: a message id already in the conversation answers with it as it stands. */
internal fun BackendStub.replyHelpRequest(call: StubCall, request: Rec, content: String, expectedVersion: Long?, messageKey: String = newKey()): Rec {
    @Suppress("UNCHECKED_CAST")
    if ((request["messages"] as List<Rec>).any { it["messageKey"] == messageKey }) return request
    if (request["status"] == "CLOSED") throw StubError(409, "HELP_REQUEST_CLOSED", "该反馈已关闭")
    checkVersion(request, expectedVersion?.takeIf { it > 0 }, "HELP_REQUEST_VERSION_CONFLICT")
    addMessage(request, "USER", request["userName"].toString().ifEmpty { request["userPhone"] as String }, content, messageKey)
    request["status"] = "OPEN"
    return request
}

private val SUMMARY_FIELDS = listOf("requestKey", "storeId", "storeName", "userName", "userPhone", "requestType", "title",
    "contactName", "contactPhone", "preferredContactAt", "status", "version", "lastMessage", "lastAuthorType", "lastMessageAt",
    "createdAt", "updatedAt", "closedAt")

internal fun helpSummary(r: Rec): Rec = SUMMARY_FIELDS.associateWith { r[it] }.toMutableMap().apply { put("userPhone", mainland(r["userPhone"])) }

internal fun BackendStub.helpDetail(r: Rec): Rec = helpSummary(r).apply {
    put("messages", r["messages"])
    put("rechargeAppeal", r["rechargeAppeal"])
}

/** Who is asking for support: a signed-in account, or a phone proven by a support session. */
private fun StubCall.supportPhone(): String {
    val token = bearer ?: throw StubError(401, "UNAUTHORIZED", "请先验证手机号")
    stub.sessions[token]?.takeIf { it.expiresAt.isAfter(Instant.now()) }?.let {
        return it.supportPhone ?: stub.table("users").getValue(it.userId)["phone"] as String
    }
    throw StubError(401, "SESSION_EXPIRED", "验证已过期，请重新验证")
}

internal fun BackendStub.notifyUser(userId: String, storeId: String, task: Rec?, type: String, title: String, body: String) {
    val process = runningProcess(storeId)
    val id = nextId()
    table("userNotifications")[id] = rec("id" to id.toLong(), "notificationKey" to newKey(), "userId" to userId, "storeId" to storeId,
        "businessProcessId" to (task?.get("businessProcessId") ?: process?.get("id") ?: ""),
        "businessProcessKey" to (task?.get("businessProcessKey") ?: process?.get("processKey") ?: ""), "taskKey" to task?.get("taskKey"),
        "notificationType" to type, "title" to title, "body" to body, "resourceVersion" to task?.num("version"),
        "createdAt" to now(), "updatedAt" to now())
    realtime.publish(storeId, "notification.changed", rec("resourceType" to "NOTIFICATION", "resourceKey" to id))
}

internal fun BackendStub.userNotifications(userId: String, storeId: String): List<Rec> =
    table("userNotifications").values.filter { it["userId"] == userId && it["storeId"] == storeId }.reversed()

private fun BackendStub.platformNotice(n: Rec, userId: String): Rec {
    @Suppress("UNCHECKED_CAST")
    val reads = n["reads"] as Map<String, String>
    @Suppress("UNCHECKED_CAST")
    val responses = n["responses"] as Map<String, Rec>
    return rec("notificationKey" to n["notificationKey"], "category" to n["category"], "status" to if (reads[userId] != null) "READ" else "UNREAD",
        "title" to n["title"], "content" to n["content"], "version" to n["version"], "readAt" to reads[userId],
        "createdAt" to n["createdAt"], "updatedAt" to n["updatedAt"], "myResponse" to responses[userId])
        .apply { putAll(n["interaction"] as Map<String, Any?>? ?: emptyMap()) }
}

internal fun BackendStub.notificationSummary(userId: String, storeId: String): Rec {
    @Suppress("UNCHECKED_CAST")
    val unread = table("platformNotices").values.filter { (it["reads"] as Map<String, String>)[userId] == null }
    return rec("unreadCount" to unread.size.toLong() + userNotifications(userId, storeId).count { it["readAt"] == null },
        "hasUnreadUrgent" to unread.any { it["category"] == "URGENT" })
}

/** The store's service-point account; the balance is the sum of its ledger. */
internal fun BackendStub.servicePointAccountRecord(storeId: String): Rec {
    val rows = table("pointEntries").values.filter { it["storeId"] == storeId }
    val store = table("stores")[storeId]
    val gift = sum(rows.map { it.dec("giftDelta") })
    val paid = sum(rows.map { it.dec("paidDelta") })
    val debt = sum(rows.map { it.dec("debtDelta") })
    return rec("storeId" to storeId, "storeName" to (store?.get("name") ?: ""), "enabled" to true, "giftPoints" to gift.yuan(),
        "paidPoints" to paid.yuan(), "debtPoints" to debt.yuan(), "balancePoints" to (gift + paid - debt).yuan(),
        "version" to rows.size.toLong(), "chargingEnabled" to true, "canRecharge" to true, "paymentsReady" to true,
        "dailyPoints" to "2.00", "pointsPerYuan" to "1.00", "reminderThreshold" to "10.00")
}

internal fun BackendStub.servicePointAccount(storeId: String): Rec = servicePointAccountRecord(storeId)

/** Takes points for a charged service: gift points first, then paid ones, and what is missing becomes debt. */
internal fun BackendStub.chargeServicePoints(storeId: String, userId: String, points: BigDecimal, event: String) {
    val account = servicePointAccountRecord(storeId)
    val fromGift = points.min(account.dec("giftPoints").max(BigDecimal.ZERO))
    val fromPaid = (points - fromGift).min(account.dec("paidPoints").max(BigDecimal.ZERO))
    val debt = points - fromGift - fromPaid
    val id = nextId()
    table("pointEntries")[id] = rec("id" to id, "storeId" to storeId, "userId" to userId, "employeeName" to operatorName(userId, storeId),
        "businessDate" to today(), "eventType" to event, "pointsDelta" to points.negate().yuan(),
        "balanceAfter" to (account.dec("balancePoints") - points).yuan(), "giftDelta" to fromGift.negate().yuan(),
        "paidDelta" to fromPaid.negate().yuan(), "debtDelta" to debt.yuan(), "note" to "", "createdAt" to now())
}

internal fun BackendStub.recordReferral(code: String, storeId: String) {
    table("referrals")[storeId] = rec("id" to nextId(), "code" to code, "inviterUserId" to table("referralCodes").getValue(code)["userId"],
        "storeId" to storeId, "createdAt" to now(), "version" to 1L)
}

private const val REFERRAL_THRESHOLD = 10

private fun BackendStub.referralRewards(userId: String): List<Rec> =
    table("referrals").values.filter { it["inviterUserId"] == userId }.map { r ->
        val customers = table("customers").values.count { it["storeId"] == r["storeId"] && it["status"] == "ACTIVE" }.toLong()
        rec("id" to r["id"], "storeName" to table("stores")[r["storeId"]]?.get("name"), "customerCount" to customers,
            "threshold" to REFERRAL_THRESHOLD, "invitedPoints" to "0.00", "inviterPoints" to "0.00", "staffCash" to (r["staffCash"] ?: "0.00"),
            "state" to (r["state"] ?: if (customers >= REFERRAL_THRESHOLD) "PENDING_REVIEW" else "REGISTERED"), "version" to r["version"])
    }

private fun BackendStub.referralCenter(call: StubCall): Rec {
    val code = table("referralCodes").values.firstOrNull { it["userId"] == call.session.userId }
    val withdrawals = table("withdrawals").values.filter { it["userId"] == call.session.userId }
    val frozen = sum(withdrawals.filter { it["state"] == "PENDING" }.map { it.dec("amount") })
    val paid = sum(withdrawals.filter { it["state"] == "PAID" }.map { it.dec("amount") })
    val earned = sum(referralRewards(call.session.userId).map { it.dec("staffCash") })
    val access = call.session.storeId?.let { accessContext(call.session.userId, it) }
    return rec("code" to (code?.get("code") ?: ""), "userId" to call.session.userId, "storeId" to (call.session.storeId ?: ""),
        "memberRole" to (access?.get("memberRole") ?: "OWNER"),
        "cash" to rec("available" to (earned - frozen - paid).yuan(), "frozen" to frozen.yuan(), "paid" to paid.yuan(),
            "earned" to earned.yuan(), "version" to withdrawals.size.toLong()),
        "withdrawalReady" to ((earned - frozen - paid).signum() > 0),
        "rules" to listOf("被推荐店铺客户数达到 $REFERRAL_THRESHOLD 个后奖励生效"))
}

private fun <T> pageOf(items: List<T>, page: Int, size: Int) =
    rec("items" to items.drop((page - 1) * size).take(size), "total" to items.size, "page" to page, "pageSize" to size)

private fun BackendStub.order(storeId: String, id: String): Rec =
    table("pointOrders")[id]?.takeIf { it["storeId"] == storeId } ?: throw StubError(404, "SERVICE_POINTS_ORDER_NOT_FOUND", "充值订单不存在")

/** The recharge price list: what a package costs and the points it buys (one point a yuan). */
private val PACKAGES = listOf("P100" to "100.00", "P300" to "300.00", "P500" to "500.00")

internal fun BackendStub.supportRoutes() {
    PACKAGES.forEach { (code, yuan) -> table("pointPackages")[code] = rec("code" to code, "amountYuan" to yuan, "points" to yuan) }
    get("/api/v1/store/public-assistance") { rec("current" to stub.currentAssistance(storeId)) }
    post("/api/v1/store/public-assistance/{requestId}/{action}") {
        requireOwner()
        val a = stub.table("assistance")[param("requestId")]?.takeIf { it["storeId"] == storeId }
            ?: throw StubError(404, "PUBLIC_ASSISTANCE_NOT_FOUND", "协助请求不存在")
        checkVersion(a, long("expectedVersion"), "VERSION_CONFLICT")
        when (param("action")) {
            "approve" -> { if (a["status"] != "PENDING") throw StubError(409, "VERSION_CONFLICT", "协助请求已处理")
                a["status"] = "AUTHORIZED"; a["expiresAt"] = Instant.now().plusSeconds(3600).toString() }
            "reject" -> { if (a["status"] != "PENDING") throw StubError(409, "VERSION_CONFLICT", "协助请求已处理"); a["status"] = "REJECTED" }
            "revoke" -> { if (a["status"] != "AUTHORIZED") throw StubError(409, "VERSION_CONFLICT", "协助未在进行"); a["status"] = "REVOKED" }
            else -> throw invalid("action")
        }
        a.bump()
        stub.realtime.publish(storeId, "public.assistance.changed", rec("storeId" to storeId))
        (stub.currentAssistance(storeId)?.takeIf { it["requestId"] == a["requestId"] } ?: a.toMutableMap().apply {
            put("activeSessions", 0L); put("remainingSeconds", 0L)
        })
    }
    get("/api/v1/platform-notifications/urgent-reminders") {
        @Suppress("UNCHECKED_CAST")
        val urgent = stub.table("platformNotices").values.filter {
            it["category"] == "URGENT" && (it["reads"] as Map<String, String>)[session.userId] == null
        }.reversed()
        val (slice, next) = page(urgent, query("cursor"), 20)
        rec("storeId" to storeId, "userId" to session.userId,
            "items" to slice.map { rec("notificationKey" to it["notificationKey"], "title" to it["title"], "version" to it["version"], "createdAt" to it["createdAt"]) },
            "nextCursor" to next.ifEmpty { null }, "summary" to stub.notificationSummary(session.userId, storeId))
    }
    get("/api/v1/help-requests") {
        stub.table("helpRequests").values.filter { it["userId"] == session.userId }.reversed().map { helpSummary(it) }
    }
    post("/api/v1/help-requests") {
        // A phone-help request is carried by its contact fields; its title and content come empty.
        val phoneHelp = str("requestType") == "PHONE_HELP"
        if (phoneHelp) listOf("contactName", "contactPhone", "preferredContactAt").forEach { if (optStr(it).isNullOrBlank()) throw invalid(it) }
        val content = str("content").trim().ifEmpty { if (phoneHelp) "" else throw invalid("content") }
        stub.helpDetail(stub.createHelpRequest(this, str("requestType"), str("title"), content, optStr("contactName"), optStr("contactPhone")))
    }
    get("/api/v1/help-requests/{key}") { stub.helpDetail(helpRequest()) }
    post("/api/v1/help-requests/{key}/replies") {
        stub.helpDetail(stub.replyHelpRequest(this, helpRequest(), str("content").trim().ifEmpty { throw invalid("content") }, long("expectedVersion")))
    }
    post("/api/v1/support/sessions") {
        val proof = stub.spendProof(str("verificationToken"), "SUPPORT")
        val token = stub.secret()
        val expires = Instant.now().plusSeconds(1800)
        stub.sessions[token] = Session(token, "", null, expires, supportPhone = proof["phone"] as String)
        rec("supportToken" to token, "expiresAt" to expires.toString())
    }
    get("/api/v1/support/requests") {
        val phone = supportPhone()
        val offset = query("offset")?.toIntOrNull() ?: 0
        stub.table("helpRequests").values.filter { it["userPhone"] == phone }.reversed().drop(offset).take(20).map { helpSummary(it) }
    }
    get("/api/v1/support/requests/{key}") {
        val phone = supportPhone()
        stub.helpDetail(stub.table("helpRequests")[param("key")]?.takeIf { it["userPhone"] == phone }
            ?: throw StubError(404, "HELP_REQUEST_NOT_FOUND", "反馈不存在"))
    }
    post("/api/v1/support/requests") {
        val phone = supportPhone()
        val key = str("requestKey")
        val existing = stub.table("helpRequests")[key]
        if (existing != null) {
            if (existing["userPhone"] != phone) throw StubError(409, "CLIENT_REQUEST_CONFLICT", "请求编号已被使用")
            return@post stub.helpDetail(existing)
        }
        val user = stub.userByPhone(phone)
        val request = rec("requestKey" to key, "storeId" to 0L, "storeName" to "", "userId" to user?.get("id"), "userName" to "",
            "userPhone" to phone, "requestType" to "PHONE_HELP", "title" to (optStr("title")?.ifEmpty { null } ?: "登录求助"),
            "status" to "OPEN", "version" to 0L, "createdAt" to stub.now(), "messages" to mutableListOf<Rec>())
        stub.table("helpRequests")[key] = request
        stub.addMessage(request, "USER", phone, str("content"), str("messageId"))
        stub.helpDetail(request)
    }
    post("/api/v1/support/requests/{requestKey}/messages") {
        val phone = supportPhone()
        val request = stub.table("helpRequests")[param("requestKey")]?.takeIf { it["userPhone"] == phone }
            ?: throw StubError(404, "HELP_REQUEST_NOT_FOUND", "反馈不存在")
        stub.helpDetail(stub.replyHelpRequest(this, request, str("content"), optLong("expectedVersion"), str("messageId")))
    }
    get("/api/v1/notifications") {
        val before = query("beforeId")?.toLongOrNull()
        val rows = stub.userNotifications(session.userId, storeId).filter { before == null || it.num("id") < before }
        val slice = rows.take(30)
        rec("notifications" to slice, "nextBeforeId" to slice.lastOrNull()?.takeIf { rows.size > 30 }?.num("id"))
    }
    post("/api/v1/notifications/{key}/read") { userNotification().apply { putIfAbsent("readAt", stub.now()); this["updatedAt"] = stub.now() } }
    post("/api/v1/notifications/{key}/dismiss") { userNotification().apply { this["dismissedAt"] = stub.now(); this["updatedAt"] = stub.now() } }
    get("/api/v1/platform-notifications") {
        val rows = stub.table("platformNotices").values.reversed().map { stub.platformNotice(it, session.userId) }
        val (slice, next) = page(rows, query("cursor"), query("limit")?.toIntOrNull() ?: 20)
        rec("items" to slice, "nextCursor" to next.ifEmpty { null })
    }
    get("/api/v1/platform-notifications/{key}") { stub.platformNotice(platformNotice(), session.userId) }
    post("/api/v1/platform-notifications/{key}/read") {
        val n = platformNotice()
        @Suppress("UNCHECKED_CAST")
        (n["reads"] as MutableMap<String, String>).putIfAbsent(session.userId, stub.now())
        stub.platformNotice(n, session.userId)
    }
    post("/api/v1/platform-notifications/{key}/answer") {
        val n = platformNotice()
        @Suppress("UNCHECKED_CAST")
        (n["responses"] as MutableMap<String, Rec>)[session.userId] = rec("decision" to optStr("decision").orEmpty(),
            "optionKeys" to list("optionKeys").sorted(), "submittedAt" to stub.now())
        @Suppress("UNCHECKED_CAST")
        (n["reads"] as MutableMap<String, String>).putIfAbsent(session.userId, stub.now())
        stub.platformNotice(n, session.userId)
    }
    get("/api/v1/store/tutorials") {
        val codes = tutorialCategories().map { it["code"] }
        val category = query("category").orEmpty()
        val q = query("q").orEmpty().trim()
        val tutorials = stub.table("tutorials").values.map { stub.tutorialItem(it, session.userId, codes) }.filter {
            @Suppress("UNCHECKED_CAST") val audiences = it["audiences"] as List<String>
            audiences.isNotEmpty() && (category.isEmpty() || category in audiences) &&
                ((it["title"] as String).contains(q, true) || (it["content"] as String).contains(q, true))
        }
        val (slice, next) = page(tutorials, query("cursor"), query("limit")?.toIntOrNull() ?: 20)
        rec("userId" to session.userId, "storeId" to storeId, "categories" to tutorialCategories(), "items" to slice, "nextCursor" to next)
    }
    get("/api/v1/store/tutorials/{key}") {
        val codes = tutorialCategories().map { it["code"] }
        val tutorial = stub.table("tutorials")[param("key")]?.let { stub.tutorialItem(it, session.userId, codes) }
            ?.takeIf { (it["audiences"] as List<*>).isNotEmpty() } ?: throw StubError(404, "TUTORIAL_VIDEO_CHANGED", "教程不存在")
        rec("userId" to session.userId, "storeId" to storeId, "categories" to tutorialCategories(), "items" to listOf(tutorial))
    }
    put("/api/v1/store/tutorials/{key}/completion") {
        if (str("expectedAccountId") != session.userId) throw StubError(409, "TUTORIAL_SCOPE_CHANGED", "账号已切换")
        val tutorial = stub.table("tutorials")[param("key")] ?: throw StubError(404, "TUTORIAL_VIDEO_CHANGED", "教程不存在")
        if (long("videoVersion") != tutorial.num("version")) throw StubError(409, "TUTORIAL_VIDEO_CHANGED", "教程视频已更新")
        stub.table("tutorialCompletions")["${session.userId}:${param("key")}"] = rec("at" to stub.now(), "version" to tutorial.num("version"))
        rec("userId" to session.userId, "tutorialKey" to param("key"), "videoVersion" to tutorial.num("version"), "completed" to true)
    }
    get("/api/v1/referrals/me") { stub.referralCenter(this) }
    post("/api/v1/referrals/code") {
        if (stub.table("referralCodes").values.none { it["userId"] == session.userId }) {
            var code: String
            do { code = "v" + stub.digits(6) } while (stub.table("referralCodes").containsKey(code))
            stub.table("referralCodes")[code] = rec("code" to code, "userId" to session.userId, "createdAt" to stub.now())
        }
        stub.referralCenter(this)
    }
    get("/api/v1/referrals/rewards") {
        pageOf(stub.referralRewards(session.userId), query("page")?.toIntOrNull() ?: 1, query("pageSize")?.toIntOrNull() ?: 20)
    }
    get("/api/v1/referrals/withdrawals") {
        pageOf(stub.table("withdrawals").values.filter { it["userId"] == session.userId }.reversed(),
            query("page")?.toIntOrNull() ?: 1, query("pageSize")?.toIntOrNull() ?: 20)
    }
    post("/api/v1/referrals/withdrawals") {
        val center = stub.referralCenter(this)
        @Suppress("UNCHECKED_CAST")
        val cash = center["cash"] as Rec
        if (long("expectedVersion") != cash.num("version")) throw StubError(409, "VERSION_CONFLICT", "余额已变化，请刷新")
        val amount = cash.dec("available")
        if (amount.signum() <= 0) throw StubError(409, "REFERRAL_CASH_INSUFFICIENT", "没有可提现的奖励")
        val account = str("bankAccount").filter { it.isDigit() }
        if (account.length < 8) throw invalid("bankAccount")
        val id = stub.nextId()
        rec("id" to id, "userId" to session.userId, "clientRequestId" to str("clientRequestId"), "amount" to amount.yuan(),
            "bankLastFour" to account.takeLast(4), "state" to "PENDING", "version" to 1L, "createdAt" to stub.now())
            .also { stub.table("withdrawals")[id] = it }
    }
    // Only the owner recharges (the app: 仅最高管理员可充值).
    get("/api/v1/store/service-points/account") {
        stub.servicePointAccountRecord(storeId).apply { put("canRecharge", store["ownerUserId"] == session.userId) }
    }
    get("/api/v1/store/service-points/packages") {
        stub.table("pointPackages").values.filter { query("includeTest") == "true" || it["isTestAmount"] != true }
    }
    get("/api/v1/store/service-points/ledger") {
        pageOf(stub.table("pointEntries").values.filter { it["storeId"] == storeId }.reversed(), query("page")?.toIntOrNull() ?: 1, 10)
    }
    post("/api/v1/store/service-points/orders") {
        requireOwner()
        if (str("expectedStoreId") != storeId || str("expectedAccountId") != session.userId) {
            throw StubError(409, "STORE_ACTIVITY_CHANGED", "当前店铺或账号已切换")
        }
        val pack = stub.table("pointPackages")[str("packageCode")] ?: throw invalid("packageCode")
        val id = stub.nextId()
        rec("id" to id, "storeId" to storeId, "userId" to session.userId, "clientRequestId" to str("clientRequestId"),
            "packageCode" to pack["code"], "amountYuan" to pack["amountYuan"], "points" to pack["points"],
            "requestNum" to "R" + stub.digits(16), "payUrl" to "${stub.baseUrl}/pay/$id", "state" to "PENDING",
            "closeRequested" to false, "version" to 1L, "lastError" to "", "createdAt" to stub.now(), "provider" to "DUOLABAO")
            .also { stub.table("pointOrders")[id] = it }
    }
    get("/api/v1/store/service-points/orders/by-request/{clientRequestId}") {
        stub.table("pointOrders").values.firstOrNull { it["storeId"] == storeId && it["clientRequestId"] == param("clientRequestId") }
            ?: throw StubError(404, "SERVICE_POINTS_ORDER_NOT_FOUND", "充值订单不存在")
    }
    post("/api/v1/store/service-points/orders/{id}/{action}") {
        val order = stub.order(storeId, param("id"))
        when (param("action")) {
            // Billing stays with the payment provider, which the stand-in does not reach: a refresh finds the order still unpaid.
            "refresh" -> order["lastError"] = if (order["state"] == "PENDING") "尚未支付" else ""
            "close" -> if (order["state"] == "PENDING") { order["state"] = "CLOSED"; order["closeRequested"] = true }
            else -> throw invalid("action")
        }
        order.bump()
    }
    get("/api/v1/store/service-points/recharge-issues") {
        stub.table("pointOrders").values.filter {
            it["storeId"] == storeId && it["state"] == "PENDING" && Instant.parse(it["createdAt"] as String).isBefore(Instant.now().minusSeconds(600))
        }.map { rec("order" to it, "reason" to "UNPAID_TIMEOUT") }
    }
    get("/api/v1/store/service-points/recharges") {
        pageOf(stub.table("pointOrders").values.filter { it["storeId"] == storeId }.reversed().map {
            rec("id" to it["id"], "kind" to "ORDER", "storeId" to storeId, "points" to it["points"], "amountYuan" to it["amountYuan"],
                "state" to it["state"], "createdAt" to it["createdAt"])
        }, query("page")?.toIntOrNull() ?: 1, 20)
    }
    post("/api/v1/store/service-points/appeals") {
        val order = stub.order(storeId, str("orderId"))
        if (order["clientRequestId"] != str("orderRequestId")) throw StubError(409, "SERVICE_POINTS_ORDER_NOT_FOUND", "充值订单不匹配")
        val files = list("fileKeys").map { key ->
            stub.table("files")[key]?.takeIf { it["businessType"] == "RECHARGE_EVIDENCE" && it["objectHash"] != null }
                ?: throw StubError(409, "RECHARGE_EVIDENCE_NOT_UPLOADED", "照片尚未上传")
        }
        val existing = stub.table("helpRequests")[order["clientRequestId"] as String]
        val request = existing ?: stub.createHelpRequest(this, "RECHARGE_APPEAL", "充值申诉", str("description"), null, null,
            key = order["clientRequestId"] as String)
        request["rechargeAppeal"] = rec("clientRequestId" to str("clientRequestId"), "orderId" to order["id"],
            "orderRequestId" to order["clientRequestId"], "amountYuan" to str("amountYuan"), "description" to str("description"),
            "provider" to order["provider"], "orderState" to order["state"], "points" to order["points"],
            "files" to files.map { rec("fileKey" to it["fileKey"], "url" to stub.storage.publicUrl(it["objectKey"] as String)) })
        stub.helpDetail(request)
    }
}

/** The tutorial as [userId] sees it: its audiences narrowed to the caller's [codes], and whether the caller has watched it. */
private fun BackendStub.tutorialItem(t: Rec, userId: String, codes: List<Any?>): Rec {
    val done = table("tutorialCompletions")["$userId:${t["tutorialKey"]}"]
    return t.toMutableMap().apply {
        put("audiences", (t["audiences"] as List<*>).filter { it in codes })
        put("completed", done != null && done.num("version") == t.num("version")); put("completedAt", done?.get("at"))
    }
}

private val TUTORIAL_CATEGORIES = listOf("DELIVERY" to "送货", "PURCHASE" to "进货", "STORE_MANAGEMENT" to "店铺管理", "OWNER" to "店主")

/** The tutorial categories the caller may read: all for the owner, an employee's by its job permissions. */
private fun StubCall.tutorialCategories(): List<Rec> {
    val access = stub.accessContext(session.userId, storeId)
    val allowed = if (access["memberRole"] == "OWNER") TUTORIAL_CATEGORIES.map { it.first } else access["capabilities"] as List<*>? ?: emptyList<Any>()
    return TUTORIAL_CATEGORIES.filter { it.first in allowed }.map { (code, name) -> rec("code" to code, "name" to name) }
}

private fun StubCall.helpRequest(): Rec = stub.table("helpRequests")[param("key")]?.takeIf { it["userId"] == session.userId }
    ?: throw StubError(404, "HELP_REQUEST_NOT_FOUND", "反馈不存在")

private fun StubCall.userNotification(): Rec = stub.userNotifications(session.userId, storeId).firstOrNull { it["notificationKey"] == param("key") }
    ?: throw StubError(404, "NOTIFICATION_NOT_FOUND", "通知不存在")

private fun StubCall.platformNotice(): Rec = stub.table("platformNotices")[param("key")]
    ?: throw StubError(404, "NOTIFICATION_NOT_FOUND", "通知不存在")
