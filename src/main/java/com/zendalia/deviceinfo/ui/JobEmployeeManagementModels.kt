/*
 * Pure helpers that validate employee forms, edit per-day attendance, compute monthly totals and
 * persist the employee-management state as JSON. Every edit returns a new copied state or employee
 * rather than mutating one. Attendance edits all go through upsertAttendanceRecord, which keeps at
 * most one record per date, sorted and capped. Decoding and encoding both run
 * sanitizeJobEmployeeManagementState, so whatever is stored or loaded has trimmed, length-bounded
 * fields and valid dates.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.isHttpResourceUrl
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.serialization.json.Json

const val MAX_MANAGED_EMPLOYEES = 100
const val INITIAL_EMPLOYEE_SAMPLE_ID = 1L
const val EMPLOYEE_NAME_MAX_LENGTH = 20
const val EMPLOYEE_REMARK_MAX_LENGTH = 200

const val EMPLOYEE_PHONE_MAX_LENGTH = 11
const val EMPLOYEE_VERIFICATION_CODE_MAX_LENGTH = 6
const val EMPLOYEE_ATTENDANCE_REMARK_MAX_LENGTH = 200
/**
 * Replaces any hireDate that fails to parse as an ISO date during sanitizing.
 */
const val EMPLOYEE_LEGACY_HIRE_DATE = "2026-08-23"

/**
 * Caps stored attendance at 3660 records; after sorting by date, the oldest are dropped first.
 */
private const val MAX_EMPLOYEE_ATTENDANCE_RECORDS = 366 * 10
/**
 * Upper bound that sanitizing clamps each daily delivery, purchase and new-customer count to.
 */
private const val MAX_EMPLOYEE_DAILY_BUSINESS_COUNT = 100_000
private const val EMPLOYEE_IMAGE_URI_MAX_LENGTH = 4096

/**
 * 15 MiB, which is 15,728,640 bytes; identity references whose fileSize falls outside 1 to this
 * are discarded.
 */
const val MAXIMUM_EMPLOYEE_IDENTITY_FILE_SIZE = 15L * 1024 * 1024

private val EMPLOYEE_IDENTITY_MIME_TYPES = setOf(
    "image/jpeg",
    "image/png",
    "image/webp"
)

/**
 * matches() needs the whole string, so this takes exactly 11 digits: a leading 1, then a digit 3
 * to 9. For example "13912345678" passes and "12912345678" fails.
 */
private val EMPLOYEE_PHONE_PATTERN = Regex("1[3-9][0-9]{9}")

/**
 * Accepts exactly four or six digits, so a five-digit code is rejected.
 */
private val EMPLOYEE_VERIFICATION_CODE_PATTERN =
    Regex("(?:[0-9]{4}|[0-9]{6})")

/**
 * ignoreUnknownKeys lets payloads carrying extra fields still decode, and encodeDefaults writes
 * properties that still hold their default values.
 */
private val JOB_EMPLOYEE_JSON = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

val ManagedEmployee.isDeparted: Boolean
    get() = !departedAt.isNullOrBlank()

/**
 * A null or blank businessDate falls back to today in the Asia/Shanghai zone. A non-blank string
 * that does not parse makes LocalDate.parse throw instead.
 */
fun JobEmployeeManagementState.businessDay(): LocalDate {
    return businessDate
        ?.takeIf(String::isNotBlank)
        ?.let(LocalDate::parse)
        ?: LocalDate.now(ZoneId.of("Asia/Shanghai"))
}

fun createInitialEmployeeCardSample(): ManagedEmployee {
    return ManagedEmployee(
        id = INITIAL_EMPLOYEE_SAMPLE_ID,
        name = "张师傅",
        phone = "13800000000",
        remark = "负责日常送货与客户交接"
    )
}

fun seedInitialEmployeeCard(
    state: JobEmployeeManagementState,
    alreadySeeded: Boolean
): JobEmployeeManagementState {
    // Seeds the sample only when the caller has not seeded before and the list is empty, so an
    // emptied list stays empty once alreadySeeded is true.
    if (alreadySeeded || state.employees.isNotEmpty()) return state
    return state.copy(
        employees = listOf(createInitialEmployeeCardSample())
    )
}

fun validateManagedEmployeeProfile(
    name: String,
    remark: String,
    existingNames: List<String>,
    originalName: String? = null
): JobEmployeeValidationError? {
    val normalizedName = name.trim()
    return when {
        normalizedName.isEmpty() ->
            JobEmployeeValidationError.EMPLOYEE_NAME_REQUIRED

        normalizedName.length > EMPLOYEE_NAME_MAX_LENGTH ->
            JobEmployeeValidationError.EMPLOYEE_NAME_TOO_LONG

        // The match ignores case, and the employee's own originalName is exempt. For example,
        // renaming "Li" to "LI" with originalName "Li" passes. Entries in existingNames are
        // compared without trimming.
        existingNames.any {
            it.equals(normalizedName, ignoreCase = true) &&
                !it.equals(originalName.orEmpty(), ignoreCase = true)
        } ->
            JobEmployeeValidationError.EMPLOYEE_NAME_DUPLICATE

        // The remark is trimmed only for this length check; the length is counted in UTF-16 chars.
        remark.trim().length > EMPLOYEE_REMARK_MAX_LENGTH ->
            JobEmployeeValidationError.EMPLOYEE_REMARK_TOO_LONG

        else -> null
    }
}

fun validateManagedEmployeeLogin(
    phone: String,
    verificationCode: String,
    verificationRequired: Boolean = true
): JobEmployeeValidationError? {
    val normalizedPhone = phone.trim()
    val normalizedCode = verificationCode.trim()
    return when {
        normalizedPhone.isEmpty() ->
            JobEmployeeValidationError.PHONE_REQUIRED

        !normalizedPhone.matches(EMPLOYEE_PHONE_PATTERN) ->
            JobEmployeeValidationError.PHONE_INVALID

        verificationRequired && normalizedCode.isEmpty() ->
            JobEmployeeValidationError.VERIFICATION_CODE_REQUIRED

        verificationRequired &&
            !normalizedCode.matches(EMPLOYEE_VERIFICATION_CODE_PATTERN) ->
            JobEmployeeValidationError.VERIFICATION_CODE_INVALID

        // Even when verification is not required, a non-empty code must still have a valid format;
        // only an empty one is let through.
        normalizedCode.isNotEmpty() &&
            !normalizedCode.matches(EMPLOYEE_VERIFICATION_CODE_PATTERN) ->
            JobEmployeeValidationError.VERIFICATION_CODE_INVALID

        else -> null
    }
}

fun validateManagedEmployeeIdentity(
    frontImageUri: String,
    backImageUri: String,
    frontAlreadyUploaded: Boolean = false,
    backAlreadyUploaded: Boolean = false
): JobEmployeeValidationError? {
    // A side passes if its URI is blank but it was already uploaded. The front is checked first,
    // so when both are missing only the front error is returned.
    return when {
        frontImageUri.isBlank() && !frontAlreadyUploaded ->
            JobEmployeeValidationError.IDENTITY_FRONT_REQUIRED

        backImageUri.isBlank() && !backAlreadyUploaded ->
            JobEmployeeValidationError.IDENTITY_BACK_REQUIRED

        else -> null
    }
}

fun resolveNextEmployeeId(
    existingIds: List<Long>,
    nowEpochMillis: Long
): Long {
    // Uses the clock unless an existing id has reached it. For example, ids [5] with now 3 gives
    // 6, and an empty list with now 0 gives 1.
    val maxExistingId = existingIds.maxOrNull() ?: 0L
    return nowEpochMillis
        .coerceAtLeast(maxExistingId + 1L)
        .coerceAtLeast(1L)
}

fun toggleManagedEmployeeArrival(
    state: JobEmployeeManagementState,
    employeeId: Long,
    date: String = LocalDate.now().toString()
): JobEmployeeManagementState {
    return state.copy(
        employees = state.employees.map { employee ->
            if (employee.id != employeeId || !isValidEmployeeAttendanceDate(date)) {
                employee
            } else {
                // The flip is based on the employee's arrived flag, not on the record for the
                // given date. The record then takes the same new value and keeps its remark and
                // counts.
                val nextArrived = !employee.arrived
                val existingRecord = employee.attendanceRecords
                    .firstOrNull { it.date == date }
                val nextRecord = EmployeeAttendanceRecord(
                    date = date,
                    arrived = nextArrived,
                    remark = existingRecord?.remark.orEmpty(),
                    deliveryCount = existingRecord?.deliveryCount ?: 0,
                    purchaseCount = existingRecord?.purchaseCount ?: 0,
                    newCustomerCount = existingRecord?.newCustomerCount ?: 0
                )
                employee.copy(
                    arrived = nextArrived,
                    attendanceRecords = upsertAttendanceRecord(
                        employee,
                        nextRecord
                    )
                )
            }
        }
    )
}

fun ManagedEmployee.withAttendanceRemark(
    date: String,
    remark: String,
    resolvedArrival: Boolean? = null
): ManagedEmployee {
    if (!isValidEmployeeAttendanceDate(date)) return this
    // The remark is trimmed and then truncated to 200 chars, not rejected.
    val normalizedRemark = remark.trim().take(
        EMPLOYEE_ATTENDANCE_REMARK_MAX_LENGTH
    )
    val existingRecord = attendanceRecords.firstOrNull { it.date == date }
    val nextRecord = EmployeeAttendanceRecord(
        date = date,
        arrived = existingRecord?.arrived ?: resolvedArrival,
        remark = normalizedRemark,
        deliveryCount = existingRecord?.deliveryCount ?: 0,
        purchaseCount = existingRecord?.purchaseCount ?: 0,
        newCustomerCount = existingRecord?.newCustomerCount ?: 0
    )
    // A record left with null arrival, an empty remark and zero counts is removed rather than
    // stored, so clearing the remark on an otherwise empty day deletes that day.
    val nextRecords = if (nextRecord.hasAttendanceContent()) {
        upsertAttendanceRecord(this, nextRecord)
    } else {
        attendanceRecords.filterNot { it.date == date }
    }
    return copy(attendanceRecords = nextRecords)
}

fun ManagedEmployee.withAttendanceStatus(
    date: String,
    worked: Boolean,
    currentDate: String = LocalDate.now().toString()
): ManagedEmployee {
    if (!isValidEmployeeAttendanceDate(date)) return this
    val existingRecord = attendanceRecords.firstOrNull { it.date == date }
    val nextRecord = EmployeeAttendanceRecord(
        date = date,
        arrived = worked,
        remark = existingRecord?.remark.orEmpty(),
        deliveryCount = existingRecord?.deliveryCount ?: 0,
        purchaseCount = existingRecord?.purchaseCount ?: 0,
        newCustomerCount = existingRecord?.newCustomerCount ?: 0
    )
    // The employee-level arrived flag tracks only the current date; edits to other days touch just
    // their record.
    return copy(
        arrived = if (date == currentDate) worked else arrived,
        attendanceRecords = upsertAttendanceRecord(this, nextRecord)
    )
}

fun ManagedEmployee.attendanceRecordFor(
    date: String,
    currentDate: String = LocalDate.now().toString()
): EmployeeAttendanceRecord? {
    // For any day but the current one, this returns the stored record or null.
    val storedRecord = attendanceRecords.firstOrNull { it.date == date }
    if (date != currentDate) return storedRecord
    val currentRecord = EmployeeAttendanceRecord(
        date = date,
        arrived = storedRecord?.arrived ?: arrived
    )
    // For the current day, a null arrival is filled from the employee flag, and a missing record
    // is synthesized with default fields. For example, with no record and arrived true, a record
    // with arrived true is returned.
    return storedRecord?.copy(
        arrived = storedRecord.arrived ?: arrived
    ) ?: currentRecord
}

fun ManagedEmployee.monthlyStatisticsFor(
    month: YearMonth,
    currentDate: LocalDate = LocalDate.now()
): EmployeeMonthlyStatistics {
    val recordsInMonth = attendanceRecords.filter {
        // YearMonth prints as year-month with a two-digit month, so this prefix matches exactly
        // the ISO dates in that month.
        it.date.startsWith("$month-")
    }
    // The worked days are collected as a set of dates, so adding today below cannot count it
    // twice.
    val workedDays = recordsInMonth.asSequence()
        .filter { it.arrived == true }
        .map(EmployeeAttendanceRecord::date)
        .toMutableSet()
    // Today counts as worked when the employee flag says arrived, even if no record is stored for
    // it.
    if (YearMonth.from(currentDate) == month) {
        val todayRecord = attendanceRecordFor(
            date = currentDate.toString(),
            currentDate = currentDate.toString()
        )
        if (todayRecord?.arrived == true) {
            workedDays.add(currentDate.toString())
        }
    }
    return EmployeeMonthlyStatistics(
        arrivedDays = workedDays.size,
        deliveryCount = recordsInMonth.sumOf { it.deliveryCount.toLong() },
        purchaseCount = recordsInMonth.sumOf { it.purchaseCount.toLong() },
        newCustomerCount = recordsInMonth.sumOf {
            it.newCustomerCount.toLong()
        }
    )
}

fun encodeJobEmployeeManagementState(
    state: JobEmployeeManagementState
): String {
    return JOB_EMPLOYEE_JSON.encodeToString(
        JobEmployeeManagementState.serializer(),
        sanitizeJobEmployeeManagementState(state)
    )
}

fun decodeJobEmployeeManagementState(
    payload: String
): JobEmployeeManagementState {
    // A blank payload, or any decode or sanitize failure caught by runCatching, yields an empty
    // default state and drops the payload.
    if (payload.isBlank()) return JobEmployeeManagementState()
    return runCatching {
        sanitizeJobEmployeeManagementState(
            JOB_EMPLOYEE_JSON
                .decodeFromString(
                    JobEmployeeManagementState.serializer(),
                    payload
                )
        )
    }
        .getOrDefault(JobEmployeeManagementState())
}

fun sanitizeJobEmployeeManagementState(
    state: JobEmployeeManagementState
): JobEmployeeManagementState {
    // The lazy sequence shares this set with the name filter below, so among employees whose names
    // are equal ignoring case, the earliest in the list wins.
    val nameIdentities = mutableSetOf<String>()
    return state.copy(
        employees = state.employees.asSequence()
            .filter { it.id > 0L && it.name.isNotBlank() }
            .map { employee ->
                val normalizedPhone = employee.phone
                    .trim()
                    .take(EMPLOYEE_PHONE_MAX_LENGTH)
                    .takeIf {
                        // The phone is trimmed and cut to 11 chars before matching, and is cleared
                        // if it still does not match. For example, "13912345678 9" becomes
                        // "13912345678".
                        it.isEmpty() || it.matches(EMPLOYEE_PHONE_PATTERN)
                    }
                val normalizedHireDate =
                    employee.hireDate.takeIf(::isValidEmployeeAttendanceDate)
                        ?: EMPLOYEE_LEGACY_HIRE_DATE
                employee.copy(
                    name = employee.name.trim().take(EMPLOYEE_NAME_MAX_LENGTH),
                    hireDate = normalizedHireDate,
                    phone = normalizedPhone.orEmpty(),
                    remark = employee.remark
                        .trim()
                        .take(EMPLOYEE_REMARK_MAX_LENGTH),
                    identityFront = employee.identityFront
                        .sanitizedIdentityReference(),
                    identityBack = employee.identityBack
                        .sanitizedIdentityReference(),
                    identityFrontImageUri = employee.identityFrontImageUri
                        .trim()
                        .take(EMPLOYEE_IMAGE_URI_MAX_LENGTH),
                    identityBackImageUri = employee.identityBackImageUri
                        .trim()
                        .take(EMPLOYEE_IMAGE_URI_MAX_LENGTH),
                    attendanceRecords = sanitizeEmployeeAttendanceRecords(
                        employee.attendanceRecords
                    )
                )
            }
            // Keeps only the first employee for each case-insensitive name.
            .filter { employee ->
                nameIdentities.add(employee.name.lowercase())
            }
            .distinctBy(ManagedEmployee::id)
            .toList()
    )
}

/**
 * A reference is discarded, not repaired, when any field fails: blank key or confirmation, an
 * unlisted MIME type, a size outside the range, or a thumbnail that is too long or not accepted by
 * isHttpResourceUrl.
 */
private fun EmployeeIdentityFileReference?.sanitizedIdentityReference():
    EmployeeIdentityFileReference? {
    val reference = this ?: return null
    if (
        reference.fileKey.isBlank() ||
        reference.mimeType !in EMPLOYEE_IDENTITY_MIME_TYPES ||
        reference.fileSize !in 1L..MAXIMUM_EMPLOYEE_IDENTITY_FILE_SIZE ||
        reference.confirmedAt.isBlank() ||
        reference.thumbnailUrl.length > EMPLOYEE_IMAGE_URI_MAX_LENGTH ||
        !reference.thumbnailUrl.isHttpResourceUrl()
    ) {
        return null
    }
    return reference
}

private fun sanitizeEmployeeAttendanceRecords(
    records: List<EmployeeAttendanceRecord>
): List<EmployeeAttendanceRecord> {
    // The steps run in order: drop bad dates, clamp fields, drop empty records, then associateBy
    // keeps the last record per date. Finally the records are sorted and only the newest 3660 are
    // kept.
    return records.asSequence()
        .filter { isValidEmployeeAttendanceDate(it.date) }
        .map { record ->
            record.copy(
                remark = record.remark
                    .trim()
                    .take(EMPLOYEE_ATTENDANCE_REMARK_MAX_LENGTH),
                deliveryCount = record.deliveryCount
                    .coerceIn(0, MAX_EMPLOYEE_DAILY_BUSINESS_COUNT),
                purchaseCount = record.purchaseCount
                    .coerceIn(0, MAX_EMPLOYEE_DAILY_BUSINESS_COUNT),
                newCustomerCount = record.newCustomerCount
                    .coerceIn(0, MAX_EMPLOYEE_DAILY_BUSINESS_COUNT)
            )
        }
        .filter(EmployeeAttendanceRecord::hasAttendanceContent)
        .associateBy(EmployeeAttendanceRecord::date)
        .values
        .sortedBy(EmployeeAttendanceRecord::date)
        .takeLast(MAX_EMPLOYEE_ATTENDANCE_RECORDS)
}

private fun EmployeeAttendanceRecord.hasAttendanceContent(): Boolean {
    // A record counts as having content if any one field is set, including an explicit false
    // arrival.
    return arrived != null ||
        remark.isNotEmpty() ||
        deliveryCount > 0 ||
        purchaseCount > 0 ||
        newCustomerCount > 0
}

private fun upsertAttendanceRecord(
    employee: ManagedEmployee,
    record: EmployeeAttendanceRecord
): List<EmployeeAttendanceRecord> {
    // Replaces any same-date record with the new one. Sorting ISO date strings is chronological,
    // so takeLast keeps the newest.
    return employee.attendanceRecords
        .filterNot { it.date == record.date }
        .plus(record)
        .sortedBy(EmployeeAttendanceRecord::date)
        .takeLast(MAX_EMPLOYEE_ATTENDANCE_RECORDS)
}

private fun isValidEmployeeAttendanceDate(date: String): Boolean {
    // Only ISO yyyy-MM-dd strings for real calendar days pass; an out-of-range day or month fails.
    return runCatching { LocalDate.parse(date) }.isSuccess
}
