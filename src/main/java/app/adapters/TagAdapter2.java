/*
 * Shows Setting items as checkbox rows whose checked state mirrors each item's enabled flag. The
 * checkboxes take no clicks or focus themselves. A tap on the whole row goes to a
 * CheckToggleListener holding this adapter, and the position stored as the checkbox tag identifies
 * the row. getItemAt gives typed access to the same list the adapter shows.
 */
package app.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import java.util.ArrayList;

import app.dialog.OnSelectionChangedListener;
import app.model.Setting;
import pl.mkonferencja.kikeevents.R;

public class TagAdapter2 extends BaseItemAdapter {
    public final ColorStateList checkedColors;
    public final OnSelectionChangedListener selectionListener;
    public final ArrayList<Setting> items;

    public TagAdapter2(Context context, ArrayList<Setting> items, OnSelectionChangedListener selectionListener) {
        super(context);
        this.items = items;
        this.selectionListener = selectionListener;

        // ColorStateList picks the first entry whose states match, so a disabled box gets the
        // translucent colour before the checked or unchecked entries are tried. Enabled boxes use
        // the accent colour whether checked or not.
        checkedColors = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_checked},  // checked
        },
                new int[]{
                        Color.parseColor("#33d0d0d0"),
                        getSettings().accentColor,
                        getSettings().accentColor
                });
    }


    public Setting getItemAt(int index) {
        return items.get(index);
    }

    @Override
    public int getCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag, parent, false);
            holder = new ViewHolder();
            holder.checkBox = view.findViewById(R.id.checkBoxName);
            // With click and focus turned off on the checkbox, taps reach the row and its
            // CheckToggleListener.
            holder.checkBox.setClickable(false);
            holder.checkBox.setFocusable(false);
            holder.checkBox.setButtonTintList(checkedColors);

            FrameLayout frameIndicator = view.findViewById(R.id.frameIndicator);

            view.setTag(holder);

            view.setOnClickListener(new CheckToggleListener(this));
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Setting item = items.get(position);
        holder.checkBox.setText(item.name);
        // The position is stored as a string and rewritten on each bind, because a recycled row
        // moves to a new position.
        holder.checkBox.setTag(position + "");
        // The checked state is always taken from item.enabled, overwriting whatever a recycled row
        // showed before.
        holder.checkBox.setChecked(item.enabled);

        return view;
    }

    public static class ViewHolder {
        public AppCompatCheckBox checkBox;
    }
}
