/*
 * Lets an activity ask for one image URI at a time, from the document picker or the camera, and
 * hands it (or null) to a single callback. requestImage stores the callback and opens an
 * ImageSourceSheet, and the chosen source launches an activity for result. The host must forward
 * its activity results to handleActivityResult, which routes them by request code and ends in
 * complete. captureUri holds the camera output target between launch and result. clear() drops the
 * callback and discards any capture still pending.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.zendalia.deviceinfo.ui.ImageSource
import com.zendalia.deviceinfo.ui.ImageSourceSheet

internal class MainImagePickerController(
  private val activity: Activity
) {
  /**
   * Set only while the sheet is open. Both sheet callbacks and clear() null it.
   */
  private var sourceSheet: ImageSourceSheet? = null

  /**
   * Non-null means a request is outstanding. complete() nulls it before invoking, so each callback
   * runs at most once.
   */
  private var pendingResult: ((Uri?) -> Unit)? = null

  /**
   * The camera result is read from this field, not from the result Intent, so it must survive
   * until handleActivityResult.
   */
  private var captureUri: Uri? = null

  init {
    // Calls clearSession on construction, as clear() does on teardown.
    CameraCaptureFiles.clearSession(activity)
  }

  fun requestImage(onResult: (Uri?) -> Unit) {
    // A call made while another is pending, or on a finishing or destroyed activity, returns
    // without ever invoking its callback.
    if (pendingResult != null || activity.isFinishing || activity.isDestroyed) return
    pendingResult = onResult
    activity.currentFocus?.let { focus ->
      val input = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      input.hideSoftInputFromWindow(focus.windowToken, 0)
      focus.clearFocus()
    }
    sourceSheet = ImageSourceSheet(
      activity = activity,
      onSelected = { source ->
        sourceSheet = null
        when (source) {
          ImageSource.CAMERA -> openCamera()
          ImageSource.ALBUM -> openAlbum()
        }
      },
      onCancelled = {
        sourceSheet = null
        complete(null)
      }
    ).also { it.open() }
  }

  fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    when (requestCode) {
      IMAGE_PICK_REQUEST_CODE -> {
        // A cancelled pick gives null, because the data is only read when the result is RESULT_OK.
        val uri = data?.data.takeIf { resultCode == Activity.RESULT_OK }
        if (uri != null) retainImagePermission(uri)
        complete(uri)
        return true
      }
      CAMERA_REQUEST_CODE -> {
        // The field is cleared before any branch, so a repeated result finds null and cannot reuse
        // the URI. The camera grant is revoked in every outcome.
        val uri = captureUri
        captureUri = null
        uri?.let(::revokeCameraPermission)
        if (resultCode == Activity.RESULT_OK && uri != null && CameraCaptureFiles.isReadable(uri)) {
          complete(uri)
        } else {
          uri?.let(CameraCaptureFiles::release)
          // The capture file is released in both cases. An OK result with no readable image shows
          // a toast, while a cancel completes quietly with null.
          if (resultCode == Activity.RESULT_OK) fail(R.string.image_source_camera_empty) else complete(null)
        }
        return true
      }
    }
    // Unknown request codes return false so the host can handle them itself.
    return false
  }

  fun clear() {
    pendingResult = null
    sourceSheet?.dismiss()
    sourceSheet = null
    discardCapture()
    CameraCaptureFiles.clearSession(activity)
  }

  private fun openAlbum() {
    try {
      activity.startActivityForResult(
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
          addCategory(Intent.CATEGORY_OPENABLE)
          setType("image/*")
          // FLAG_GRANT_PERSISTABLE_URI_PERMISSION lets retainImagePermission keep read access
          // after this result.
          addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        },
        IMAGE_PICK_REQUEST_CODE
      )
    } catch (_: Exception) {
      fail(R.string.image_source_album_unavailable)
    }
  }

  private fun openCamera() {
    val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    // With no activity to handle the capture intent, the request ends through fail instead of
    // launching.
    if (capture.resolveActivity(activity.packageManager) == null) {
      fail(R.string.image_source_camera_unavailable)
      return
    }
    try {
      val uri = CameraCaptureFiles.create(activity)
      captureUri = uri
      capture.putExtra(MediaStore.EXTRA_OUTPUT, uri)
      // Putting the output URI in clipData lets the read and write grant flags apply to it.
      capture.clipData = ClipData.newRawUri("camera-output", uri)
      capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
      activity.startActivityForResult(capture, CAMERA_REQUEST_CODE)
    } catch (_: Exception) {
      // If launching throws, the file just created is released and its grant revoked.
      discardCapture()
      fail(R.string.image_source_camera_failed)
    }
  }

  private fun complete(uri: Uri?) {
    // The field is cleared before the call, so the callback can start a new requestImage.
    val callback = pendingResult
    pendingResult = null
    callback?.invoke(uri)
  }

  private fun fail(messageRes: Int) {
    Toast.makeText(activity, messageRes, Toast.LENGTH_LONG).show()
    // Errors still complete with null, so the caller is never left waiting.
    complete(null)
  }

  private fun discardCapture() {
    captureUri?.let { uri ->
      revokeCameraPermission(uri)
      CameraCaptureFiles.release(uri)
    }
    captureUri = null
  }

  private fun revokeCameraPermission(uri: Uri) {
    activity.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
  }

  private fun retainImagePermission(uri: Uri) {
    try {
      activity.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } catch (_: SecurityException) {
      // Persisting the grant is best effort.
    }
  }

  private companion object {
    /**
     * The two codes must differ because handleActivityResult branches on them.
     */
    const val IMAGE_PICK_REQUEST_CODE = 0x1006
    const val CAMERA_REQUEST_CODE = 0x1008
  }
}
