/*
 * RecyclerView adapter listing Tournament items by name and description. onCreateViewHolder
 * inflates the row and builds a SurveyViewHolder, which registers itself as the row's click
 * listener and tints the start icon with the accent color. onBindViewHolder fills the texts and
 * stores the bound position in the holder, and a click reports that position to
 * OnSurveyClickListener.
 */
package app.adapters;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Tournament;
import app.sync.AppConfig;
import app.util.LogMessage;

import java.util.ArrayList;

import pl.mkonferencja.kikeevents.R;
import pl.elnobex.mkonferencja.MKApp;

public class SurveyAdapter extends RecyclerView.Adapter {

	public interface OnSurveyClickListener {
		void onItemClick(int pos);
	}

    public ArrayList<Tournament> items = null;
	public final OnSurveyClickListener listener;
    public final AppConfig themeConfig;

    /**
     * The raw list is assigned to the typed field, so its elements must be Tournament objects for
     * onBindViewHolder.
     */
    public SurveyAdapter(ArrayList items, OnSurveyClickListener listener) {
        this.items = items;
        this.listener = listener;
        themeConfig = MKApp.instance.getAppConfig();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final SurveyViewHolder viewHolder = (SurveyViewHolder) holder;
        final Tournament item = items.get(position);
		// onClick reports the position saved at the last bind, not one looked up at click time.
		viewHolder.position = position;
        viewHolder.textName.setText(item.name);
        // Rules take precedence over description; when both are empty the view is removed with
        // GONE.
        if (!TextUtils.isEmpty(item.rules)) {
            viewHolder.textDescription.setVisibility(View.VISIBLE);
            viewHolder.textDescription.setText(item.rules);
        } else if (!TextUtils.isEmpty(item.description)) {
            viewHolder.textDescription.setVisibility(View.VISIBLE);
            viewHolder.textDescription.setText(item.description);
        } else {
            viewHolder.textDescription.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View item = LogMessage.inflate(parent, R.layout.item_survey, parent, false);
        return new SurveyViewHolder(themeConfig, item, listener);
    }

    static public class SurveyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public SurveyViewHolder(AppConfig themeConfig, View view, OnSurveyClickListener listener) {
            super(view);
            this.listener = listener;
            view.setOnClickListener(this);
			textName = view.findViewById(R.id.textViewSurveyName);
			textDescription = view.findViewById(R.id.textViewSurveyDescription);
			final ImageView imageStart = view.findViewById(R.id.imageView4);
			// The tint is applied once per holder, since holders are reused across items.
			imageStart.setColorFilter(themeConfig.accentColor, PorterDuff.Mode.SRC_ATOP);
        }

		public final OnSurveyClickListener listener;
		public final TextView textName;
		public final TextView textDescription;
		public int position;

		@Override
		public void onClick(View v) {
			// With a null listener, clicks are ignored.
			if (listener != null)
				listener.onItemClick(position);
		}
    }
}
