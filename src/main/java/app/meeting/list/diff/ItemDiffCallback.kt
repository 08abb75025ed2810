/*
 * Compares old and new Day lists for DiffUtil. Days with equal startTime count as one row, and a
 * matched row is redrawn when its endTime changes.
 */
package app.meeting.list.diff

import androidx.recyclerview.widget.DiffUtil
import app.model.Day
import common.util.core.helpers.AppUtils

class ItemDiffCallback(val oldItems: List<Day>, val newItems: List<Day>): DiffUtil.Callback() {
    enum class Payload {
        VALUE
    }

    override fun getOldListSize(): Int {
        return oldItems.size
    }

    override fun getNewListSize(): Int {
        return newItems.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems[oldItemPosition].startTime == newItems[newItemPosition].startTime
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems[oldItemPosition].endTime == newItems[newItemPosition].endTime
    }

    /**
     * DiffUtil calls this only for matched rows whose endTime differs. Each such change carries
     * the same VALUE payload, so the adapter can do a partial bind instead of a full one.
     */
    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        return AppUtils.payloadFor(Payload.VALUE)
    }
}
