/*
 * Binds a list of Section items to file rows that show a name, a size, a type icon chosen from the
 * item's url, and download and share buttons. getView inflates and tints a row once and caches its
 * views in a ViewHolder stored as the view's tag. Later calls reuse that holder for recycled rows.
 * The per-row state, meaning the item tags on the buttons and the download button's visibility, is
 * reset on every bind because a recycled row may have shown another item.
 */
package app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.Section;
import app.sync.AppConfig;
import app.sync.FileDownloader;
import pl.mkonferencja.kikeevents.R;
import pl.elnobex.mkonferencja.MKApp;

/**
 * Adapter for displaying a list of file elements.
 */
public class FileAdapter extends BaseItemAdapter {
    /**
     * Callback for choosing or sharing a file; onFileShare also receives the button view that was
     * pressed.
     */
    public static interface OnFileActionListener {
        void onFileSelected(Section item);

        void onFileShare(Section item, View button);
    }

    public final OnFileActionListener listener;
    public ArrayList<Section> files;
    public final Context context2;
    public FileAdapter(ArrayList<Section> files, OnFileActionListener listener, Context context) {
        super(context);
        this.files = files;
        this.listener = listener;
        context2 = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty; getItem and getView do not check for null and rely on this
        // count.
        return (files!=null)?files.size():0;
    }

    @Override
    public Object getItem(int i) {
        return files.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_material, parent, false);
            // The config is read only when a row is inflated, so the tint and the share-button
            // hiding stay with that view when it is recycled.
            AppConfig config = MKApp.instance.getAppConfig();

            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.textViewFileName);
            holder.sizeView = (TextView) view.findViewById(R.id.textViewFileSize);
            holder.iconView = (ImageView) view.findViewById(R.id.imageViewFileIcon);
            holder.downloadButton = (ImageButton) view.findViewById(R.id.imageButtonFileDownload);
            holder.shareButton = (ImageButton) view.findViewById(R.id.imageButtonFileShare);

            holder.iconView.setColorFilter(config.accentColor);
            holder.downloadButton.setColorFilter(config.accentColor);
            holder.shareButton.setColorFilter(config.accentColor);

            view.setTag(holder);

            // When module 105 is off, the share button is not removed. It is shrunk to 1 pixel
            // wide, made fully transparent and disabled, so it stays in the layout but cannot be
            // seen or clicked.
            if (!config.isModuleEnabled(105)) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.shareButton.getLayoutParams();
                params.width = 1;
                holder.shareButton.setLayoutParams(params);
                holder.shareButton.setAlpha(0f);
                holder.shareButton.setEnabled(false);
            }

            holder.shareButton.setOnClickListener(new ActivityClickListener(this));
            holder.downloadButton.setOnClickListener(new ActivityLongClickListener(this));

        } else {
            holder = (ViewHolder) view.getTag();
        }

        Section item = files.get(position);
        // The current item is rebound as each button's tag on every call, since a recycled row
        // still carries the tag of an earlier item.
        holder.shareButton.setTag(item);
        holder.downloadButton.setTag(item);
        // Visibility is reset to VISIBLE first because a recycled row may still be GONE from an
        // item that was already downloaded.
        holder.downloadButton.setVisibility(View.VISIBLE);
        if (FileDownloader.isDownloaded(context2, item)) {
            holder.downloadButton.setVisibility(View.GONE);
        }

        holder.nameView.setText(item.name);
        holder.sizeView.setText(TextUtils.isEmpty(item.size) ? "" : item.size);

        // The icon checks run in sequence on plain substrings of the url, and a later match
        // overrides an earlier one. For example, "slides.pptx" contains ".ppt" and gets the ppt
        // icon, while a url matching none of them keeps the default icon.
        holder.iconView.setImageResource(R.drawable.ic_file_default);
        if (item.url.contains(".pdf")) {
            holder.iconView.setImageResource(R.drawable.ic_file_pdf);
        }
        if (item.url.contains(".doc") || item.url.contains(".docx")) {
            holder.iconView.setImageResource(R.drawable.ic_file_doc);
        }
        if (item.url.contains(".ppt") || item.url.contains(".pptx") ||
                item.url.contains(".pps") || item.url.contains(".ppsx")) {
            holder.iconView.setImageResource(R.drawable.ic_file_ppt);
        }
        if (item.url.contains(".xls") || item.url.contains(".xlsx")) {
            holder.iconView.setImageResource(R.drawable.ic_file_xls);
        }

        return view;
    }

    /**
     * Holds the views found once at inflation, reused through the row's tag.
     */
    public static class ViewHolder {
        public TextView nameView, sizeView;
        public ImageView iconView;
        public ImageButton downloadButton;
        public ImageView shareButton;
    }
}
