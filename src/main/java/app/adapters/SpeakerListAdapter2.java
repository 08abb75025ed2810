/*
 * Feeds a ListView from one ordered list of Speaker objects that mixes header entries and speaker
 * entries. getItemViewType and getView both branch on isHeader, so a recycled header view is
 * reused only for another header and a speaker view only for a speaker. Because isEnabled returns
 * false for headers, the list gives them no click or selection.
 */
package app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.Speaker;
import app.sync.ImageLoader;
import pl.mkonferencja.kikeevents.R;

/**
 * Speakers, optionally split into categories: a Speaker with isHeader set is a category row
 * (categoryName on categoryBgColor in categoryTextColor); the others are speaker rows with photo,
 * name and title.
 */
public class SpeakerListAdapter2 extends BaseItemAdapter {

    public ArrayList<Speaker> speakers;

    public SpeakerListAdapter2(Context context, ArrayList<Speaker> speakers) {
        super(context);
        this.speakers = speakers;
    }

    @Override
    public int getCount() {
        return speakers != null ? speakers.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns header entries too; callers tell them apart by isHeader.
        return speakers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return speakers.get(position).isHeader ? 0 : 1;
    }

    /** Category rows are labels, not speakers. */
    @Override
    public boolean isEnabled(int position) {
        return !speakers.get(position).isHeader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Speaker speaker = speakers.get(position);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (speaker.isHeader) {
            // The root of the header layout is the TextView itself, so the recycled view is cast
            // to it directly.
            TextView header = convertView != null ? (TextView) convertView : (TextView) inflater.inflate(R.layout.item_category_header, parent, false);
            header.setText(speaker.categoryName);
            header.setBackgroundColor(speaker.categoryBgColor);
            header.setTextColor(speaker.categoryTextColor);
            return header;
        }
        View view = convertView != null ? convertView : inflater.inflate(R.layout.item_speaker, parent, false);
        TextView title = view.findViewById(R.id.textViewSpeakerTitle);
        TextView text = view.findViewById(R.id.textViewSpeakerText);
        // A set name is used first. Otherwise first and last name are joined and trimmed, so a
        // last name alone, such as "Lee", shows as "Lee" with no leading space. A prefix then goes
        // in front: "Dr" gives "Dr Lee".
        String name = !TextUtils.isEmpty(speaker.name) ? speaker.name
                : ((speaker.firstName != null ? speaker.firstName : "") + " " + (speaker.lastName != null ? speaker.lastName : "")).trim();
        if (!TextUtils.isEmpty(speaker.prefix)) name = speaker.prefix + " " + name;
        title.setText(name);
        text.setText(speaker.title);
        text.setVisibility(TextUtils.isEmpty(speaker.title) ? View.GONE : View.VISIBLE);
        // Points and check-in belong to participants, not speakers.
        hide(view, R.id.textViewPoints);
        hide(view, R.id.textViewCheckedIn);
        hide(view, R.id.imageViewCup);
        ImageLoader.INSTANCE.load((ImageView) view.findViewById(R.id.imageViewSpeaker), speaker.photo, R.drawable.ic_no_avatar);
        return view;
    }

    /**
     * The view is hidden only if the layout has that id, so a layout without those views does not
     * fail.
     */
    private static void hide(View parent, int id) {
        View v = parent.findViewById(id);
        if (v != null) v.setVisibility(View.GONE);
    }
}
