/*
 * Puts the current article's photo, wrapped in a new Banner, into the intent as the photo extra.
 * With no article the photo is null.
 */
package app.ui.callbacks

import android.content.Intent
import app.model.Banner
import app.model.Content
import pl.elnobex.mkonferencja.activities.NewsDetailActivity

class NewsPhotoIntentFiller(private val activity: NewsDetailActivity) : (Intent) -> Unit {

    override fun invoke(intent: Intent) {
        val fileUrl: Content = Banner()
        val currentArticle = activity.article
        fileUrl.photo = currentArticle?.photo
        intent.putExtra("photo", fileUrl)
    }
}
