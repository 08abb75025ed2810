package app.meeting.list.diff

import androidx.recyclerview.widget.DiffUtil
import e.a.a.f.chat.Option

/**
 * Messages are matched by their text, not id. The same text with a different id counts as a
 * changed row, not a new one.
 */
class OptionDiffCallback(val oldOptions: List<Option>, val newOptions: List<Option>): DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldOptions.size
    }

    override fun getNewListSize(): Int {
        return newOptions.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldOptions[oldItemPosition].message == newOptions[newItemPosition].message
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldOptions[oldItemPosition].id == newOptions[newItemPosition].id
    }

}
