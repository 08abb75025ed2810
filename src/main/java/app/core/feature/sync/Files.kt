/*
 * Top-level functions that pass file, bitmap and video work on to the shared AppUtils helpers, so
 * Kotlin callers can use them without naming the object.
 */
package app.core.feature.sync

import android.graphics.Bitmap
import app.util.AppUtils

// Plain-function forms of the shared file helpers (app.util.AppHelpers).

fun decodeScaledBitmap(path: String?, width: Int): Bitmap? = AppUtils.decodeScaledBitmap(path, width)

fun saveJpeg(bitmap: Bitmap, path: String) = AppUtils.saveJpeg(bitmap, path)

fun prepareVideo(filePathImage: String, filePathVideo: String) = AppUtils.prepareVideo(filePathImage, filePathVideo)
