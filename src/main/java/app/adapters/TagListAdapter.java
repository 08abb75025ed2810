package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.model.NotificationTag;
import app.outline.LogMessage;
import app.sync.AppUtils;

import java.util.ArrayList;

import pl.mkonferencja.kikeevents.R;

/**
 * Adapter class for list of tags
 */
public class TagListAdapter extends BaseItemAdapter {

    /**
     * Tags to show in the list
     */
    public final ArrayList<NotificationTag> tags;

    /**
     * Listener for tag selection change
     */
    public final CompoundButton.OnCheckedChangeListener checkedListener;

    /**
     * Constructor
     *
     * @param context         Context
     * @param tags            tags to show in the list
     * @param checkedListener listener for tag selection change
     */
    public TagListAdapter(
        Context context,
        ArrayList<NotificationTag> tags,
        CompoundButton.OnCheckedChangeListener checkedListener) {
        super(context);
        // The list is kept by reference. Changes made by the caller appear after
        // notifyDataSetChanged.
        this.tags = tags;
        this.checkedListener = checkedListener;
    }

    /**
     * Returns the size of list
     */
    @Override
    public int getCount() {
        // A null list shows as empty. getItem, however, still needs a non-null list.
        return tags != null ? tags.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return tags.get(i);
    }

    /**
     * Not supported
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Get view for i'th item
     *
     * @param position  int
     * @param view      View
     * @param viewGroup ViewGroup
     * @return View
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = LogMessage.c(viewGroup, R.layout.item_notifi_tag, viewGroup, false);
            holder = new ViewHolder();
            holder.nameText = view.findViewById(R.id.textViewTagName);
            holder.descriptionText = view.findViewById(R.id.textViewTagDescription);
            holder.switchView = view.findViewById(R.id.switchTag);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        NotificationTag item = tags.get(position);
        holder.nameText.setText(AppUtils.htmlToSpannable(item.getTitle()));
        holder.descriptionText.setText(AppUtils.htmlToSpannable(item.getDescription()));

        // The tag carries the NotificationTag, so the shared listener can tell which item was
        // toggled.
        holder.switchView.setTag(item);
        // The listener is detached while the checked state is set. Otherwise binding a recycled
        // row would report a change for the new item as if the user made it.
        holder.switchView.setOnCheckedChangeListener(null);
        holder.switchView.setChecked(item.getStatus());
        // Re-attached only after setChecked, so only user toggles reach checkedListener.
        holder.switchView.setOnCheckedChangeListener(checkedListener);

        return view;
    }

    public static class ViewHolder {
        public TextView nameText;
        public TextView descriptionText;
        public SwitchCompat switchView;
    }
}
