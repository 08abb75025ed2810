package lib.ui.tooltip

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView

/**
 * A text bubble shown next to [anchor] over the activity's content. The caller adds [bubble] to
 * [parent] and posts a [TooltipShowTask] on [handler]; the bubble stays hidden until then.
 * [container] (optional) bounds the bubble: it is kept inside that view's area.
 */
class Tooltip(
    val activity: Activity,
    val anchor: View,
    val container: View?,
    text: CharSequence?
) {
    val handler = Handler(Looper.getMainLooper())
    val parent: ViewGroup = activity.findViewById(android.R.id.content)
    val bubble = TooltipBubble(activity)
    val textView: TextView = TextView(activity)

    /** Animation resource played when the bubble appears; 0 for none. */
    var animRes = 0

    /** Gap in px between the anchor and the bubble. */
    var offset = 0

    var isShowing = false
        private set

    init {
        if (text != null) textView.text = text
        bubble.addView(textView)
        bubble.visibility = View.INVISIBLE
    }

    /** Places the bubble beside the anchor and makes it visible. */
    fun show() {
        if (bubble.parent == null) parent.addView(bubble, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        isShowing = true
        if (bubble.width == 0 && bubble.height == 0) {
            bubble.post { if (isShowing) place() }
        } else {
            place()
        }
    }

    private fun place() {
        val anchorPos = IntArray(2)
        val parentPos = IntArray(2)
        anchor.getLocationInWindow(anchorPos)
        parent.getLocationInWindow(parentPos)
        val ax = anchorPos[0] - parentPos[0]
        val ay = anchorPos[1] - parentPos[1]
        var x = when (bubble.position) {
            TooltipPosition.LEFT -> ax - bubble.width - offset
            TooltipPosition.RIGHT -> ax + anchor.width + offset
            else -> ax + (anchor.width - bubble.width) / 2
        }
        var y = when (bubble.position) {
            TooltipPosition.TOP -> ay - bubble.height - offset
            TooltipPosition.BOTTOM -> ay + anchor.height + offset
            else -> ay + (anchor.height - bubble.height) / 2
        }
        var minX = 0
        var minY = 0
        var maxX = parent.width
        var maxY = parent.height
        if (container != null) {
            val c = IntArray(2)
            container.getLocationInWindow(c)
            minX = c[0] - parentPos[0]
            minY = c[1] - parentPos[1]
            maxX = minX + container.width
            maxY = minY + container.height
        }
        x = x.coerceAtMost(maxX - bubble.width).coerceAtLeast(minX)
        y = y.coerceAtMost(maxY - bubble.height).coerceAtLeast(minY)
        bubble.x = x.toFloat()
        bubble.y = y.toFloat()
        bubble.visibility = View.VISIBLE
        if (animRes != 0) bubble.startAnimation(AnimationUtils.loadAnimation(activity, animRes))
    }

    /** Removes the bubble. */
    fun hide() {
        isShowing = false
        bubble.clearAnimation()
        bubble.visibility = View.GONE
        (bubble.parent as? ViewGroup)?.removeView(bubble)
    }

    companion object {
        /** The activity behind [context], unwrapping ContextWrappers; null when there is none. */
        fun findActivity(context: Context?): Activity? {
            var c = context
            while (c != null) {
                if (c is Activity) return c
                c = if (c is ContextWrapper) c.baseContext else null
            }
            return null
        }
    }
}
