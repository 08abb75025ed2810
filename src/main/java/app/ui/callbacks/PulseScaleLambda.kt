/*
 * Scales the owner's chat count view to 1.1 on both axes, then runs AnimateViewAction with this
 * lambda.
 */
package app.ui.callbacks

import app.util.animateScale

internal class PulseScaleLambda(val outer: ChatButtonAnimator.PulseStep) : Function0<Unit> {
	
	override fun invoke() {
		val owner: ChatButtonAnimator = outer.owner
		owner.getChatCountView().animateScale(1.1f, 1.1f, 200, endAction = AnimateViewAction(this))
	}
}
