/*
 * Lets an admin add photos to a gallery album, either one photo taken or chosen through
 * PhotoPicker or several images picked at once from the system picker. The picker callback stores
 * the chosen file in photoPath, rescales and re-saves it, shows a preview and enables the
 * single-send button, and choosing to record video clears that state again. The three buttons
 * route through GalleryButtonListener, and the multi-pick result comes back through
 * pickerLauncher, which onCreate must register before any click can launch it.
 */
package pl.elnobex.mkonferencja.admin

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import app.admin.albumsLoadCoroutine
import app.admin.GalleryClipUploadAction
import app.model.Content
import app.photo.PhotoPicker
import app.core.feature.sync.decodeScaledBitmap
import app.core.feature.sync.prepareVideo
import app.core.feature.sync.saveJpeg
import app.base.BaseActivity
import com.google.android.material.button.MaterialButton
import app.util.AppUtils
import kotlinx.coroutines.launch
import pl.mkonferencja.kikeevents.R

class AdminGalleryActivity : BaseActivity() {
    var galleryType = 0
    /**
     * Holds -1 when the starting intent carries no "albumId" extra, and 0 until onCreate reads it.
     */
    var albumId = 0
    var photoPath: String? = null
    var pendingCount = 0
    var photoAdapter: Content? = null
    var pickerLauncher: ActivityResultLauncher<Intent>? = null
    val cameraHelper: PhotoPicker = PhotoPicker.createForActivity(this, "photo_temp.jpeg", callback = object : PhotoPicker.PickerCallback {
            override fun onProgress(progress: Double) {}

            override fun onImageReady(bitmap: Bitmap?, filePath: String) {
                findViewById<MaterialButton>(R.id.buttonGallerySend)?.let { it.isEnabled = true }
                photoPath = filePath
                // The image is decoded with a 1280 limit and written back over the same path, so
                // photoPath then refers to the scaled copy; if decoding yields null, the file and
                // the old preview stay as they were.
                decodeScaledBitmap(filePath, 1280)?.let { scaled ->
                    saveJpeg(scaled, filePath)
                    findViewById<ImageView>(R.id.imageViewLogoSmall)?.setImageBitmap(scaled)
                }
            }

            override fun onVideoReady(bitmap: Bitmap?, filePathImage: String, filePathVideo: String) {
                prepareVideo(filePathImage, filePathVideo)
            }

            // Resets the single-photo state so the send button cannot fire with a path left over
            // from an earlier image.
            override fun onRecordVideo() {
                photoPath = null
                findViewById<ImageView>(R.id.imageViewLogoSmall)?.let {
                    it.setImageResource(R.drawable.ic_camera_alt_black_24dp)
                }
                findViewById<MaterialButton>(R.id.buttonGallerySend)?.let { it.isEnabled = false }
            }

            override fun onStart() {}

            override fun onDismiss() {}

            override fun onComplete() {}
        })

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_gallery)
        // Registered during onCreate because activity result launchers must be registered before
        // the activity is started. Only a RESULT_OK result that carries clipData, as a
        // multi-select does, leads to the confirmation dialog, whose yes action is
        // GalleryClipUploadAction.
        pickerLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                if (result.data?.clipData != null) {
                    result.data?.clipData.let {
                        AppUtils.showDialog(this@AdminGalleryActivity, null, getString(R.string.admin_send_photos), getString(R.string.no), getString(R.string.yes), null, GalleryClipUploadAction(this@AdminGalleryActivity, it), null, null, null, false)
                    }
                }
            }
        }
        galleryType = intent.getIntExtra("type", 0)
        albumId = intent.getIntExtra("albumId", -1)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
        setTitle(R.string.drawer_gallery)
        AppUtils.tintButton(findViewById<MaterialButton>(R.id.buttonGallerySend), accentColor)
        AppUtils.tintButton(findViewById<MaterialButton>(R.id.buttonGallerySendAll), primaryColor)
        // Action codes 0, 1 and 2 send the send, send-all and get-photo clicks to sendPhotos,
        // pickFromGallery and captureFromCamera in GalleryButtonListener.
        findViewById<MaterialButton>(R.id.buttonGallerySend)
                .setOnClickListener(GalleryButtonListener(0, this))
        findViewById<MaterialButton>(R.id.buttonGallerySendAll)
                .setOnClickListener(GalleryButtonListener(1, this))
        findViewById<Button>(R.id.buttonGetPhoto)
                .setOnClickListener(GalleryButtonListener(2, this))
        // Runs in lifecycleScope, so the coroutine is cancelled when the activity is destroyed.
        lifecycleScope.launch { albumsLoadCoroutine() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow closes the screen through finish, so the custom exit animation plays here
        // too.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
