package com.zendalia.deviceinfo.stub
import okhttp3.Headers
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
internal fun BackendStub.customerRoutes() {}
internal fun BackendStub.taskRoutes() {}
internal fun BackendStub.purchaseRoutes() {}
internal fun BackendStub.paymentRoutes() {}
internal fun BackendStub.staffRoutes() {}
internal fun BackendStub.supportRoutes() {}
internal fun BackendStub.fileRoutes() {}
internal fun BackendStub.objectUpload(r: RecordedRequest): MockResponse = TODO()
internal fun BackendStub.objectDownload(p: String, h: Headers): MockResponse = TODO()
internal fun BackendStub.servicePointAccount(s: String): Rec? = null
internal fun BackendStub.pendingCollections(s: String): List<Rec> = emptyList()
internal fun BackendStub.taskByChildKey(s: String, k: String): Rec = TODO()
internal fun BackendStub.taskByKey(s: String, k: String): Rec = TODO()
internal fun BackendStub.taskPayload(t: Rec): Rec = TODO()
internal fun BackendStub.deliveryPreparation(t: Rec): Rec? = null
internal fun BackendStub.notificationSummary(u: String, s: String): Rec = TODO()
internal fun BackendStub.userNotifications(u: String, s: String): List<Rec> = TODO()
internal fun BackendStub.paymentMethod(s: String, k: String): Rec = TODO()
internal fun BackendStub.startTask(c: StubCall): Rec = TODO()
internal fun BackendStub.updateTask(c: StubCall): Rec = TODO()
internal fun BackendStub.reportLocations(c: StubCall): Rec = TODO()
internal fun BackendStub.acceptTelemetry(c: StubCall): Rec = TODO()
internal fun BackendStub.permissionsOf(e: Rec): Rec = TODO()
internal fun BackendStub.employeeArrived(e: Rec): Boolean = TODO()
internal fun BackendStub.recordReferral(c: String, s: String) {}
internal fun BackendStub.createHelpRequest(c: StubCall, t: String, title: String, content: String, n: String?, p: String?): Rec = TODO()
internal fun BackendStub.replyHelpRequest(c: StubCall, r: Rec, content: String, v: Long?): Rec = TODO()
internal fun BackendStub.helpDetail(r: Rec): Rec = TODO()
