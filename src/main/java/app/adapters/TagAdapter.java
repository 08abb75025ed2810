/*
 * ListView adapter that shows Feedback items as checkboxes: title is the label, read is the
 * checked state, and rating 0 disables the box. The checkbox does not take clicks itself. The
 * whole row gets a TagCheckListener, which toggles the box, writes read back to the item and
 * notifies tagStore. getView stores each row's position as a string in the checkbox tag so the
 * listener can find its item.
 */
package app.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.dialog.OnSelectionChangedListener;
import app.model.Feedback;
import app.util.LogMessage;

import java.util.ArrayList;

import pl.mkonferencja.kikeevents.R;

public class TagAdapter extends BaseItemAdapter {

    public final ArrayList<Feedback> tags;
    public final OnSelectionChangedListener tagStore;
    public final ColorStateList checkColors;

    public Feedback getTagItem(int position) {
        return tags.get(position);
    }

    public TagAdapter(Context context, ArrayList<Feedback> tags, OnSelectionChangedListener tagStore) {
        super(context);
        this.tags = tags;
        this.tagStore = tagStore;

        // ColorStateList uses the first state list that matches, so the disabled entry comes first
        // and wins regardless of checked state.
        final int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_checked},  // checked
        };

        // Colors pair with the states above by index: the first color for disabled boxes, and the
        // accent for both unchecked and checked enabled boxes.
        final int[] colors = new int[]{
                Color.parseColor("#33d0d0d0"),
                getSettings().accentColor,
                getSettings().accentColor
        };

        checkColors = new ColorStateList(states, colors);
    }

    @Override
    public int getCount() {
        return tags != null ? tags.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return tags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        if (convertView == null) {
            convertView = LogMessage.inflate(parent, R.layout.item_tag, parent, false);
            holder = new ViewHolder();
            holder.checkBox = convertView.findViewById(R.id.checkBoxName);
            // With the checkbox not clickable or focusable, taps reach the row view and its
            // TagCheckListener, which also updates the Feedback item.
            holder.checkBox.setClickable(false);
            holder.checkBox.setFocusable(false);
            holder.checkBox.setButtonTintList(checkColors);
            final FrameLayout frameIndicator = convertView.findViewById(R.id.frameIndicator);
            convertView.setTag(holder);
            // The listener is attached only to new views; recycled views keep the one they already
            // have.
            convertView.setOnClickListener(new TagCheckListener(this));
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Feedback item = tags.get(position);

        holder.checkBox.setText(item.title);
        // The tag is rewritten on every bind because a recycled row may now show a different
        // position.
        holder.checkBox.setTag("" + position);
        holder.checkBox.setChecked(item.read);
        // Only rating 0 disables the box, and TagCheckListener ignores clicks on disabled boxes.
        if (item.rating == 0) {
            holder.checkBox.setEnabled(false);
        } else {
            holder.checkBox.setEnabled(true);
        }
        return convertView;

    }

    public static class ViewHolder {
        public AppCompatCheckBox checkBox;
    }

}
