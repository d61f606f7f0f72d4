/*
 * Where an image is taken from: the camera or the album.
 */
package com.zendalia.deviceinfo.ui

enum class ImageSource {
    CAMERA,
    ALBUM,
}
