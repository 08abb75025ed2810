package app.ui.callbacks

import android.content.Intent
import app.model.Banner
import pl.elnobex.mkonferencja.activities.ProductDetailActivity

class ProductPhotoExtra(
    private val activity: ProductDetailActivity
) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        val banner = Banner()
        val product = activity.getProduct()
        // With no product the banner photo is null, but the extra is still added.
        banner.setPhoto(product?.getPhoto())
        intent.putExtra("photo", banner)
    }
}
