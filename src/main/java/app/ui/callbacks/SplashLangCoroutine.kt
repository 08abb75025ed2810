/*
 * Applies the locale on the IO dispatcher, then restyles the splash screen. It sets a white
 * background, hides both logos and the code info button, and picks a splash image by screen size.
 * Finally it launches SplashInitJob in the activity's lifecycle scope, so that job is cancelled
 * along with the activity.
 */
package app.ui.callbacks

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import app.common.ui.util.AppUtils
import app.sync.LocaleUtils
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.SplashActivity

class SplashLangCoroutine(private val activity: SplashActivity) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            LocaleUtils.applyLocale(activity)
        }
        // These view changes run after withContext returns to the caller's dispatcher, which has
        // to be the main thread for view access.
        activity.findViewById<ConstraintLayout>(R.id.activitySplash).setBackgroundColor(Color.WHITE)
        activity.findViewById<ImageView>(R.id.imageViewLogoSmall).visibility = View.GONE
        activity.findViewById<MaterialButton>(R.id.buttonCodeInfo).visibility = View.GONE
        activity.findViewById<ImageView>(R.id.imageViewLogoMain).visibility = View.GONE
        // Bigger screens use the optional "splash_wide" drawable when the app ships one
        if (AppUtils.screenSize(activity) >= 2) {
            // getIdentifier returns 0 when no such drawable exists, which leads to the default
            // splash image.
            val wideId = activity.resources.getIdentifier("splash_wide", "drawable", activity.packageName)
            val wide = if (wideId > 0) activity.getDrawable(wideId) else null
            if (wide != null) {
                activity.findViewById<ImageView>(R.id.imageViewSplash).setImageDrawable(wide)
            } else {
                activity.findViewById<ImageView>(R.id.imageViewSplash).setImageResource(R.drawable.splash)
            }
        } else {
            activity.findViewById<ImageView>(R.id.imageViewSplash).setImageResource(R.drawable.splash)
        }
        // launch returns at once, so invoke finishes before initialisation does.
        activity.lifecycleScope.launch { SplashInitJob(activity).invokeSuspend() }
    }
}
