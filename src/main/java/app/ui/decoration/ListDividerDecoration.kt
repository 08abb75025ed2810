package app.ui.decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the theme's list divider under every row of a vertical list, the last one included, so
 * the list stays closed off from what follows it.
 */
class ListDividerDecoration(context: Context?) : RecyclerView.ItemDecoration() {
    private val divider = DividerItemDecoration.themedDivider(context)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, DividerItemDecoration.dividerHeight(divider))
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin + Math.round(child.translationY)
            divider.setBounds(left, top, right, top + DividerItemDecoration.dividerHeight(divider))
            divider.draw(c)
        }
    }
}
