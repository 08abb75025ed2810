/*
 * Forwards a click on one of a chat row's image views to a (position, ImageView) action. It uses
 * the holder's current bindingAdapterPosition and drops the click when the row has no position.
 * ChatViewHolder creates one per image view, with kinds 0, 1 and 2, which follow the same path.
 */
package app.adapters

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class ImageClickListener(
    private val kind: Int,
    private val action: (Int, ImageView) -> Unit,
    private val holder: ChatAdapter.ChatViewHolder
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> if (holder.bindingAdapterPosition != RecyclerView.NO_POSITION) action(holder.bindingAdapterPosition, view as ImageView)
            1 -> if (holder.bindingAdapterPosition != RecyclerView.NO_POSITION) action(holder.bindingAdapterPosition, view as ImageView)
            2 -> if (holder.bindingAdapterPosition != RecyclerView.NO_POSITION) action(holder.bindingAdapterPosition, view as ImageView)
            else -> throw NullPointerException()
        }
    }
}
