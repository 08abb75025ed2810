/*
 * Compares old and new Stream lists for DiffUtil. Rows match by id, and a matched row is redrawn
 * only when version differs, so a change that leaves version equal is not shown.
 */
package app.meeting.list.diff

import androidx.recyclerview.widget.DiffUtil
import app.model.Stream

class RowDiffCallback(val oldRows: List<Stream>, val newRows: List<Stream>): DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldRows.size
    }

    override fun getNewListSize(): Int {
        return newRows.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldRows[oldItemPosition].id == newRows[newItemPosition].id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldRows[oldItemPosition].version == newRows[newItemPosition].version
    }
}
