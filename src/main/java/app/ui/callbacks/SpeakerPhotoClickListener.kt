package app.ui.callbacks

import android.content.Intent
import android.view.View
import app.model.Content
import app.model.Banner
import app.model.Speaker
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.GalleryDetailActivity
import pl.elnobex.mkonferencja.activities.SpeakerActivity

/**
 * Opens the gallery detail screen for a speaker's photo when the view is clicked.
 */
class SpeakerPhotoClickListener(private val activity: SpeakerActivity, private val speaker : Speaker) : View.OnClickListener {
    override fun onClick(v: View) {
        val intent = Intent(activity, GalleryDetailActivity::class.java)
        // A new Banner, typed as Content, carries only the speaker's photo. Its other fields keep
        // their defaults, and it travels under the "photo" extra.
        val photo: Content = Banner()
        photo.photo  = speaker.photo
        intent.putExtra("photo", photo)
        activity.startActivity(intent, null)
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.empty)
    }
}
