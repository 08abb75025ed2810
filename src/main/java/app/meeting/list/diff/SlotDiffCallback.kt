/*
 * Compares old and new Session lists for DiffUtil, matching rows by id.
 */
package app.meeting.list.diff

import androidx.recyclerview.widget.DiffUtil
import app.model.Session

class SlotDiffCallback(val oldSlots: List<Session>, val newSlots: List<Session>): DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldSlots.size
    }

    override fun getNewListSize(): Int {
        return newSlots.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldSlots[oldItemPosition].id == newSlots[newItemPosition].id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // A matched row is redrawn when level, archived or live differs; a change to any other
        // field keeps the old drawing.
        return oldSlots[oldItemPosition].level == newSlots[newItemPosition].level &&
                oldSlots[oldItemPosition].archived == newSlots[newItemPosition].archived &&
                oldSlots[oldItemPosition].live == newSlots[newItemPosition].live
    }
}
