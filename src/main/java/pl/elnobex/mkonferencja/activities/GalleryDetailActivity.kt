/*
 * Pages through photos full screen with one GalleryDetailFragment per photo. The photos come from
 * a single "photo" extra or a list in "items", and the pager opens at the "position" extra. The
 * activity passes itself to each fragment as its GalleryCallback zoom listener.
 */
package pl.elnobex.mkonferencja.activities

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.base.BaseActivity
import app.model.Content
import app.ui.screens.GalleryDetailFragment
import pl.mkonferencja.kikeevents.R

class GalleryDetailActivity : BaseActivity(), GalleryDetailFragment.GalleryCallback {

    private var photoItems: List<Content>? = null
    private var startPosition: Int = 0

    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.empty, R.anim.slide_from_center_to_right
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery_detail)

        // A single photo takes priority: the pager then has one item and "items" is ignored.
        val c = intent.getSerializableExtra("photo") as? Content
        if (c == null) {
            // Null when "items" is absent or is not an ArrayList, and the adapter then reports
            // zero pages.
            photoItems = intent.getSerializableExtra("items") as? ArrayList<Content>
        } else {
            photoItems = ArrayList()
            if (photoItems!!.isEmpty()) {
                (photoItems as ArrayList<Content>).add(c)
            }
        }

        findViewById<ViewPager2>(R.id.viewPagerPhotos).adapter =
            PhotoPagerAdapter(this, photoItems, this@GalleryDetailActivity)

        // Defaults to 0 when the extra is absent; with a single photo, 0 is the only page.
        startPosition = intent.getIntExtra("position", 0)

        findViewById<ViewPager2>(R.id.viewPagerPhotos)
            .setCurrentItem(startPosition, false)

    }


    class PhotoPagerAdapter(
        activity: FragmentActivity,
        private val photoItems: List<Content>?,
        private val zoomImageListener: GalleryDetailFragment.GalleryCallback
    ) : FragmentStateAdapter(activity) {

        override fun getItemCount(): Int = photoItems?.size ?: 0

        /**
         * Each fragment gets only the photo field of its item, plus the shared zoom listener.
         */
        override fun createFragment(position: Int): Fragment {
            val imageUrl = photoItems!![position].photo
            val fragment = GalleryDetailFragment()
            fragment.photoUrl = imageUrl
            fragment.zoomImageListener = zoomImageListener
            return fragment
        }
    }

}
