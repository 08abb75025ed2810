package app.qrscanner

import android.content.Context
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.graphics.ImageFormat
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.WindowManager
import android.view.SurfaceHolder
import boofcv.abst.fiducial.QrCodeDetector
import boofcv.concurrency.BoofConcurrency
import boofcv.factory.fiducial.ConfigQrCode
import boofcv.factory.fiducial.FactoryFiducial
import boofcv.struct.image.GrayU8
import com.google.android.gms.common.images.Size
import pabeles.concurrency.ConcurrencyOps
import java.io.IOException
import java.nio.ByteBuffer
import java.util.IdentityHashMap
import pl.elnobex.base.qr.qrscanner.GraphicOverlay

/**
 * Opens the back camera, hands NV21 preview frames to the detector on a processing thread, and
 * posts decoded text to resultListener on the main thread.
 */
class CameraSource(val graphicOverlay: GraphicOverlay) {
    private val detector: QrCodeDetector<GrayU8>
    private val frameProcessor = FrameProcessor()
    private var previewSize: Size? = null
    private var camera: Camera? = null
    private val context: Context = graphicOverlay.context
    private val handler = Handler(Looper.getMainLooper())
    internal val processingLock = Any()
    private var processingThread: Thread? = null
    /**
     * Keyed by array identity because the camera returns the same array instances it was given;
     * content equality could match two different buffers that hold equal bytes.
     */
    private val bufferMap = IdentityHashMap<ByteArray, ByteBuffer>()

    /**
     * Callback function to be invoked when a new QR code has been detected
     */
    internal var resultListener: (String) -> Unit = NoOpStringListener
    /**
     * Last text reported; used with a 2000 ms window to suppress repeated reports of the same
     * code.
     */
    var lastValue: String = ""

    /**
     * Builds the QR detector once per instance, with the default configuration (binarization,
     * contour, polygon and position-pattern stages).
     */
    init {
        detector = FactoryFiducial.qrcode(ConfigQrCode(), GrayU8::class.java)
    }

    /**
     * Opens the camera, shows its preview on the holder and starts the frame processing thread.
     */
    @Synchronized
    @Throws(IOException::class)
    fun start(holder: SurfaceHolder) {
        if (camera != null) return
        val camera = openCamera()
        this.camera = camera
        camera.setPreviewDisplay(holder)
        camera.startPreview()
        frameProcessor.setActive(true)
        processingThread = Thread(frameProcessor).apply { start() }
    }

    /**
     * Opens the back camera and configures its preview size, orientation, frame rate, format and
     * focus mode. Preview frames are handed to the frame processor through the preview buffers.
     */
    @Throws(IOException::class)
    fun openCamera(): Camera {
        // Camera.open() without an id returns null when the device has no back-facing camera.
        val camera = Camera.open() ?: throw IOException("There is no back-facing camera.")
        try {
        val parameters = camera.parameters
        var pair: SizePair? = null
        try {
            pair = SizePair(Size.parseSize(""),
                Size.parseSize(""))
        } catch (e: Exception) {
        }

        // The size search below runs only when no pair was built above.
        if (pair == null) {
            // Camera sizes are landscape (width over height), so in portrait the overlay ratio is
            // inverted to compare like with like. A 1080x1920 portrait overlay gives 1.78,
            // matching a 1280x720 preview.
            val targetAr = if (context.resources.configuration.orientation == ORIENTATION_PORTRAIT) {
                graphicOverlay.height.toFloat() / graphicOverlay.width.toFloat()
            } else {
                graphicOverlay.width.toFloat() / graphicOverlay.height.toFloat()
            }
            val cameraParameters = camera.parameters
            val supportedPreviewSizes = cameraParameters.supportedPreviewSizes
            val supportedPictureSizes = cameraParameters.supportedPictureSizes

            // Pairs each preview size with the first picture size of the same aspect ratio
            val targetPairs = ArrayList<SizePair>()
            for (supportedPreviewSize in supportedPreviewSizes) {
                val previewAr = supportedPreviewSize.width.toFloat() / supportedPreviewSize.height.toFloat()
                for (supportedPictureSize in supportedPictureSizes) {
                    val pictureAr = supportedPictureSize.width.toFloat() / supportedPictureSize.height.toFloat()
                    // Only the first picture size within 0.01 of the preview ratio is kept for
                    // each preview size.
                    if (Math.abs(previewAr - pictureAr) < ASPECT_RATIO_TOLERANCE) {
                        targetPairs.add(SizePair(supportedPreviewSize, supportedPictureSize))
                        break
                    }
                }
            }

            // With no ratio match at all, every preview size is kept without a picture size, and
            // the picture size is left as the camera had it.
            if (targetPairs.isEmpty()) {
                for (size in supportedPreviewSizes) {
                    targetPairs.add(SizePair(size, null))
                }
            }
            var selectedDiff = Float.MAX_VALUE
            targetPairs.forEach { current ->
                val sz = current.previewSize
                val w = sz.width

                // Preview widths outside 400..1300 are never chosen here.
                if (w < MIN_CAMERA_PREVIEW_WIDTH || w > MAX_CAMERA_PREVIEW_WIDTH) {
                    return@forEach
                }

                val previewAr = sz.width.toFloat() / sz.height.toFloat()
                val diff = Math.abs(targetAr - previewAr)
                // Ratios within tolerance of the best so far count as ties and the wider preview
                // wins. For a 1.78 target, 960x540 and 1280x720 tie and 1280x720 is kept.
                if (Math.abs(diff - selectedDiff) < ASPECT_RATIO_TOLERANCE) {
                    pair = if (pair == null || pair!!.previewSize.width < current.previewSize.width) {
                        current
                    } else {
                        pair
                    }
                } else if (diff < selectedDiff) {
                    selectedDiff = diff
                    pair = current
                }
            }

            // If every width was out of bounds, take the size closest to 640x360 by summed
            // difference. 320x240 scores 320 + 120 = 440.
            if (pair == null) {
                var minDiff = Integer.MAX_VALUE
                targetPairs.forEach { current ->
                    val sz = current.previewSize
                    val diff = Math.abs(sz.width - DESIRED_CAMERA_PREVIEW_WIDTH) + Math.abs(sz.height - DESIRED_CAMERA_PREVIEW_HEIGHT);
                    if (diff < minDiff) {
                        minDiff = diff
                        pair = current
                    }
                }
            }
        }

        // Reached only when the camera reports no preview sizes.
        val selectedPair = pair ?: throw IOException("Could not find suitable preview size.")

        val previewSize = selectedPair.previewSize
        Log.v("CameraSource", "Camera preview size: $previewSize")
        parameters.setPreviewSize(previewSize.width, previewSize.height)
        this.previewSize = previewSize

        val pictureSize = selectedPair.pictureSize
        if (pictureSize != null) {
            Log.v("CameraSource", "Camera picture size: $pictureSize")
            parameters.setPictureSize(pictureSize.width, pictureSize.height)
        }


        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val rotation = windowManager.defaultDisplay.rotation
        val degrees: Int
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
            else -> {
                degrees = 0
                Log.e("CameraSource", "Bad device rotation value: " + rotation)
            }
        }

        val info = Camera.CameraInfo()
        Camera.getCameraInfo(CAMERA_FACING_BACK, info)
        // Adding 360 keeps the value non-negative before the modulo. A sensor at 90 with display
        // rotation 270 gives (90 - 270 + 360) % 360 = 180.
        val angle = (info.orientation - degrees + 360) % 360
        val displayAngle: Int
        displayAngle = (angle) % 360
        displayAngle / 90
        camera.setDisplayOrientation(displayAngle)
        parameters.setRotation(angle)



        // Set the preview fps range.
        var previewFpsRange: IntArray? = null
        var selectedFpsRangeDiff = Integer.MAX_VALUE
        // Camera fps ranges are scaled by 1000, so 30 fps is 30000. [30000, 30000] scores 0 and
        // [15000, 30000] scores 15000.
        val previewFpsScale = REQUESTED_FPS * 1000.0f

        camera.parameters.supportedPreviewFpsRange.forEach { range ->
            val deltaMin = (previewFpsScale - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]).toInt()
            val deltaMax = (previewFpsScale - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]).toInt()
            val diff = Math.abs(deltaMin) + Math.abs(deltaMax)
            if (diff < selectedFpsRangeDiff) {
                selectedFpsRangeDiff = diff
                previewFpsRange = range
            }
        }

        // Null only if the camera reports no fps ranges.
        val selectedFpsRange: IntArray = previewFpsRange ?:
                throw IOException("Could not find suitable preview frames per second range.")
        parameters.setPreviewFpsRange(
                selectedFpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                selectedFpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX])


        // createPreviewBuffer sizes buffers for NV21, so changing this format means changing that
        // size calculation too.
        parameters.previewFormat = ImageFormat.NV21

        if (parameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
        } else {
            Log.i("CameraSource", "Camera auto focus is not supported on this device.")
        }


        camera.parameters = parameters
        // Preview frames are forwarded to the frame processor; four buffers are handed to the
        // camera for it to fill.
        camera.setPreviewCallbackWithBuffer(PreviewFrameForwarder(NextFrameFunction(frameProcessor)))

        // With buffered callbacks the camera drops frames when no buffer is queued. Four buffers
        // let one wait as pending and one be processed while others are filled.
        this.previewSize?.let {
            camera.addCallbackBuffer(createPreviewBuffer(it))
            camera.addCallbackBuffer(createPreviewBuffer(it))
            camera.addCallbackBuffer(createPreviewBuffer(it))
            camera.addCallbackBuffer(createPreviewBuffer(it))
        }
        return camera
        } catch (e: Exception) {
            camera.release()
            throw e
        }
    }

    /**
     * Creates one buffer for the camera preview callback. The size of the buffer is based off of
     * the camera preview size and the format of the camera image.
     *
     * @return a new preview buffer of the appropriate size for the current camera settings
     */
    private fun createPreviewBuffer(previewSize: Size): ByteArray {
        val bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21)
        // Longs keep the bit count from overflowing Int. A 640x360 NV21 frame at 12 bits per pixel
        // is 2,764,800 bits, so the buffer is 345,600 + 1 bytes.
        val sizeInBits = previewSize.height.toLong() * previewSize.width.toLong() * bitsPerPixel
        val bufferSize = Math.ceil(sizeInBits / 8.0).toInt() + 1

        // Creating the byte array this way and wrapping it, as opposed to using .allocate(),
        // should guarantee that there will be an array to work with.
        val byteArray = ByteArray(bufferSize)
        val buffer = ByteBuffer.wrap(byteArray)
        if (!buffer.hasArray() || !buffer.array().contentEquals(byteArray)) {
            // Without a backing array the preview content could not be passed to the detector.
            throw IllegalStateException("Failed to create valid buffer for camera source.")
        }

        // Registered so setNextFrame can map the array the camera hands back to its buffer.
        this.bufferMap[byteArray] = buffer
        return byteArray
    }

    /**
     * Stops frame processing and releases the camera and its preview buffers.
     */
    @Synchronized
    fun stopProcessing() {
        // Clearing running wakes the processing thread and makes run() return, so the join below
        // does not block forever.
        frameProcessor.setActive(false)
        processingThread?.let {
            // Wait for the thread to complete so that no two processing threads run at once.
            try {
                it.join()
            } catch (e: InterruptedException) {
                Log.e("CameraSource", "Frame processing thread interrupted on stop.")
            }

            processingThread = null
        }
        camera?.let {
            // Preview is stopped and the callback cleared before release; the camera cannot be
            // used after release.
            it.stopPreview()
            it.setPreviewCallbackWithBuffer(null)
            try {
                it.setPreviewDisplay(null)
            } catch (e: Exception) {
                Log.e("CameraSource", "Failed to clear camera preview: $e")
            }

            it.release()
            this.camera = null
        }

        // Release the reference to any image buffers, since these will no longer be in use.
        this.bufferMap.clear()
    }

    /**
     * This runnable controls access to the underlying receiver, calling it to process frames when
     * available from the camera.  This is designed to run detection on frames as fast as possible
     * (i.e., without unnecessary context switching or waiting on the next frame).
     *
     *
     * When running, detection will take place every time the camera has a new frame available.
     */
    internal inner class FrameProcessor : Runnable {
        private val frameLock = Any()
        private var lastProcessedTime: Long = 0
        private var pendingFrame: ByteBuffer? = null
        private var running = true
        internal val owner: CameraSource
            get() = this@CameraSource

        private fun processFrame(it: ByteBuffer) {
            try {
                val frameBuffer = it.array()
                val image = convertToGrayImage(frameBuffer,
                        previewSize!!.width,
                        previewSize!!.height)

                detector.process(image)

                // Only the first result is used. The same text is reported again only after 2000
                // ms, while a different text is reported at once. Posting to the main looper
                // handler runs the listener on the main thread.
                if ((detector.detections?.size ?: 0) > 0) {
                    val text = detector.detections?.get(0)?.message ?: ""
                    if (lastValue != text || System.currentTimeMillis() - lastProcessedTime > 2000) {
                        lastProcessedTime = System.currentTimeMillis()
                        lastValue = text
                        handler.post(ResultNotifier(this@FrameProcessor, text))
                    }
                }
            } catch (e: Exception) {
                throw e
            }
        }

        private fun convertToGrayImage(it: ByteArray, width: Int, height: Int): GrayU8 {
            val fullImage = GrayU8(width, height)
            val croppedImage = GrayU8(width, height)
            fullImage.reshape(width, height)
            if (BoofConcurrency.USE_CONCURRENT) {
                val iStride = fullImage.width;
                val iData = it
                val oData = fullImage.data
                var srcIndex = 0
                // One bulk copy when the row stride equals the width and it is no sub-image;
                // otherwise the copy goes row by row.
                if (iStride == width && !fullImage.subImage) {
                    System.arraycopy(iData, srcIndex, oData, 0, width * fullImage.height)
                } else {
                    ConcurrencyOps.loopFor(0, fullImage.height) { row ->
                        System.arraycopy(iData, row * iStride, fullImage.data, fullImage.startIndex + row * fullImage.stride, fullImage.width)
                    }
                }
            } else {
                val w = fullImage.width
                val data = it
                var srcIndex = 0
                if (w == width && !fullImage.subImage) {
                    System.arraycopy(data, srcIndex, fullImage.data, 0, width * fullImage.height)
                } else {
                    for (row in 0 until fullImage.height) {
                        val start = fullImage.startIndex + row * fullImage.stride
                        System.arraycopy(data, row * w, fullImage.data, start, fullImage.width);
                    }
                }
            }
            // Crops the centered square of the frame
            if (height > width) {
                val size = (height - width) / 2
                fullImage.subimage(0, size, width, size + width, croppedImage);
            } else {
                val size = (width - height) / 2
                fullImage.subimage(size, 0, size + height, height, croppedImage);
            }
            return croppedImage
        }

        /**
         * Marks the runnable as running/not running and wakes the thread of execution if it is
         * waiting for the next frame.
         */
        internal fun setActive(active: Boolean) {
            synchronized(frameLock) {
                running = active
                (frameLock as Object).notifyAll()
            }
        }

        /**
         * Sets the frame data received from the camera.  This adds the previous unused frame buffer
         * (if present) back to the camera, and keeps a pending reference to the frame data for
         * future use.
         */
        internal fun setNextFrame(data: ByteArray, camera: Camera) {
            synchronized(frameLock) {
                // The unprocessed earlier frame goes back to the camera so dropping it does not
                // take a buffer out of circulation.
                pendingFrame?.let {
                    camera.addCallbackBuffer(it.array())
                    pendingFrame = null
                }
                // Arrays absent from bufferMap, such as after stopProcessing cleared it, are
                // skipped and not queued back to the camera.
                if (!bufferMap.containsKey(data)) {
                    Log.d("CameraSource", "Skipping frame. Could not find ByteBuffer associated with the image data from the camera.")
                    return
                }
                pendingFrame = bufferMap[data]
                (frameLock as Object).notifyAll()
            }
        }

        /**
         * As long as the processing thread is active, this executes detection on frames
         * continuously.  The next pending frame is either immediately available or hasn't been
         * received yet.  Once it is available, we transfer the frame info to local variables and
         * run detection on that frame.  It immediately loops back for the next frame without
         * pausing.
         */
        override fun run() {
            while (true) {
                var frame: ByteBuffer? = null
                synchronized(frameLock) {
                    // Loops to guard against spurious wakeups. Once stopped, it returns even if a
                    // frame is pending.
                    while (running && pendingFrame == null) {
                        try {
                            (frameLock as Object).wait()
                        } catch (e: InterruptedException) {
                            Log.e("CameraSource", "Frame processing loop terminated.", e)
                            return
                        }
                    }
                    if (!running) {
                        return
                    }
                    frame = pendingFrame
                    // Clearing the slot keeps setNextFrame from queueing this buffer back to the
                    // camera while it is being processed.
                    pendingFrame = null
                }
                try {
                    // Detection runs outside frameLock, so the camera callback can keep delivering
                    // frames meanwhile.
                    synchronized(processingLock) {
                        frame?.let(this@FrameProcessor::processFrame)
                    }
                } catch (e: Exception) {
                    Log.e("CameraSource", "Exception thrown from receiver.", e)
                } finally {
                    // The buffer is returned to the camera even when processing throws.
                    frame?.let { buffer -> camera?.addCallbackBuffer(buffer.array()) }
                }
            }
        }

    }


    companion object {
        private const val ASPECT_RATIO_TOLERANCE = 0.01f
        private const val MIN_CAMERA_PREVIEW_WIDTH = 400
        private const val MAX_CAMERA_PREVIEW_WIDTH = 1300

        private const val DESIRED_CAMERA_PREVIEW_WIDTH = 640
        private const val DESIRED_CAMERA_PREVIEW_HEIGHT = DESIRED_CAMERA_PREVIEW_WIDTH * 9 / 16

        private const val REQUESTED_FPS = 30.0f

        private const val CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK
    }
}
