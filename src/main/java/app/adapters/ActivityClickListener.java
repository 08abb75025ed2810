package app.adapters;

import android.view.View;

import app.model.Section;

/**
 * Forwards a click to the owner's listener (onFileSelected), with the view's tag cast to Section.
 */
public final class ActivityClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        owner.listener.onFileSelected((Section) v.getTag());
    }

    public final FileAdapter owner;

    public ActivityClickListener(FileAdapter owner) {
        this.owner = owner;
    }
}
