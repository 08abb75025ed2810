/*
 * Renders news articles as list rows, pairing each article with the ArticleCategory whose id
 * matches its categoryId. rebuildAnswerMap fills answersByNewsId from newsItems and answers.
 * getView then reads that map once per row to choose the date line, the group label and whether
 * the row is tinted as voted. Each row keeps its child views in a ViewHolder stored as the row's
 * tag, so every property set for one article is reset or overwritten before the row is reused.
 * Vote state comes from the JSON array saved under the "myVotes" preference.
 */
package app.adapters;

import androidx.core.graphics.ColorUtils;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.auth.UserService;
import app.model.Article;
import app.model.ArticleCategory;
import app.outline.LogMessage;
import app.sync.AppUtils;
import app.sync.DateFormats;
import app.sync.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import pl.mkonferencja.kikeevents.R;

/**
 * Adapter class for list of news
 */
public class NewsListAdapter extends BaseItemAdapter {

    /**
     * Built from the application context in the constructor; in this class it is used only to test
     * whether an article id appears among the saved votes.
     */
    public final UserService settingsHelper;

    /**
     * List of news items
     */
    public ArrayList<Article> newsItems = null;
    /**
     * Categories matched against the news items
     */
    public ArrayList<ArticleCategory> answers = null;

    /**
     * Maps article id to its matched category; rebuildAnswerMap fills it and getView reads it. A
     * missing key means the row gets no category-specific date suffix, group label or vote tint.
     */
    public HashMap<Integer, ArticleCategory> answersByNewsId = new HashMap<>();

    /**
     * Constructor; the passed lists are not stored here
     */
    public NewsListAdapter(Context context, ArrayList<Article> newsItems,
            ArrayList<ArticleCategory> answers) {
        super(context);
        settingsHelper = new UserService(context.getApplicationContext());
        // Runs with whatever newsItems holds at this point; while newsItems is null the map stays
        // empty.
        rebuildAnswerMap();
    }

    /**
     * Get i'th item from the list
     *
     * @param i index of item
     * @return item from the list
     */
    public Article getNewsItem(int i) {
        return newsItems.get(i);
    }

    public void rebuildAnswerMap() {
        // Returns without touching the map, so any earlier entries remain.
        if (newsItems == null) {
            return;
        }

        if (answersByNewsId == null) {
            answersByNewsId = new HashMap<>();
        }

        // Cleared before refilling so ids of articles no longer in newsItems do not keep stale
        // categories.
        answersByNewsId.clear();
        for (Article item : newsItems) {
            for (ArticleCategory answer : answers) {
                // The first matching category wins: if two categories share an id, the earlier one
                // in answers is used. An article with no match gets no entry.
                if (item.categoryId == answer.id) {
                    answersByNewsId.put(item.id, answer);
                    break;
                }
            }
        }
    }

    /**
     * Returns the size of list
     */
    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        return newsItems != null ? newsItems.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return newsItems.get(i);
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
     * @param i int
     * @param convertView view
     * @param parent ViewGroup
     * @return View view
     */
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LogMessage.c(parent, R.layout.item_news, parent, false);
            holder = new ViewHolder();
            holder.root = convertView;
            holder.groupText = convertView.findViewById(R.id.textViewGroup);
            holder.dateText = convertView.findViewById(R.id.textViewNewsDate);
            holder.newsText = convertView.findViewById(R.id.textViewNewsText);
            holder.logo = convertView.findViewById(R.id.imageViewLogoSmall);

            holder.dateText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_agenda_16dp, 0, 0, 0);
            holder.dateText.getCompoundDrawables()[0].setColorFilter(convertView.getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);

            holder.groupText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_group, 0);
            holder.groupText.getCompoundDrawables()[2].setColorFilter(getSettings().primaryColor, PorterDuff.Mode.SRC_ATOP);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Reset on every call because a recycled row may still carry the hidden date or the vote
        // tint of a previous article.
        holder.dateText.setVisibility(View.VISIBLE);
        holder.root.setBackgroundColor(Color.TRANSPARENT);

        Article newsItem = newsItems.get(i);
        ArticleCategory answer = answersByNewsId.get(newsItem.id);

        if (answer != null && answer.voteable == 1) {
            JSONArray myVotes = null;
            try {
                // An empty or missing value leaves myVotes null. Unparseable text is printed to
                // the log and also leaves it null. In both cases null is what containsId receives.
                String myVotesStr = getSettings().prefs.getString("myVotes", "");
                if (!TextUtils.isEmpty(myVotesStr)) {
                    myVotes = new JSONArray(myVotesStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (settingsHelper.containsId(newsItem.id, myVotes)) {
                // Alpha 25 out of 255 gives roughly a 10% tint of the primary color over the
                // transparent background set above.
                holder.root.setBackgroundColor(ColorUtils.setAlphaComponent(getSettings().primaryColor, 25));
            }
        }

        // Set date text
        if (answer != null && answer.name.length() > 0) {
            // Example: a category named "Keynote" yields the formatted timestamp followed by ",
            // Keynote"; a category with an empty name falls to the branch below and shows the
            // timestamp alone.
            holder.dateText.setText(DateFormats.formatTimestampInZone(getSettings().timezone, newsItem.publishedAt,
                DateFormats.shortDateTime, false) + ", " + answer.name);
        } else {
            holder.dateText.setText(DateFormats.formatTimestampInZone(getSettings().timezone, newsItem.publishedAt,
                DateFormats.shortDateTime, false));
        }
        // A category can hide the date line entirely, overriding the text just set.
        if (answer != null && !answer.showPublishedDate) {
            holder.dateText.setVisibility(View.GONE);
        }

        holder.newsText.setText(AppUtils.htmlToSpannable(newsItem.title));
        // Without a photo, the placeholder is centered rather than cropped and is set right away,
        // so the row does not show the previous article's image.
        if (TextUtils.isEmpty(newsItem.photo)) {
            holder.logo.setScaleType(ImageView.ScaleType.CENTER);
            holder.logo.setImageResource(R.drawable.ic_no_article);
        } else {
            holder.logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if (answer != null && !TextUtils.isEmpty(answer.groupIds)) {
            holder.groupText.setVisibility(View.VISIBLE);
            holder.groupText.setText(UserService.groupNames(answer.groupIds));
        } else {
            holder.groupText.setVisibility(View.GONE);
        }

        // Passes -1 when a photo exists and the ic_no_article drawable otherwise.
        ImageLoader.INSTANCE.load(holder.logo, newsItem.photo,
            !TextUtils.isEmpty(newsItem.photo) ? -1 : R.drawable.ic_no_article);

        return convertView;
    }

    /**
     * Holds the child views found once when the row is created, so recycled rows skip
     * findViewById.
     */
    public static class ViewHolder {
        public View root;
        public TextView groupText;
        public TextView dateText;
        public TextView newsText;
        public ImageView logo;
    }
}
