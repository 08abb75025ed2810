/*
 * Receives photo-picker events for PhotoBoothFragment and ignores most of them. Starting a video
 * recording clears the preview image. A finished image is saved by SavePhotoCoroutine in the
 * fragment's lifecycle scope, which is cancelled with the fragment. A finished video only has its
 * paths checked.
 */
package app.ui.screens

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import app.photo.PhotoPicker
import app.sync.AppUtils
import kotlinx.coroutines.launch
import pl.mkonferencja.kikeevents.R

internal class MediaShareCallback(private val host: PhotoBoothFragment) : PhotoPicker.PickerCallback {
    override fun onStart() {}
    override fun onProgress(progress: Double) {}
    override fun onComplete() {}
    override fun onDismiss() {}
    override fun onRecordVideo() {
        host.getCachedView(R.id.imageView)?.let { (it as ImageView).setImageDrawable(null) }
    }
    override fun onImageReady(bitmap: Bitmap?, filePath: String) {
        host.lifecycleScope.launch(block = SavePhotoCoroutine(host, filePath))
    }
    override fun onVideoReady(bitmap: Bitmap?, filePathImage: String, filePathVideo: String) {
        AppUtils.requireValidPaths(filePathImage, filePathVideo)
    }
}
