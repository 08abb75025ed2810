/*
 * Opens GalleryDetailActivity for the fragment's photo URL, which is wrapped in a Banner and
 * passed as the "photo" extra. Clicks do nothing while the fragment has no activity.
 */
package app.ui.screens

import android.content.Intent
import android.view.View
import app.model.Banner
import app.model.Content
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.GalleryDetailActivity

class GalleryOpenListener(private val fragment: StaticPageFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        val banner: Content = Banner().apply { photo = fragment.photoUrl }
        if (fragment.activity != null) {
            val intent = Intent(fragment.activity!!, GalleryDetailActivity::class.java)
            intent.putExtra("photo", banner)
            fragment.startActivity(intent, null)
            fragment.activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.empty)
        }
    }
}
