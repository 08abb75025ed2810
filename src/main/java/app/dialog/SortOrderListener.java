/*
 * Saves the chosen event sort order and notifies the SortEventsSheet's listener.
 */
package app.dialog;

import android.widget.RadioGroup;

import app.sync.PrefsStore;

public final class SortOrderListener implements RadioGroup.OnCheckedChangeListener {
    public final SortEventsSheet owner;
    public final PrefsStore prefs;

    public SortOrderListener(SortEventsSheet owner, PrefsStore prefs) {
        this.owner = owner;
        this.prefs = prefs;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int id) {
        // Stores the checked button's position among the group's children, not its view id;
        // checking the third child saves 2.
        prefs.putInt("events_order", radioGroup.indexOfChild(radioGroup.findViewById(id)));
        if (owner.listener != null) {
            owner.listener.onSortChanged();
        }
    }
}
