/*
 * Adapts two lambdas to Animator callbacks: start and every repeat run startAction, while end and
 * cancel both run endAction.
 */
package app.listeners

import android.animation.Animator

class AnimationCycleListener(
    val startAction: () -> Unit,
    val endAction: () -> Unit
) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animator: Animator) = startAction()
    override fun onAnimationEnd(animator: Animator) = endAction()
    override fun onAnimationCancel(animator: Animator) = endAction()
    override fun onAnimationStart(animator: Animator) = startAction()
}
