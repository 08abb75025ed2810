/*
 * Receives photo picker results for the chat screen and keeps the fragment's attachment and its
 * preview image in step. An image result is scaled, written back to its own path as JPEG and
 * stored as the attachment, while recording a video clears both the attachment and the preview.
 */
package app.ui.screens

import android.view.View
import android.graphics.Bitmap
import android.widget.ImageView
import app.photo.PhotoPicker.PickerCallback
import app.sync.AppUtils
import pl.mkonferencja.kikeevents.R

class ChatAttachmentCallback(private val fragment: ChatFragment) : PickerCallback {
    override fun onDismiss() {}

    override fun onRecordVideo() {
        fragment.attachmentPath = null
        (fragment.view?.findViewById<View>(R.id.imageViewChatAttachment) as ImageView?)?.setImageDrawable(null)
    }

    override fun onProgress(progress: Double) {}

    override fun onImageReady(thumbnail: Bitmap?, filePath: String) {
        // Decoded with 1280 as the size argument; if decoding gives null, the current attachment
        // and preview stay unchanged.
        val bitmap = AppUtils.decodeScaledBitmap(filePath, 1280) ?: return
        AppUtils.saveJpeg(bitmap, filePath)
        fragment.attachmentPath = filePath
        (fragment.view?.findViewById<View>(R.id.imageViewChatAttachment) as ImageView?)?.setImageBitmap(bitmap)
    }

    override fun onVideoReady(thumbnail: Bitmap?, filePathImage: String, filePathVideo: String) {
        AppUtils.requireValidPaths(filePathImage, filePathVideo)
    }

    override fun onComplete() {}

    override fun onStart() {}
}
