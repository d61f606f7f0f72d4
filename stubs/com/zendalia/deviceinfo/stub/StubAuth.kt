/*
 * Stand-in for the shop's backend, for tests and local runs: accounts, SMS verification codes (random,
 * printed by the stand-in and readable with verificationCode), sessions and tokens, bootstrap and access
 * context, store onboarding and setup, store switching, password and login-phone changes, account
 * cancellation, app releases and the client-request lookup.
 */
package com.zendalia.deviceinfo.stub

import java.security.MessageDigest
import java.time.Duration
import java.time.Instant

private const val CODE_TTL_SECONDS = 300L
private const val SESSION_DAYS = 30L

/** The last code issued to [phone] (for [purpose] when given) that is still unused, or null. */
fun BackendStub.verificationCode(phone: String, purpose: String? = null): String? = synchronized(this) {
    table("codes").values.lastOrNull { it["phone"] == phone && (purpose == null || it["purpose"] == purpose) }
        ?.get("code") as String?
}

/** Approves or rejects a store application held while [BackendStub.holdStoreApplications] is true. */
fun BackendStub.reviewStore(storeId: String, approved: Boolean, note: String = "") = synchronized(this) {
    val store = table("stores").getValue(storeId)
    store["applicationStatus"] = if (approved) "APPROVED" else "REJECTED"
    store["applicationNote"] = note
    store["applicationReviewedAt"] = now()
    realtime.publish(storeId, "access.changed", rec("accessVersion" to accessVersion(storeId)))
}

/**
 * Publishes an app build (what the platform would do): the package goes to the object store, which serves it
 * over HTTPS at a path ending in .apk, and the release check offers it to older builds.
 */
fun BackendStub.publishAppRelease(
    versionName: String, buildNumber: Long, apk: ByteArray, minimumSupportedBuild: Long = 1L,
    releaseNotes: String = "", forceUpdate: Boolean = false, platform: String = "ANDROID",
) = synchronized(this) {
    val objectKey = "releases/${platform.lowercase()}/$buildNumber/app-$versionName.apk"
    storage.put(objectKey, apk, "application/vnd.android.package-archive")
    table("appReleases")["$platform:$buildNumber"] = rec(
        "platform" to platform, "versionName" to versionName, "buildNumber" to buildNumber,
        "minimumSupportedBuild" to minimumSupportedBuild, "releaseNotes" to releaseNotes,
        "downloadUrl" to storage.publicUrl(objectKey), "forceUpdate" to forceUpdate, "publishedAt" to now(),
    )
}

internal fun hash(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/**
 * An account's login phone and a store's contact phone as the client reads them: +86 and the 11 digits. The
 * client sends the bare digits, and they are kept so; employees' phones stay bare digits throughout.
 */
internal fun mainland(phone: Any?): String = "+86$phone"

internal fun BackendStub.userByPhone(phone: String): Rec? = table("users").values.firstOrNull { it["phone"] == phone }

internal val StubCall.user: Rec get() = stub.table("users").getValue(session.userId)

/** The caller's active store, or the error the client shows when there is none. */
internal val StubCall.store: Rec
    get() = session.storeId?.let { stub.table("stores")[it] }
        ?: throw StubError(403, "NO_ACCESSIBLE_STORE", "当前账号没有可用的店铺")

internal val StubCall.storeId: String get() = store["id"] as String

/** The employee record of the caller in the active store, or null for the owner. */
internal val StubCall.employee: Rec? get() = stub.employeeOf(session.userId, storeId)

internal fun StubCall.requireOwner() {
    if (store["ownerUserId"] != session.userId) throw StubError(403, "EMPLOYEE_ACCESS_DENIED", "只有店主可以进行此操作")
}

internal fun BackendStub.employeeOf(userId: String, storeId: String): Rec? {
    val phone = table("users")[userId]?.get("phone")
    return table("employees").values.firstOrNull {
        it["storeId"] == storeId && it["departedAt"] == null && it["removed"] != true &&
            (it["accountUserId"] == userId || it["phone"] == phone)
    }
}

internal fun BackendStub.accessibleStores(userId: String): List<Pair<Rec, String>> {
    val owned = table("stores").values.filter { it["ownerUserId"] == userId }.map { it to "OWNER" }
    val employed = table("stores").values.filter { store ->
        store["ownerUserId"] != userId && employeeOf(userId, store["id"] as String)?.get("enabled") == true
    }.map { it to "EMPLOYEE" }
    return owned + employed
}

internal fun BackendStub.accessVersion(storeId: String): String =
    (table("stores")[storeId]?.num("accessVersion") ?: 0L).toString()

internal fun BackendStub.touchAccess(storeId: String) {
    val store = table("stores")[storeId] ?: return
    store["accessVersion"] = store.num("accessVersion") + 1
    realtime.publish(storeId, "access.changed", rec("accessVersion" to accessVersion(storeId)))
}

/** What the user may do in the store: the owner everything, an employee what the owner granted. */
internal fun BackendStub.accessContext(userId: String, storeId: String): Rec {
    val store = table("stores").getValue(storeId)
    val base = rec(
        "cancellationState" to (table("users")[userId]?.get("cancellationState") ?: "NONE"),
        "userId" to userId,
        "storeId" to storeId,
        "businessDate" to today(),
        "allowOffDutyLogin" to (store["allowOffDutyLogin"] == true),
        "version" to accessVersion(storeId),
        "protocolVersion" to 1,
    )
    if (store["ownerUserId"] == userId) {
        return base.apply {
            putAll(rec("memberRole" to "OWNER", "arrived" to true, "enabled" to true, "status" to "ALLOWED",
                "employeeName" to store["contactName"]))
        }
    }
    val employee = employeeOf(userId, storeId) ?: return base.apply { put("memberRole", "EMPLOYEE") }
    val permissions = permissionsOf(employee)
    val capabilities = buildList {
        if (permissions["deliveryEnabled"] == true) add("DELIVERY")
        if (permissions["purchaseEnabled"] == true) add("PURCHASE")
        if (permissions["storeEnabled"] == true) add("STORE_MANAGEMENT")
        if (permissions["employeeManagement"] == true) add("EMPLOYEE_MANAGEMENT")
        if (permissions["paymentManagement"] == true) add("PAYMENT_MANAGEMENT")
        if (permissions["stocktaking"] == true) add("STOCKTAKING")
        if (permissions["customerFinanceEdit"] == true) add("CUSTOMER_FINANCE_EDIT")
    }
    val arrived = employeeArrived(employee)
    val enabled = employee["enabled"] == true
    val running = table("tasks").values.firstOrNull {
        it["assignedUserId"] == userId && it["storeId"] == storeId && it["status"] in setOf("PENDING", "IN_PROGRESS")
    }
    val allowed = enabled && (arrived || store["allowOffDutyLogin"] == true)
    return base.apply {
        putAll(rec(
            "memberRole" to "EMPLOYEE",
            "employeeId" to employee["id"],
            "employeeName" to employee["name"],
            "arrived" to arrived,
            "enabled" to enabled,
            "capabilities" to capabilities,
            "customerScopes" to mapOf(
                "DELIVERY" to permissions["deliveryGroupIds"],
                "PURCHASE" to permissions["purchaseGroupIds"],
            ),
            "customerIds" to mapOf(
                "DELIVERY" to permissions["deliveryCustomerIds"],
                "PURCHASE" to permissions["purchaseCustomerIds"],
            ),
            "status" to when {
                allowed -> "ALLOWED"
                enabled && running != null -> "TASK_CONTINUATION"
                else -> "RESTRICTED"
            },
            "taskContinuation" to (!allowed && enabled && running != null),
            "continuationTask" to running?.let { continuation(it) },
            "leaveStatus" to (employee["leaveStatus"] ?: "NONE"),
            "workStatusVersion" to employee.num("workStatusVersion"),
            "leaveTaskTypes" to if (employee["leaveStatus"] == "PENDING") listOfNotNull(running?.get("taskType")) else emptyList(),
        ))
    }
}

private fun continuation(task: Rec) = rec(
    "taskKey" to task["taskKey"], "taskType" to task["taskType"], "status" to task["status"],
    "version" to task.num("version"), "userId" to task["assignedUserId"], "storeId" to task["storeId"],
)

internal fun BackendStub.storePayload(store: Rec) = rec(
    "id" to store["id"], "code" to store["code"], "name" to store["name"],
    "contactName" to store["contactName"], "contactPhone" to mainland(store["contactPhone"]),
    "setupStatus" to store["setupStatus"], "applicationStatus" to store["applicationStatus"],
    "applicationNote" to store["applicationNote"], "applicationSubmittedAt" to store["applicationSubmittedAt"],
    "applicationReviewedAt" to store["applicationReviewedAt"],
    "approvalWelcomeAcknowledged" to (store["welcomeAcknowledged"] == true),
)

/** The start-up state of a session: user, active store, where the app should enter, and what the user may do. */
internal fun BackendStub.bootstrap(session: Session): Rec {
    val user = table("users").getValue(session.userId)
    val store = session.storeId?.let { table("stores")[it] }
    val result = rec(
        "user" to rec("id" to user["id"], "phone" to mainland(user["phone"])),
        "serverTime" to now(),
        "employeeAccessProtocolVersion" to 1,
        "sessionStorageKey" to hash("${user["id"]}:${user["createdAt"]}").take(32),
        "cancellationScopes" to accessibleStores(session.userId).map { (s, _) ->
            rec("storeId" to s["id"], "state" to (s["cancellationState"] ?: "NONE"))
        },
    )
    if (store == null) return result.apply { put("entryRoute", "STORE_PROFILE_REQUIRED") }
    val storeId = store["id"] as String
    val access = accessContext(session.userId, storeId)
    val settings = table("basicSettings")[storeId]
    val payment = table("paymentConfigurations")[storeId]
    return result.apply {
        putAll(rec(
            "activeStore" to storePayload(store),
            "entryRoute" to if (store["applicationStatus"] == "APPROVED") "APP_HOME" else "STORE_REVIEW_REQUIRED",
            "storeSetupStatus" to store["setupStatus"],
            "setupCompletion" to rec(
                "basicSettingsCompleted" to (settings != null),
                "storeInventoryCompleted" to table("inventories").values.any { it["storeId"] == storeId },
            ),
            "basicSettings" to settings,
            "informationTemplates" to table("informationTemplates")[storeId],
            "accessContext" to access,
            "liveAccessContext" to access,
            "passwordSetupRequired" to (store["ownerUserId"] != session.userId && user["password"] == null &&
                user["passwordSkipped"] != true),
            "paymentConfigurationConfigured" to (payment?.get("configured") == true),
            "paymentConfigurationVersion" to (payment?.num("version") ?: 0L),
            "commonRemarks" to commonRemarks(session.userId, storeId),
            "personalCommonSettings" to (table("personalSettings")["${session.userId}:$storeId"]
                ?: rec("version" to 0L, "remarks" to emptyList<String>(), "useBuiltInKeyboard" to true, "deliveryCollectionPreferences" to rec())),
        ))
    }
}

private fun BackendStub.issueCode(phone: String, purpose: String): Rec {
    val code = digits(4)
    val challengeId = newKey()
    val expiresAt = Instant.now().plusSeconds(CODE_TTL_SECONDS)
    table("codes").remove("$phone|$purpose")
    table("codes")["$phone|$purpose"] = rec(
        "phone" to phone, "purpose" to purpose, "code" to code, "challengeId" to challengeId, "expiresAt" to expiresAt,
    )
    log("verification code for $phone ($purpose): $code")
    return rec(
        "debugCode" to code, "challengeId" to challengeId, "expiresAt" to expiresAt.toString(),
        "resendAfterSeconds" to 60, "codeLength" to 4,
    )
}

/** Spends a code: it must be the last one issued to the phone for the purpose, and not expired. */
private fun BackendStub.spendCode(phone: String, purpose: String, code: String) {
    val issued = table("codes")["$phone|$purpose"] ?: throw StubError(400, "VERIFICATION_INVALID", "验证码错误")
    if ((issued["expiresAt"] as Instant).isBefore(Instant.now())) {
        table("codes").remove("$phone|$purpose")
        throw StubError(400, "VERIFICATION_EXPIRED", "验证码已过期，请重新获取")
    }
    if (issued["code"] != code) throw StubError(400, "VERIFICATION_INVALID", "验证码错误")
    table("codes").remove("$phone|$purpose")
}

private fun BackendStub.issueProof(phone: String, purpose: String): Rec {
    val token = secret()
    val expiresAt = Instant.now().plusSeconds(CODE_TTL_SECONDS * 2)
    table("proofs")[token] = rec("phone" to phone, "purpose" to purpose, "expiresAt" to expiresAt)
    return rec("verified" to true, "verificationToken" to token, "expiresAt" to expiresAt.toString())
}

/** Spends a verification token issued by the validate call. */
internal fun BackendStub.spendProof(token: String, purpose: String? = null): Rec {
    val proof = table("proofs").remove(token)?.takeIf { purpose == null || it["purpose"] == purpose }
        ?: throw StubError(400, "VERIFICATION_INVALID", "验证已失效，请重新验证")
    if ((proof["expiresAt"] as Instant).isBefore(Instant.now())) throw StubError(400, "VERIFICATION_EXPIRED", "验证已过期")
    return proof
}

internal fun BackendStub.openSession(userId: String): Rec {
    val phone = table("users").getValue(userId)["phone"]
    table("employees").values.filter { it["phone"] == phone && it["accountUserId"] == null && it["removed"] != true }
        .forEach { it["accountUserId"] = userId }
    val storeId = accessibleStores(userId).firstOrNull()?.first?.get("id") as String?
    val session = Session(secret(), userId, storeId, Instant.now().plus(Duration.ofDays(SESSION_DAYS)))
    sessions[session.token] = session
    return rec("accessToken" to session.token, "expiresAt" to session.expiresAt.toString(), "bootstrap" to bootstrap(session))
}

private fun BackendStub.newUser(phone: String, password: String?): Rec {
    val id = nextId()
    return rec("id" to id, "phone" to phone, "password" to password?.let(::hash), "createdAt" to now()).also {
        table("users")[id] = it
    }
}

private fun StubCall.checkPassword(password: String, confirmation: String) {
    if (password != confirmation) throw StubError(422, "VALIDATION_ERROR", "两次输入的密码不一致")
    if (password.codePointCount(0, password.length) !in 8..128) throw StubError(422, "VALIDATION_ERROR", "密码长度需为 8 到 128 位")
}

internal fun BackendStub.revokeSessions(userId: String, except: String? = null) {
    sessions.values.filter { it.userId == userId && it.token != except }.forEach { sessions.remove(it.token) }
}

internal fun BackendStub.authRoutes() {
    post("/api/v1/auth/verification-codes") {
        val phone = str("phone")
        val purpose = str("purpose")
        if (!Regex("1[3-9]\\d{9}").matches(phone)) throw StubError(422, "VALIDATION_ERROR", "手机号格式不正确")
        val registered = stub.userByPhone(phone) != null
        if (purpose == "REGISTER" && registered) throw StubError(409, "PHONE_ALREADY_REGISTERED", "该手机号已注册，请直接登录")
        if (purpose in setOf("LOGIN", "PASSWORD_RESET") && !registered &&
            stub.table("employees").values.none { it["phone"] == phone && it["departedAt"] == null }
        ) throw StubError(404, "ACCOUNT_NOT_FOUND", "该手机号尚未注册")
        stub.issueCode(phone, purpose)
    }
    post("/api/v1/auth/verification-codes/validate") {
        val phone = str("phone")
        val purpose = str("purpose")
        stub.spendCode(phone, purpose, str("verificationCode"))
        stub.issueProof(phone, purpose)
    }
    post("/api/v1/auth/register") {
        val phone = str("phone")
        checkPassword(str("password"), str("password"))
        if (stub.userByPhone(phone) != null) throw StubError(409, "PHONE_ALREADY_REGISTERED", "该手机号已注册，请直接登录")
        stub.spendCode(phone, "REGISTER", str("verificationCode"))
        stub.openSession(stub.newUser(phone, str("password"))["id"] as String)
    }
    post("/api/v1/auth/login/password") {
        val phone = str("phone")
        // An employee the owner added signs in with the initial password the first time; the account is made then.
        val user = stub.userByPhone(phone) ?: stub.table("employees").values.firstOrNull {
            it["phone"] == phone && it["departedAt"] == null && it["removed"] != true && it["initialPassword"] == hash(str("password"))
        }?.let { stub.newUser(phone, str("password")) }
        if (user == null || user["password"] != hash(str("password"))) {
            throw StubError(401, "INVALID_CREDENTIALS", "手机号或密码错误")
        }
        if (user["disabled"] == true) throw StubError(403, "ACCOUNT_DISABLED", "账号已停用")
        stub.openSession(user["id"] as String)
    }
    post("/api/v1/auth/login/code") {
        val phone = str("phone")
        stub.spendCode(phone, "LOGIN", str("verificationCode"))
        // An employee the owner added signs in with a code the first time; the account is made then.
        val user = stub.userByPhone(phone) ?: stub.newUser(phone, null)
        if (user["disabled"] == true) throw StubError(403, "ACCOUNT_DISABLED", "账号已停用")
        stub.openSession(user["id"] as String)
    }
    post("/api/v1/auth/logout") {
        stub.sessions.remove(session.token)
        rec("loggedOut" to true)
    }
    get("/api/v1/bootstrap") { stub.bootstrap(session) }
    get("/api/v1/session/access") {
        val boot = stub.bootstrap(session)
        rec(
            "userId" to session.userId, "storeId" to session.storeId,
            "passwordSetupRequired" to (boot["passwordSetupRequired"] ?: false),
            "accessContext" to boot["accessContext"], "liveAccessContext" to boot["liveAccessContext"],
            "continuationTask" to (boot["accessContext"] as Rec?)?.get("continuationTask"),
        )
    }
    get("/api/v1/stores") {
        rec("stores" to stub.accessibleStores(session.userId).map { (s, role) ->
            rec("id" to s["id"], "code" to s["code"], "name" to s["name"], "role" to role)
        })
    }
    put("/api/v1/session/active-store") {
        val target = str("storeId")
        if (stub.accessibleStores(session.userId).none { it.first["id"] == target }) {
            throw StubError(403, "NO_ACCESSIBLE_STORE", "没有该店铺的访问权限")
        }
        session.storeId = target
        stub.bootstrap(session)
    }
    post("/api/v1/onboarding/store") {
        // A rejected application is resubmitted into the same store; otherwise one store per account.
        val rejected = stub.table("stores").values.firstOrNull { it["ownerUserId"] == session.userId && it["applicationStatus"] == "REJECTED" }
        if (rejected == null && stub.accessibleStores(session.userId).any { it.second == "OWNER" }) {
            throw StubError(409, "STORE_ALREADY_EXISTS", "该账号已创建店铺")
        }
        val id = rejected?.get("id") as String? ?: stub.nextId()
        val referral = optStr("referralCode")?.takeIf { it.isNotBlank() }
        if (referral != null && stub.table("referralCodes")[referral] == null) {
            throw StubError(422, "REFERRAL_CODE_INVALID", "推荐码无效")
        }
        stub.table("stores")[id] = rec(
            "id" to id, "code" to "S" + id.padStart(6, '0'), "name" to str("storeName"),
            "contactName" to str("contactName"), "contactPhone" to str("contactPhone"),
            "ownerUserId" to session.userId, "setupStatus" to "SETUP_REQUIRED",
            "applicationStatus" to if (stub.holdStoreApplications) "PENDING" else "APPROVED",
            "applicationNote" to "", "applicationSubmittedAt" to stub.now(),
            "applicationReviewedAt" to if (stub.holdStoreApplications) null else stub.now(),
            "referralCode" to referral, "allowOffDutyLogin" to false, "createdAt" to stub.now(),
        )
        referral?.let { stub.recordReferral(it, id) }
        session.storeId = id
        stub.bootstrap(session)
    }
    post("/api/v1/onboarding/store/complete") {
        val target = optStr("activeStoreId") ?: optStr("storeId") ?: storeId
        if (target != storeId) throw StubError(409, "STORE_ACTIVITY_CHANGED", "当前店铺已切换")
        requireOwner()
        if (stub.table("basicSettings")[storeId] == null ||
            stub.table("inventories").values.none { it["storeId"] == storeId }
        ) throw StubError(409, "STORE_SETUP_INCOMPLETE", "请先完成基础设置和库存录入")
        store["setupStatus"] = "READY"
        stub.bootstrap(session)
    }
    post("/api/v1/auth/employee-password") {
        if (user["password"] != null) throw StubError(409, "PASSWORD_ALREADY_SET", "密码已设置")
        checkPassword(str("password"), str("confirmation"))
        user["password"] = hash(str("password"))
        stub.bootstrap(session)
    }
    post("/api/v1/auth/employee-password/skip") {
        user["passwordSkipped"] = true
        rec("accessToken" to session.token, "expiresAt" to session.expiresAt.toString(), "bootstrap" to stub.bootstrap(session))
    }
    get("/api/v1/auth/password/status") {
        rec("userId" to user["id"], "phone" to mainland(user["phone"]), "hasPassword" to (user["password"] != null))
    }
    post("/api/v1/auth/password/change") {
        checkPassword(str("password"), str("confirmation"))
        when (str("mode")) {
            "OLD_PASSWORD", "PASSWORD" -> if (user["password"] == null || user["password"] != hash(optStr("oldPassword") ?: "")) {
                throw StubError(400, "OLD_PASSWORD_INVALID", "原密码错误")
            }
            else -> if (stub.spendProof(str("verificationToken"))["phone"] != user["phone"]) {
                throw StubError(400, "VERIFICATION_INVALID", "验证已失效，请重新验证")
            }
        }
        user["password"] = hash(str("password"))
        stub.revokeSessions(session.userId)
        rec("changed" to true)
    }
    post("/api/v1/auth/password/reset") {
        val proof = stub.spendProof(str("verificationToken"), "PASSWORD_RESET")
        checkPassword(str("password"), str("confirmation"))
        val target = stub.userByPhone(proof["phone"] as String) ?: throw StubError(404, "ACCOUNT_NOT_FOUND", "账号不存在")
        target["password"] = hash(str("password"))
        stub.revokeSessions(target["id"] as String)
        rec("reset" to true)
    }
    post("/api/v1/auth/login-phone/change") {
        requireOwner()
        if (str("expectedPhone") != user["phone"]) throw StubError(409, "PASSWORD_CHANGE_STALE", "登录手机号已变化")
        val newPhone = str("newPhone")
        if (stub.userByPhone(newPhone) != null) throw StubError(409, "PHONE_ALREADY_REGISTERED", "该手机号已被使用")
        when (str("mode")) {
            "PASSWORD" -> if (user["password"] == null || user["password"] != hash(optStr("password") ?: "")) {
                throw StubError(400, "OLD_PASSWORD_INVALID", "密码错误")
            }
            else -> if (stub.spendProof(str("oldVerificationToken"))["phone"] != user["phone"]) {
                throw StubError(400, "VERIFICATION_INVALID", "验证已失效，请重新验证")
            }
        }
        user["phone"] = newPhone
        stub.table("phoneChanges")[str("clientRequestId")] = rec("userId" to user["id"], "phone" to newPhone)
        stub.revokeSessions(session.userId, except = session.token)
        rec("changed" to true, "phone" to mainland(newPhone))
    }
    get("/api/v1/auth/login-phone/result/{requestId}") {
        val change = stub.table("phoneChanges")[param("requestId")]?.takeIf { it["userId"] == session.userId }
        rec("changed" to (change != null), "phone" to (change?.let { mainland(it["phone"]) } ?: ""))
    }
    put("/api/v1/store/contact") {
        requireOwner()
        if (str("storeId") != storeId) throw StubError(409, "STORE_ACTIVITY_CHANGED", "当前店铺已切换")
        if (str("expectedContactName") != store["contactName"] || str("expectedContactPhone").removePrefix("+86") != store["contactPhone"]) {
            throw StubError(409, "VERSION_CONFLICT", "联系人已被修改，请刷新后重试")
        }
        store["contactName"] = str("contactName")
        store["contactPhone"] = str("contactPhone")
        rec("contactName" to store["contactName"], "contactPhone" to mainland(store["contactPhone"]))
    }
    put("/api/v1/session/approval-welcome") {
        if (str("userId") != session.userId || str("storeId") != storeId) throw StubError(409, "STORE_ACTIVITY_CHANGED", "当前店铺或账号已切换")
        if (str("applicationReviewedAt") != store["applicationReviewedAt"]) throw StubError(409, "VERSION_CONFLICT", "审核结果已变化")
        store["welcomeAcknowledged"] = true
        mapOf("acknowledged" to true)
    }
    get("/api/v1/app-releases/latest") {
        val current = query("currentBuildNumber")?.toLongOrNull() ?: 0L
        val latest = stub.table("appReleases").values.filter { it["platform"] == (query("platform") ?: "ANDROID") }
            .maxByOrNull { it.num("buildNumber") }
        rec(
            "platform" to (query("platform") ?: "ANDROID"), "currentBuildNumber" to current, "latest" to latest,
            "updateAvailable" to (latest != null && latest.num("buildNumber") > current),
            "updateRequired" to (latest != null && latest.num("minimumSupportedBuild") > current),
        )
    }
    post("/api/v1/client-requests/{requestId}/resolve") { stub.resolution(param("requestId"), session.userId) }
    get("/api/v1/account-cancellations/preview") {
        val stores = stub.accessibleStores(session.userId).filter { it.second == "OWNER" }.map { it.first }
        val storeIds = stores.map { it["id"] }
        rec(
            "userId" to user["id"], "phone" to mainland(user["phone"]), "name" to (stores.firstOrNull()?.get("contactName") ?: ""),
            "stores" to stores.map { rec("id" to it["id"], "code" to it["code"], "name" to it["name"]) },
            "runningTaskCount" to stub.table("tasks").values.count {
                it["storeId"] in storeIds && it["status"] in setOf("PENDING", "IN_PROGRESS")
            },
            "pendingReviewCount" to stub.table("tasks").values.count { it["storeId"] in storeIds && it["status"] == "PENDING_REVIEW" },
            "unsettledPaymentCount" to storeIds.sumOf { stub.pendingPayments(it as String).size },
            "offlineSessionCount" to stub.sessions.values.count { it.userId == session.userId && it.token != session.token },
        )
    }
    post("/api/v1/account-cancellations") {
        val key = str("clientRequestId")
        val receipt = rec(
            "requestKey" to key, "state" to "REQUESTED", "submittedAt" to stub.now(),
            "removableAt" to Instant.now().plus(Duration.ofDays(15)).toString(),
            "receiptToken" to hash(str("receiptToken")), "userId" to session.userId, "storeId" to session.storeId,
            "reason" to str("reason"), "reasonDetail" to optStr("reasonDetail"),
        )
        stub.table("cancellations")[key] = receipt
        user["cancellationState"] = "PENDING"
        stub.accessibleStores(session.userId).forEach { stub.touchAccess(it.first["id"] as String) }
        receipt.filterKeys { it in RECEIPT_FIELDS }
    }
    // The receipt's own token proves the caller: an accepted receipt ends the session on the device, so these
    // two come without one, and their clientRequestId names the cancellation request they ask about.
    post("/api/v1/account-cancellations/status", ledger = false) { cancellationReceipt().filterKeys { it in RECEIPT_FIELDS } }
    post("/api/v1/account-cancellations/support", ledger = false) {
        val receipt = cancellationReceipt()
        val existing = (receipt["helpRequestKey"] as String?)?.let { stub.table("helpRequests")[it] }
        val content = optStr("content").orEmpty()
        val messageKey = optStr("messageId")?.ifEmpty { null } ?: stub.newKey()
        val conversation = when {
            content.isBlank() -> existing
            existing == null -> stub.createHelpRequest(this, "HELP", "账号服务", content, null, null,
                userId = receipt["userId"] as String, storeId = receipt["storeId"] as String?, messageKey = messageKey)
                .also { receipt["helpRequestKey"] = it["requestKey"] }
            else -> stub.replyHelpRequest(this, existing, content, optLong("expectedVersion"), messageKey)
        }
        rec("conversation" to conversation?.let { stub.helpDetail(it) })
    }
}

private fun StubCall.cancellationReceipt(): Rec =
    stub.table("cancellations")[str("clientRequestId")]?.takeIf { it["receiptToken"] == hash(str("receiptToken")) }
        ?: throw StubError(404, "ACCOUNT_CANCELLATION_NOT_FOUND", "注销申请不存在")

private val RECEIPT_FIELDS = setOf("requestKey", "state", "submittedAt", "removableAt")
