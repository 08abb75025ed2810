/*
 * Row click handler for TagAdapter2. It flips the row's checkbox, stores the new state in the
 * enabled field of the item whose index is held as a string in the checkbox tag, then calls
 * selectionListener.onSelectionChanged.
 */
package app.adapters;

import android.view.View;

public final class CheckToggleListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        TagAdapter2.ViewHolder holder = (TagAdapter2.ViewHolder) v.getTag();
        boolean checked = !holder.checkBox.isChecked();
        holder.checkBox.setChecked(checked);
        adapter.getItemAt(Integer.parseInt((String) holder.checkBox.getTag())).enabled = checked;
        adapter.selectionListener.onSelectionChanged();
    }

    public final TagAdapter2 adapter;

    public CheckToggleListener(TagAdapter2 adapter) {
        this.adapter = adapter;
    }
}
