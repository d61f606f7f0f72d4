/*
 * Draws a 1080x1920 invitation poster and saves it as a PNG in the cache. A layout JSON in assets
 * is parsed once into templates. render() checks the code and URL, removes day-old posters, then
 * draws the template background, a QR code of the URL and the code text. Leaving out the template
 * argument picks a random template, which forces that parse.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import kotlin.math.floor
import org.json.JSONObject

class InvitationPosterRenderer(private val context: Context) {
    /**
     * Parsed on first access. A missing key, a size mismatch or an unexpected id order throws at
     * that access.
     */
    val templates: List<InvitationPosterTemplate> by lazy {
        val root = context.assets.open("invitation/layouts.json").bufferedReader().use {
            JSONObject(it.readText())
        }
        // Template coordinates are absolute pixels, so the layout must describe the same canvas
        // size the renderer draws.
        check(root.getInt("width") == WIDTH && root.getInt("height") == HEIGHT)
        val declared = root.getJSONArray("templates")
        (0 until declared.length()).map {
            val value = declared.getJSONObject(it)
            val code = value.getJSONObject("code")
            InvitationPosterTemplate(
                value.getInt("id"),
                value.getString("asset"),
                rectangle(value.getJSONObject("qr")),
                rectangle(code),
                code.getDouble("fontSize").toFloat(),
                Color.parseColor(code.getString("color")),
                code.getString("align") == "center",
                code.getDouble("rotation").toFloat(),
                code.getDouble("rotationCenterX").toFloat(),
                code.getDouble("rotationCenterY").toFloat()
            )
        }.also { check(it.map(InvitationPosterTemplate::id) == listOf(9, 6, 4, 1)) }
    }

    fun render(
        code: String,
        url: String,
        template: InvitationPosterTemplate = templates.random()
    ): File {
        // matches() tests the whole string: a lowercase v then 3 to 30 digits, so v12 and v123x
        // both fail.
        if (!Regex("v[0-9]{3,30}").matches(code)) {
            throw IllegalArgumentException("邀请码无效，请重新获取")
        }
        // Accept only credential-free HTTP(S) URLs with a host.
        val parsedUrl = URI(url)
        // The scheme comparison is case-sensitive, so HTTPS is rejected, and URI() throws earlier
        // on malformed syntax.
        require(
            parsedUrl.scheme in setOf("https", "http") &&
                !parsedUrl.host.isNullOrBlank() &&
                parsedUrl.rawUserInfo == null
        )
        val cache = File(context.cacheDir, "invitation-share")
        // mkdirs() returns false when the folder already exists, hence the isDirectory fallback.
        check(cache.mkdirs() || cache.isDirectory)
        // Drop posters older than one day.
        val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
        cache.listFiles().orEmpty().forEach { file ->
            if (file.isFile && file.lastModified() < cutoff) file.delete()
        }
        val bitmap = context.assets.open("invitation/${template.asset}.png").use {
            BitmapFactory.decodeStream(it) ?: throw IllegalArgumentException("分享模板无法读取")
        }
        // The background is drawn unscaled at the origin, so its size must match the output
        // exactly.
        check(bitmap.width == WIDTH && bitmap.height == HEIGHT)
        val output = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        // The file is created before drawing so the catch block can delete it if any later step
        // throws.
        val path = File.createTempFile("invitation-${template.id}-", ".png", cache)
        return try {
            val canvas = Canvas(output)
            canvas.drawBitmap(bitmap, 0f, 0f, null)
            drawQR(canvas, url, template.qr)
            drawCode(canvas, code, template)
            FileOutputStream(path).use {
                check(output.compress(Bitmap.CompressFormat.PNG, 100, it))
            }
            // An empty result or one over 5 MiB counts as a failure and goes through the cleanup
            // below.
            check(path.length() in 1..(5L * 1024L * 1024L)) { "分享图片生成失败，请重试" }
            path
        } catch (failure: Exception) {
            // Remove a partially written poster.
            path.delete()
            throw failure
        } finally {
            // Both bitmaps are recycled on success and on failure, and only the file on disk is
            // returned.
            bitmap.recycle()
            output.recycle()
        }
    }

    private fun drawQR(canvas: Canvas, downloadUrl: String, region: RectF) {
        // A 1x1 request makes ZXing return the matrix at its natural size, one cell per module
        // plus the 4-module quiet zone, so scaling happens here.
        val matrix = QRCodeWriter().encode(
            downloadUrl,
            BarcodeFormat.QR_CODE,
            1,
            1,
            mapOf(
                EncodeHintType.MARGIN to 4,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.CHARACTER_SET to "UTF-8"
            )
        )
        // A whole-pixel module keeps edges sharp: a 300-pixel region and a 29-cell matrix give
        // floor(300/29)=10, a 290-pixel code centred with 5 spare pixels per side.
        val module = floor(minOf(region.width(), region.height()) / matrix.width).toInt()
        if (module <= 0) throw IllegalStateException("下载网址过长，无法生成二维码")
        val left = floor(region.centerX() - matrix.width * module / 2f)
        val top = floor(region.centerY() - matrix.height * module / 2f)
        val paint = Paint()
        paint.color = Color.WHITE
        canvas.drawRect(region, paint)
        paint.color = Color.BLACK
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix.get(x, y)) {
                    canvas.drawRect(
                        left + x * module, top + y * module,
                        left + (x + 1) * module, top + (y + 1) * module, paint
                    )
                }
            }
        }
    }

    private fun drawCode(canvas: Canvas, code: String, template: InvitationPosterTemplate) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = template.color
        paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
        paint.textSize = template.fontSize
        paint.textAlign = if (template.centered) Paint.Align.CENTER else Paint.Align.LEFT
        // This only shrinks the text: a 400-pixel box and 500-pixel measured text scale the size
        // by 0.8.
        paint.textSize *= minOf(1f, template.code.width() / paint.measureText(code))
        val metrics = paint.fontMetrics
        // Ascent is negative, so with ascent -40 and descent 10 the baseline sits 15 pixels below
        // the box centre, which centres the glyphs vertically.
        val baseline = template.code.centerY() - (metrics.ascent + metrics.descent) / 2f
        canvas.save()
        // save() and restore() keep the rotation about the template pivot from reaching later
        // drawing.
        canvas.rotate(template.rotation, template.pivotX, template.pivotY)
        val x = if (template.centered) template.code.centerX() else template.code.left
        canvas.drawText(code, x, baseline, paint)
        canvas.restore()
    }

    private fun rectangle(value: JSONObject): RectF {
        val left = value.getDouble("x").toFloat()
        val top = value.getDouble("y").toFloat()
        return RectF(
            left,
            top,
            left + value.getDouble("width").toFloat(),
            top + value.getDouble("height").toFloat()
        )
    }

    companion object {
        const val WIDTH = 1080
        const val HEIGHT = 1920
    }
}
