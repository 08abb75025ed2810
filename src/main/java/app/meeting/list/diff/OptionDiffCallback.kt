package app.meeting.list.diff

import androidx.recyclerview.widget.DiffUtil
import app.sync.chat.Option

/**
 * Options are matched by value, not id. The same value with a different id counts as a changed
 * row, not a new one.
 */
class OptionDiffCallback(val oldOptions: List<Option>, val newOptions: List<Option>): DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldOptions.size
    }

    override fun getNewListSize(): Int {
        return newOptions.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldOptions[oldItemPosition].value == newOptions[newItemPosition].value
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldOptions[oldItemPosition].id == newOptions[newItemPosition].id
    }

}
