/*
 * Shows Contact entries as rows with a dot and connector lines above and below it. getView builds
 * HTML from the name in bold and the phone text, turning newlines into <br>. It formats a non-zero
 * type as a timestamp in the configured timezone and shows group names derived from address.
 * Connector lines are hidden at the ends of the list, so they join only adjacent rows. themeConfig
 * is taken from MKApp once, at construction, and supplies the dot tint and the timezone.
 */
package app.adapters;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.Contact;
import app.sync.AppConfig;
import app.sync.AppUtils;
import app.sync.DateFormats;
import app.auth.UserService;
import app.util.LogMessage;

import java.util.ArrayList;

import pl.mkonferencja.kikeevents.R;
import pl.elnobex.mkonferencja.MKApp;

public class PushAdapter extends BaseAdapter {

    public ArrayList<Contact> items = null;
    public final AppConfig themeConfig;

    public static class ViewHolder {
        public TextView textTime;
        public TextView textDesc;
        public TextView textGroup;
        public ImageView imageDot;
        public FrameLayout lineTop;
        public FrameLayout lineBottom;
    }

    public PushAdapter(ArrayList<Contact> items) {
        this.items = items;
        themeConfig = MKApp.instance.getAppConfig();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from Contact.id rather than the position.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        if (convertView == null) {
            convertView = LogMessage.inflate(parent, R.layout.item_push, parent, false);
            holder = new ViewHolder();
            holder.textDesc = convertView.findViewById(R.id.textViewPushDesc);
            holder.textTime = convertView.findViewById(R.id.textViewPushTime);
            holder.textGroup = convertView.findViewById(R.id.textViewPushGroup);
            holder.imageDot = convertView.findViewById(R.id.imageViewDot);
            // LinkMovementMethod plus clickable text let links inside the HTML be tapped.
            holder.textDesc.setMovementMethod(LinkMovementMethod.getInstance());
            holder.textDesc.setClickable(true);
            holder.lineTop = convertView.findViewById(R.id.lineTop);
            holder.lineBottom = convertView.findViewById(R.id.lineBottom);
            holder.imageDot.setColorFilter(themeConfig.accentColor, PorterDuff.Mode.SRC_ATOP);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both lines are reset before the position rules below set them again.
        holder.lineTop.setVisibility(View.INVISIBLE);
        holder.lineBottom.setVisibility(View.INVISIBLE);
        final Contact item = items.get(position);
        final StringBuilder text = new StringBuilder();
        // The name is added only when non-empty, but the phone text is always appended, so it must
        // not be null.
        if (!TextUtils.isEmpty(item.name))
            text.append("<b>").append(item.name.replace("\n", "<br>")).append("</b><br>");
        text.append(item.phone.replace("\n", "<br>"));
        holder.textDesc.setText(AppUtils.htmlToSpannable(text.toString()));
        // A non-zero type is shown as a date and time; 0 removes the time view with GONE.
        if (item.type != 0) {
            holder.textTime.setText(DateFormats.formatTimestampInZone(themeConfig.timezone, item.type, DateFormats.shortDateTime, false));
            holder.textTime.setVisibility(View.VISIBLE);
        } else {
            holder.textTime.setVisibility(View.GONE);
        }
        final int count = getCount();
        // One row: both lines are hidden. First of several: bottom line only. Last: top line only.
        // Any middle row: both. With 3 rows, row 0 shows bottom, row 1 both, row 2 top.
        if (position == 0) {
            holder.lineTop.setVisibility(View.INVISIBLE);
            holder.lineBottom.setVisibility(View.VISIBLE);
            if (count == 1)
                holder.lineBottom.setVisibility(View.INVISIBLE);
        } else if (position == count - 1) {
            holder.lineBottom.setVisibility(View.INVISIBLE);
            holder.lineTop.setVisibility(View.VISIBLE);
        } else {
            holder.lineTop.setVisibility(View.VISIBLE);
            holder.lineBottom.setVisibility(View.VISIBLE);
        }
        // Group names are shown only when address is non-empty; otherwise the view is removed so
        // no blank line remains.
        if (!TextUtils.isEmpty(item.address)) {
            holder.textGroup.setVisibility(View.VISIBLE);
            holder.textGroup.setText(UserService.groupNames(item.address));
        } else {
            holder.textGroup.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
