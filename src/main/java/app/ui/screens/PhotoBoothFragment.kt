/*
 * Runs the photo booth screen: a photo card, a new-photo button, and save and share buttons. On
 * view creation it builds the PhotoPicker, registers the save launcher, starts a Glide load of the
 * configured booth image and calls loadLastPhoto. loadLastPhoto decodes the saved JPEG off the
 * main thread and either shows it or passes a blank bitmap to SetWatermarkCoroutine. Clicks reach
 * the permission check or saveOrSharePhoto through ClickListener by index. Views are looked up
 * through a cache that is emptied on pause and when the view is destroyed.
 */
package app.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import app.base.BaseFragment
import app.photo.PhotoPicker
import app.util.AppUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp

class PhotoBoothFragment : BaseFragment() {
    /**
     * Set in onViewCreated. saveOrSharePhoto launches through it, and its result callback writes
     * photoBitmap to the chosen document.
     */
    private var saveLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Filled by loadLastPhoto from the temp JPEG; decodeFile gives null when it can't decode. Save
     * and share are skipped while this is null.
     */
    internal var photoBitmap: Bitmap? = null
    /**
     * Receives the booth image that Glide loads in onViewCreated.
     */
    internal var pendingBitmap: Bitmap? = null

    /**
     * Views keyed by resource id. The map is created on the first getCachedView call and never
     * stores null entries.
     */
    private var viewCache: HashMap<Int, View>? = null

    /**
     * index picks the action: 0 and 1 check camera permission through the PhotoPicker, 2 saves and
     * 3 shares. Any other value throws.
     */
    class ClickListener(
        private val index: Int,
        private val fragment: PhotoBoothFragment
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            when (index) {
                Companion.DEFAULT_INDEX, 1 -> fragment.viewModel.checkCameraPermission()
                2 -> saveOrSharePhoto(fragment, true)
                3 -> saveOrSharePhoto(fragment, false)
                else -> throw NullPointerException()
            }
        }
    }

    companion object {
        /**
         * Save asks the system for a new JPEG document; the actual write happens later, in
         * saveLauncher's callback. Share sends the temp file on disk through a FileProvider URI,
         * not the in-memory bitmap. Either way, nothing happens while photoBitmap is null.
         */
        fun saveOrSharePhoto(fragment: PhotoBoothFragment, save: Boolean) {
            if (save) {
                if (fragment.photoBitmap != null) {
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.setType("image/jpeg")
                    intent.putExtra(Intent.EXTRA_TITLE, "photo.jpeg")
                    fragment.saveLauncher?.launch(intent, null)
                }
            } else {
                if (fragment.photoBitmap != null) {
                    // This is the same path loadLastPhoto reads and the same file name handed to
                    // PhotoPicker.
                    val imageFile = File(File(fragment.requireContext().filesDir, "temp").path + "/photo_booth_temp.jpeg")
                    val intent = Intent()
                    intent.setAction(Intent.ACTION_SEND)
                    // getUriForFile throws IllegalArgumentException unless this authority's
                    // FileProvider configuration covers the temp directory.
                    val photoURI = FileProvider.getUriForFile(fragment.requireContext(), "pl.mkonferencja.kikeevents.provider", imageFile)
                    intent.putExtra(Intent.EXTRA_STREAM, photoURI)
                    intent.setDataAndType(photoURI, MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpeg"))
                    fragment.context?.startActivity(Intent.createChooser(intent, fragment.getString(R.string.share)))
                }
            }
        }

        /**
         * Index given to the photo card's listener; it maps to the same action as 1.
         */
        private const val DEFAULT_INDEX: Int = 0

        /**
         * Runs in lifecycleScope, so the work is cancelled along with the fragment.
         * SetWatermarkCoroutine gets the fragment, bitmap, info and target view, and runs inside
         * the launched coroutine's scope.
         */
        fun loadBitmapInto(fragment: PhotoBoothFragment, bitmap: Bitmap, view: ImageView?, info: String?): Job =
            fragment.lifecycleScope.launch {
                SetWatermarkCoroutine(
                    fragment,
                    bitmap,
                    info,
                    view
                ).invoke(this)
            }
    }

    /**
     * Lazy, so appPrefs is read once, on first use. Missing ratios become 0.
     */
    private val viewModel by lazy {
        PhotoPicker.createForFragment(
            this,
            "photo_booth_temp.jpeg",
            null,
            appPrefs?.photoBoothRatioX ?: 0,
            appPrefs?.photoBoothRatioY ?: 0,
            MediaShareCallback(this))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_photo_booth, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Cached views belong to the destroyed hierarchy, and clearing stops later lookups from
        // returning them.
        viewCache?.clear()
    }

    override fun onPauseHook() {
        // Also cleared on pause, so lookups made afterwards go back to findViewById.
        viewCache?.clear()
    }

    // Looks a view up in the fragment's root view once and caches it by id
    fun getCachedView(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        // A miss, or a null fragment view, returns null without caching, so that id is looked up
        // again next time.
        return (viewCache?.get(resId) ?: (view?.findViewById(resId) as View?)?.also { viewCache?.put(resId, it) })
    }

    fun loadLastPhoto() = lifecycleScope.launch {
        // The decode runs on the IO dispatcher; the view updates after it resume on
        // lifecycleScope's main dispatcher.
        withContext(Dispatchers.IO) {
            val imageFile = File(File(requireContext().filesDir, "temp").path + "/photo_booth_temp.jpeg")
            // A missing file leaves photoBitmap at whatever value it already had.
            if (imageFile.exists()) {
                photoBitmap = BitmapFactory.decodeFile(imageFile.path)
            }
        }

        // The view can be destroyed while the decode runs, so stop here before touching any views.
        if (view == null) return@launch
        (getCachedView(R.id.cardPhoto) as MaterialCardView).visibility = View.VISIBLE
        // With a photo, the save and share buttons appear. Otherwise they stay as they were, which
        // starts as INVISIBLE from onViewCreated.
        if (photoBitmap != null) {
            (getCachedView(R.id.buttonSave) as MaterialButton).visibility = View.VISIBLE
            (getCachedView(R.id.buttonShare) as MaterialButton).visibility = View.VISIBLE
            (getCachedView(R.id.imageView) as ImageView?)?.setImageBitmap(photoBitmap)
        } else {
            // With no saved photo, a blank 512 by 512 ARGB bitmap goes to loadBitmapInto with no
            // info text.
            val bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
            loadBitmapInto(this@PhotoBoothFragment, bitmap, (getCachedView(R.id.imageView) as ImageView?), null)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reading the property forces the lazy PhotoPicker to be built now, not on the first
        // click.
        viewModel

        saveLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val uri = result.data?.data
                if (uri != null) {
                    try {
                        val parcelFileDescriptor = context?.contentResolver?.openOutputStream(uri)
                        if (parcelFileDescriptor != null) parcelFileDescriptor.use {
                            val stream = ByteArrayOutputStream()
                            // Compressed as JPEG at quality 90 into memory first, then written to
                            // the document in one call. An IOException is only printed, with no
                            // message to the user.
                            photoBitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                            val buffer = stream.toByteArray()
                            parcelFileDescriptor.write(buffer)
                            parcelFileDescriptor.close()
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // If appPrefs is null, the load is given an empty string. When the image arrives it is
        // kept in pendingBitmap and loadLastPhoto runs again, so the card refreshes a second time
        // after the call at the end of this method.
        Glide.with(this).asBitmap().load(appPrefs?.photoBoothImage ?: "").into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                pendingBitmap = resource
                loadLastPhoto()
            }

            // pendingBitmap is left in place when Glide clears the load.
            override fun onLoadCleared(placeholder: Drawable?) { }
        })

        (getCachedView(R.id.cardPhoto) as MaterialCardView).visibility = View.GONE
        (getCachedView(R.id.fabNewPhoto) as FloatingActionButton?)?.let { AppUtils.tintFab(it, MKApp.instance!!.appConfig?.accentColor ?: ContextCompat.getColor(
            MKApp.instance!!, R.color.accent2)) }
        (getCachedView(R.id.buttonSave) as MaterialButton).let { AppUtils.tintButton(it, MKApp.instance!!.appConfig?.accentColor ?: ContextCompat.getColor(
            MKApp.instance!!, R.color.accent2)) }
        (getCachedView(R.id.buttonShare) as MaterialButton).let { AppUtils.tintButton(it, MKApp.instance!!.appConfig?.accentColor ?: ContextCompat.getColor(
            MKApp.instance!!, R.color.accent2)) }
        (getCachedView(R.id.fabNewPhoto) as FloatingActionButton?)?.let { AppUtils.tintFab(it, MKApp.instance!!.appConfig?.accentColor ?: ContextCompat.getColor(
            MKApp.instance!!, R.color.accent2)) }

        // The card and the FAB trigger the same permission check. The card starts GONE and save
        // and share start INVISIBLE until loadLastPhoto shows them.
        getCachedView(R.id.cardPhoto)?.setOnClickListener(ClickListener(Companion.DEFAULT_INDEX, this))
        (getCachedView(R.id.fabNewPhoto) as FloatingActionButton).setOnClickListener(ClickListener(1, this))
        (getCachedView(R.id.buttonSave) as MaterialButton).visibility = View.INVISIBLE
        (getCachedView(R.id.buttonShare) as MaterialButton).visibility = View.INVISIBLE
        (getCachedView(R.id.buttonSave) as MaterialButton).setOnClickListener(ClickListener(2, this))
        (getCachedView(R.id.buttonShare) as MaterialButton).setOnClickListener(ClickListener(3, this))

        // First refresh; it may finish before or after the refresh from the Glide callback.
        loadLastPhoto()
    }
}
