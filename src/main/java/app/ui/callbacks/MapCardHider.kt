/*
 * Makes the map card fully transparent while it stays in the layout; a missing view is skipped.
 */
package app.ui.callbacks

import com.google.android.material.card.MaterialCardView
import pl.mkonferencja.kikeevents.R
import pl.elnobex.mkonferencja.activities.MapsActivity

class MapCardHider(private val activity: MapsActivity) : () -> Unit {
    override fun invoke() {
        activity.findViewById<MaterialCardView>(R.id.mapCardView)?.run {
            this.alpha = 0f
        }
    }
}
