/*
 * Shows a bottom sheet with camera photo, gallery photo, clear, record video and choose video
 * rows. A click passes the row's PhotoPicker action code to the listener, and cancelling the sheet
 * reports onDismiss.
 */
package app.photo

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import pl.mkonferencja.kikeevents.R

class PhotoSheetDialog : BottomSheetDialogFragment() {
    /**
     * Both flags are read only in onCreateView, so set them before the sheet is shown; the clear
     * row is always visible.
     */
    var showPhotoOptions = false
    var showVideoOptions = false
    var listener: Listener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_modal_sheet, container, false)

        view.findViewById<View>(R.id.linearCameraPhoto).setOnClickListener(OptionClickListener(PhotoPicker.ACTION_PHOTO_CAPTURE, this))
        view.findViewById<View>(R.id.linearGalleryPhoto).setOnClickListener(OptionClickListener(PhotoPicker.ACTION_PHOTO_GALLERY, this))
        view.findViewById<View>(R.id.linearClearPhoto).setOnClickListener(OptionClickListener(PhotoPicker.ACTION_PHOTO_CLEAR, this))

        view.findViewById<View>(R.id.linearCreateVideo).setOnClickListener(OptionClickListener(PhotoPicker.ACTION_VIDEO_CAPTURE, this))
        view.findViewById<View>(R.id.linearChooseVideo).setOnClickListener(OptionClickListener(PhotoPicker.ACTION_VIDEO_GALLERY, this))

        if (!showPhotoOptions) {
            view.findViewById<View>(R.id.linearCameraPhoto).visibility = View.GONE
            view.findViewById<View>(R.id.linearGalleryPhoto).visibility = View.GONE
        }

        if (!showVideoOptions) {
            view.findViewById<View>(R.id.linearCreateVideo).visibility = View.GONE
            view.findViewById<View>(R.id.linearChooseVideo).visibility = View.GONE
        }

        return view
    }

    /**
     * Runs on back press or a touch outside the sheet, not on dismiss(), so option clicks, which
     * PhotoPicker follows with dismiss, never report it.
     */
    override fun onCancel(dialog: DialogInterface) {
        listener?.onDismiss()
    }

    /**
     * Holds the dialog rather than its listener, so the listener is looked up at click time.
     */
    class OptionClickListener(private val action: Int, private val dialog: PhotoSheetDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.listener?.onOptionSelected(dialog, action)
        }
    }

    interface Listener {
        fun onDismiss()
        fun onOptionSelected(dialog: PhotoSheetDialog?, action: Int)
    }
}
