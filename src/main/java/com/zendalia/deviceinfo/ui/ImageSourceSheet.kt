/*
 * Asks where an image should come from, on the app's icon-choice bottom sheet: one option for the
 * camera and one for the album. Picking an option closes the sheet and reports the source; any
 * other way of closing it (cancel, back, a tap on the tinted area) reports onCancelled. dismiss
 * closes it without reporting anything.
 */
package com.zendalia.deviceinfo.ui

import android.app.Activity
import com.zendalia.deviceinfo.R

class ImageSourceSheet(
    private val activity: Activity,
    private val onSelected: (ImageSource) -> Unit,
    private val onCancelled: () -> Unit,
) {
    private val sheet = IconChoiceBottomSheet(activity, R.string.image_source_title, "image-source") {}.apply {
        setOnCancelListener { onCancelled() }
    }

    fun open() {
        val items = listOf(
            IconChoiceItem(ImageSource.CAMERA.name, activity.getString(R.string.image_source_camera), activity.getDrawable(R.drawable.ic_image_source_camera)),
            IconChoiceItem(ImageSource.ALBUM.name, activity.getString(R.string.image_source_album), activity.getDrawable(R.drawable.ic_image_source_album)),
        )
        sheet.showOptions(activity.getString(R.string.image_source_subtitle), items) { item ->
            sheet.dismiss()
            onSelected(ImageSource.valueOf(item.id))
        }
    }

    fun dismiss() {
        sheet.dismiss()
    }
}
