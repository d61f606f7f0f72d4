/*
 * Stand-in for the shop's backend, for tests and local runs: files. The API hands out upload
 * authorizations, an object store on 127.0.0.1 over HTTPS (self-signed certificate made with the JDK's
 * keytool; trustStoreFile holds it for clients) takes the multipart upload and serves the objects back,
 * and the API confirms or inspects what arrived: customer images and payment QR codes, the store's QR
 * codes, employee ID cards, the printer logo, loss evidence and recharge-appeal evidence.
 */
package com.zendalia.deviceinfo.stub

import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Security
import java.time.Instant
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

private const val MAX_UPLOAD_BYTES = 5L * 1024 * 1024
private const val STORE_PASSWORD = "backend-stub"

/** The object store: POST /upload (multipart token, key, x:fileKey, file) and GET /objects/{key} with ranges. */
class ObjectStorage(private val stub: BackendStub) {
    private val server = MockWebServer()
    private val objects = LinkedHashMap<String, Pair<ByteArray, String>>()

    /** A PKCS12 trust store holding the store's certificate, for clients that must reach it over HTTPS. */
    var trustStoreFile: File? = null
        private set
    val trustStorePassword = STORE_PASSWORD

    /** Points the JVM's default trust store at the store's certificate, so TLS clients made afterwards trust it. */
    fun trustByDefault() {
        val file = trustStoreFile ?: return
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    private var https = false

    val baseUrl: String get() = "${if (https) "https" else "http"}://127.0.0.1:${server.port}"

    internal fun start() {
        runCatching { server.useHttps(sslContext().socketFactory, false); https = true }
            .onFailure { stub.log("object store runs without HTTPS: $it") }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(stub) { handle(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    internal fun shutdown() = server.shutdown()

    /** Makes a key pair and certificate for 127.0.0.1 with keytool, and a trust store with the certificate. */
    private fun sslContext(): SSLContext {
        // The JDK's TLS server reads its EC groups once per JVM from the first "EC" provider; a Robolectric
        // sandbox puts Conscrypt first, which refuses some of them, so the groups are read with it set aside.
        Security.getProvider("Conscrypt")?.let { conscrypt ->
            Security.removeProvider(conscrypt.name)
            try { Class.forName("sun.security.ssl.NamedGroup", true, null) } finally { Security.insertProviderAt(conscrypt, 1) }
        } ?: Class.forName("sun.security.ssl.NamedGroup", true, null)
        val dir = Files.createTempDirectory("backend-stub").toFile().apply { deleteOnExit() }
        val keys = File(dir, "server.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
            "-keystore", keys.path, "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
            .redirectErrorStream(true).start()
        check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { process.inputStream.bufferedReader().readText() }
        val keyStore = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, STORE_PASSWORD.toCharArray()) } }
        val trust = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("backend-stub", keyStore.getCertificate("stub"))
        }
        trustStoreFile = File(dir, "trust.p12").also { file -> file.outputStream().use { trust.store(it, STORE_PASSWORD.toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, STORE_PASSWORD.toCharArray()) }.keyManagers
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
    }

    fun publicUrl(objectKey: String) = "$baseUrl/objects/$objectKey"

    internal fun bytes(objectKey: String): Pair<ByteArray, String>? = objects[objectKey]

    /** Stores an object the platform itself publishes (no upload authorization). */
    internal fun put(objectKey: String, bytes: ByteArray, mimeType: String) { objects[objectKey] = bytes to mimeType }

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        return when {
            request.method == "POST" && path == "/upload" -> upload(request)
            request.method == "GET" && path.startsWith("/objects/") -> download(path.removePrefix("/objects/"), request.headers["Range"])
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun upload(request: RecordedRequest): MockResponse {
        val boundary = request.headers["Content-Type"]?.substringAfter("boundary=", "")?.trim('"')
            ?.takeIf { it.isNotEmpty() } ?: return failure(400, "not multipart")
        val fields = LinkedHashMap<String, String>()
        var file: Pair<ByteArray, String>? = null
        MultipartReader(Buffer().write(request.body.readByteArray()), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = part.headers["Content-Disposition"]?.let { Regex("name=\"([^\"]*)\"").find(it)?.groupValues?.get(1) } ?: continue
                if (name == "file") file = part.body.readByteArray() to (part.headers["Content-Type"] ?: "application/octet-stream")
                else fields[name] = part.body.readUtf8()
            }
        }
        val record = stub.table("files")[fields["x:fileKey"]] ?: return failure(401, "unknown file")
        val (bytes, type) = file ?: return failure(400, "no file")
        if (fields["token"] != record["uploadToken"] || fields["key"] != record["objectKey"]) return failure(401, "bad token")
        if (Instant.parse(record["expiresAt"] as String).isBefore(Instant.now())) return failure(401, "expired token")
        if (bytes.isEmpty() || bytes.size > record.num("maximumFileSizeBytes")) return failure(413, "file too large")
        val mime = record["mimeType"] as String? ?: type
        val hash = etag(bytes)
        objects[record["objectKey"] as String] = bytes to mime
        record["uploadedSize"] = bytes.size.toLong()
        record["objectHash"] = hash
        if (record["status"] == "AUTHORIZED") record["status"] = "PENDING"
        return MockResponse().setHeader("Content-Type", "application/json").setBody(toJson(rec(
            "fileKey" to record["fileKey"], "key" to record["objectKey"], "hash" to hash, "fileSize" to bytes.size.toLong(), "mimeType" to mime,
        )).toString())
    }

    private fun download(objectKey: String, range: String?): MockResponse {
        val (bytes, mime) = objects[objectKey] ?: return MockResponse().setResponseCode(404)
        // Only the first number of a bytes=N- range is read, so the end is ignored. For a 100-byte
        // object, bytes=10-19 gets a 206 carrying bytes 10 to 99, with Content-Range "bytes
        // 10-99/100". An HTTP server that honours ranges would send only bytes 10 to 19. A start
        // of 0, a start at or past the end, or any other Range form gets the whole object with
        // 200.
        val from = range?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toIntOrNull() }
        if (from != null && from in 1 until bytes.size) {
            return MockResponse().setResponseCode(206).setHeader("Content-Type", mime)
                .setHeader("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
                .setBody(Buffer().write(bytes, from, bytes.size - from))
        }
        return MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(bytes))
    }

    private fun failure(status: Int, message: String) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody("""{"error":"$message"}""")
}

/** The object store's content hash: SHA-1 per 4 MiB block, prefixed and URL-safe Base64 encoded. */
internal fun etag(bytes: ByteArray): String {
    val block = 4 * 1024 * 1024
    val digests = (0 until maxOf(1, (bytes.size + block - 1) / block)).map { i ->
        MessageDigest.getInstance("SHA-1").digest(bytes.copyOfRange(i * block, minOf(bytes.size, (i + 1) * block)))
    }
    val (prefix, digest) = if (digests.size == 1) 0x16.toByte() to digests[0]
    else 0x96.toByte() to MessageDigest.getInstance("SHA-1").digest(digests.reduce { a, b -> a + b })
    return Base64.getUrlEncoder().withoutPadding().encodeToString(byteArrayOf(prefix) + digest)
}

/** Issues an upload authorization and keeps a file record waiting for the object. */
internal fun BackendStub.authorizeUpload(
    call: StubCall, businessType: String, businessKey: String, fileKey: String = newKey(), extra: Rec = rec(),
): Rec {
    val mime = call.str("mimeType")
    val size = call.long("fileSize")
    if (mime !in setOf("image/jpeg", "image/png", "image/webp", "image/bmp", "image/gif")) throw call.invalid("mimeType")
    if (size !in 1..MAX_UPLOAD_BYTES) throw StubError(422, "VALIDATION_ERROR", "图片不能超过 5MB")
    val existing = table("files")[fileKey]
    if (existing != null && existing["status"] in setOf("VERIFIED", "ACTIVE")) return uploadAuthorization(existing)
    val record = rec(
        "fileKey" to fileKey, "storeId" to call.storeId, "businessType" to businessType, "businessKey" to businessKey,
        "objectKey" to "${call.storeId}/${businessType.lowercase()}/$fileKey", "mimeType" to mime, "fileSize" to size,
        "maximumFileSizeBytes" to MAX_UPLOAD_BYTES, "uploadToken" to secret(), "status" to "AUTHORIZED",
        "expiresAt" to Instant.now().plusSeconds(900).toString(), "createdByUserId" to call.session.userId,
    )
    record.putAll(extra)
    table("files")[fileKey] = record
    return uploadAuthorization(record)
}

private fun BackendStub.uploadAuthorization(record: Rec) = rec(
    "fileKey" to record["fileKey"], "objectKey" to record["objectKey"], "uploadUrl" to "${storage.baseUrl}/upload",
    "uploadToken" to record["uploadToken"], "expiresAt" to record["expiresAt"], "maximumFileSizeBytes" to record["maximumFileSizeBytes"],
)

internal fun BackendStub.filePayload(f: Rec) = rec(
    "fileKey" to f["fileKey"], "storeId" to f["storeId"], "businessType" to f["businessType"], "businessKey" to f["businessKey"],
    "objectKey" to f["objectKey"], "mimeType" to f["mimeType"], "fileSize" to (f["uploadedSize"] ?: f["fileSize"]),
    "objectHash" to (f["objectHash"] ?: ""), "publicUrl" to (f["publicUrl"] ?: storage.publicUrl(f["objectKey"] as String)),
    "status" to f["status"], "confirmedAt" to (f["confirmedAt"] ?: f["expiresAt"]),
)

/** Checks that the confirmation names what actually arrived, then makes the file VERIFIED or ACTIVE. */
private fun BackendStub.confirmFile(file: Rec, confirmation: JsonObject, status: String): Rec {
    if (file["objectHash"] == null) throw StubError(409, "FILE_UPLOAD_NOT_FOUND", "文件尚未上传")
    fun field(name: String) = (confirmation[name] as? JsonPrimitive)?.contentOrNull
    if (field("objectKey") != file["objectKey"] || field("hash") != file["objectHash"] ||
        field("fileSize")?.toLongOrNull() != file.num("uploadedSize") || field("mimeType") != file["mimeType"]
    ) throw StubError(409, "FILE_UPLOAD_NOT_FOUND", "上传的文件与确认信息不一致")
    file["status"] = status
    file["confirmedAt"] = now()
    file["publicUrl"] = storage.publicUrl(file["objectKey"] as String)
    return file
}

internal fun BackendStub.confirmCustomerFile(customer: Rec, purpose: String, slot: String, fileKey: String, confirmation: JsonObject): Rec {
    val file = table("files")[fileKey]?.takeIf { it["customerId"] == customer["id"] }
        ?: throw StubError(409, "FILE_UPLOAD_NOT_FOUND", "文件尚未上传")
    if (file["status"] == "ACTIVE") return file
    removeCustomerFile(customer, purpose, slot)
    confirmFile(file, confirmation, "ACTIVE")
    file["purpose"] = purpose
    file["slot"] = slot
    table("customerFiles")["${customer["id"]}|$purpose|$slot"] = file
    customer["profileVersion"] = customer.num("profileVersion") + 1
    return file
}

internal fun BackendStub.removeCustomerFile(customer: Rec, purpose: String, slot: String): Rec? =
    table("customerFiles").remove("${customer["id"]}|$purpose|$slot")?.also { it["status"] = "DELETED" }

/** Evidence files are found by the id the client chose; before an upload arrives they do not exist yet. */
private fun BackendStub.evidence(storeId: String, fileKey: String, businessType: String): Rec {
    val file = table("files")[fileKey]?.takeIf { it["storeId"] == storeId && it["businessType"] == businessType && it["objectHash"] != null }
        ?: throw StubError(409, "RECHARGE_EVIDENCE_NOT_UPLOADED", "照片尚未上传")
    if (file["status"] == "PENDING") { file["status"] = "VERIFIED"; file["confirmedAt"] = now(); file["publicUrl"] = storage.publicUrl(file["objectKey"] as String) }
    return rec("fileKey" to file["fileKey"], "storeId" to storeId, "status" to file["status"], "objectHash" to file["objectHash"])
}

private fun BackendStub.printerLogo(storeId: String, userId: String): Rec =
    table("printerLogos")["$storeId:$userId"] ?: rec("storeId" to storeId, "accountId" to userId, "source" to "BRAND", "enabled" to true,
        "widthMm" to 20, "heightMm" to 20, "aspectLocked" to true, "version" to 0L, "lastRequestId" to "", "fileKey" to "",
        "objectHash" to "", "fileSize" to 0L, "imageUrl" to "")

private fun StubCall.expectIdentity() {
    if (str("expectedStoreId") != storeId || str("expectedAccountId") != session.userId) {
        throw StubError(409, "STORE_ACTIVITY_CHANGED", "当前店铺或账号已切换")
    }
}

internal fun BackendStub.fileRoutes() {
    val customerFiles = "/api/v1/store/customers/{customerId}/files/{purpose}/{slot}"
    post("$customerFiles/preupload-authorizations") {
        val c = stub.customer(storeId, param("customerId"))
        stub.authorizeUpload(this, "CUSTOMER", c["id"] as String,
            extra = rec("customerId" to c["id"], "purpose" to param("purpose"), "slot" to param("slot")))
    }
    post("$customerFiles/upload-authorizations") {
        val c = stub.customer(storeId, param("customerId"))
        stub.authorizeUpload(this, "CUSTOMER", c["id"] as String,
            extra = rec("customerId" to c["id"], "purpose" to param("purpose"), "slot" to param("slot")))
    }
    post("$customerFiles/{fileKey}/uploaded") {
        val file = stub.table("files")[param("fileKey")]?.takeIf { it["customerId"] == param("customerId") && it["objectHash"] != null }
            ?: throw StubError(409, "FILE_UPLOAD_NOT_FOUND", "文件尚未上传")
        stub.filePayload(file)
    }
    post("$customerFiles/{fileKey}/confirm") {
        val c = stub.customer(storeId, param("customerId"))
        stub.filePayload(stub.confirmCustomerFile(c, param("purpose"), param("slot"), param("fileKey"), body))
    }
    delete(customerFiles) {
        val c = stub.customer(storeId, param("customerId"))
        val removed = stub.removeCustomerFile(c, param("purpose"), param("slot")) ?: throw StubError(404, "FILE_NOT_FOUND", "文件不存在")
        c["profileVersion"] = c.num("profileVersion") + 1
        stub.filePayload(removed)
    }
    get("/api/v1/store/payment-qr-files") {
        rec("records" to stub.table("files").values.filter { it["storeId"] == storeId && it["businessType"] == "PAYMENT_QR" && it["status"] == "ACTIVE" }
            .map { stub.filePayload(it) })
    }
    post("/api/v1/store/payment-qr-files/upload-authorizations") {
        stub.authorizeUpload(this, "PAYMENT_QR", "${str("channelType")}:${str("channelKey")}",
            extra = rec("activationMode" to (optStr("activationMode") ?: "IMMEDIATE")))
    }
    post("/api/v1/store/payment-qr-files/{fileKey}/confirm") {
        val file = stub.table("files")[param("fileKey")]?.takeIf { it["storeId"] == storeId && it["businessType"] == "PAYMENT_QR" }
            ?: throw StubError(409, "FILE_UPLOAD_NOT_FOUND", "文件尚未上传")
        if (file["status"] in setOf("ACTIVE", "VERIFIED")) return@post stub.filePayload(file)
        stub.filePayload(stub.confirmFile(file, body, if (file["activationMode"] == "CONFIGURATION_SAVE") "VERIFIED" else "ACTIVE"))
    }
    val identity = "/api/v1/store/employees/{id}/identity-files/{side}"
    post("$identity/upload-authorizations") {
        if (param("side") !in setOf("front", "back")) throw invalid("side")
        val employee = stub.table("employees")[param("id")]?.takeIf { it["storeId"] == storeId } ?: throw StubError(404, "EMPLOYEE_NOT_FOUND", "员工不存在")
        stub.authorizeUpload(this, "EMPLOYEE_IDENTITY", "${employee["id"]}:${param("side")}")
    }
    post("$identity/{fileKey}/confirm") {
        val employee = stub.table("employees")[param("id")]?.takeIf { it["storeId"] == storeId } ?: throw StubError(404, "EMPLOYEE_NOT_FOUND", "员工不存在")
        val file = stub.table("files")[param("fileKey")]?.takeIf { it["businessKey"] == "${employee["id"]}:${param("side")}" }
            ?: throw StubError(409, "FILE_UPLOAD_NOT_FOUND", "文件尚未上传")
        if (file["status"] != "ACTIVE") stub.confirmFile(file, body, "ACTIVE")
        @Suppress("UNCHECKED_CAST")
        val sides = employee.getOrPut("identity") { linkedMapOf<String, Any?>() } as MutableMap<String, Any?>
        sides[param("side")] = rec("fileKey" to file["fileKey"], "mimeType" to file["mimeType"], "fileSize" to file["uploadedSize"],
            "confirmedAt" to file["confirmedAt"], "objectKey" to file["objectKey"])
        stub.employeeState(storeId, null)
    }
    get("$identity/content") { stub.identityContent(this) }
    get("/api/v1/store/printer-logo") { stub.printerLogo(storeId, session.userId) }
    post("/api/v1/store/printer-logo/upload-authorizations") {
        expectIdentity()
        stub.authorizeUpload(this, "PRINTER_LOGO", "$storeId:${session.userId}", fileKey = str("clientRequestId"))
    }
    post("/api/v1/store/printer-logo/files/{fileKey}/confirm") { stub.evidence(storeId, param("fileKey"), "PRINTER_LOGO") }
    put("/api/v1/store/printer-logo") {
        expectIdentity()
        val current = stub.printerLogo(storeId, session.userId)
        if (long("expectedVersion") != current.num("version")) throw StubError(409, "VERSION_CONFLICT", "Logo 设置已被修改，请刷新")
        val fileKey = optStr("fileKey").orEmpty()
        val file = fileKey.takeIf { it.isNotEmpty() }?.let { key ->
            stub.table("files")[key]?.takeIf { it["businessType"] == "PRINTER_LOGO" && it["status"] in setOf("VERIFIED", "ACTIVE") }
                ?: throw StubError(409, "FILE_UPLOAD_NOT_FOUND", "Logo 尚未上传")
        }
        file?.set("status", "ACTIVE")
        rec("storeId" to storeId, "accountId" to session.userId, "source" to str("source"), "enabled" to (bool("enabled") ?: true),
            "widthMm" to long("widthMm"), "heightMm" to long("heightMm"), "aspectLocked" to (bool("aspectLocked") ?: true),
            "version" to current.num("version") + 1, "lastRequestId" to str("clientRequestId"), "fileKey" to fileKey,
            "objectHash" to (file?.get("objectHash") ?: ""), "fileSize" to (file?.get("uploadedSize") ?: 0L),
            "imageUrl" to (file?.let { stub.storage.publicUrl(it["objectKey"] as String) } ?: ""))
            .also { stub.table("printerLogos")["$storeId:${session.userId}"] = it }
    }
    post("/api/v1/store/operating-losses/evidence/upload-authorizations") {
        stub.authorizeUpload(this, "LOSS_EVIDENCE", str("lossRequestId"), fileKey = str("clientRequestId"))
    }
    post("/api/v1/store/operating-losses/evidence/{uploadId}/confirm") { stub.evidence(storeId, param("uploadId"), "LOSS_EVIDENCE") }
    get("/api/v1/store/operating-losses/evidence/{key}/preview") {
        val file = stub.table("files")[param("key")]?.takeIf { it["storeId"] == storeId && it["businessType"] == "LOSS_EVIDENCE" && it["objectHash"] != null }
            ?: throw StubError(404, "FILE_NOT_FOUND", "照片不存在")
        rec("url" to stub.storage.publicUrl(file["objectKey"] as String), "expiresIn" to 600)
    }
    post("/api/v1/store/service-points/evidence/upload-authorizations") {
        stub.authorizeUpload(this, "RECHARGE_EVIDENCE", storeId, fileKey = str("clientRequestId"))
    }
    post("/api/v1/store/service-points/evidence/{photoId}/confirm") { stub.evidence(storeId, param("photoId"), "RECHARGE_EVIDENCE") }
}

/** The original ID-card image: raw bytes with their type and length, no envelope. */
internal fun BackendStub.identityContent(call: StubCall): MockResponse {
    val employee = table("employees")[call.param("id")]?.takeIf { it["storeId"] == call.storeId }
        ?: throw StubError(404, "EMPLOYEE_NOT_FOUND", "员工不存在")
    val side = (employee["identity"] as Map<*, *>?)?.get(call.param("side")) as Map<*, *>? ?: throw StubError(404, "FILE_NOT_FOUND", "证件照片不存在")
    val (bytes, mime) = storage.bytes(side["objectKey"] as String) ?: throw StubError(404, "FILE_NOT_FOUND", "证件照片不存在")
    return MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(bytes))
}
