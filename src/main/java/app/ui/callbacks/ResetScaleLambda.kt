/*
 * Scales the given view back to 1.0 on both axes.
 */
package app.ui.callbacks

import android.view.View
import app.util.animateScale

internal class ResetScaleLambda(private val view: View) : Function0<Unit> {
	
	override fun invoke() {
		view.animateScale(1.0f, 1.0f, 200)
	}
}
