/*
 * Lets a host activity or fragment offer a bottom sheet for taking or picking a photo and for
 * recording or picking a video, then delivers a cropped image, or a transcoded video with a
 * thumbnail, through PickerCallback. A factory registers seven result launchers up front.
 * showOptionsDialog sends each sheet option to a permission request, the camera, the gallery or a
 * picker, and the nested handlers pass each result on to the next step. Photos go from the camera
 * file or a gallery URI through CropImageActivity into saveCroppedBitmap. Videos go through
 * transcodeVideoTo, with transcodeVideo and VideoTranscodeCallback as the fallback pass, and end
 * in extractVideoThumbnail.
 */
package app.photo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.snackbar.Snackbar
import androidx.fragment.app.Fragment
import app.sync.AppUtils
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity
import com.theartofdev.edmodo.cropper.CropImageOptions
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.common.TrackType
import com.otaliastudios.transcoder.source.UriDataSource
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy
import com.otaliastudios.transcoder.strategy.PassThroughTrackStrategy
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.MKApp
import java.io.File

class PhotoPicker {
    /**
     * Host context. For a fragment it is read once at creation, so it stays null if the fragment
     * was not attached yet, and every later step that unwraps it with !! needs it set.
     */
    @JvmField var context: Context? = null
    /**
     * File name given to AppUtils.createTempFile for both the camera photo and the cropped result;
     * a non-null value also turns on the photo rows of the sheet.
     */
    @JvmField var imagePath: String? = null
    /**
     * Video file name: the camera capture goes to "org_" plus this name, the transcoded result to
     * this name, and the thumbnail to this name with ".mp4" replaced by ".jpeg". Every video step
     * unwraps it with !!.
     */
    private var videoPath: String? = null
    /**
     * Set only by createForFragment; when it is null, the picker treats context as an
     * AppCompatActivity.
     */
    private var fragment: Fragment? = null
    var callback: PickerCallback? = null
    /**
     * Crop target size: only when both values are above zero is the crop frame fixed to their
     * ratio, so 400 and 300 lock a 4:3 frame.
     */
    private var maxWidth = 0
    private var maxHeight = 0

    /**
     * Filled in by the factories; each launcher is registered once and reused for every pick.
     */
    private var cropLauncher: ActivityResultLauncher<Intent>? = null
    private var photoPermissionLauncher: ActivityResultLauncher<String>? = null
    private var galleryLauncher: ActivityResultLauncher<String>? = null
    private var takePictureLauncher: ActivityResultLauncher<Uri>? = null
    private var videoPermissionLauncher: ActivityResultLauncher<String>? = null
    private var videoCaptureLauncher: ActivityResultLauncher<Intent>? = null
    private var videoPickLauncher: ActivityResultLauncher<String>? = null

    companion object {
        /**
         * These codes must match the ones PhotoSheetDialog passes to onOptionSelected.
         */
        const val ACTION_PHOTO_CAPTURE = 1101
        const val ACTION_PHOTO_GALLERY = 2101
        const val ACTION_PHOTO_CLEAR = 111101
        const val ACTION_VIDEO_CAPTURE = 3101
        const val ACTION_VIDEO_GALLERY = 4101

        /**
         * registerForActivityResult throws once the activity has reached STARTED, so call this
         * during onCreate or field initialization.
         */
        fun createForActivity(activity: AppCompatActivity, imagePath: String? = null, videoPath: String? = null, maxWidth: Int = 0, maxHeight: Int = 0, callback: PickerCallback): PhotoPicker {
            val picker = PhotoPicker()
            picker.context = activity
            picker.imagePath = imagePath
            picker.videoPath = videoPath
            picker.maxWidth = maxWidth
            picker.maxHeight = maxHeight
            picker.callback = callback

            picker.cropLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), CropResultHandler(picker, true))
            // The two permission launchers and the TakePicture launcher share one handler class,
            // told apart by request code 0, 1 or 2.
            picker.photoPermissionLauncher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission(), ImageCaptureResultHandlerAlt(picker, 0))
            picker.galleryLauncher = activity.registerForActivityResult(ActivityResultContracts.GetContent(), ImageUriCallback(picker, true))

            picker.takePictureLauncher = activity.registerForActivityResult(ActivityResultContracts.TakePicture(), ImageCaptureResultHandlerAlt(picker, 1))
            picker.videoPermissionLauncher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission(), ImageCaptureResultHandlerAlt(picker, 2))
            picker.videoCaptureLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), CropResultHandler(picker, false))
            picker.videoPickLauncher = activity.registerForActivityResult(ActivityResultContracts.GetContent(), ImageUriCallback(picker, false))

            return picker
        }

        /**
         * Wires the same launchers as createForActivity but with the fragment-side handler
         * classes, which behave the same; the STARTED rule applies to the fragment.
         */
        fun createForFragment(fragment: Fragment, imagePath: String? = null, videoPath: String? = null, maxWidth: Int = 0, maxHeight: Int = 0, callback: PickerCallback): PhotoPicker {
            val picker = PhotoPicker()
            picker.fragment = fragment
            picker.context = fragment.context
            picker.imagePath = imagePath
            picker.videoPath = videoPath
            picker.maxWidth = maxWidth
            picker.maxHeight = maxHeight
            picker.callback = callback

            picker.cropLauncher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), CropPickResultHandler(picker, true))
            picker.photoPermissionLauncher = fragment.registerForActivityResult(ActivityResultContracts.RequestPermission(), ImageCaptureResultHandler(picker, 0))
            picker.galleryLauncher = fragment.registerForActivityResult(ActivityResultContracts.GetContent(), ImageUriCallbackAlt(picker, true))

            picker.takePictureLauncher = fragment.registerForActivityResult(ActivityResultContracts.TakePicture(), ImageCaptureResultHandler(picker, 1))
            picker.videoPermissionLauncher = fragment.registerForActivityResult(ActivityResultContracts.RequestPermission(), ImageCaptureResultHandler(picker, 2))
            picker.videoCaptureLauncher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), CropPickResultHandler(picker, false))
            picker.videoPickLauncher = fragment.registerForActivityResult(ActivityResultContracts.GetContent(), ImageUriCallbackAlt(picker, false))
            return picker
        }
    }

    /**
     * The option handler runs while the sheet is open and then dismisses it; dismiss() does not
     * trigger onCancel, so picking an option never reports onDismiss.
     */
    fun showOptionsDialog() {
        val config = MKApp.instance!!.appConfig
        val listener = object : PhotoSheetDialog.Listener {
            override fun onDismiss() {
                callback?.onDismiss()
            }

            override fun onOptionSelected(dialog: PhotoSheetDialog?, action: Int) {
                when (action) {
                    ACTION_PHOTO_CAPTURE -> checkCameraPermission()
                    ACTION_PHOTO_GALLERY -> galleryLauncher?.launch("image/*")
                    // Video capture needs CAMERA. Below API 23, if the permission is missing,
                    // nothing is launched.
                    ACTION_VIDEO_CAPTURE -> {
                        if (context != null && ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            launchVideoCapture()
                        } else if (Build.VERSION.SDK_INT >= 23) {
                            videoPermissionLauncher?.launch(Manifest.permission.CAMERA)
                        }
                    }
                    ACTION_VIDEO_GALLERY -> videoPickLauncher?.launch("video/*")
                    ACTION_PHOTO_CLEAR -> callback?.onRecordVideo()
                }

                dialog?.dismiss()
            }
        }

        val dialog = PhotoSheetDialog().also {
            it.listener = listener
            it.showPhotoOptions = imagePath != null
            // Video rows need both a videoPath and module 109 enabled in the app config; a null
            // config hides them.
            it.showVideoOptions = videoPath != null && config?.isModuleEnabled(109) == true
        }

        // Host for the sheet is the fragment's activity, or else context cast to
        // AppCompatActivity, which throws if context is null or of another type.
        val activity = if (fragment != null) fragment!!.requireActivity() else (context as AppCompatActivity?)!!
        dialog.show(activity.supportFragmentManager, "Dialog")
    }

    fun checkCameraPermission() {
        val sdkVersion = Build.VERSION.SDK_INT

        // Only activity-hosted pickers show the settings hint. It appears when CAMERA is missing
        // and shouldShowRequestPermissionRationale is false, or whenever CAMERA is missing below
        // API 23. Its action opens this app's details screen in system settings.
        if (fragment == null) {
            val activity = context as AppCompatActivity
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && (if (sdkVersion >= 23) !activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) else true)) {
                val message = activity.getString(R.string.alert_camera_permission_required2)
                Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                        .setBackgroundTint(ContextCompat.getColor(activity, R.color.red))
                        .setAction(activity.getString(R.string.show)) {
                            context?.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:pl.mkonferencja.kikeevents")))
                        }.show()
            }
        }

        // Runs after the hint in every case: a granted permission opens the camera at once, API 23
        // and up ask for it, and older versions stop here.
        if (context != null && ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchImageCapture()
        } else if (sdkVersion >= 23) {
            photoPermissionLauncher?.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Opens a camera app that writes to the "org_" file, so videoPath "clip.mp4" gives
     * "org_clip.mp4". If no app can handle the intent, nothing happens and no callback fires. On
     * RESULT_OK the handler with isPhoto false calls recordVideo, which reads that same file.
     */
    fun launchVideoCapture() {
        val launcher = videoCaptureLauncher ?: return
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        if (intent.resolveActivity(context!!.packageManager) != null) {
            val file = AppUtils.createTempFile(context, "org_" + videoPath)
            val uri = FileProvider.getUriForFile(context!!, "pl.mkonferencja.kikeevents.provider", file)
            // The grant flags let the camera app write through the FileProvider URI; the authority
            // string must match the provider declared for this package.
            intent.flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // 50L shl 20 = 52,428,800 bytes, i.e. 50 MiB.
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 50L shl 20)
            launcher.launch(intent)
        }
    }

    /**
     * TakePicture writes the full image into the temp file for imagePath, and its success flag
     * reaches the handler with request 1, which crops that file. A null context or null file
     * launches nothing.
     */
    fun launchImageCapture() {
        if (context != null) {
            val file = AppUtils.createTempFile(context, imagePath)
            if (file != null) {
                val uri = FileProvider.getUriForFile(context!!, "pl.mkonferencja.kikeevents.provider", file)
                val launcher = takePictureLauncher
                launcher?.launch(uri)
            }
        }
    }

    // Fallback used when transcoding with the audio strategy fails or is cancelled
    private fun transcodeVideo(videoFile: File, uri: Uri, imageFile: File?) {
        val param = Transcoder.into(videoFile.path)
        val inputDataSource = UriDataSource(context!!, uri)
        param.addDataSource(TrackType.AUDIO, inputDataSource)
        param.addDataSource(TrackType.VIDEO, inputDataSource)
        // Audio is copied unchanged. Video keeps the same limits as transcodeVideoTo: the shorter
        // side at most 720 and the longer at most 1280, 20,000,000 bit/s, 30 frames per second and
        // a key frame every 3 seconds.
        param.setAudioTrackStrategy(PassThroughTrackStrategy())
        val videoStrategy = DefaultVideoStrategy.atMost(720, 1280)
        videoStrategy.bitRate(20000000L)
        videoStrategy.frameRate(30)
        videoStrategy.keyFrameInterval(3.0f)
        param.setVideoTrackStrategy(videoStrategy.build())
        // VideoTranscodeCallback ends this pass without retrying, so at most two transcodes run
        // per video.
        param.setListener(VideoTranscodeCallback(this, videoFile, imageFile, uri))
        param.transcode()
    }

    /**
     * First pass: it re-encodes the audio and scales the video, and transcode() returns at once
     * while the result arrives through the listener below.
     */
    private fun transcodeVideoTo(videoFile: File, uri: Uri, imageFile: File?) {
        val param = Transcoder.into(videoFile.path)
        val inputDataSource = UriDataSource(context!!, uri)
        param.addDataSource(TrackType.AUDIO, inputDataSource)
        param.addDataSource(TrackType.VIDEO, inputDataSource)
        // Two-channel AAC audio
        val audioStrategy = DefaultAudioStrategy.Builder()
        audioStrategy.channels(2)
        audioStrategy.sampleRate(-1)
        audioStrategy.mimeType("audio/mp4a-latm")
        audioStrategy.bitRate(Long.MIN_VALUE)
        param.setAudioTrackStrategy(audioStrategy.build())
        val videoStrategy = DefaultVideoStrategy.atMost(720, 1280)
        videoStrategy.bitRate(20000000L)
        videoStrategy.frameRate(30)
        videoStrategy.keyFrameInterval(3.0f)
        param.setVideoTrackStrategy(videoStrategy.build())
        param.setListener(object : TranscoderListener {
            // A failure or a cancel starts the fallback with the same source and output files;
            // onStart is not sent again, and the fallback reports its own progress.
            override fun onTranscodeFailed(exception: Throwable) {
                exception.printStackTrace()
                transcodeVideo(videoFile, uri, imageFile)
            }

            override fun onTranscodeProgress(progress: Double) {
                callback?.onProgress(progress)
            }

            // The thumbnail step runs first, so onVideoReady comes before onComplete.
            override fun onTranscodeCompleted(code: Int) {
                extractVideoThumbnail(videoFile, imageFile)
                callback?.onComplete()
            }

            override fun onTranscodeCanceled() {
                transcodeVideo(videoFile, uri, imageFile)
            }
        })

        param.transcode()
    }

    /**
     * Takes the frame at 5,000,000 microseconds (5 s) from the output video through its
     * FileProvider URI, saves it to imagePath when both exist, and reports both paths. Any
     * exception is printed, the thumbnail file is deleted and onVideoReady is skipped, while
     * callers still send onComplete afterwards. The retriever is released in every case.
     */
    fun extractVideoThumbnail(videoPath: File, imagePath: File?) {
        val uri = FileProvider.getUriForFile(context!!, "pl.mkonferencja.kikeevents.provider", videoPath)
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            val bitmap = retriever.getFrameAtTime(5 * 1000 * 1000.toLong())
            if (bitmap != null && imagePath != null) {
                AppUtils.saveBitmap(bitmap, imagePath)
            }

            callback?.onVideoReady(bitmap, imagePath!!.path, videoPath.path)
        } catch (ex: Exception) {
            ex.printStackTrace()
            imagePath?.delete()
        } finally {
            retriever.release()
        }
    }

    /**
     * Last photo step: decodes the cropped URI, writes it to the temp file named by imagePath and
     * reports the bitmap and path. If decoding or file creation yields null, no callback fires.
     */
    fun saveCroppedBitmap(src: Uri?) {
        val imgFile = AppUtils.createTempFile(context, imagePath)
        val bitmap = AppUtils.uriToBitmap(context, src)
        if (bitmap != null && imgFile != null) {
            AppUtils.saveBitmap(bitmap, imgFile)
            callback?.onImageReady(bitmap, imgFile.path)
        }
    }

    /**
     * Gallery video: transcodes straight from the picked content URI. The thumbnail name is
     * videoPath with every ".mp4" replaced by ".jpeg", so "clip.mp4" becomes "clip.jpeg", and a
     * name without ".mp4" maps to itself.
     */
    fun processPickedVideo(uri: Uri?) {
        if (uri != null) {
            val imageFile = AppUtils.createTempFile(context, videoPath!!.replace(".mp4", ".jpeg"))
            val videoFile = AppUtils.createTempFile(context, videoPath)
            // onStart fires before transcoding. The catch covers only exceptions raised while
            // starting it; later failures arrive through the listeners.
            try {
                callback?.onStart()
                transcodeVideoTo(videoFile, uri, imageFile)
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Opens CropImageActivity on src; a null src or an unregistered launcher does nothing. The
     * result returns to the crop launcher's handler with isPhoto true.
     */
    fun startCrop(src: Uri?) {
        if (src == null || cropLauncher == null) return
        val cropOptions = CropImageOptions()
        val width = maxWidth
        val height = maxHeight
        if (width > 0 && height > 0) {
            cropOptions.aspectRatioX = width
            cropOptions.aspectRatioY = height
            cropOptions.fixAspectRatio = true
        }
        cropOptions.validate()
        // The intent follows the layout CropImageActivity reads: source and options packed into a
        // Bundle stored under CROP_IMAGE_EXTRA_BUNDLE.
        val activityBuilderIntent = Intent()
        activityBuilderIntent.setClass(context!!, CropImageActivity::class.java)
        val bundle = Bundle()
        bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", src)
        bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", cropOptions)
        activityBuilderIntent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle)
        cropLauncher!!.launch(activityBuilderIntent)
    }

    /**
     * Runs after the camera returns: reads the "org_" capture through its FileProvider URI and
     * transcodes it into the file named by videoPath. For "clip.mp4" the input is "org_clip.mp4",
     * the output "clip.mp4" and the thumbnail "clip.jpeg".
     */
    fun recordVideo() {
        val imageFile = AppUtils.createTempFile(context, videoPath!!.replace(".mp4", ".jpeg"))
        val videoFile = AppUtils.createTempFile(context, "org_" + videoPath)
        val uri = FileProvider.getUriForFile(context!!, "pl.mkonferencja.kikeevents.provider", videoFile)
        val videoPathFile = AppUtils.createTempFile(context, videoPath)
        try {
            callback?.onStart()
            transcodeVideoTo(videoPathFile, uri, imageFile)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Handles both StartActivityForResult launchers of an activity host: isPhoto true reads the
     * crop result, false starts recordVideo, and any result other than RESULT_OK is dropped.
     */
    class CropResultHandler(private val picker: PhotoPicker, private val isPhoto: Boolean) : ActivityResultCallback<ActivityResult> {
        override fun onActivityResult(result: ActivityResult) {
            if (result.resultCode != Activity.RESULT_OK) return
            if (isPhoto) {
                picker.saveCroppedBitmap(CropImage.getActivityResult(result.data)?.uri)
            } else {
                picker.recordVideo()
            }
        }
    }

    /**
     * Fragment-host counterpart of CropResultHandler, with the same behavior.
     */
    class CropPickResultHandler(private val picker: PhotoPicker, private val isPhoto: Boolean) : ActivityResultCallback<ActivityResult> {
        override fun onActivityResult(result: ActivityResult) {
            if (result.resultCode != Activity.RESULT_OK) return
            if (isPhoto) {
                picker.saveCroppedBitmap(CropImage.getActivityResult(result.data)?.uri)
            } else {
                picker.recordVideo()
            }
        }
    }

    /**
     * GetContent result for an activity host; a null URI, as when the picker is cancelled, is
     * ignored.
     */
    class ImageUriCallback(private val picker: PhotoPicker, private val isPhoto: Boolean) : ActivityResultCallback<Uri?> {
        override fun onActivityResult(uri: Uri?) {
            if (uri == null) return
            if (isPhoto) {
                picker.startCrop(uri)
            } else {
                picker.processPickedVideo(uri)
            }
        }
    }

    /**
     * Fragment-host counterpart of ImageUriCallback.
     */
    class ImageUriCallbackAlt(private val picker: PhotoPicker, private val isPhoto: Boolean) : ActivityResultCallback<Uri?> {
        override fun onActivityResult(uri: Uri?) {
            if (uri == null) return
            if (isPhoto) {
                picker.startCrop(uri)
            } else {
                picker.processPickedVideo(uri)
            }
        }
    }

    // request: 0 - camera permission for a photo, 1 - picture taken, 2 - camera permission for a video
    class ImageCaptureResultHandlerAlt internal constructor(private val picker: PhotoPicker, private val request: Int) : ActivityResultCallback<Boolean> {
        override fun onActivityResult(res: Boolean) {
            // The Boolean is the grant result for requests 0 and 2 and TakePicture's success flag
            // for request 1; false stops the flow without any callback.
            if (res == null || !res) return
            when (request) {
                0 -> picker.launchImageCapture()
                1 -> {
                    // The crop source is the temp file named by imagePath, the same name
                    // launchImageCapture gave the camera.
                    val file = AppUtils.createTempFile(picker.context, picker.imagePath)
                    if (file != null) {
                        picker.startCrop(Uri.fromFile(file))
                    }
                }
                2 -> picker.launchVideoCapture()
            }
        }
    }

    // request: 0 - camera permission for a photo, 1 - picture taken, 2 - camera permission for a video
    class ImageCaptureResultHandler internal constructor(private val picker: PhotoPicker, private val request: Int) : ActivityResultCallback<Boolean> {
        override fun onActivityResult(res: Boolean) {
            if (res == null || !res) return
            when (request) {
                0 -> picker.launchImageCapture()
                1 -> {
                    val file = AppUtils.createTempFile(picker.context, picker.imagePath)
                    if (file != null) {
                        picker.startCrop(Uri.fromFile(file))
                    }
                }
                2 -> picker.launchVideoCapture()
            }
        }
    }

    /**
     * Photo flows end in onImageReady. Video flows send onStart, then onProgress during each pass,
     * onVideoReady when the thumbnail step succeeds, and finally onComplete. onDismiss follows a
     * cancelled sheet, and onRecordVideo is sent for the sheet's clear option.
     */
    interface PickerCallback {
        fun onImageReady(image: Bitmap?, path: String)
        fun onDismiss()

        fun onVideoReady(bitmap: Bitmap?, imagePath: String, videoPath: String)
        fun onRecordVideo()
        fun onProgress(progress: Double)
        fun onStart()
        fun onComplete()
    }
}
