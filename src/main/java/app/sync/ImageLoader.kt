/*
 * Wraps Glide requests that load a URL into an ImageView. The three public entry points differ
 * only in the flags they pass to display(). display() builds a single drawable request with a
 * placeholder, an optional cross-fade, size handling, ARGB_8888 decoding and a GlideLoadListener.
 * That listener reports the result to onLoaded through view.post, so the callback runs on the
 * view's UI thread after Glide finishes.
 */
package app.sync

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory

@SuppressLint("CheckResult")
object ImageLoader {

    fun loadWithSizeMultiplier(
        view: ImageView?,
        url: String?,
        placeholderRes: Int = -1,
        animateTransition: Boolean = true,
        applySizeMultiplier: Boolean = false,
        onLoaded: (Boolean) -> Unit = {}
    ) {
        // A null view ends the call without starting a request or calling onLoaded.
        view ?: return

        // applySizeMultiplier fills display()'s placeHolderAfterSizeMultiplier slot, and
        // isSizeMultiplier is always true here, so a half-size thumbnail is requested.
        display(view, url, placeholderRes, animateTransition, applySizeMultiplier, true, onLoaded)
    }

    fun loadWithoutSizeMultiplier(
        view: ImageView?,
        url: String?,
        placeholderRes: Int = -1,
        animateTransition: Boolean = true,
        applySizeMultiplier: Boolean = false,
        onLoaded: (Boolean) -> Unit = {}
    ) {
        view ?: return

        // This works like the call above but without the thumbnail; with the default
        // applySizeMultiplier of false, the image is decoded at its original size.
        display(view, url, placeholderRes, animateTransition, applySizeMultiplier, false, onLoaded)
    }

    fun load(imageView: ImageView, url: String?, placeholderRes: Int) {
        display(
            imageView,
            url,
            placeholderRes,
            animateTransition = true,
            placeHolderAfterSizeMultiplier = false,
            isSizeMultiplier = false
        ) {}
    }


    fun display(
        view: ImageView,
        url: String?,
        placeholderRes: Int,
        animateTransition: Boolean,
        placeHolderAfterSizeMultiplier: Boolean,
        isSizeMultiplier: Boolean,
        onLoaded: (Boolean) -> Unit
    ) {
        val context = view.context
        val requestBuilder = GlideApp
            .with(context)
            .asDrawable()
            .apply {
                load(url)
                // Set the default placeholder
                placeholder(placeholderRes)
                if (animateTransition) transition(
                    DrawableTransitionOptions.withCrossFade(
                        DrawableCrossFadeFactory.Builder(300).setCrossFadeEnabled(true).build()
                    )
                )
                // For example, load() passes false here, so its image is fetched at SIZE_ORIGINAL
                // and decoded as a static, non-animated resource.
                if (!placeHolderAfterSizeMultiplier) {
                    // Load in the original size
                    this.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    dontAnimate()
                }
                if (isSizeMultiplier) {
                    // A thumbnail at half the target size is loaded alongside the full request.
                    thumbnail(0.5f)
                }
                listener(GlideLoadListener(view, onLoaded))
            }

        // Apply other configurations
        requestBuilder.format(DecodeFormat.PREFER_ARGB_8888).into(view)
    }


    class GlideLoadListener(
        private val view: ImageView,
        val onLoaded: (Boolean) -> Unit
    ) : RequestListener<Drawable> {

        override fun onLoadFailed(
            e: GlideException?, model: Any?,
            target: Target<Drawable>, isFirstResource: Boolean
        ): Boolean {
            view.post {
                onLoaded(false)
            }

            // Returning false leaves the target update to Glide; the only addition is the queued
            // onLoaded(false).
            return false
        }

        override fun onResourceReady(
            resource: Drawable, model: Any,
            target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean
        ): Boolean {
            view.post(LoadedNotifier(this))

            // Returning false lets Glide still set the drawable on the ImageView.
            return false
        }
    }

}
