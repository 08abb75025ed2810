/*
 * Lets an admin write a news article with an optional photo and choose its category from a
 * spinner. onCreate shows a progress indicator and calls AdminRequests.getArticles with
 * NewsCategoriesCallback, while the spinner records the chosen position in selectedCategory. The
 * PhotoPicker callback fills photoPath and hasPhoto, and NewsButtonListener checks the form and
 * asks for confirmation before NewsSendTask runs. finish reports RESULT_OK to the caller only when
 * articleSent is true.
 */
package pl.elnobex.mkonferencja.admin

import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.Spinner
import app.admin.NewsCategoriesCallback
import app.photo.PhotoPicker
import app.sync.AdminRequests
import app.core.feature.sync.decodeScaledBitmap
import app.core.feature.sync.prepareVideo
import app.core.feature.sync.saveJpeg
import app.base.BaseActivity
import com.google.android.material.button.MaterialButton
import app.util.AppUtils
import org.json.JSONArray
import pl.mkonferencja.kikeevents.R

class AdminNewsActivity : BaseActivity() {
    /**
     * NewsButtonListener refuses to send while this is null.
     */
    var categories: JSONArray? = null
    var selectedCategory = 0
    var articleSent = false
    var photoPath: String? = null
    /**
     * Becomes true only after a picked image decodes and is re-saved, and onRecordVideo resets it
     * to false.
     */
    var hasPhoto = false
    val cameraHelper: PhotoPicker = PhotoPicker.createForActivity(this, "news_temp.jpeg", maxWidth = 1280, maxHeight = 768, callback = object : PhotoPicker.PickerCallback {
        override fun onProgress(progress: Double) {}

        override fun onImageReady(bitmap: Bitmap?, filePath: String) {
            photoPath = filePath
            // The preview is set even when decoding returns null, which clears the image view, but
            // the re-save and hasPhoto happen only for a non-null bitmap.
            decodeScaledBitmap(filePath, 1280).let { scaled: Bitmap? ->
                findViewById<ImageView>(R.id.imageViewNews)?.let {
                    it.setImageBitmap(scaled)
                }
                scaled?.let { bitmap: Bitmap ->
                    photoPath = filePath
                    saveJpeg(bitmap, filePath)
                    hasPhoto = true
                }
            }
        }

        override fun onVideoReady(bitmap: Bitmap?, filePathImage: String, filePathVideo: String) {
            prepareVideo(filePathImage, filePathVideo)
        }

        override fun onRecordVideo() {
            photoPath = null
            hasPhoto = false
            findViewById<ImageView>(R.id.imageViewNews)?.let {
                it.setImageResource(R.drawable.ic_camera_alt_black_24dp)
            }
        }

        override fun onStart() {}

        override fun onDismiss() {}

        override fun onComplete() {}
    })

    override fun finish() {
        // setResult has to run before super.finish because the result is handed back when the
        // activity finishes. Without articleSent, the caller gets whatever result was set earlier,
        // which by default is RESULT_CANCELED.
        if (articleSent) {
            setResult(RESULT_OK)
        }
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_news)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
        setTitle(R.string.drawer_news)
        findViewById<Spinner>(R.id.spinner)?.let {
            it.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Keeps the zero-based position of the chosen entry, and it stays 0 until the
                    // spinner reports a selection.
                    selectedCategory = position
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        showProgress(getString(R.string.in_progress))
        AdminRequests(this).getArticles(NewsCategoriesCallback(this))
        // Action 0 opens the photo options, and action 1 validates the form and sends it.
        findViewById<MaterialButton>(R.id.getPhotoBtn).setOnClickListener(
                NewsButtonListener(0, this)
        )
        AppUtils.tintButton(findViewById<MaterialButton>(R.id.buttonNewsSend), accentColor)
        findViewById<MaterialButton>(R.id.buttonNewsSend).setOnClickListener(
                NewsButtonListener(1, this)
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
