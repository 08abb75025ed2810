/*
 * Feeds a ListView with either product categories or products, chosen by the public showCategories
 * flag. Both modes share one getView, which inflates a different layout and fills a different set
 * of holder fields. A recycled view keeps its holder in the view tag, and the two view types stop
 * Android from passing a category row to product binding or the reverse. Callers change the lists
 * and the flag directly, and a change appears only after the list is refreshed. Product rows read
 * the timezone and colours from getSettings on every bind.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import app.feature.product.Product;
import app.feature.product.ProductCategory;
import app.sync.AppUtils;
import app.sync.DateFormats;
import app.sync.ImageLoader;
import pl.mkonferencja.kikeevents.R;

/**
 * Shop list in two modes, like ActivityAdapter: product categories, or products with day headers
 * (from their start time) and their price, auction state or free places.
 */
public class ProductListAdapter extends BaseItemAdapter {

    /**
     * Holds the child views found for one row. Product rows fill every field; category rows fill
     * only textName and imageIcon.
     */
    static class ViewHolder {
        TextView textName;
        TextView textInfo;
        TextView textDate;
        ImageView imageIcon;
        ImageView imageRegistered;
        View headerView;
        TextView textHeader;
    }

    public ArrayList<Product> products;
    public ArrayList<ProductCategory> categories;
    /**
     * Chooses both the data source and the row layout, and every method reads it again on each
     * call.
     */
    public boolean showCategories;

    public ProductListAdapter(boolean showCategories, ArrayList<Product> products, ArrayList<ProductCategory> categories, Context context) {
        super(context);
        this.showCategories = showCategories;
        this.products = products;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        if (showCategories) return categories != null ? categories.size() : 0;
        return products != null ? products.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this has no null guard for the list of the current mode.
        return showCategories ? categories.get(position) : products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // All rows in one mode share a type. The type matters only when the mode changes while old
        // views are still waiting to be recycled.
        return showCategories ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(showCategories ? R.layout.item_category : R.layout.item_activity, parent, false);
            holder = new ViewHolder();
            if (showCategories) {
                holder.textName = view.findViewById(R.id.textViewCategoryName);
                holder.imageIcon = view.findViewById(R.id.imageViewCategory);
            } else {
                holder.textDate = view.findViewById(R.id.textViewActivityDate);
                holder.textName = view.findViewById(R.id.textViewActivityName);
                holder.textInfo = view.findViewById(R.id.textViewActivityInfo);
                holder.imageIcon = view.findViewById(R.id.imageViewActivity);
                holder.textHeader = view.findViewById(R.id.textViewActivityHeader);
                holder.headerView = view.findViewById(R.id.headerActivity);
                holder.imageRegistered = view.findViewById(R.id.imageViewActivityRegistered);
                // The registered mark is tinted with the accent colour only once, at inflation, so
                // recycled rows keep that tint.
                holder.imageRegistered.setColorFilter(getSettings().accentColor);
            }
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (showCategories) {
            ProductCategory category = categories.get(position);
            holder.textName.setText(AppUtils.htmlToSpannable(category.name != null ? category.name.trim() : ""));
            ImageLoader.INSTANCE.load(holder.imageIcon, category.photo, R.drawable.rect_dash);
            return view;
        }

        Product product = products.get(position);
        String timezone = getSettings().timezone;
        // Cleared first, because a recycled row may still carry a header from an earlier position.
        holder.headerView.setVisibility(View.GONE);
        // A day header on the first row and where the start day changes; start is in seconds.
        if (product.start > 0 && (position == 0 || !AppUtils.isSameDay(product.start * 1000L, products.get(position - 1).start * 1000L))) {
            holder.headerView.setVisibility(View.VISIBLE);
            holder.headerView.setBackgroundColor(getSettings().primaryColor);
            holder.textHeader.setTextColor(Color.WHITE);
            holder.textHeader.setText(DateFormats.formatTimestamp(timezone, product.start, DateFormats.dayMonth));
        }
        // A start of zero means the product has no time, and the date text is cleared. A start
        // with an end of zero shows only the start.
        if (product.start > 0) {
            String date = DateFormats.formatTimestamp(timezone, product.start, DateFormats.shortDayTime);
            if (product.end > 0) date += " - " + DateFormats.formatTimestamp(timezone, product.end, DateFormats.shortDayTime);
            holder.textDate.setText(date);
        } else {
            holder.textDate.setText(null);
        }
        holder.textName.setText(AppUtils.htmlToSpannable(product.name != null ? product.name.trim() : ""));
        ImageLoader.INSTANCE.load(holder.imageIcon, product.photo, R.drawable.rect_dash);

        String currency = product.currency != null ? product.currency : "";
        holder.imageRegistered.setVisibility(product.registered == 1 ? View.VISIBLE : View.GONE);
        String info;
        // The info line uses the first case that applies, in this order: auction price, signed-in
        // note, free places, plain price.
        if (product.auctionable) {
            // The current bid, or the starting price while nobody has bid.
            double price = product.auctionCurrentBid > 0 ? product.auctionCurrentBid : product.auctionStartingPrice;
            info = formatPrice(price, currency);
        } else if (product.registered == 1) {
            info = view.getResources().getString(R.string.signed_in);
        } else if (product.canRegister && product.amountLimit > 0) {
            // A limit of 20 with 15 used gives the available string followed by "5/20". With 20 or
            // more used, the limit-reached message shows instead.
            int free = product.amountLimit - product.usedCounter;
            info = free <= 0 ? view.getResources().getString(R.string.alert_activity_limit)
                    : view.getResources().getString(R.string.available) + " " + free + "/" + product.amountLimit;
        } else {
            // A price of zero or less leaves the info empty.
            info = product.price > 0 ? formatPrice(product.price, currency) : "";
        }
        holder.textInfo.setText(info);
        // INVISIBLE keeps the empty info's space in the row, where GONE would let the other views
        // shift.
        holder.textInfo.setVisibility(TextUtils.isEmpty(info) ? View.INVISIBLE : View.VISIBLE);
        return view;
    }

    /**
     * Whole amounts drop the decimals: 12.0 with EUR gives "12 EUR", and 12.5 gives "12.50 EUR"
     * ("12,50" in locales that use a decimal comma). An empty currency gives the bare number.
     */
    private static String formatPrice(double price, String currency) {
        String amount = price == Math.rint(price) ? String.valueOf((long) price) : String.format(Locale.getDefault(), "%.2f", price);
        return TextUtils.isEmpty(currency) ? amount : amount + " " + currency;
    }
}
