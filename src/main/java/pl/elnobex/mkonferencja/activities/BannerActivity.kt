/*
 * Shows the banner image from the app configuration and schedules BannerCloseRunnable on a
 * main-thread handler after the configured number of seconds. onDestroy clears that handler, and
 * with no configuration or banner URL the activity finishes at once.
 */
package pl.elnobex.mkonferencja.activities

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.ImageView

import app.base.BaseActivity
import core.app.main.callbacks.BannerCloseRunnable
import app.sync.ImageLoader

import pl.mkonferencja.kikeevents.R

/**
 * Activity used to display a banner to the user for a few seconds.
 */
class BannerActivity : BaseActivity() {
    private val handler = Handler(Looper.getMainLooper())

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.empty, R.anim.slide_from_center_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_banner)

        val appConfig = appConfig()
        // Returning right after finish keeps the image load and the timer from being scheduled.
        if (appConfig == null || TextUtils.isEmpty(appConfig.bannerUrl)) {
            finish()
            return
        }

        appConfig.let { conf ->
            findViewById<ImageView>(R.id.imageViewBanner).let { imageView ->
                ImageLoader.loadWithoutSizeMultiplier(
                    imageView, conf.bannerUrl, 0, false, false)
            }

            // Close the activity after the configured display time in seconds
            val displayMilis = conf.bannerDisplayTime * 1000L
            // For example, bannerDisplayTime 5 gives 5 * 1000L = 5000 ms; the Long literal makes
            // the multiplication Long rather than Int.
            handler.postDelayed(BannerCloseRunnable(this), displayMilis)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending close task so it never runs after the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
    }
}
