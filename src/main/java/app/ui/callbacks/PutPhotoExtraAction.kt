package app.ui.callbacks

import android.content.Intent
import app.model.Banner
import pl.elnobex.mkonferencja.activities.ActivityDetailActivity

/**
 * Puts the activity's photo into the gallery intent as a one-photo banner.
 */
class PutPhotoExtraAction(
    private val activity: ActivityDetailActivity
) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        val banner = Banner()
        // With no activity the banner photo is null, but the extra is still added.
        banner.photo = activity.activityData?.photo
        intent.putExtra("photo", banner)
    }
}
