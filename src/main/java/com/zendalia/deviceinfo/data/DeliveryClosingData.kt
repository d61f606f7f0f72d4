/*
 * Holds one snapshot of a delivery task's closing accounts: initial loading, box, order and
 * customer counts, money totals, payments, replenishments, customers, and optional employee
 * handover and receipts. Its one method compares two snapshots while ignoring fields that can
 * change when the accounts do not.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.DeliveryClosingPreviewPayload
import com.zendalia.deviceinfo.data.network.EmployeeTripReceiptPayload
import com.zendalia.deviceinfo.data.network.StoreTaskPreparationSnapshotPayload
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId

/**
 * The generated equals compares every field. Lists are compared element by element in order, and
 * BigDecimal equals also checks scale, so 1.0 and 1.00 count as different.
 */
data class DeliveryClosingData(
    val task: StoreTaskData,
    val initialLoading: DeliveryClosingPreparationData,
    val snapshotAt: Instant,
    val timezone: ZoneId,
    val deliveredBoxes: Long,
    val completedOrders: Long,
    val completedCustomers: Long,
    val returnedEmptyBoxes: Long,
    val orderAmount: BigDecimal,
    val receivedAmount: BigDecimal,
    val pendingAmount: BigDecimal,
    val ledgerAmount: BigDecimal,
    val pendingOrders: Long,
    val temporaryIncome: BigDecimal,
    val temporaryExpense: BigDecimal,
    val temporaryBalances: List<StoreTaskTemporaryBalanceData>,
    val nonCashReceivedAmount: BigDecimal,
    val nonCashPendingAmount: BigDecimal,
    val payments: List<DeliveryClosingPaymentData>,
    val replenishments: List<DeliveryClosingReplenishmentData>,
    val customers: List<DeliveryClosingCustomerData>,
    val employeeHandover: DeliveryEmployeeHandoverData? = null,
    val employeeReceipts: List<EmployeeTripReceiptPayload> = emptyList()
) {
    /** Compares the accounts, ignoring location tracking fields, the task's update time and the snapshot time. */
    fun sameAccounts(other: DeliveryClosingData): Boolean {
        // The other snapshot's ignored fields are overwritten with this snapshot's values, so the
        // data-class equals only decides on the remaining fields. For example, two snapshots that
        // differ only in snapshotAt and latestLatitude return true.
        return this == other.copy(
            task = other.task.copy(
                latestLatitude = task.latestLatitude,
                latestLongitude = task.latestLongitude,
                latestAccuracyMeters = task.latestAccuracyMeters,
                locationCapturedAt = task.locationCapturedAt,
                locationSyncedAt = task.locationSyncedAt,
                locationLastSequence = task.locationLastSequence,
                trackingStatus = task.trackingStatus,
                travelledDistanceMeters = task.travelledDistanceMeters,
                updatedAt = task.updatedAt
            ),
            snapshotAt = snapshotAt
        )
    }
}

/*
 * Turns a delivery-closing preview payload into DeliveryClosingData and rejects any payload whose
 * parts disagree with its totals. Checks run in a fixed order: the task's identity, then the
 * aggregate amounts, the per-method payments, temporary balances, replenishments and customers,
 * then customer sums against the aggregates, and finally the employee trip receipts and the
 * optional handover. Any failed check throws from require, and a malformed number, instant or zone
 * id throws from its parser, so no partial result is ever returned. closingAmount and
 * closingDifference parse every money string, so all amounts share the same sign and size rules.
 */
fun DeliveryClosingPreviewPayload.toDeliveryClosingData(
    accountId: String,
    storeId: String,
    expectedTaskKey: String
): DeliveryClosingData {
    // The task must be the expected DELIVERY task of this store, or the closing would be built for
    // the wrong task.
    require(
        task.taskKey == expectedTaskKey &&
            task.storeId == storeId &&
            task.taskType == "DELIVERY"
    )
    require(task.assignedUserId == accountId)
    val taskData = task.toCache(
        accountId = accountId,
        activeStoreId = storeId,
        expectedBusinessKey = task.businessProcessKey
    ).toData()
    // All counters must be non-negative before any of them is compared with customer-level sums
    // below.
    require(
        listOf(
            deliveredBoxes,
            completedOrders,
            completedCustomers,
            returnedEmptyBoxes,
            pendingOrders
        ).all { it >= 0L }
    )
    // Customers and pending orders are both subsets of completed orders, so neither count may
    // exceed it.
    require(
        completedCustomers <= completedOrders &&
            pendingOrders <= completedOrders
    )
    val received = closingAmount(receivedAmount)
    val pending = closingAmount(pendingAmount)
    val ledger = closingAmount(ledgerAmount)
    val totalOrder = closingAmount(orderAmount)
    // compareTo is used because BigDecimal.equals also compares scale, so "100.0" and "100.00"
    // would differ. For example, an order of 100 needs received 60, pending 30 and ledger 10, or
    // some other split summing to 100.
    require(totalOrder.compareTo(received + pending + ledger) == 0)
    val preparation = initialLoading.toClosingPreparation()
    // The local names shadow the payload's own payments, temporaryBalances, replenishments and
    // customers, so later lines use the converted lists.
    val payments = payments.map { payment ->
        require(
            payment.methodType in CLOSING_PAYMENT_METHODS &&
                payment.methodName.isNotBlank()
        )
        DeliveryClosingPaymentData(
            methodType = payment.methodType,
            methodName = payment.methodName,
            receivedAmount = closingAmount(payment.receivedAmount),
            pendingAmount = closingAmount(payment.pendingAmount),
            ledgerAmount = closingAmount(payment.ledgerAmount)
        )
    }
    // Each amount column summed over the payment methods must match its aggregate exactly.
    require(
        payments.sumOf { it.receivedAmount }.compareTo(received) == 0 &&
            payments.sumOf { it.pendingAmount }.compareTo(pending) == 0 &&
            payments.sumOf { it.ledgerAmount }.compareTo(ledger) == 0
    )
    val nonCashReceived = closingAmount(nonCashReceivedAmount)
    val nonCashPending = closingAmount(nonCashPendingAmount)
    // Both CASH and UNSELECTED are excluded from the non-cash totals, and the handover check at
    // the end uses the same rule.
    val nonCashPayments = payments.filterNot {
        it.methodType == CLOSING_CASH || it.methodType == "UNSELECTED"
    }
    require(
        nonCashPayments.sumOf { it.receivedAmount }.compareTo(nonCashReceived) == 0 &&
            nonCashPayments.sumOf { it.pendingAmount }.compareTo(nonCashPending) == 0
    )
    val income = closingAmount(temporaryIncome)
    val expense = closingAmount(temporaryExpense)
    val temporaryBalances = temporaryBalances.map {
        require(it.taskKey == expectedTaskKey)
        it.toTemporaryBalanceData()
    }
    // Balance ids must be unique, so no entry is counted twice in the income and expense sums.
    require(temporaryBalances.distinctBy { it.id }.size == temporaryBalances.size)
    // Only INCOME and EXPENSE entries feed these sums, and entries of any other type are not
    // counted in either.
    require(temporaryBalances.filter { it.type == "INCOME" }.sumOf { it.amount }.compareTo(income) == 0)
    require(temporaryBalances.filter { it.type == "EXPENSE" }.sumOf { it.amount }.compareTo(expense) == 0)
    // Each replenishment keeps before and after preparation snapshots, which go through the same
    // non-negative box and change checks as the initial loading.
    val replenishments = replenishments.map { adjustment ->
        require(
            adjustment.id.isNotBlank() &&
                adjustment.taskKey == expectedTaskKey
        )
        DeliveryClosingReplenishmentData(
            id = adjustment.id,
            before = adjustment.before.toClosingPreparation(),
            after = adjustment.after.toClosingPreparation(),
            createdAt = Instant.parse(adjustment.createdAt)
        )
    }
    val customers = customers.map { customer ->
        require(customer.taskKey.isNotBlank() && customer.customerName.isNotBlank())
        require(
            customer.deliveredBoxes >= 0L &&
                customer.returnedEmptyBoxes >= 0L
        )
        require(
            customer.paymentMethodType in CLOSING_PAYMENT_METHODS &&
                customer.paymentMethodName.isNotBlank()
        )
        require(customer.paymentStatus in CLOSING_PAYMENT_STATUSES)
        val collector = customer.collectorName.trim()
        // Collector names are compared after trimming. SETTLED and LEDGER need 1 to 20 characters,
        // and PENDING needs none, so a whitespace-only name is still accepted there and stored as
        // empty.
        require(
            if (customer.paymentStatus in setOf("SETTLED", "LEDGER")) {
                collector.isNotBlank() &&
                    collector.length <= 20
            } else {
                collector.isEmpty()
            }
        )
        require(
            customer.emptyBoxHandling == null ||
                customer.emptyBoxHandling in setOf("LEDGER", "IGNORE")
        )
        require(
            customer.amountHandling == null ||
                customer.amountHandling in setOf(
                    "LEDGER",
                    "BREAKAGE",
                    "RETURN_REFUND",
                    "OTHER"
                )
        )
        // Unlike other amounts, a difference may be negative, since closingDifference only limits
        // its scale and digit count.
        val amountDifference = closingDifference(customer.amountDifference)
        // A handling choice is present exactly when its difference is non-zero. An
        // emptyBoxDifference of 0 with a handling of "LEDGER" fails, and so does a difference of
        // -0.50 with no amountHandling.
        require(
            (customer.emptyBoxDifference != 0L) ==
                (customer.emptyBoxHandling != null) &&
                (amountDifference.compareTo(BigDecimal.ZERO) != 0) ==
                (customer.amountHandling != null)
        )
        // An empty-box remark may only accompany IGNORE, and with any other handling it must be
        // empty.
        require(
            (customer.emptyBoxHandling == "IGNORE") ||
                customer.emptyBoxRemark.isEmpty()
        )
        require(
            (customer.amountHandling in setOf("BREAKAGE", "RETURN_REFUND", "OTHER")) ||
                customer.amountRemark.isEmpty()
        )
        // These two remark limits count UTF-16 chars, while completionRemark below counts code
        // points, so a surrogate pair uses two of these 300 slots.
        require(
            customer.emptyBoxRemark == customer.emptyBoxRemark.trim() &&
                customer.emptyBoxRemark.length <= 300
        )
        require(
            customer.amountRemark == customer.amountRemark.trim() &&
                customer.amountRemark.length <= 300
        )
        require(
            customer.completionRemark == customer.completionRemark.trim() &&
                customer.completionRemark.codePointCount(
                    0,
                    customer.completionRemark.length
                ) <= 300
        )
        DeliveryClosingCustomerData(
            taskKey = customer.taskKey,
            customerName = customer.customerName,
            deliveredBoxes = customer.deliveredBoxes,
            returnedEmptyBoxes = customer.returnedEmptyBoxes,
            paymentMethodType = customer.paymentMethodType,
            paymentMethodName = customer.paymentMethodName,
            paymentAmount = closingAmount(customer.paymentAmount),
            emptyBoxDifference = customer.emptyBoxDifference,
            amountDifference = amountDifference,
            paymentStatus = customer.paymentStatus,
            collectorName = collector,
            emptyBoxHandling = customer.emptyBoxHandling,
            emptyBoxRemark = customer.emptyBoxRemark,
            amountHandling = customer.amountHandling,
            amountRemark = customer.amountRemark,
            deliveredAt = Instant.parse(customer.deliveredAt),
            collections = customer.collections.validatedCollectionFacts(
                customer.taskKey
            ),
            completionRemark = customer.completionRemark
        )
    }
    // There is one customer entry per completed order, so the customer list length must equal
    // completedOrders.
    require(customers.size.toLong() == completedOrders)
    require(customers.sumOf { it.deliveredBoxes } == deliveredBoxes)
    require(customers.sumOf { it.returnedEmptyBoxes } == returnedEmptyBoxes)
    // A customer counts as pending only if amountFor("PENDING") is strictly positive.
    require(
        customers.count { it.amountFor("PENDING") > BigDecimal.ZERO }.toLong() == pendingOrders
    )
    // The per-status amounts across customers must reproduce the received, pending and ledger
    // aggregates that were already checked against orderAmount.
    require(
        customers.fold(BigDecimal.ZERO) { total, customer ->
            total + customer.amountFor("SETTLED")
        }.compareTo(received) == 0 &&
            customers.fold(BigDecimal.ZERO) { total, customer ->
                total + customer.amountFor("PENDING")
            }.compareTo(pending) == 0 &&
            customers.fold(BigDecimal.ZERO) { total, customer ->
                total + customer.amountFor("LEDGER")
            }.compareTo(ledger) == 0
    )
    // The blockers check applies only when blockers is present, and then no cash collection may
    // still be outstanding, by count or by amount.
    blockers?.let {
        require(
            it.pendingCashCollections == 0L &&
                closingAmount(it.pendingCashCollectionAmount).signum() == 0
        )
    }
    // The receipts are validated first, so the cash and non-cash sums below are built from
    // positive parts that match their receipt totals.
    validateEmployeeTripReceipts(employeeReceipts)
    val parts = employeeReceipts.flatMap { it.parts }
    // Cash and non-cash parts are split by methodType alone, so here UNSELECTED counts as
    // non-cash, unlike in the payment and handover filters.
    val employeeCash = parts
        .filter { it.methodType == CLOSING_CASH }
        .fold(BigDecimal.ZERO) { total, payment ->
            total + closingAmount(payment.amount)
        }
    val employeeNonCash = parts
        .filterNot { it.methodType == CLOSING_CASH }
        .fold(BigDecimal.ZERO) { total, payment ->
            total + closingAmount(payment.amount)
        }
    // The handover is optional, and when it is absent the result carries null and none of the
    // handover rules apply.
    val handover = employeeHandover?.let { handover ->
        val handoverMethods = handover.methods.map { method ->
            require(method.methodKey.isNotBlank() && method.methodName.isNotBlank())
            require(method.methodType in CLOSING_PAYMENT_METHODS)
            DeliveryEmployeeReceiptData(
                methodKey = method.methodKey,
                methodType = method.methodType,
                methodName = method.methodName,
                amount = closingAmount(method.amount)
            )
        }
        // The uniqueness and cash rules apply to the list after normalizedHandoverMethods.
        val methods = handoverMethods.normalizedHandoverMethods()
        require(methods.distinctBy { it.methodKey }.size == methods.size)
        // Exactly one method may have type CASH, and its key must also be "CASH".
        require(
            methods.count { it.methodType == CLOSING_CASH } == 1 &&
                methods.single { it.methodType == CLOSING_CASH }.methodKey ==
                CLOSING_CASH
        )
        // Handed-over cash must equal the carried change plus cash collected on employee trips.
        require(
            methods.single { it.methodType == CLOSING_CASH }.amount.compareTo(
                BigDecimal(taskData.carriedChangeAmount) + employeeCash
            ) == 0
        )
        // All handed-over methods, including UNSELECTED, must add up to the declared totalAmount.
        val totalAmount = closingAmount(handover.totalAmount)
        require(methods.fold(BigDecimal.ZERO) { total, method ->
            total + method.amount
        }.compareTo(totalAmount) == 0)
        val nonCashMethods = methods.filterNot {
            it.methodType == CLOSING_CASH || it.methodType == "UNSELECTED"
        }
        // Non-cash handover may fall short of non-cash received plus employee non-cash, but never
        // exceed it.
        require(
            nonCashMethods.fold(BigDecimal.ZERO) { total, method ->
                total + method.amount
            } <= nonCashReceived + employeeNonCash
        )
        DeliveryEmployeeHandoverData(totalAmount, methods)
    }
    // Amounts are stored as parsed, with scale kept, and snapshotAt and businessTimezone throw
    // here if malformed.
    return DeliveryClosingData(
        task = taskData,
        initialLoading = preparation,
        snapshotAt = Instant.parse(snapshotAt),
        timezone = ZoneId.of(businessTimezone),
        deliveredBoxes = deliveredBoxes,
        completedOrders = completedOrders,
        completedCustomers = completedCustomers,
        returnedEmptyBoxes = returnedEmptyBoxes,
        orderAmount = totalOrder,
        receivedAmount = received,
        pendingAmount = pending,
        ledgerAmount = ledger,
        pendingOrders = pendingOrders,
        temporaryIncome = income,
        temporaryExpense = expense,
        temporaryBalances = temporaryBalances,
        nonCashReceivedAmount = nonCashReceived,
        nonCashPendingAmount = nonCashPending,
        payments = payments,
        replenishments = replenishments,
        customers = customers,
        employeeHandover = handover,
        employeeReceipts = employeeReceipts
    )
}

fun StoreTaskPreparationSnapshotPayload.toClosingPreparation(): DeliveryClosingPreparationData {
    // Carried box counts must be non-negative, and the change amount gets the same non-negative
    // check as every closing amount.
    require(carriedGoodsBoxes >= 0 && carriedEmptyBoxes >= 0)
    return DeliveryClosingPreparationData(
        goodsBoxes = carriedGoodsBoxes,
        emptyBoxes = carriedEmptyBoxes,
        cashAmount = closingAmount(carriedChangeAmount)
    )
}

private const val CLOSING_CASH = "CASH"

private val CLOSING_PAYMENT_METHODS = setOf(
    "CASH", "WECHAT", "ALIPAY", "OTHER", "UNSELECTED", "CUSTOM_QR", "TEXT"
)

private val CLOSING_PAYMENT_STATUSES = setOf("SETTLED", "PENDING", "LEDGER")

/**
 * Any decimal string is accepted as long as it is not negative. "0" and "-0" both pass, and
 * "-0.01" throws.
 */
private fun closingAmount(value: String): BigDecimal =
    value.toBigDecimal().also { require(it >= BigDecimal.ZERO) }

/**
 * The scale is at most 2 and at most 16 digits sit before the decimal point. For "12345.67",
 * precision 7 minus scale 2 leaves 5. Trailing zeros are then dropped, so "1.50" becomes 1.5.
 */
private fun closingDifference(value: String): BigDecimal =
    value.toBigDecimal().also {
        require(
            it.scale() <= 2 &&
                it.precision() - it.scale() <= 16
        )
    }.stripTrailingZeros()

fun validateEmployeeTripReceipts(
    employeeReceipts: List<EmployeeTripReceiptPayload>
) {
    // Receipt ids must be unique across the whole list.
    require(employeeReceipts.distinctBy { it.id }.size == employeeReceipts.size)
    employeeReceipts.forEach { fact ->
        Instant.parse(fact.collectedAt)
        require(fact.customerName.isNotBlank() && fact.parts.isNotEmpty())
        fact.parts.forEach { part ->
            require(closingAmount(part.amount).signum() > 0)
        }
        // The parts must sum exactly to the receipt amount. A receipt of 30 split as 20 and 10
        // passes, but 20 and 5 fails.
        require(
            fact.parts.sumOf { closingAmount(it.amount) }.compareTo(closingAmount(fact.amount)) == 0
        )
    }
}
