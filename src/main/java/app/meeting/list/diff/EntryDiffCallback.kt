/*
 * Compares old and new WallMessageComment lists for DiffUtil. Comments are the same row when their
 * ids match, and a matched row is redrawn only when updatedAt differs, so an edit that keeps
 * updatedAt unchanged is not shown.
 */
package app.meeting.list.diff

import androidx.recyclerview.widget.DiffUtil
import app.model.WallMessageComment

class EntryDiffCallback(val oldEntries: List<WallMessageComment>, val newEntries: List<WallMessageComment>): DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldEntries.size
    }

    override fun getNewListSize(): Int {
        return newEntries.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldEntries[oldItemPosition].id == newEntries[newItemPosition].id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldEntries[oldItemPosition].updatedAt == newEntries[newItemPosition].updatedAt
    }

}
