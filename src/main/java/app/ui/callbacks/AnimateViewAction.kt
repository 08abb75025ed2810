package app.ui.callbacks

/**
 * End action of the badge's scale-up: returns the same badge to its normal size.
 */
internal class AnimateViewAction(private val pulse: PulseScaleLambda) : Function0<Unit> {
    override fun invoke() {
        ResetScaleLambda(pulse.outer.owner.getChatCountView()).invoke()
    }
}
