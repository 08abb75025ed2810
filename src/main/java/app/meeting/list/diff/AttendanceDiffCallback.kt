/*
 * Compares two WallMessage snapshots for DiffUtil, which turns the result into insert, remove,
 * move and change events for a list adapter.
 */
package app.meeting.list.diff

import androidx.recyclerview.widget.DiffUtil
import app.model.WallMessage

/**
 * Messages are matched by id. Only the like count, comment count and status decide whether a row
 * is redrawn.
 */
class AttendanceDiffCallback(val oldAttendances: List<WallMessage>, val newAttendances: List<WallMessage>): DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldAttendances.size
    }

    override fun getNewListSize(): Int {
        return newAttendances.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldAttendances[oldItemPosition].id == newAttendances[newItemPosition].id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // DiffUtil asks this only for pairs already matched by id. An edit to any other field,
        // such as the text, leaves the drawn row as it is.
        return oldAttendances[oldItemPosition].likesCount == newAttendances[newItemPosition].likesCount &&
                oldAttendances[oldItemPosition].commentsCount == newAttendances[newItemPosition].commentsCount &&
                oldAttendances[oldItemPosition].status == newAttendances[newItemPosition].status
    }

}
