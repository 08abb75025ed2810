/*
 * Renders SlotBoard rows for a ListView. A locked board becomes a text header showing its title.
 * Any other board becomes a horizontal LinearLayout with one equally weighted image per non-null
 * slot; each image is tagged with its slot under R.id.buttonTag and shares one click listener.
 * Image height depends on board capacity, and for single-capacity boards also on count. getView
 * builds a new view on every call.
 */
package app.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.SlotBoard;
import app.sync.AppUtils;
import app.sync.ImageLoader;

import java.util.ArrayList;

import pl.mkonferencja.kikeevents.R;

public class PartnerAdapter extends BaseAdapter {

    public final Context context;
    /**
     * partners starts null; getCount then reports 0, while getItem and getView need it to be
     * assigned.
     */
    public ArrayList<SlotBoard> partners = null;
    public final View.OnClickListener clickListener;
    public final int imageHeightSmall;
    public final int imageHeightMedium;
    public final int imageHeightLarge;
    public final int margin;


    public PartnerAdapter(ArrayList<SlotBoard> items, Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        // Pixel heights and the margin are read once from dimension resources.
        this.imageHeightSmall = context.getResources().getDimensionPixelSize(R.dimen.partners_img_height_1);
        this.imageHeightMedium = context.getResources().getDimensionPixelSize(R.dimen.partners_img_height_2);
        this.imageHeightLarge = context.getResources().getDimensionPixelSize(R.dimen.partners_img_height_3);
        this.margin = context.getResources().getDimensionPixelSize(R.dimen.margin_standard);
    }

    @Override
    public int getCount() {
        return partners != null ? partners.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return partners.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused: each call inflates or builds a fresh view, since header
        // rows and image rows differ in kind and slot count.
        final SlotBoard item = partners.get(position);
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (item.locked) {
            final TextView v = (TextView) inflater.inflate(R.layout.item_partner_header, parent, false);
            v.setText(item.title);
            return v;
        }

        final LinearLayout layout = new LinearLayout(parent.getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // The weight sum equals capacity and each image has weight 1. For example, capacity 3 with
        // 2 filled slots gives each image a third of the width and leaves a third empty.
        layout.setWeightSum(item.capacity);

        // counts how often this row's slot ids occur across all rows
        int sameAnyCount = 0;

        // Every non-null slot id of this row is compared with every slot of every row, including
        // this row, so each slot matches at least itself. The count is 1 only when the row has
        // exactly one non-null slot and its id appears nowhere else.
        for (int i = 0; i < partners.size(); i++) {
            SlotBoard board = partners.get(i);
            for (int idx = 0; idx < board.slots.length; idx++) {
                for (int a = 0; a < item.slots.length; a++) {
                    if (board.slots[idx] != null && item.slots[a] != null)
                        if (board.slots[idx].id == item.slots[a].id) {
                            sameAnyCount++;
                        }
                }
            }
        }

        int imageHeight = 0;
        // Capacity 1 uses the small height, plus 100dp when count is 3 or 50dp when count is 2.
        // Capacity 2 uses the medium height. Any other capacity, 0 included, uses the large
        // height.
        switch (item.capacity) {
            case 1:
                imageHeight = imageHeightSmall;
                switch (item.count) {
                    case 3:
                        imageHeight += AppUtils.dpToPx(context, 100);
                        break;
                    case 2:
                        imageHeight += AppUtils.dpToPx(context, 50);
                        break;
                }
                break;
            case 2:
                imageHeight = imageHeightMedium;
                break;
            default:
                imageHeight = imageHeightLarge;
                break;
        }

        for (int i = 0; i < item.slots.length; i++) {
            if (item.slots[i] != null) {
                final ImageView imageView = (ImageView) inflater.inflate(R.layout.item_partner_image, parent, false);
                // Width 0 with weight 1 lets the weights alone divide the row.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, imageHeight, 1.0f);
                params.gravity = Gravity.CENTER;
                imageView.setLayoutParams(params);
                imageView.setPadding(margin, margin, margin, margin);
                imageView.setTag(R.id.buttonTag, item.slots[i]);
                imageView.setOnClickListener(clickListener);
                ImageLoader.INSTANCE.load(imageView, item.slots[i].photo, R.drawable.rect_dash);
                layout.addView(imageView);
                // Images are centred horizontally only for the single-match case counted above.
                if (sameAnyCount == 1) {
                    layout.setGravity(Gravity.CENTER_HORIZONTAL);
                }
            }
        }

        return layout;
    }


}
