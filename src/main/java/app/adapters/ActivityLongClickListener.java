package app.adapters;

import android.view.View;

import app.model.Section;

/**
 * Forwards a click to onFileShare, with the view's tag as a Section and null as the second
 * argument.
 */
public final class ActivityLongClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        owner.listener.onFileShare((Section) v.getTag(), null);
    }

    public final FileAdapter owner;

    public ActivityLongClickListener(FileAdapter owner) {
        this.owner = owner;
    }
}
