/*
 * Gives every item the same fixed offsets on all four sides.
 */
package app.ui.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingDecoration(val left: Int,
                        val top: Int,
                        val right: Int,
                        val bottom: Int) : RecyclerView.ItemDecoration() {
    /**
     * Halves top and bottom so that stacked neighbours add up to the full gap: spacing 16 gives
     * 16, 8, 16, 8, and 8 + 8 = 16 between items.
     */
    constructor(spacing: Int) : this(spacing, spacing / 2, spacing, spacing / 2)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(left, top, right, bottom)
    }
}
