package app.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.model.Content;
import app.sync.ImageLoader;
import pl.mkonferencja.kikeevents.R;

/**
 * Photos (and videos) of a gallery or floor plans. In list mode (the two-column grid its owner
 * switches to) only the pictures show; otherwise each row shows the title and save/share buttons
 * under the picture. The save/share buttons carry
 * the picture's address as their tag and "save" or "share" under the key 1234512345, which is
 * what the share listener reads.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    /** Tag key under which the buttons say whether they save or share. */
    public static final int ACTION_TAG = 1234512345;

    public interface GalleryClickListener {
        void onItemClick(View view, int position);
    }

    private ArrayList<Content> items;
    private final GalleryClickListener listener;
    private final View.OnClickListener shareListener;
    private boolean listMode;

    public GalleryAdapter(ArrayList<Content> items, GalleryClickListener listener, View.OnClickListener shareListener, boolean listMode) {
        this.items = items;
        this.listener = listener;
        this.shareListener = shareListener;
        this.listMode = listMode;
    }

    public ArrayList<Content> getItems() {
        return items;
    }

    public void setItems(ArrayList<Content> items) {
        this.items = items;
    }

    public boolean getListMode() {
        return listMode;
    }

    /** Switches between list rows and bare pictures; the rows are bound again. */
    public void setListMode(boolean listMode) {
        this.listMode = listMode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        Content item = items.get(position);
        ImageLoader.INSTANCE.load(holder.image, item.photo, R.drawable.rect_dash);
        boolean isVideo = !TextUtils.isEmpty(item.video);
        holder.play.setVisibility(isVideo ? View.VISIBLE : View.GONE);

        holder.details.setVisibility(listMode ? View.GONE : View.VISIBLE);
        holder.title.setText(item.title);
        holder.title.setVisibility(TextUtils.isEmpty(item.title) ? View.GONE : View.VISIBLE);
        // The full-size picture is saved or shared when there is one, else the shown picture.
        String address = !TextUtils.isEmpty(item.photoOriginal) ? item.photoOriginal : item.photo;
        holder.save.setTag(address);
        holder.save.setTag(ACTION_TAG, "save");
        holder.share.setTag(address);
        holder.share.setTag(ACTION_TAG, "share");
        // A video has no picture file to save or share.
        holder.save.setVisibility(isVideo ? View.GONE : View.VISIBLE);
        holder.share.setVisibility(isVideo ? View.GONE : View.VISIBLE);
        holder.save.setOnClickListener(shareListener);
        holder.share.setOnClickListener(shareListener);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getBindingAdapterPosition();
                if (listener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, adapterPosition);
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView play;
        final View details;
        final TextView title;
        final ImageButton save;
        final ImageButton share;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.imageViewGallery);
            play = view.findViewById(R.id.imageViewGalleryPlay);
            details = view.findViewById(R.id.linearGalleryDetails);
            title = view.findViewById(R.id.textViewGalleryTitle);
            save = view.findViewById(R.id.imageButtonGallerySave);
            share = view.findViewById(R.id.imageButtonGalleryShare);
        }
    }
}
