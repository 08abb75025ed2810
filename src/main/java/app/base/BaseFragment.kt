/*
 * Base fragment for screens that reports when the enter transition ends and owns one
 * non-cancelable progress dialog. It also tracks a data-loading coroutine and two OkHttp calls,
 * all of which onDestroyView cancels. reloadData cancels the previous job before starting the one
 * a subclass returns from getDataFromDb. shareImage downloads an image on the IO dispatcher into
 * sharedBitmap and a temp file, then either shares the file through a FileProvider URI or opens a
 * create-document picker. For the picker path, the launcher registered in onViewCreated writes
 * sharedBitmap as JPEG to the chosen URI, so onViewCreated must run before a save is started.
 */
package app.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.MimeTypeMap
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.sync.AppConfig
import app.sync.AppUtils
import app.sync.ApiClient2
import app.ui.decoration.SpacingDecoration
import app.util.dpToPx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URL

@Suppress("MemberVisibilityCanBePrivate")
open class BaseFragment : Fragment() {

    private var dataJob: Job? = null
    private var progressDialog: LoadingDialog? = null

    /**
     * Becomes true when onCreateAnimation finds no animation to run, or when the loaded animation
     * ends.
     */
    protected var animationFinished = false
    /**
     * Calls a subclass stores here are cancelled and cleared in onDestroyView; cancelRequest
     * clears only pendingRequest.
     */
    @JvmField var pendingDownload: Call? = null
    @JvmField var pendingRequest: Call? = null

    /**
     * Set in onViewCreated and null before then, so the save path of shareImage launches nothing
     * if it runs earlier.
     */
    var saveImageLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * The last image decoded by shareImage. The save launcher callback reads it later, so it has
     * to stay set until the picker returns.
     */
    var sharedBitmap: Bitmap? = null

    open fun onTransitionFinished(animated: Boolean) {
    }

    override fun onCreateAnimation(
            transit: Int,
            enter: Boolean,
            nextAnim: Int
    ): Animation? {
        var animation: Animation? = null
        // A zero nextAnim means there is no animation resource. In that case, as when loading
        // yields null, the transition counts as finished at once and onTransitionFinished(false)
        // runs.
        if (nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(activity, nextAnim)
            if (animation != null) {
                // The hardware layer is used only while the animation runs; onAnimationEnd sets it
                // back to none.
                view?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}

                    override fun onAnimationEnd(animation: Animation?) {
                        view?.setLayerType(View.LAYER_TYPE_NONE, null)
                        animationFinished = true
                        // Passing true tells subclasses that an animation actually played.
                        onTransitionFinished(true)
                    }

                    override fun onAnimationRepeat(animation: Animation?) {}
                })
            } else {
                animationFinished = true
                onTransitionFinished(false)
            }
        } else {
            animationFinished = true
            onTransitionFinished(false)
        }
        return animation
    }

    /**
     * Throws if MKApp.instance is null; the returned config itself may still be null.
     */
    fun getAppPrefs(): AppConfig? {
        return MKApp.instance!!.appConfig
    }

    protected fun getAppStore(): ApiClient2 {
        return MKApp.instance!!.userData
    }

    fun getAppConfig(): AppConfig? = getAppPrefs()

    // The same values under the property forms the subclasses use.
    @get:JvmName("appPrefsValue")
    val appPrefs get() = getAppPrefs()
    @get:JvmName("appStoreValue")
    val appStore get() = getAppStore()
    @get:JvmName("timeZoneIdValue")
    protected val timeZoneId get() = getTimeZoneId()

    /**
     * Returns the launched job. The nullable context is used for the temp file and the chooser,
     * while the FileProvider call uses requireContext().
     */
    open fun shareImage(context: Context?, url: String?, openOnly: Boolean): Job {
        return lifecycleScope.launch {
            showProgress(getString(R.string.in_progress))
            var imageFile: File? = null
            withContext(Dispatchers.IO) {
                // Reset first so that a failed download leaves it null and neither branch below
                // acts.
                sharedBitmap = null
                // Only IOException is caught here; any other exception propagates out of the
                // coroutine.
                try {
                    sharedBitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                    imageFile = AppUtils.createTempFile(context, "photo.jpeg")
                    AppUtils.saveBitmap(sharedBitmap, imageFile)
                } catch (e: IOException) {
                }
            }
            // Dismissed on the main thread once the IO block returns, whether or not the download
            // worked.
            dismissProgress()
            if (openOnly) {
                if (sharedBitmap != null) {
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "image/jpeg"
                        // The suggested title is the text after the last slash. For example,
                        // img/a.png gives a.png, which becomes a.png.jpeg. A name ending in a dot,
                        // such as photo., only gets jpeg appended and becomes photo.jpeg. A null
                        // url gives .jpeg.
                        var fn = url.orEmpty()
                        val index = fn.lastIndexOf("/")
                        if (index > 0)
                            fn = fn.substring(index + 1)
                        // make sure the suggested file name carries a jpeg extension
                        if (!(fn.endsWith("jpeg") || fn.endsWith("jpg"))) {
                            fn += if (fn.lastOrNull() != '.') ".jpeg" else "jpeg"
                        }
                        putExtra(Intent.EXTRA_TITLE, fn)
                    }
                    // The picker result goes to the launcher set up in onViewCreated, which writes
                    // sharedBitmap to the chosen document.
                    saveImageLauncher?.launch(intent)
                }
            } else if (sharedBitmap != null) {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                // The temp file is exposed as a FileProvider content URI so that the app receiving
                // ACTION_SEND can read it.
                val fileUri = FileProvider.getUriForFile(
                        requireContext(), "pl.mkonferencja.kikeevents.provider", imageFile!!
                )
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
                val mime = MimeTypeMap.getSingleton()!!
                // The MIME type comes from MimeTypeMap's lookup of the jpeg extension.
                shareIntent.setDataAndType(fileUri, mime.getMimeTypeFromExtension("jpeg"))
                context?.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share)))
            }
        }

    }

    /**
     * Subclasses override this to launch their loading work and return its job; the default job
     * does nothing.
     */
    open fun getDataFromDb(): Job {
        return lifecycleScope.launch {
        }
    }

    /**
     * Cancels the running load before starting a new one, so dataJob only ever holds the latest
     * job from getDataFromDb.
     */
    fun reloadData() {
        val start = System.nanoTime()
        dataJob?.cancel()
        dataJob = getDataFromDb()
        val d = System.nanoTime() - start
        StringBuilder("GET DATA ").append(javaClass.simpleName).append(' ').append(d / 1000000)
                .append("ms ").append(d).append("ns").toString()
    }

    fun showMessageRes(titleId: Int) {
        showProgress(getString(titleId))
    }

    /**
     * Shown through the parent fragment manager. Any failure, for example showing after state is
     * saved, is swallowed.
     */
    fun showProgress(message: String) {
        dismissProgress()
        try {
            progressDialog = LoadingDialog.newInstance(message).apply {
                isCancelable = false
            }
            progressDialog?.show(parentFragmentManager, "Dialog")
        } catch (ignored: Exception) {
        }
    }

    fun dismissProgress() {
        try {
            progressDialog?.dismiss()
            progressDialog = null
        } catch (ignored: Exception) {
        }
    }

    /**
     * Queues the removal of every current child fragment in one transaction. commit runs
     * asynchronously and throws if state has already been saved.
     */
    fun clearChildFragments() {
        val transaction = childFragmentManager.beginTransaction()
        for (i in childFragmentManager.fragments.indices) {
            transaction.remove(childFragmentManager.fragments[i])
        }
        transaction.commit()
    }

    fun cancelRequest() {
        pendingRequest?.cancel()
        pendingRequest = null
    }

    fun cancelPendingRequest() = cancelRequest()

    protected open fun onPauseHook() {
    }

    /**
     * This runs on every view teardown, not only on destroy. The dialog, the load job and both
     * calls are cancelled here so none of them keep running past the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        dismissProgress()
        dataJob?.cancel()
        if (pendingRequest != null) {
            val s = javaClass.name
            pendingRequest?.cancel()
            pendingRequest = null
        }
        if (pendingDownload != null) {
            val s = javaClass.name
            pendingDownload?.cancel()
            pendingDownload = null
        }
    }

    override fun onPause() {
        super.onPause()
        onPauseHook()
    }

    /**
     * Falls back to UTC when the config or its timezone is null.
     */
    protected fun getTimeZoneId(): String {
        return getAppPrefs()?.timezone ?: "UTC"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Registered again on each view creation. On RESULT_OK the callback writes sharedBitmap as
        // a JPEG at quality 90 into the picked document; on cancel it does nothing.
        saveImageLauncher =
                registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                    if (result.resultCode == Activity.RESULT_OK) {
                        result.data?.data?.also { uri ->
                            try {
                                val os = context?.contentResolver?.openOutputStream(uri)
                                if (os != null) {
                                    // The image is compressed into memory first and then written
                                    // in one call. The output stream is closed even if the write
                                    // fails.
                                    val outputStream = ByteArrayOutputStream()
                                    sharedBitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                                    try {
                                        os.write(outputStream.toByteArray())
                                    } finally {
                                        os.close()
                                    }
                                }
                            } catch (ex: IOException) {
                                ex.printStackTrace()
                            }
                        }

                    }
                }
    }

    /**
     * Extension usable inside subclasses that sets a vertical LinearLayoutManager and equal
     * spacing on all four sides, 8 dp by default.
     */
    fun RecyclerView.addLinearSpaceDecoration(
            space: Int = dpToPx(8)
    ) {
        layoutManager = LinearLayoutManager(activity)
        addItemDecoration(
                SpacingDecoration(space, space, space, space)
        )
    }
}
