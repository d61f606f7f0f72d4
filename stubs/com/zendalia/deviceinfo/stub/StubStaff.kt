/*
 * Stand-in for the shop's backend, for tests and local runs: the store's employees (added, edited,
 * archived, removed, reinstated), their permissions and who may be given tasks, attendance and duty
 * status, password resets, the off-duty login policy, and an employee's own work records.
 */
package com.zendalia.deviceinfo.stub

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth

private val PERMISSION_FLAGS = mapOf(
    "DELIVERY" to "deliveryEnabled", "PURCHASE" to "purchaseEnabled", "STORE" to "storeEnabled",
    "EMPLOYEE_MANAGEMENT" to "employeeManagement", "PAYMENT_MANAGEMENT" to "paymentManagement",
    "STOCKTAKING" to "stocktaking", "CUSTOMER_FINANCE_EDIT" to "customerFinanceEdit",
)
private val PERMISSION_SCOPES = mapOf(
    "DELIVERY_GROUPS" to "deliveryGroupIds", "DELIVERY_CUSTOMERS" to "deliveryCustomerIds",
    "PURCHASE_GROUPS" to "purchaseGroupIds", "PURCHASE_CUSTOMERS" to "purchaseCustomerIds",
)

/** The password an added employee starts with and a reset sets, as the app tells the owner (初始密码 / 已重置为 66668888). */
internal const val EMPLOYEE_INITIAL_PASSWORD = "66668888"

@Suppress("UNCHECKED_CAST")
internal fun BackendStub.permissionsOf(employee: Rec): Rec = employee.getOrPut("permissions") {
    rec("deliveryEnabled" to false, "purchaseEnabled" to false, "storeEnabled" to false, "employeeManagement" to false,
        "paymentManagement" to false, "stocktaking" to false, "customerFinanceEdit" to false,
        "deliveryGroupIds" to emptyList<String>(), "deliveryCustomerIds" to emptyList<String>(),
        "purchaseGroupIds" to emptyList<String>(), "purchaseCustomerIds" to emptyList<String>(), "version" to 1L)
} as Rec

@Suppress("UNCHECKED_CAST")
internal fun BackendStub.attendance(employee: Rec): MutableMap<String, Rec> =
    employee.getOrPut("attendance") { linkedMapOf<String, Rec>() } as MutableMap<String, Rec>

/** On duty today: marked as working for today and not on leave. */
internal fun BackendStub.employeeArrived(employee: Rec): Boolean =
    attendance(employee)[today()]?.get("worked") == true && employee["leaveStatus"] in setOf(null, "NONE")

private fun BackendStub.employee(storeId: String, id: String): Rec =
    table("employees")[id]?.takeIf { it["storeId"] == storeId && it["removed"] != true }
        ?: throw StubError(404, "EMPLOYEE_NOT_FOUND", "员工不存在")

private fun StubCall.requireEmployeeManager() {
    val access = stub.accessContext(session.userId, storeId)
    @Suppress("UNCHECKED_CAST")
    if (access["memberRole"] != "OWNER" && "EMPLOYEE_MANAGEMENT" !in (access["capabilities"] as List<String>? ?: emptyList())) {
        throw StubError(403, "EMPLOYEE_ACCESS_DENIED", "没有员工管理权限")
    }
}

/** Users who may be given tasks of [type] (or any work when null): the owner and enabled employees with an account. */
internal fun BackendStub.assignees(storeId: String, type: String?): List<Pair<String, String>> {
    val store = table("stores").getValue(storeId)
    val owner = store["ownerUserId"] as String to store["contactName"] as String
    return listOf(owner) + table("employees").values.filter {
        it["storeId"] == storeId && it["departedAt"] == null && it["removed"] != true && it["enabled"] == true && it["accountUserId"] != null &&
            (type == null || permissionsOf(it)[if (type == "PURCHASE") "purchaseEnabled" else "deliveryEnabled"] == true)
    }.map { it["accountUserId"] as String to it["name"] as String }
}

internal fun BackendStub.assignmentPolicy(storeId: String, type: String): Rec {
    val store = table("stores").getValue(storeId)
    val storeEmployees = table("employees").values.filter { it["storeId"] == storeId }
    return rec("authority" to "OWNER", "assignees" to assignees(storeId, type).map { (userId, name) ->
        val e = storeEmployees.firstOrNull { it["accountUserId"] == userId }
        val p = e?.let { permissionsOf(it) }
        val owner = userId == store["ownerUserId"]
        rec("userId" to userId, "employeeId" to e?.get("id"), "displayName" to name, "phone" to userPhone(userId),
            "memberRole" to if (owner) "OWNER" else "EMPLOYEE",
            "permissions" to if (owner) listOf("DELIVERY", "PURCHASE", "STORE_MANAGEMENT") else listOfNotNull(
                "DELIVERY".takeIf { p?.get("deliveryEnabled") == true }, "PURCHASE".takeIf { p?.get("purchaseEnabled") == true },
                "STORE_MANAGEMENT".takeIf { p?.get("storeEnabled") == true }),
            "isPrimaryUser" to owner)
    })
}

private fun BackendStub.employeePayload(e: Rec, month: String?): Rec {
    val days = attendance(e)
    val storeId = e["storeId"] as String
    val userId = e["accountUserId"] as String?
    fun count(date: String, category: String) = if (userId == null) 0 else
        entries(storeId) { it["date"] == date && it["category"] == category && it["operatorUserId"] == userId }.size
    // Without a month the records are the business day's month, as the list and detail pages read them.
    val records = run {
        val ym = YearMonth.parse(month ?: today().substring(0, 7))
        (1..ym.lengthOfMonth()).map { ym.atDay(it).toString() }.filter { it <= today() }.map { date ->
            val day = days[date]
            rec("date" to date, "worked" to day?.get("worked"), "remark" to (day?.get("remark") ?: ""),
                "deliveryCount" to count(date, "DELIVERY"), "purchaseCount" to count(date, "PURCHASE"),
                "newCustomerCount" to table("customers").values.count {
                    it["storeId"] == storeId && it["createdByUserId"] == userId &&
                        Instant.parse(it["createdAt"] as String).atZone(zone).toLocalDate().toString() == date
                })
        }
    }
    fun identity(side: String) = (e["identity"] as Map<*, *>?)?.get(side)?.let { it as Rec }?.let {
        rec("fileKey" to it["fileKey"], "mimeType" to it["mimeType"], "fileSize" to it["fileSize"],
            "confirmedAt" to it["confirmedAt"], "thumbnailUrl" to storage.publicUrl(it["objectKey"] as String))
    }
    return rec(
        "id" to e["id"], "name" to e["name"], "hireDate" to e["hireDate"], "phone" to e["phone"], "enabled" to e["enabled"],
        "departedAt" to e["departedAt"], "arrived" to employeeArrived(e),
        "carryoverTaskCount" to (userId?.let { u -> table("tasks").values.count { it["assignedUserId"] == u && it["storeId"] == storeId && it["status"] in OPEN_TASK } } ?: 0),
        "attendanceLocked" to false, "attendanceAvailable" to (e["departedAt"] == null),
        "remark" to e["remark"], "identityFront" to identity("front"), "identityBack" to identity("back"),
        "attendanceRecords" to records, "accountUserId" to userId, "accountBound" to (userId != null),
        "leaveStatus" to (e["leaveStatus"] ?: "NONE"), "workStatusVersion" to e.num("workStatusVersion"),
        "leavePendingCount" to if (e["leaveStatus"] == "PENDING") 1 else 0,
    )
}

internal fun BackendStub.employeeState(storeId: String, month: String?): Rec = rec(
    "storeId" to storeId, "businessDate" to today(),
    "employees" to table("employees").values.filter { it["storeId"] == storeId && it["removed"] != true }
        .sortedWith(compareBy({ it["departedAt"] != null }, { it["id"].toString().toLong() })).map { employeePayload(it, month) },
    "deliveryTaskAssignment" to assignmentPolicy(storeId, "DELIVERY"), "purchaseTaskAssignment" to assignmentPolicy(storeId, "PURCHASE"),
    "initialPasswordSet" to table("employees").values.filter { it["storeId"] == storeId && it["accountUserId"] != null }
        .all { table("users")[it["accountUserId"]]?.get("password") != null },
)

private fun BackendStub.permissionPayload(e: Rec) = rec("storeId" to e["storeId"], "employeeId" to e["id"],
    "configuration" to permissionsOf(e).toMutableMap())

private fun BackendStub.employeeChanged(e: Rec) = touchAccess(e["storeId"] as String)

/** A finished run (stopped for review or reviewed) of the user, by the day it stopped. */
private fun BackendStub.stoppedRuns(userId: String, storeId: String, date: String?, type: String): List<Rec> =
    table("tasks").values.filter {
        it["assignedUserId"] == userId && it["storeId"] == storeId && (type == "ALL" || it["taskType"] == type) &&
            it["status"] in setOf("PENDING_REVIEW", "COMPLETED") && (date == null || dayOf(stopTime(it)) == date)
    }.sortedByDescending { stopTime(it) }

private fun stopTime(task: Rec) = (task["stoppedAt"] ?: task["completedAt"] ?: task["updatedAt"]) as String

private fun BackendStub.taskCounts(userId: String, storeId: String, date: String, type: String): Rec {
    val records = stoppedRuns(userId, storeId, date, type).map { taskRecord(it) }
    return rec("tasks" to records.size, "orders" to records.sumOf { it.num("orders") }, "boxes" to records.sumOf { it.num("boxes") })
}

/** A run as its runner looks back on it: deliveries made (or receipts taken) and their boxes. */
private fun BackendStub.taskRecord(task: Rec): Rec {
    val (orders, boxes) = if (task["taskType"] == "DELIVERY") {
        val done = table("deliveryTasks").values.filter { it["runtimeTaskKey"] == task["taskKey"] && it["status"] == "DELIVERED" }
        done.size.toLong() to done.sumOf { (it["result"] as Map<*, *>)["deliveredBoxes"].toString().toLong() }
    } else {
        val receipts = table("purchaseReceipts").values.filter { it["taskKey"] == task["taskKey"] }
        receipts.size.toLong() to receipts.sumOf { it.num("receivedBoxes") }
    }
    return rec("taskKey" to task["taskKey"], "taskType" to task["taskType"], "status" to task["status"], "startedAt" to task["startedAt"],
        "stoppedAt" to stopTime(task), "orders" to orders, "boxes" to boxes, "taskNumber" to task["taskNumber"])
}

internal fun BackendStub.staffRoutes() {
    get("/api/v1/store/employees") { stub.employeeState(storeId, query("month")) }
    post("/api/v1/store/employees") {
        requireEmployeeManager()
        val phone = str("phone")
        if (!Regex("1[3-9]\\d{9}").matches(phone)) throw StubError(422, "VALIDATION_ERROR", "手机号格式不正确")
        if (phone == stub.userPhone(store["ownerUserId"] as String) ||
            stub.table("employees").values.any { it["storeId"] == storeId && it["phone"] == phone && it["removed"] != true && it["departedAt"] == null }
        ) throw StubError(409, "EMPLOYEE_PHONE_EXISTS", "该手机号已是本店员工")
        val id = stub.nextId()
        stub.table("employees")[id] = rec("id" to id, "storeId" to storeId, "name" to str("name").trim(), "phone" to phone,
            "enabled" to (bool("enabled") ?: true), "remark" to optStr("remark").orEmpty(), "hireDate" to stub.today(),
            "accountUserId" to stub.userByPhone(phone)?.get("id"), "leaveStatus" to "NONE", "workStatusVersion" to 1L,
            "initialPassword" to hash(EMPLOYEE_INITIAL_PASSWORD))
        stub.employeeChanged(stub.table("employees").getValue(id))
        stub.employeeState(storeId, null)
    }
    put("/api/v1/store/employees/{id}") {
        requireEmployeeManager()
        val e = stub.employee(storeId, param("id"))
        val phone = str("phone")
        if (phone != e["phone"]) {
            if (stub.table("employees").values.any { it["storeId"] == storeId && it["phone"] == phone && it["removed"] != true && it["id"] != e["id"] }) {
                throw StubError(409, "EMPLOYEE_PHONE_EXISTS", "该手机号已是本店员工")
            }
            e["phone"] = phone
            e["accountUserId"] = stub.userByPhone(phone)?.get("id")
        }
        e["name"] = str("name").trim(); e["enabled"] = bool("enabled") ?: e["enabled"]; e["remark"] = optStr("remark").orEmpty()
        if (e["enabled"] == false) (e["accountUserId"] as String?)?.let { stub.revokeSessions(it) }
        stub.employeeChanged(e)
        stub.employeeState(storeId, null)
    }
    post("/api/v1/store/employees/{id}/archive") {
        requireEmployeeManager()
        val e = stub.employee(storeId, param("id"))
        (e["accountUserId"] as String?)?.let { u ->
            if (stub.table("tasks").values.any { it["assignedUserId"] == u && it["storeId"] == storeId && it["status"] in OPEN_TASK }) {
                throw StubError(409, "EMPLOYEE_HAS_UNFINISHED_TASK", "该员工还有未完成的任务",
                    mapOf("openTaskCount" to stub.table("tasks").values.count { it["assignedUserId"] == u && it["status"] in OPEN_TASK }))
            }
            stub.revokeSessions(u)
        }
        e["departedAt"] = stub.now(); e["enabled"] = false
        stub.employeeChanged(e)
        stub.employeeState(storeId, null)
    }
    post("/api/v1/store/employees/{id}/remove") {
        requireEmployeeManager()
        val e = stub.employee(storeId, param("id"))
        if (e["departedAt"] == null) throw StubError(409, "EMPLOYEE_NOT_DEPARTED", "请先将员工离职")
        e["removed"] = true
        stub.employeeState(storeId, null)
    }
    post("/api/v1/store/employees/{id}/reinstate") {
        requireEmployeeManager()
        val e = stub.employee(storeId, param("id"))
        if (e["departedAt"] == null || optStr("expectedDepartedAt")?.let { it != e["departedAt"] } == true) {
            throw StubError(409, "VERSION_CONFLICT", "员工状态已变化，请刷新")
        }
        if (stub.table("employees").values.any { it["storeId"] == storeId && it["phone"] == e["phone"] && it["departedAt"] == null && it["removed"] != true }) {
            throw StubError(409, "EMPLOYEE_PHONE_EXISTS", "该手机号已是本店员工")
        }
        e["departedAt"] = null; e["enabled"] = true
        stub.employeeChanged(e)
        stub.employeeState(storeId, null)
    }
    put("/api/v1/store/employees/{id}/work-status") {
        requireEmployeeManager()
        val e = stub.employee(storeId, param("id"))
        if (long("expectedVersion") != e.num("workStatusVersion")) throw StubError(409, "VERSION_CONFLICT", "员工状态已变化，请刷新")
        val userId = e["accountUserId"] as String?
        when (str("status")) {
            "WORK" -> { e["leaveStatus"] = "NONE"; stub.attendance(e)[stub.today()] = (stub.attendance(e)[stub.today()] ?: rec()).apply { put("worked", true) } }
            "LEAVE" -> {
                val running = userId?.let { stub.openTask(it, storeId) }
                e["leaveStatus"] = if (running != null) "PENDING" else "ACTIVE"
                stub.attendance(e)[stub.today()] = (stub.attendance(e)[stub.today()] ?: rec()).apply { put("worked", false) }
            }
            else -> throw invalid("status")
        }
        e["workStatusVersion"] = e.num("workStatusVersion") + 1
        stub.employeeChanged(e)
        stub.employeeState(storeId, null)
    }
    put("/api/v1/store/employees/{id}/attendance/{date}") {
        requireEmployeeManager()
        val e = stub.employee(storeId, param("id"))
        val date = LocalDate.parse(param("date")).toString()
        if (date > stub.today()) throw StubError(422, "VALIDATION_ERROR", "不能登记未来的出勤")
        stub.attendance(e)[date] = (stub.attendance(e)[date] ?: rec()).apply { put("worked", bool("worked") ?: throw invalid("worked")) }
        if (date == stub.today()) { e["leaveStatus"] = if (bool("worked") == true) "NONE" else e["leaveStatus"]; e["workStatusVersion"] = e.num("workStatusVersion") + 1 }
        stub.employeeChanged(e)
        stub.employeeState(storeId, date.substring(0, 7))
    }
    put("/api/v1/store/employees/{id}/attendance/{date}/remark") {
        requireEmployeeManager()
        val e = stub.employee(storeId, param("id"))
        val date = LocalDate.parse(param("date")).toString()
        stub.attendance(e)[date] = (stub.attendance(e)[date] ?: rec()).apply { put("remark", optStr("remark").orEmpty()) }
        stub.employeeState(storeId, date.substring(0, 7))
    }
    post("/api/v1/store/employees/{id}/password-reset") {
        requireOwner()
        val e = stub.employee(storeId, param("id"))
        if (str("expectedPhone") != e["phone"]) throw StubError(409, "VERSION_CONFLICT", "员工手机号已变化，请刷新")
        val user = (e["accountUserId"] as String?)?.let { stub.table("users")[it] }
        user?.let { it["password"] = hash(EMPLOYEE_INITIAL_PASSWORD); it["passwordSkipped"] = false }
        val revoked = user?.let { u -> stub.sessions.values.any { it.userId == u["id"] } } ?: false
        user?.let { stub.revokeSessions(it["id"] as String) }
        rec("employeeId" to e["id"], "passwordReset" to (user != null), "sessionsRevoked" to revoked)
    }
    get("/api/v1/store/employees/{id}/permissions") { requireEmployeeManager(); stub.permissionPayload(stub.employee(storeId, param("id"))) }
    put("/api/v1/store/employees/{id}/permissions") {
        requireEmployeeManager()
        val e = stub.employee(storeId, param("id"))
        val p = stub.permissionsOf(e)
        if (long("expectedVersion") != p.num("version")) throw StubError(409, "VERSION_CONFLICT", "权限已被修改，请刷新")
        val field = str("field")
        PERMISSION_FLAGS[field]?.let { p[it] = bool("enabled") ?: throw invalid("enabled") }
            ?: PERMISSION_SCOPES[field]?.let { p[it] = list("ids").sorted() } ?: throw invalid("field")
        p["version"] = p.num("version") + 1
        stub.employeeChanged(e)
        stub.permissionPayload(e)
    }
    get("/api/v1/store/employees/{id}/permissions/choices") {
        requireEmployeeManager()
        val e = stub.employee(storeId, param("id"))
        val scope = query("scope") ?: throw invalid("scope")
        val field = PERMISSION_SCOPES[scope] ?: throw invalid("scope")
        val type = if (scope.startsWith("DELIVERY")) "DELIVERY" else "PURCHASE"
        val search = query("query").orEmpty()
        val pageNumber = query("page")?.toIntOrNull() ?: 1
        val choices = if (scope.endsWith("GROUPS")) {
            listOf(rec("id" to "all-customers", "name" to "全部客户"), rec("id" to "ungrouped", "name" to "未分组")) +
                stub.table("groups").values.filter { it["storeId"] == storeId && it["status"] == "ACTIVE" && it["customerType"] == type }
                    .map { rec("id" to it["id"], "name" to it["name"]) }
        } else stub.table("customers").values.filter { it["storeId"] == storeId && it["status"] == "ACTIVE" && it["customerType"] == type }
            .map { rec("id" to it["id"], "name" to it["name"], "subtitle" to stub.groupName(it["groupId"] as String?)) }
        val matched = choices.filter { search.isEmpty() || (it["name"] as String).contains(search) }
        val selected = (stub.permissionsOf(e)[field] as List<*>).map { it.toString() }
        rec("storeId" to storeId, "employeeId" to e["id"], "scope" to scope, "page" to pageNumber, "pageSize" to 50,
            "total" to matched.size, "items" to matched.drop((pageNumber - 1) * 50).take(50),
            "unavailableSelectedIds" to selected.filter { id -> choices.none { it["id"] == id } })
    }
    post("/api/v1/store/employees/{id}/permissions/transfer") {
        requireEmployeeManager()
        val source = stub.employee(storeId, param("id"))
        val target = stub.employee(storeId, str("targetEmployeeId"))
        val sp = stub.permissionsOf(source)
        val tp = stub.permissionsOf(target)
        if (long("expectedSourceVersion") != sp.num("version") || long("expectedTargetVersion") != tp.num("version")) {
            throw StubError(409, "VERSION_CONFLICT", "权限已被修改，请刷新")
        }
        val sourceBefore = sp.toMutableMap()
        val targetBefore = tp.toMutableMap()
        PERMISSION_FLAGS.values.forEach { tp[it] = tp[it] == true || sp[it] == true; sp[it] = false }
        PERMISSION_SCOPES.values.forEach { tp[it] = ((tp[it] as List<*>) + (sp[it] as List<*>)).distinct(); sp[it] = emptyList<String>() }
        sp["version"] = sp.num("version") + 1
        tp["version"] = tp.num("version") + 1
        stub.employeeChanged(source)
        rec("storeId" to storeId, "sourceEmployeeId" to source["id"], "targetEmployeeId" to target["id"],
            "sourceBefore" to sourceBefore, "sourceAfter" to sp.toMutableMap(), "targetBefore" to targetBefore, "targetAfter" to tp.toMutableMap())
    }
    get("/api/v1/store/off-duty-login") {
        rec("storeId" to storeId, "allowed" to (store["allowOffDutyLogin"] == true), "editable" to (store["ownerUserId"] == session.userId))
    }
    put("/api/v1/store/off-duty-login") {
        requireOwner()
        if (str("storeId") != storeId) throw StubError(409, "STORE_ACTIVITY_CHANGED", "当前店铺已切换")
        store["allowOffDutyLogin"] = bool("allowed") ?: throw invalid("allowed")
        stub.touchAccess(storeId)
        rec("storeId" to storeId, "allowed" to store["allowOffDutyLogin"], "editable" to true)
    }
    get("/api/v1/store/my-work-month") {
        val e = employee ?: throw StubError(403, "EMPLOYEE_ACCESS_DENIED", "店主没有个人出勤记录")
        val month = query("month") ?: stub.today().substring(0, 7)
        val ym = YearMonth.parse(month)
        val dates = (1..ym.lengthOfMonth()).map { ym.atDay(it).toString() }.filter { it <= stub.today() }
        val days = dates.map { date ->
            val day = stub.attendance(e)[date]
            rec("date" to date, "worked" to day?.get("worked"), "remark" to (day?.get("remark") ?: ""),
                "delivery" to stub.taskCounts(session.userId, storeId, date, "DELIVERY"),
                "purchase" to stub.taskCounts(session.userId, storeId, date, "PURCHASE"))
        }
        rec("userId" to session.userId, "storeId" to storeId, "employeeId" to e["id"], "employeeName" to e["name"],
            "storeName" to store["name"], "month" to month, "today" to stub.today(), "businessTimezone" to TIMEZONE,
            "taskTypes" to listOf("DELIVERY", "PURCHASE").filter { stub.permissionsOf(e)["${it.lowercase()}Enabled"] == true }, "workedDays" to days.count { it["worked"] == true },
            "restDays" to days.count { it["worked"] == false }, "unrecordedDays" to days.count { it["worked"] == null },
            "missingStopCount" to 0L, "days" to days)
    }
    get("/api/v1/store/my-task-statistics") {
        val month = query("month") ?: stub.today().substring(0, 7)
        val ym = YearMonth.parse(month)
        // Newest day first, from today (or the month's last day) back to the first.
        val days = (1..ym.lengthOfMonth()).map { ym.atDay(it).toString() }.filter { it <= stub.today() }.reversed().map { date ->
            rec("date" to date, "delivery" to stub.taskCounts(session.userId, storeId, date, "DELIVERY"),
                "purchase" to stub.taskCounts(session.userId, storeId, date, "PURCHASE"))
        }
        fun total(type: String) = rec(
            "tasks" to days.sumOf { (it[type] as Rec).num("tasks") }, "orders" to days.sumOf { (it[type] as Rec).num("orders") },
            "boxes" to days.sumOf { (it[type] as Rec).num("boxes") })
        rec("storeId" to storeId, "userId" to session.userId, "month" to month, "today" to stub.today(), "businessTimezone" to TIMEZONE,
            "missingStopCount" to 0L, "total" to rec("delivery" to total("delivery"), "purchase" to total("purchase")), "days" to days)
    }
    get("/api/v1/store/my-task-records") {
        val date = query("date") ?: stub.today()
        val type = query("type") ?: "DELIVERY"
        val pageNumber = query("page")?.toIntOrNull() ?: 1
        val tasks = stub.stoppedRuns(session.userId, storeId, date, type)
        rec("storeId" to storeId, "userId" to session.userId, "date" to date, "today" to stub.today(), "businessTimezone" to TIMEZONE,
            "taskType" to type, "page" to pageNumber, "pageSize" to 20, "total" to tasks.size.toLong(), "missingStopCount" to 0L,
            "records" to tasks.drop((pageNumber - 1) * 20).take(20).map { stub.taskRecord(it) })
    }
    get("/api/v1/store/my-task-records/{key}") {
        val task = stub.taskByKey(storeId, param("key"))
        if (task["assignedUserId"] != session.userId) throw StubError(403, "EMPLOYEE_ACCESS_DENIED", "不是你的任务")
        rec("storeId" to storeId, "userId" to session.userId, "businessTimezone" to TIMEZONE, "record" to stub.taskRecord(task),
            "task" to stub.taskPayload(task),
            "delivery" to if (task["taskType"] == "DELIVERY") stub.deliveryClosingOf(task) else null,
            "entries" to stub.ledgerEntries(task),
            "receipts" to stub.table("purchaseReceipts").values.filter { it["taskKey"] == task["taskKey"] }.map { stub.receiptWorkItem(it) })
    }
}
