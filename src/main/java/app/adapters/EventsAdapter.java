/*
 * Fills a ListView-style BaseAdapter with Conference rows. It reuses a recycled row view when the
 * list hands one back and inflates item_event otherwise. The list comes through setItems and may
 * be null, in which case the count is zero. Nothing here notifies the list of changes, so callers
 * refresh it themselves. Every visibility is set again on each bind, so a recycled view keeps
 * nothing from an earlier conference.
 */
package app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.Conference;
import app.sync.ImageLoader;
import pl.mkonferencja.kikeevents.R;

/** The conferences of a group: logo, name, dates and city; a padlock for code-secured ones. */
public class EventsAdapter extends BaseAdapter {

    private final Context context;
    private ArrayList<Conference> items;

    public EventsAdapter(Context context) {
        this.context = context;
    }

    public ArrayList<Conference> getItems() {
        return items;
    }

    public void setItems(ArrayList<Conference> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this has no null guard; it relies on the list being set whenever the
        // count is nonzero.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is also the row id, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The context given to the constructor is used first; the parent's context is the
            // fallback when that was null.
            view = LayoutInflater.from(context != null ? context : parent.getContext()).inflate(R.layout.item_event, parent, false);
        }
        Conference event = items.get(position);
        ((TextView) view.findViewById(R.id.textViewEventName)).setText(event.name);

        // Start A and end B give "A - B", while an empty end or an end equal to A leaves just "A".
        // A null start with end B gives " - B".
        String dates = event.startDate != null ? event.startDate : "";
        if (!TextUtils.isEmpty(event.endDate) && !TextUtils.equals(event.endDate, event.startDate)) {
            dates = dates + " - " + event.endDate;
        }
        TextView dateView = view.findViewById(R.id.textViewEventDate);
        dateView.setText(dates);
        // When both dates are empty the line is removed, and the name and city close up.
        dateView.setVisibility(TextUtils.isEmpty(dates) ? View.GONE : View.VISIBLE);

        TextView cityView = view.findViewById(R.id.textViewEventCity);
        cityView.setText(event.city);
        cityView.setVisibility(TextUtils.isEmpty(event.city) ? View.GONE : View.VISIBLE);

        view.findViewById(R.id.imageViewEventLocked).setVisibility(event.securedByCode ? View.VISIBLE : View.GONE);
        ImageLoader.INSTANCE.load((ImageView) view.findViewById(R.id.imageViewEvent), event.photo, R.drawable.rect_dash);
        return view;
    }
}
