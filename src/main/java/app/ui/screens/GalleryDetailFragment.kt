package app.ui.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.BaseFragment
import app.sync.ImageLoader
import com.jsibbold.zoomage.ZoomageView
import pl.mkonferencja.kikeevents.R

class GalleryDetailFragment : BaseFragment() {

    interface GalleryCallback

    var zoomImageListener: GalleryCallback? = null

    var photoUrl: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout root must be a ZoomageView, or this cast throws.
        val view = inflater.inflate(R.layout.fragment_gallery_detail, container, false) as ZoomageView
        // photoUrl must be set before the view is created. Setting it later does not reload the
        // image.
        ImageLoader.loadWithoutSizeMultiplier(view, photoUrl, 0, false, false)
        return view
    }
}
