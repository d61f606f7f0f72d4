/*
 * Uploads an image from a content source to object storage as a multipart POST under a
 * server-issued authorization, and hashes a source's content. upload checks the size and builds a
 * form whose file part streams from the ContentResolver. It awaits OkHttp's asynchronous call
 * through a cancellable coroutine, then decodes the response and cross-checks it against the
 * request. Progress goes to the caller's callback or, when none is given, to an
 * ImageTransferProgress token.
 */
package com.zendalia.deviceinfo.data.network

import android.content.ContentResolver
import com.zendalia.deviceinfo.data.calculateQiniuEtag
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class QiniuUploadClient(
    private val contentResolver: ContentResolver?,
    private val client: OkHttpClient = createQiniuUploadHttpClient(),
) {
    /**
     * Unknown response fields are ignored, so only the fields of QiniuUploadPayload must decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Opens a fresh stream for each call and closes it after calculateQiniuEtag has read it.
     */
    fun sourceHash(source: ObjectUploadSource): String = source.openStream(contentResolver).use { input ->
        calculateQiniuEtag(input)
    }

    suspend fun upload(
        source: ObjectUploadSource,
        authorization: FileUploadAuthorizationPayload,
        fileNamePrefix: String = "image",
        onProgress: ((Int) -> Unit)? = null,
    ): QiniuUploadPayload = withContext(Dispatchers.IO) {
        // Size must be positive, at most 5,242,880 bytes and within the authorized limit; a
        // 6,000,000-byte or empty file fails here with IllegalArgumentException, before any
        // progress token exists.
        require(source.fileSize in 1..5L * 1024 * 1024 && source.fileSize <= authorization.maximumFileSizeBytes) {
            "上传图片不能超过5MB或服务端授权上限"
        }
        // A token is taken only when no callback is passed, so a caller's callback replaces the
        // shared progress display.
        val progressToken = if (onProgress == null) ImageTransferProgress.begin("图片上传中 0%") else null
        val reportProgress: (Int) -> Unit = { progress ->
            onProgress?.invoke(progress)
            progressToken?.let { token ->
                ImageTransferProgress.update(token, "图片上传中 $progress%")
            }
        }
        try {
            // The file name's extension comes from extensionForMimeType, which throws for
            // unsupported types inside this try, so the token is still ended.
            val form = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", authorization.uploadToken)
                .addFormDataPart("key", authorization.objectKey)
                .addFormDataPart("x:fileKey", authorization.fileKey)
                .addFormDataPart(
                    "file",
                    "$fileNamePrefix.${extensionForMimeType(source.mimeType)}",
                    UploadSourceRequestBody(
                        resolver = contentResolver,
                        source = source,
                        progress = reportProgress,
                    ),
                )
                .build()
            val request = Request.Builder()
                .url(authorization.uploadUrl)
                .header("Accept", "application/json")
                .post(form)
                .build()
            val (statusCode, body) = uploadResponse(request)
            if (statusCode !in 200..299) {
                throw ObjectUploadException("七牛上传失败（$statusCode）", statusCode = statusCode)
            }
            val payload = try {
                json.decodeFromString<QiniuUploadPayload>(body)
            } catch (error: SerializationException) {
                throw ObjectUploadException("七牛上传响应格式不正确", error)
            }
            // A 2xx status is not enough: a mismatched key, fileKey, size or MIME type, or a blank
            // hash, rejects the result.
            if (
                payload.fileKey != authorization.fileKey ||
                payload.key != authorization.objectKey ||
                payload.hash.isBlank() ||
                payload.fileSize != source.fileSize ||
                payload.mimeType != source.mimeType
            ) {
                throw ObjectUploadException("七牛上传结果与申请信息不一致")
            }
            payload
        } catch (error: ObjectUploadException) {
            // Upload errors pass through unchanged, ahead of the branch that wraps other I/O
            // failures.
            throw error
        } catch (error: IOException) {
            throw ObjectUploadException("无法连接文件存储服务", error)
        } finally {
            // Runs after success and every failure, passing the token even when it is null.
            ImageTransferProgress.end(progressToken)
        }
    }

    private suspend fun uploadResponse(request: Request): Pair<Int, String> = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // Cancelling the coroutine cancels the HTTP call.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                // isActive is checked so a callback arriving after cancellation leaves the
                // continuation alone.
                if (continuation.isActive) continuation.resumeWithException(error)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // The body is read on OkHttp's callback thread and the response is closed by
                    // use; a read error resumes the coroutine with that exception.
                    val result = response.use { nonNullResponse ->
                        nonNullResponse.code to nonNullResponse.body!!.string()
                    }
                    if (continuation.isActive) continuation.resume(result)
                } catch (error: Exception) {
                    if (continuation.isActive) continuation.resumeWithException(error)
                }
            }
        })
    }
}

/**
 * The 120-second call timeout bounds the whole upload, while the 90-second write timeout applies
 * to each write of the streamed file.
 */
private fun createQiniuUploadHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .writeTimeout(90, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .callTimeout(120, TimeUnit.SECONDS)
    .build()

private fun extensionForMimeType(mimeType: String): String = when (mimeType) {
    "image/jpeg", "image/jpg" -> "jpg"
    "image/png" -> "png"
    "image/webp" -> "webp"
    "image/bmp", "image/x-bmp", "image/x-ms-bmp" -> "bmp"
    "image/gif" -> "gif"
    else -> throw ObjectUploadException("不支持的图片格式")
}

// A photo held in memory is staged in a temporary file for the upload.
internal suspend fun uploadImageBytes(
    authorization: FileUploadAuthorizationPayload,
    bytes: ByteArray,
    fileNamePrefix: String,
): QiniuUploadPayload = withContext(Dispatchers.IO) {
    val file = File.createTempFile("upload", ".png")
    file.writeBytes(bytes)
    ObjectUploadSource.temporary(file, "image/png").use { source ->
        QiniuUploadClient(null).upload(source, authorization, fileNamePrefix)
    }
}
