/*
 * Binds one of two lists to a ListView, chosen by showCategories: ActivityCategory rows when it is
 * set, Activity2 rows otherwise. getCount, getItem and getView all branch on that same flag, and
 * getView inflates the matching layout and caches its child views in a ViewHolder stored as the
 * row's tag. Activity rows show a date header on the first row and on any row whose start falls on
 * a different day than the row before it. They also show times, availability text and a registered
 * marker, all styled from the AppConfig that getSettings returns. showCategories must not change
 * while views exist, because recycled views carry holders filled for one layout only.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.Activity2;
import app.model.ActivityCategory;
import app.sync.AppUtils;
import app.sync.DateFormats;
import app.sync.ImageLoader;

import java.util.ArrayList;

import pl.mkonferencja.kikeevents.R;

public class ActivityAdapter extends BaseItemAdapter {

    /**
     * Category rows fill only textName and imageIcon; the other fields stay null for them.
     */
    public static class ViewHolder {
        public TextView textName;
        public TextView textInfo;
        public TextView textDate;
        public ImageView imageIcon;
        public ImageView imageRegistered;
        public View headerView;
        public TextView textHeader;
    }

    public ArrayList<Activity2> activities = null;
    public ArrayList<ActivityCategory> categories = null;
    public boolean showCategories = false;

    public ActivityAdapter(boolean showCategories, ArrayList<Activity2> activities, ArrayList<ActivityCategory> categories, Context context) {
        super(context);
        this.showCategories = showCategories;
        this.activities = activities;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        // Neither list is checked for null here, so whichever list the flag selects must be set
        // before the list view asks for a count.
        return showCategories ? categories.size() : activities.size();
    }

    @Override
    public Object getItem(int position) {
        return showCategories ? categories.get(position) : activities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ImageLoader provider = ImageLoader.INSTANCE;
        final ViewHolder holder;
        View view = convertView;

        // A new view is inflated only when there is no recycled one; the holder's lookups depend
        // on which layout was inflated.
        if (view == null) {

            final LayoutInflater mInflater = LayoutInflater.from(parent.getContext());

            view = mInflater.inflate(showCategories ? R.layout.item_category : R.layout.item_activity, parent, false);

            holder = new ViewHolder();

            if (showCategories) {
                holder.textName = view.findViewById(R.id.textViewCategoryName);
                holder.imageIcon = view.findViewById(R.id.imageViewCategory);
            } else {
                holder.textDate = view.findViewById(R.id.textViewActivityDate);
                holder.textName = view.findViewById(R.id.textViewActivityName);
                holder.textInfo = view.findViewById(R.id.textViewActivityInfo);
                holder.imageIcon = view.findViewById(R.id.imageViewActivity);
                holder.textHeader = view.findViewById(R.id.textViewActivityHeader);
                holder.headerView = view.findViewById(R.id.headerActivity);
                holder.imageRegistered = view.findViewById(R.id.imageViewActivityRegistered);
                // The registered icon gets its accent tint once, when the view is created, because
                // the tint is the same for every row.
                holder.imageRegistered.setColorFilter(getSettings().accentColor);
            }

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (!showCategories) {

            // When the list is empty, activity is null and the bare view is returned unfilled.
            final Activity2 activity = activities.size() > 0 ? activities.get(position) : null;
            if (activity == null)
                return view;

            // The header is hidden first because a recycled view may still show the header of an
            // earlier row.
            holder.headerView.setVisibility(View.GONE);
            // start is in seconds and is multiplied by 1000 for isSameDay. Two activities on the
            // same calendar day share the header shown on the first of them, and the first
            // activity of the next day gets a new header. Row 0 always gets one.
            if ((position == 0) || (position > 0 && position < activities.size())) {
                if (position > 0 ? !AppUtils.isSameDay(activity.start * 1000L, activities.get(position - 1).start * 1000L) : true) {
                    holder.headerView.setVisibility(View.VISIBLE);
                    holder.headerView.setBackgroundColor(getSettings().primaryColor);
                    holder.textHeader.setTextColor(Color.WHITE);
                    holder.textHeader.setText(DateFormats.formatTimestamp(getSettings().timezone, activity.start, DateFormats.dayMonth));
                }
            }

            // When end is 0, only the start is shown; otherwise the text is "start - end", both in
            // shortDayTime in the configured timezone. When hideDates is set, the text is cleared
            // so a recycled row keeps no old date.
            if (!activity.hideDates) {
                if (activity.end == 0) {
                    holder.textDate.setText(DateFormats.formatTimestamp(getSettings().timezone, activity.start, DateFormats.shortDayTime));
                } else {
                    holder.textDate.setText(DateFormats.formatTimestamp(getSettings().timezone, activity.start, DateFormats.shortDayTime) + " - " + DateFormats.formatTimestamp(getSettings().timezone, activity.end, DateFormats.shortDayTime));
                }
            }
            else {
                holder.textDate.setText(null);
            }

            holder.textName.setText(AppUtils.htmlToSpannable(activity.name.trim()));

            // The registered marker is hidden up front and shown again only for registered == 1.
            holder.imageRegistered.setVisibility(View.GONE);
            provider.load(holder.imageIcon, activity.photo, R.drawable.ic_menu_directions_run);
            // With no photo, the fallback icon is centred and tinted accent. With a photo, the
            // image is cropped and the tint is removed, which undoes the styling left on a
            // recycled view.
            if (TextUtils.isEmpty(activity.photo)) {
                holder.imageIcon.setScaleType(ImageView.ScaleType.CENTER);
                holder.imageIcon.setColorFilter(holder.imageIcon.getResources().getColor(R.color.accent));
            } else {
                holder.imageIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.imageIcon.setColorFilter(null);
            }

            // Unregistered rows first get "available remaining/limit": limit 20 with 5 used gives
            // 15/20. Limit 0 or nothing remaining replaces this with the limit alert. Limit -1
            // also gives a negative remaining, so the limit alert is set and then replaced by the
            // second alert.
            if (activity.registered == 1) {
                holder.textInfo.setText(view.getResources().getString(R.string.signed_in));
                holder.imageRegistered.setVisibility(View.VISIBLE);
            } else {
                holder.textInfo.setText(view.getResources().getString(R.string.available) + " " + (activity.amountLimit - activity.usedCounter) + "/" + activity.amountLimit);
                if (activity.amountLimit == 0 || activity.amountLimit - activity.usedCounter <= 0) {
                    holder.textInfo.setText(view.getResources().getString(R.string.alert_activity_limit));
                }
                if (activity.amountLimit == -1) {
                    holder.textInfo.setText(view.getResources().getString(R.string.alert_product_limit2));
                }
            }

            // INVISIBLE rather than GONE keeps the row's layout the same whether or not
            // registration is possible.
            if (!activity.canRegister) {
                holder.textInfo.setVisibility(View.INVISIBLE);
            } else {
                holder.textInfo.setVisibility(View.VISIBLE);
            }

        } else {

            final ActivityCategory item = categories.get(position);

            holder.textName.setText(AppUtils.htmlToSpannable(item.name.trim()));

            if (TextUtils.isEmpty(item.photo)) {
                holder.imageIcon.setScaleType(ImageView.ScaleType.CENTER);
                holder.imageIcon.setColorFilter(holder.imageIcon.getResources().getColor(R.color.accent));
            } else {
                holder.imageIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.imageIcon.setColorFilter(null);
                // The previous image is cleared before loading, so a recycled row does not keep
                // another category's picture.
                holder.imageIcon.setImageDrawable(null);
            }

            provider.load(holder.imageIcon, item.photo, R.drawable.ic_menu_directions_run);

        }

        return view;
    }

}
