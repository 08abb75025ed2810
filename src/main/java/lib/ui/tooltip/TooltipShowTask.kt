package lib.ui.tooltip

/**
 * Shows [tooltip]; when [duration] (ms) is above 0 it hides it again after that time and then
 * runs [onHidden].
 */
class TooltipShowTask(
    private val tooltip: Tooltip,
    private val onHidden: Runnable?,
    private val duration: Long
) : Runnable {
    override fun run() {
        tooltip.show()
        if (duration > 0) {
            tooltip.handler.postDelayed({
                tooltip.hide()
                onHidden?.run()
            }, duration)
        }
    }
}
