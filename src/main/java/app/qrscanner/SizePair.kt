package app.qrscanner

import android.hardware.Camera
import com.google.android.gms.common.images.Size

/**
 * A camera preview size with the picture size of the same aspect ratio, if any. The camera sizes
 * are copied into immutable Size values.
 */
class SizePair(val previewSize: Size, val pictureSize: Size?) {
    constructor(previewSize: Camera.Size, pictureSize: Camera.Size?) : this(
        Size(previewSize.width, previewSize.height),
        pictureSize?.let { Size(it.width, it.height) }
    )
}
