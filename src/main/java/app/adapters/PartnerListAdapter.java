/*
 * Shows partners as list rows and inserts a category header above a partner whenever its category
 * is non-empty and differs from the previous partner's. The list must already be grouped by
 * category for each header to appear only once. layoutType picks between two logo views: 1 uses
 * the padded logoView, and any other value uses logo2View, each with its own placeholder drawable.
 * Row views are reused through a ViewHolder kept in the view tag, so each bind hides the header
 * and both logos before deciding what to show.
 */
package app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.Partner;
import app.outline.LogMessage;
import app.sync.ImageLoader;

import java.util.ArrayList;

import pl.mkonferencja.kikeevents.R;

/**
 * Adapter class for list of partners
 */
public class PartnerListAdapter extends BaseAdapter {

    public final Context context;

    /**
     * Only the value 1 is special-cased; every other value selects logo2View and its placeholder.
     */
    public final int layoutType;
    /**
     * List of partners to show in the adapter
     */
    public ArrayList<Partner> partners;

    public PartnerListAdapter(
        ArrayList<Partner> partners, Context context, int layoutType) {
        // The list is kept by reference, so changes the caller makes to it appear on the next
        // bind.
        this.partners = partners;
        this.context = context;
        this.layoutType = layoutType;
    }

    public Partner getPartner(int i) {
        return partners.get(i);
    }

    /**
     * Returns the size of list
     */
    @Override
    public int getCount() {
        return partners != null ? partners.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return partners.get(i);
    }

    /**
     * Not supported
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Get view for i'th position
     *
     * @param i int
     * @param convertView View
     * @param parent ViewGroup
     * @return View
     */
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        final ImageLoader imageLoader = ImageLoader.INSTANCE;
        ViewHolder viewHolder;
        View view;
        if (convertView == null) {
            view = LogMessage.c(parent, R.layout.item_partner2, parent, false);
            viewHolder = new ViewHolder();
            View container = view.findViewById(R.id.item_partner2);
            viewHolder.headerText = view.findViewById(R.id.textViewPartnerHeader);
            viewHolder.nameText = view.findViewById(R.id.textViewPartnerName);
            viewHolder.descriptionText = view.findViewById(R.id.textViewPartnerDescription);
            viewHolder.logoView = view.findViewById(R.id.imageViewLogo);
            viewHolder.logo2View = view.findViewById(R.id.imageViewLogo2);
            // Padding is applied once at creation; layoutType is final, so a recycled view already
            // has it.
            if(layoutType == 1){
                int p = (int) context.getResources().getDimension(R.dimen.margin_small);
                viewHolder.logoView.setPadding(p,p,p,p);
            }
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        Partner partner = partners.get(i);
        // Hidden by default because a recycled row may have shown a header.
        viewHolder.headerText.setVisibility(View.GONE);
        // Example: categories A, A, B give headers at positions 0 and 2 only. A partner with an
        // empty category never gets a header, even at position 0.
        if(!TextUtils.isEmpty(partner.category) &&
                (i == 0  || i > 0
                && !TextUtils.equals(partner.category,getPartner(i-1).category))){
            viewHolder.headerText.setVisibility(View.VISIBLE);
            viewHolder.headerText.setText(partner.category);
        }

        viewHolder.nameText.setText(partner.name);
        // Each non-empty part ends with a newline and trim drops the last one. A partner with only
        // a booth therefore shows just the booth label, a colon and the value.
        StringBuilder sb = new StringBuilder();
        if(!TextUtils.isEmpty(partner.shortDescription)) {
            sb.append(partner.shortDescription);
            sb.append("\n");
        }
        if(!TextUtils.isEmpty(partner.booth)) {
            sb.append(context.getString(R.string.booth));
            sb.append(": ");
            sb.append(partner.booth);
            sb.append("\n");
        }
        if(!TextUtils.isEmpty(partner.description)) {
            sb.append(partner.description);
            sb.append("\n");
        }
        viewHolder.descriptionText.setText(sb.toString().trim());

        // Cleared before loading so a recycled row does not briefly show the previous partner's
        // logo.
        viewHolder.logoView.setImageDrawable(null);
        viewHolder.logoView.setVisibility(View.GONE);
        viewHolder.logo2View.setVisibility(View.GONE);
        if(layoutType == 1){
            viewHolder.logoView.setVisibility(View.VISIBLE);
            imageLoader.load(viewHolder.logoView,partner.photo,R.drawable.shape_circle_evigo);
        }else{
            viewHolder.logo2View.setVisibility(View.VISIBLE);
            imageLoader.load(viewHolder.logo2View,partner.photo,R.drawable.rect_dash2);
        }
        return view;
    }

    public static class ViewHolder {
        public TextView nameText;
        public TextView headerText;
        public ImageView logoView;
        public ImageView logo2View;
        public TextView descriptionText;
    }
}
