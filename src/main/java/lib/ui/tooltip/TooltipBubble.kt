package lib.ui.tooltip

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.FrameLayout

/** The tooltip's view: a rounded, coloured box holding the text. */
class TooltipBubble(context: Context) : FrameLayout(context) {
    private val shape = GradientDrawable()

    /** Where the bubble goes relative to the anchor. */
    var position: TooltipPosition = TooltipPosition.BOTTOM

    init {
        shape.setColor(0xFF333333.toInt())
        background = shape
        val pad = dp(8)
        setPadding(pad, pad, pad, pad)
    }

    fun setColor(color: Int) {
        shape.setColor(color)
        invalidate()
    }

    /** Corner radius in dp. */
    fun setCorner(radiusDp: Int) {
        shape.cornerRadius = dp(radiusDp).toFloat()
        invalidate()
    }

    internal fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
