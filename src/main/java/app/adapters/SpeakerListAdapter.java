/*
 * Lists participants with name, description, avatar, a check-in label and, when module 106 is
 * enabled, a points badge. setSpeakers keeps the given list in display order. Only under that
 * module does it also keep a copy sorted by DescendingOrderComparator, whose first three entries
 * get gold, silver and brown badge colors in getView. The constructor reads the logged-in user's
 * profile id once, and that participant's row gets a darker background. Because rows are recycled,
 * getView resets badge colors and visibility before applying the per-row rules.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.imageview.ShapeableImageView;

import app.auth.UserService;
import app.model.Participant;
import app.model.UserProfile;
import app.sync.AppUtils;
import app.sync.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;

import pl.mkonferencja.kikeevents.R;

/**
 * Adapter class for list of speakers
 */
public class SpeakerListAdapter extends BaseItemAdapter {

    public static final int NO_SECTION = 0;

    /**
     * List of speakers
     */
    public ArrayList<Participant> speakers;

    /**
     * Speakers sorted for the leaderboard
     */
    public ArrayList<Participant> sortedSpeakers;

    /**
     * When false, the cup and points are hidden even with module 106 enabled, because the combined
     * check in getView falls to its else branch.
     */
    public boolean sortEnabled = true;
    /**
     * Layout inflater
     */
    public final LayoutInflater inflater;

    /**
     * Stays 0 when no user is logged in or no profile is stored.
     */
    public int currentSpeakerId;

    /**
     * Constructor
     *
     * @param context  Context
     * @param speakers list of speakers
     */
    public SpeakerListAdapter(Context context, ArrayList<Participant> speakers) {
        super(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // setSpeakers also sorts and notifies, so the adapter is ready to draw once construction
        // finishes.
        setSpeakers(speakers);

        UserService userService = new UserService(context);
        if(userService.isLoggedIn()){
            UserProfile pr = userService.getUserProfile();
            if(pr!=null)
              currentSpeakerId = pr.id;
        }
    }

    public void setSpeakers(ArrayList<Participant> speakers) {
        this.speakers = speakers;
        if (getSettings().isModuleEnabled(106)) {
            // The copy leaves speakers in its given order for display, while ranking reads
            // sortedSpeakers. When the module is off, sortedSpeakers is not rebuilt.
            sortedSpeakers = new ArrayList<>(this.speakers);
            Collections.sort(sortedSpeakers, DescendingOrderComparator.instance);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return speakers != null ? speakers.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return speakers.get(i);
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
     * @param i int
     * @param convertView View
     * @param parent ViewGroup
     * @return View
     */
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_speaker, parent, false);
            holder.container = view.findViewById(R.id.item_speaker);
            holder.titleText = view.findViewById(R.id.textViewSpeakerTitle);
            holder.descriptionText = view.findViewById(R.id.textViewSpeakerText);
            holder.pointsText = view.findViewById(R.id.textViewPoints);
            holder.checkedInText = view.findViewById(R.id.textViewCheckedIn);
            holder.cupIcon = view.findViewById(R.id.imageViewCup);
            holder.avatar = view.findViewById(R.id.imageViewSpeaker);
            ImageView arrowImage = view.findViewById(R.id.imageViewArrow);

            holder.cupIcon.setColorFilter(getSettings().accentColor);
            holder.pointsText.setTextColor(getSettings().accentColor);

            holder.checkedInText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked, 0, 0, 0);
            holder.checkedInText.setText(view.getContext().getString(R.string.im_here));
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        Participant item = speakers.get(i);

        // With a non-empty title the description is the title, a space, then the company;
        // otherwise the participant's own description() is used.
        String description = !AppUtils.isEmpty(item.title)
            ? (item.title + " " + item.company)
            : item.description();

        holder.descriptionText.setText(description);
        holder.titleText.setText(item.displayName());

        // Reset to the accent color and visible on each bind, so a recycled row that showed a
        // medal color or a hidden badge starts from the defaults.
        holder.cupIcon.setVisibility(View.VISIBLE);
        holder.pointsText.setVisibility(View.VISIBLE);
        holder.cupIcon.setColorFilter(getSettings().accentColor);
        holder.pointsText.setTextColor(getSettings().accentColor);
        if (getSettings().isModuleEnabled(106)) {
            holder.cupIcon.setVisibility(View.VISIBLE);
            holder.pointsText.setVisibility(View.VISIBLE);
            holder.pointsText.setText(String.valueOf(item.points));
        } else {
            holder.cupIcon.setVisibility(View.GONE);
            holder.pointsText.setVisibility(View.GONE);
        }

        // Medal colors go only to participants with positive points and are matched by id against
        // the first three sorted entries. The size checks keep a list shorter than three from
        // being read past its end. Example: a participant sorted first but with 0 points keeps the
        // accent color.
        if (getSettings().isModuleEnabled(106) && sortEnabled) {
            if (item.points > 0) {
                if (sortedSpeakers.size() > 0 && item.id == sortedSpeakers.get(0).id) {
                    holder.cupIcon.setColorFilter(getSettings().goldColor);
                    holder.pointsText.setTextColor(getSettings().goldColor);
                } else if (sortedSpeakers.size() > 1 && item.id == sortedSpeakers.get(1).id) {
                    holder.cupIcon.setColorFilter(getSettings().silverColor);
                    holder.pointsText.setTextColor(getSettings().silverColor);
                } else if (sortedSpeakers.size() > 2 && item.id == sortedSpeakers.get(2).id) {
                    holder.cupIcon.setColorFilter(getSettings().brownColor);
                    holder.pointsText.setTextColor(getSettings().brownColor);
                }
            }
        } else {
            holder.cupIcon.setVisibility(View.GONE);
            holder.pointsText.setVisibility(View.GONE);
        }

        if (item.checkedIn > 0) {
            holder.checkedInText.setVisibility(View.VISIBLE);
        } else {
            holder.checkedInText.setVisibility(View.GONE);
        }

        // Otherwise the background is removed, so a recycled row loses any earlier highlight.
        if(item.id == currentSpeakerId){
            holder.container.setBackgroundColor(view.getResources().getColor(R.color.section_dark));
        }else{
            holder.container.setBackground(null);
        }

        ImageLoader.INSTANCE
            .load(holder.avatar, item.photo, R.drawable.ic_no_avatar);

        return view;
    }

    public static class ViewHolder {
        public View container;
        public TextView titleText;
        public ShapeableImageView avatar;
        public TextView descriptionText;
        public TextView pointsText;
        public TextView checkedInText;
        public ImageView cupIcon;
    }
}
