/*
 * Writes a "photo" extra holding a Banner whose photo is the fragment's photoUrl into an Intent.
 */
package app.ui.screens

import android.content.Intent
import app.model.Banner
import app.model.Content

class PhotoExtraWriter(private val fragment: StaticPageFragment) : (Intent) -> Unit {

    override fun invoke(intent: Intent) {
        val image: Content = Banner()
        image.photo = fragment.photoUrl
        intent.putExtra("photo", image)
    }
}
