/*
 * Intent-filling callback that wraps the current product's photo in a Banner under the "photo"
 * extra; when there is no product, the banner's photo is null.
 */
package app.ui.callbacks

import android.content.Intent
import app.model.Banner
import pl.elnobex.mkonferencja.activities.ProductDetailActivity

class ProductPhotoExtra(
    private val activity: ProductDetailActivity
) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        val banner = Banner()
        val product = activity.product
        banner.photo = product?.photo
        intent.putExtra("photo", banner)
    }
}
