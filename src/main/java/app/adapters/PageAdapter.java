/*
 * Binds each element of a JSON array of page objects to a row that shows its title on a fixed
 * background colour. A tapped page object goes to a Kotlin click function. The array, the colour
 * and the click function are fixed at construction and have no setters, so a different set of
 * pages needs a new adapter.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import pl.mkonferencja.kikeevents.R;

/**
 * The static pages of a group, one row per page object of the JSON array ("title"), on the
 * primary colour; a tap hands the page object to the click function.
 */
public class PageAdapter extends RecyclerView.Adapter<PageAdapter.ViewHolder> {

    private final JSONArray pages;
    private final int color;
    private final Function1<JSONObject, Unit> onClick;

    public PageAdapter(JSONArray pages, int color, Function1<JSONObject, Unit> onClick) {
        this.pages = pages;
        this.color = color;
        this.onClick = onClick;
    }

    @Override
    public int getItemCount() {
        // A null array shows no rows.
        return pages != null ? pages.length() : 0;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // optJSONObject gives null when the element is missing or is not an object. Such a row
        // shows an empty title, and tapping it passes null to the click function.
        final JSONObject page = pages.optJSONObject(position);
        holder.title.setText(page != null ? page.optString("title") : "");
        holder.title.setBackgroundColor(color);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClick != null) onClick.invoke(page);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.textViewPageName);
        }
    }
}
