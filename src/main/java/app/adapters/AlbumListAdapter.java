/*
 * Shows albums in a RecyclerView, one row per Content item with its title and cover picture, and
 * passes a tapped item to a Kotlin click function. The list reference is kept as given and can be
 * replaced through setItems. Nothing here calls notifyDataSetChanged, so the caller must refresh
 * after a swap. Each bind loads the cover through ImageLoader with a dashed placeholder and
 * attaches a new click listener that holds that row's item.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.model.Content;
import app.sync.ImageLoader;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import pl.mkonferencja.kikeevents.R;

/** Photo albums: cover picture and title; a tap hands the album to the click function. */
public class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.ViewHolder> {

    private ArrayList<Content> items;
    private final Function1<Content, Unit> onClick;

    public AlbumListAdapter(ArrayList<Content> items, Function1<Content, Unit> onClick) {
        this.items = items;
        this.onClick = onClick;
    }

    public ArrayList<Content> getItems() {
        return items;
    }

    public void setItems(ArrayList<Content> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows rather than failing.
        return items != null ? items.size() : 0;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // The listener holds this item rather than the position. A row that is bound again gets a
        // new listener, so the held item always matches what the row shows.
        final Content album = items.get(position);
        holder.title.setText(album.title);
        ImageLoader.INSTANCE.load(holder.cover, album.photo, R.drawable.rect_dash);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null click function the row still takes taps but does nothing with them.
                if (onClick != null) onClick.invoke(album);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;

        ViewHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.imageViewAlbum);
            title = view.findViewById(R.id.textViewAlbumTitle);
        }
    }
}
