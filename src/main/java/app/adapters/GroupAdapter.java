/*
 * Shows a list of Setting items as group rows, each displaying only the item's name with a group
 * icon after the text. getView inflates a row and builds its ViewHolder once, then reuses the
 * holder from the view's tag for recycled rows.
 */
package app.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.Setting;
import pl.mkonferencja.kikeevents.R;

/**
 * Adapter for displaying a list of group elements.
 */
public class GroupAdapter extends BaseItemAdapter {
    public final ArrayList<Setting> groups;

    public GroupAdapter(Context ctx, ArrayList<Setting> groups) {
        super(ctx);
        this.groups = groups;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return (groups!=null)?groups.size():0;
    }

    @Override
    public Object getItem(int i) {
        return groups.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_groups, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.textViewGroupName);
            // Compound drawable slots run left, top, right, bottom, so the icon sits to the right
            // of the name. Index 2 on the next line reads it back to tint it with primaryColor,
            // where SRC_ATOP keeps the icon's shape and replaces its colour; this happens only at
            // inflation.
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_group, 0);
            holder.nameView.getCompoundDrawables()[2].setColorFilter(getSettings().primaryColor, PorterDuff.Mode.SRC_ATOP);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Setting item = groups.get(position);
        holder.nameView.setText(item.name);
        return view;
    }

    public static class ViewHolder {
        public TextView nameView;
    }

}
