/*
 * Shows a ranking of groups from a JSONArray, each row with the group's name, its
 * gamificationPoints and a cup icon. The first three positions get gold, silver and brown for the
 * cup and the points text. Every other row uses the accent colour. Rows are inflated once and
 * reused through a ViewHolder kept in the view's tag.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.mkonferencja.kikeevents.R;

public class GroupRankingAdapter extends BaseItemAdapter {

    public JSONArray groups;

    public GroupRankingAdapter(JSONArray groups, Context ctx) {
        super(ctx);
        this.groups = groups;
    }

    @Override
    public int getCount() {
        return (groups != null) ? groups.length() : 0;
    }

    @Override
    public Object getItem(int i) {
        // optJSONObject returns null instead of throwing when the index is out of range or the
        // entry is not an object.
        return groups.optJSONObject(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_ranking, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.textViewGroupName);
            holder.pointsView = (TextView) view.findViewById(R.id.textViewGroupValue);
            holder.cupView = (ImageView) view.findViewById(R.id.imageViewGroupCup);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        JSONObject item = groups.optJSONObject(position);
        holder.nameView.setText(item.optString("name"));
        // optString returns an empty string when a key is absent, so a missing name or points
        // value shows as blank text.
        holder.pointsView.setText(item.optString("gamificationPoints"));
        // The accent colour is set first on every bind so that a recycled row which last showed a
        // top-three item loses its medal colour; position 5, for example, keeps the accent.
        holder.cupView.setColorFilter(getSettings().accentColor);
        holder.pointsView.setTextColor(getSettings().accentColor);

        // Colour follows list position, not the points value, so the array's order decides which
        // group gets gold.
        if (position == 0)  {
            holder.cupView.setColorFilter(getSettings().goldColor);
            holder.pointsView.setTextColor(getSettings().goldColor);
        } else if (position == 1) {
            holder.cupView.setColorFilter(getSettings().silverColor);
            holder.pointsView.setTextColor(getSettings().silverColor);
        } else if (position == 2) {
            holder.cupView.setColorFilter(getSettings().brownColor);
            holder.pointsView.setTextColor(getSettings().brownColor);
        }
        return view;
    }

    public static class ViewHolder {
        public TextView nameView, pointsView;
        public ImageView cupView;
    }
}
