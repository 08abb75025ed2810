package app.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.imageview.ShapeableImageView;

import app.sync.DateFormats;
import app.sync.ImageLoader;
import e.a.a.f.chat.ChatRoom;
import app.util.LogMessage;

import java.util.ArrayList;

import pl.mkonferencja.kikeevents.R;

/**
 * Lists chat rooms grouped by type, with a header at the start of each type group.
 */
public class ChatRoomAdapter extends BaseItemAdapter {

    public static class ViewHolder {
        public ShapeableImageView imageRoom;
        public TextView textRoomName;
        public TextView textRoomDate;
        public TextView textRoomCount;
        public TextView textRoomLetter;
        public TextView headerName;
        public LinearLayout roomHeader;
    }

    public ArrayList<ChatRoom> rooms = null;
    public final String lastMessageLabel;
    public final String generalLabel;
    public final String privateLabel;
    public final int accentColor;

    public ChatRoomAdapter(ArrayList<ChatRoom> items, Context context) {
        super(context);
        lastMessageLabel = context.getString(R.string.last_message);
        generalLabel = context.getString(R.string.general_channel);
        privateLabel = context.getString(R.string.private_channel);
        accentColor = getSettings().accentColor;
    }

    @Override
    public ChatRoom getItem(int position) {
        // Returns null past the end instead of throwing. rooms must not be null, and a negative
        // position still throws.
        return (position >= rooms.size()) ? null : rooms.get(position);
    }

    @Override
    public int getCount() {
        return rooms != null ? rooms.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        if (convertView == null) {
            convertView = LogMessage.inflate(parent, R.layout.item_chat_room, parent, false);
            holder = new ViewHolder();
            holder.roomHeader = convertView.findViewById(R.id.roomHeader);
            holder.headerName = convertView.findViewById(R.id.headerName);
            holder.imageRoom = convertView.findViewById(R.id.imageViewRoomImage);
            holder.textRoomName = convertView.findViewById(R.id.textViewRoomName);
            holder.textRoomDate = convertView.findViewById(R.id.textViewRoomDate);
            holder.textRoomLetter = convertView.findViewById(R.id.textViewRoomLetter);
            holder.textRoomCount = convertView.findViewById(R.id.textViewRoomCount);
            // The count badge background is tinted once per inflated view.
            holder.textRoomCount.getBackground().setColorFilter(getSettings().accentColor, PorterDuff.Mode.SRC_ATOP);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ChatRoom item = rooms.get(position);

        ChatRoom item_prev = null;
        if (position > 0 && position < rooms.size())
            item_prev = rooms.get(position - 1);

        // Header and letter are reset because views are recycled.
        holder.roomHeader.setVisibility(View.GONE);
        holder.textRoomLetter.setVisibility(View.GONE);

        // Type 1 rooms show an accent circle with the name's first letter, or "O" when the name is
        // empty. Other rooms load an avatar and clear the tint a type 1 row may have left.
        if (item.type == 1) {
            holder.imageRoom.setImageDrawable(null);
            holder.headerName.setText(generalLabel);
            holder.imageRoom.setImageResource(R.drawable.shape_circle);
            holder.imageRoom.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            holder.textRoomLetter.setVisibility(View.VISIBLE);
            holder.textRoomLetter.setText(item.name.length() > 0 ? LogMessage.createBuilder("").append(item.name.charAt(0)).toString() : "O");
        } else {
            holder.headerName.setText(privateLabel);
            holder.imageRoom.setColorFilter(null);
            ImageLoader.INSTANCE.load(holder.imageRoom, item.avatar, R.drawable.ic_no_avatar);
        }

        // A header shows on the first row and wherever the type differs from the previous row.
        // Rooms sorted by type therefore get one header per group.
        if (position == 0) {
            holder.roomHeader.setVisibility(View.VISIBLE);
        } else if (item_prev != null && item_prev.type != item.type) {
            holder.roomHeader.setVisibility(View.VISIBLE);
        }

        holder.textRoomName.setText(item.name);

        // The date is shown only for a nonzero timestamp on a non-empty room; otherwise it is
        // cleared.
        if (item.timestamp != 0 && !item.empty) {
            holder.textRoomDate.setText(lastMessageLabel + ' ' + DateFormats.formatTimestampInZone(getSettings().timezone, item.timestamp, DateFormats.dateTimeSeconds, false));
        } else {
            holder.textRoomDate.setText("");
        }

        holder.textRoomCount.setText(LogMessage.createBuilder("").append(item.messageCount).toString());

        holder.textRoomCount.setVisibility(View.VISIBLE);
        // A count of zero or less hides the badge.
        if (item.messageCount <= 0)
            holder.textRoomCount.setVisibility(View.GONE);

        return convertView;

    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
