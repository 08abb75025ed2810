/*
 * Row click handler for TagAdapter. When the row's checkbox is enabled, it flips the checked
 * state, writes it to read on the Feedback at the index held in the checkbox tag, then calls
 * tagStore.onSelectionChanged.
 */
package app.adapters;

import android.view.View;

public final class TagCheckListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        TagAdapter.ViewHolder holder = (TagAdapter.ViewHolder) v.getTag();
        // disabled tags cannot be toggled
        if (holder.checkBox.isEnabled()) {
            boolean checked = !holder.checkBox.isChecked();
            holder.checkBox.setChecked(checked);
            // The index is parsed from the decimal string that TagAdapter.getView sets as the
            // checkbox tag.
            adapter.getTagItem(Integer.parseInt((String) holder.checkBox.getTag())).read = checked;
            adapter.tagStore.onSelectionChanged();
        }
    }

    public final TagAdapter adapter;

    public TagCheckListener(TagAdapter adapter) {
        this.adapter = adapter;
    }
}
