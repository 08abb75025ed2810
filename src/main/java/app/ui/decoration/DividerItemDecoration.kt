/*
 * Reserves and paints a divider under each row except the adapter's last position. getItemOffsets
 * adds the divider height as the row's bottom inset, and onDraw paints into that gap. Both use
 * dividerHeight, so the painted strip matches the reserved space. The companion's two functions
 * are shared with ListDividerDecoration.
 */
package app.ui.decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the theme's list divider (android:listDivider) between the rows of a vertical list; the
 * last row gets none. Without a context or a themed divider a 1 px grey line is used.
 */
class DividerItemDecoration(context: Context?) : RecyclerView.ItemDecoration() {
    private val divider: Drawable = themedDivider(context)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // last is itemCount - 1, so with 5 items positions 0 to 3 get the inset and 4 does not.
        // With no adapter, last is -1 and no row gets one.
        val last = (parent.adapter?.itemCount ?: 0) - 1
        if (position == RecyclerView.NO_POSITION || position >= last) outRect.set(0, 0, 0, 0)
        else outRect.set(0, 0, 0, dividerHeight(divider))
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        val last = (parent.adapter?.itemCount ?: 0) - 1
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || position >= last) continue
            // Adding the bottom margin and translationY makes the divider follow a row that is
            // moving in an item animation.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin + Math.round(child.translationY)
            divider.setBounds(left, top, right, top + dividerHeight(divider))
            divider.draw(c)
        }
    }

    companion object {
        internal fun themedDivider(context: Context?): Drawable {
            if (context != null) {
                val a = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider))
                val d = a.getDrawable(0)
                // The TypedArray is recycled as soon as the drawable has been read from it.
                a.recycle()
                if (d != null) return d
            }
            return ColorDrawable(0x1F000000)
        }

        /**
         * Drawables without an intrinsic height return -1 (a ColorDrawable does), so they fall
         * back to a 1 px strip.
         */
        internal fun dividerHeight(d: Drawable): Int = if (d.intrinsicHeight > 0) d.intrinsicHeight else 1
    }
}
