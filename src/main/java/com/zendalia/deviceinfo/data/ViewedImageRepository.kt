/*
 * Loads, checks, caches and decodes images, keying every disk cache entry to the stored session as
 * "userId:activeStoreId". Remote images pass through the disk cache and downloader, with a shared
 * two-permit semaphore limiting concurrent fetches. Payment QR images go through a separate
 * PaymentQrCache and are remembered in memory so that later load calls route to it. Each write
 * captures the cache generation token first and re-checks token and session afterwards, so a
 * clearCache or session switch in between makes the result count as failed. File, content and
 * resource URIs are read directly and never cached.
 */
package com.zendalia.deviceinfo.data

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log

import com.zendalia.deviceinfo.data.local.SessionBootstrapDao
import com.zendalia.deviceinfo.data.network.BoundedRemoteFileDownloader
import com.zendalia.deviceinfo.data.network.ObjectUploadSource
import com.zendalia.deviceinfo.ui.ViewedImageMemory

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class ViewedImageRepository(
    private val cache: ViewedImageDiskCache,
    private val bootstrap: SessionBootstrapDao,
    private val resolver: ContentResolver,
    private val downloader: BoundedRemoteFileDownloader = BoundedRemoteFileDownloader(),
    private val legacyCacheRoots: List<File> = emptyList()
) : PaymentQrResources {
    /**
     * Keyed "scope:identity"; filled only after a successful preparePaymentQr so load() can
     * recognise QR urls, and emptied by clearCache.
     */
    private val qrImages = ConcurrentHashMap<String, PaymentQrImage>()
    /**
     * Shared by every download and cache-fill path, so at most two run at once.
     */
    private val imagePermits = Semaphore(2)
    /**
     * decodedMime is passed as the content check; it yields null for bytes that fail to decode.
     */
    private val qrCache = PaymentQrCache(cache, downloader::download, ::decodedMime)
    /**
     * Set to the new generation token after clearCache so observers can refresh.
     */
    override val cacheChanges = MutableStateFlow(0L)

    override suspend fun preparePaymentQr(accountId: String, storeId: String, image: PaymentQrImage): Boolean = withContext(Dispatchers.IO) {
        val scope = "$accountId:$storeId"
        // Captured before the session check so that a clear at any later point fails the final
        // token comparison.
        val generation = cache.generationToken()
        if (currentScope() != scope) return@withContext false
        // Success needs prepare to succeed and the session and generation to be unchanged
        // afterwards; only then is the image remembered for load().
        val ready = imagePermits.withPermit {
            qrCache.prepare(scope, image, generation)
        }
        (ready && currentScope() == scope && cache.generationToken() == generation)
            .also { if (it) qrImages["$scope:${viewedImageIdentity(image.url)}"] = image }
    }

    /**
     * Only inspects the QR cache and never downloads.
     */
    override suspend fun paymentQrReady(accountId: String, storeId: String, image: PaymentQrImage): Boolean = withContext(Dispatchers.IO) {
        val scope = "$accountId:$storeId"
        val generation = cache.generationToken()
        // The session is checked again in case it changed while the cache was inspected.
        currentScope() == scope &&
            qrCache.ready(scope, image) &&
            generation == cache.generationToken() &&
            currentScope() == scope
    }

    /**
     * Returns null on a session mismatch or when the QR bytes were never prepared; it does not
     * prepare them.
     */
    suspend fun loadPaymentQr(accountId: String, storeId: String, image: PaymentQrImage): Bitmap? = withContext(Dispatchers.IO) {
        val scope = "$accountId:$storeId"
        if (currentScope() != scope) return@withContext null
        qrCache.bytes(scope, image)?.let(::decode)
    }

    /**
     * Null when no session is stored, which never equals a scope string, so every scope comparison
     * then fails.
     */
    private suspend fun currentScope(): String? =
        bootstrap.load()?.let { "${it.userId}:${it.activeStoreId}" }

    private fun decodedMime(bytes: ByteArray): String? {
        if (!validImage(bytes)) return null
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        // recycle returns Unit, so this returns null only when the full decode fails; the test
        // bitmap is freed at once.
        decode(bytes)?.recycle() ?: return null
        return options.outMimeType
    }

    /**
     * Unlike load, failures throw instead of returning null.
     */
    suspend fun loadAuthenticated(identityKey: String, download: suspend () -> ByteArray): Bitmap = withContext(Dispatchers.IO) {
        val scope = bootstrap.load()?.let { "${it.userId}:${it.activeStoreId}" }
            ?: throw IllegalStateException("请先登录")
        val generation = cache.generationToken()
        // The cache is read again inside the permit so a caller that waited behind an identical
        // download reuses its result; downloaded bytes must be 1 byte to 15 MiB and have valid
        // bounds.
        val verified = cache.cached(scope, identityKey) ?: imagePermits.withPermit {
            cache.cached(scope, identityKey) ?: download().also { bytes ->
                require(bytes.size in 1..15 * 1024 * 1024 && validImage(bytes)) { "图片无法显示" }
            }.let { bytes -> cache.load(scope, identityKey, generation) { bytes } }
        }
        // cache.load may return null, for example after the generation changed.
        checkNotNull(verified) { "图片无法显示" }
        checkNotNull(decode(verified)) { "图片无法显示" }
    }

    /**
     * Oversized sources are skipped by their declared size, and the import result is discarded.
     */
    suspend fun importUpload(uri: String, source: ObjectUploadSource): Unit = withContext(Dispatchers.IO) {
        if (source.fileSize > MAX_BYTES) return@withContext
        source.openStream(resolver).use { input ->
            importViewed(uri, input.readBytes())
        }
    }

    suspend fun importViewed(
        uri: String,
        bytes: ByteArray,
        expectedAccountId: String? = null,
        expectedStoreId: String? = null
    ): Boolean = withContext(Dispatchers.IO) {
        // A null expected id matches any session; a mismatch returns false before anything is
        // written.
        val scope = bootstrap.load()?.let { session ->
            if (
                (expectedAccountId != null && session.userId != expectedAccountId) ||
                (expectedStoreId != null && session.activeStoreId != expectedStoreId)
            ) {
                return@withContext false
            }
            "${session.userId}:${session.activeStoreId}"
        } ?: return@withContext false
        // Rejects uris not starting with "http", bytes over 8 MiB, and content whose bounds fail
        // validImage.
        if (
            !uri.startsWith("http") ||
            bytes.size > MAX_BYTES ||
            !validImage(bytes)
        ) return@withContext false
        val generation = cache.generationToken()
        val identity = viewedImageIdentity(uri)
        cache.load(scope, identity, generation) { bytes }
        // True only if the entry exists under the same session and generation that were seen
        // before the write.
        currentScope() == scope && cache.generationToken() == generation && cache.contains(scope, identity)
    }

    suspend fun load(uri: String): Bitmap? = withContext(Dispatchers.IO) {
        try {
            val bytes = if (uri.startsWith("https://") || uri.startsWith("http://")) {
                val scope = bootstrap.load()?.let { "${it.userId}:${it.activeStoreId}" }
                    ?: return@withContext null
                val identityKey = viewedImageIdentity(uri)
                // A url prepared as a payment QR in this scope is served from the QR cache instead
                // of the general cache.
                val qr = qrImages["$scope:$identityKey"]
                if (qr != null) {
                    val generation = cache.generationToken()
                    imagePermits.withPermit {
                        qrCache.prepare(scope, qr, generation)
                    }
                    // A clear or session switch during prepare drops the result.
                    if (currentScope() != scope || cache.generationToken() != generation) {
                        return@withContext null
                    }
                    qrCache.bytes(scope, qr)
                } else {
                    cache.cached(scope, identityKey) ?: imagePermits.withPermit {
                    cache.load(scope, identityKey) {
                        cache.cached(scope, uri)?.let { return@load it }
                        downloader.download(uri.substringBefore('#'), MAX_BYTES)?.takeIf(::validImage)
                    }
                }
                }
            } else {
                readLocal(uri)
            }
            bytes?.let(::decode)
        } catch (cause: CancellationException) {
            throw cause
        } catch (error: Exception) {
            // Logs only the exception class name, never the uri.
            Log.w("ViewedImage", "Image unavailable: ${error.javaClass.simpleName}")
            null
        }
    }

    /**
     * Looks under both the identity key and the raw uri, matching the two keys load can read.
     */
    fun contains(accountId: String, storeId: String, uri: String): Boolean =
        cache.contains("$accountId:$storeId", viewedImageIdentity(uri)) ||
            cache.contains("$accountId:$storeId", uri)

    suspend fun cacheSizeBytes(): Long = withContext(Dispatchers.IO) {
        // Legacy files count toward the size until clearCache deletes them.
        cache.sizeBytes() + legacyImageFiles().sumOf(File::length)
    }

    suspend fun clearCache() = withContext(Dispatchers.IO) {
        // In-memory images are cleared on the main thread before the disk cache.
        withContext(Dispatchers.Main.immediate) {
            ViewedImageMemory.clear()
        }
        cache.clear()
        qrImages.clear()
        cacheChanges.value = cache.generationToken()
        // A failed delete throws only if the file still exists afterwards.
        legacyImageFiles().forEach { file ->
            if (!file.delete() && file.exists()) {
                throw IllegalStateException("图片缓存清理失败")
            }
        }
    }

    private fun legacyImageFiles(): List<File> =
        legacyCacheRoots.flatMap { root ->
            val canonicalRoot = root.canonicalPath
            // The trailing separator keeps "/c/img" from matching files under "/c/img2".
            val rootPrefix = "$canonicalRoot${File.separator}"
            if (!root.isDirectory) return@flatMap emptyList()
            // Files ending in ".part" are neither counted nor deleted.
            root.walkTopDown()
                // Only descend into directories that still resolve inside the root.
                .onEnter { directory ->
                    directory.canonicalPath == root.canonicalPath ||
                        directory.canonicalPath.startsWith(rootPrefix)
                }
                .filter { file ->
                    file.isFile &&
                        file.canonicalPath.startsWith(rootPrefix) &&
                        !file.name.endsWith(".part")
                }
                .toList()
        }

    private fun readLocal(uri: String): ByteArray? {
        if (!uri.startsWith("file://") && !uri.startsWith("content://") &&
            !uri.startsWith("android.resource://")
        ) return null
        val input = resolver.openInputStream(Uri.parse(uri)) ?: return null
        return input.use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                // Throws once the total would pass 25 MiB; load catches it and returns null.
                require(output.size() + read <= MAXIMUM_LOCAL_SOURCE_BYTES)
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
    }

    private fun validImage(bytes: ByteArray): Boolean {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Undecodable bytes leave outWidth and outHeight non-positive, so they fail.
        return bounds.outWidth in 1..32768 && bounds.outHeight in 1..32768
    }

    private fun decode(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // For 5000x3000: 5000 > 2048 gives 2, 2500 > 2048 gives 4, 1250 stops, so the bitmap
        // decodes near 1250x750.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
        return BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample }
        )
    }

    private companion object {
        /**
         * Local sources may reach 25 MiB; remote and imported bytes are capped at 8 MiB.
         */
        const val MAXIMUM_LOCAL_SOURCE_BYTES = 25L * 1024L * 1024L
        const val MAX_BYTES = 8L * 1024L * 1024L
    }
}
